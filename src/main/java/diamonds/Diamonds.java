/*
 * MIDlet entry point: keeps itself in a static field so other classes can reach it, opens on a
 * started menu canvas, and quitApp ends the application through that field.
 */
package diamonds;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Diamonds extends MIDlet 
{
    public static Diamonds instance;
    
    public Diamonds()
    {
    	instance = this;
    }
    
    public void startApp() 
    {
      MenuCanvas c = new MenuCanvas();
      c.start();
      
      Display.getDisplay(this).setCurrent(c);
    }

	public void pauseApp() 
    {   
    }

	public void destroyApp(boolean destroy) 
    {   
    }
    
    /**
     * Needs a live instance; it clears the static reference only after notifying destruction.
     */
    public static void quitApp() 
    {
    	instance.destroyApp(true);
    	instance.notifyDestroyed();
    	instance = null;
    }
}
