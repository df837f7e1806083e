/*
 * Runs a full-screen menu as a small state machine where state picks the overlay that paint draws
 * over the main menu image (0 main list, 1 level picker with its high score, 2 clear-records
 * confirm, 3 two-page instructions, 4 credits, 5 pending clear). keyPressed changes state and
 * cursors, then repaints. start must run before the canvas is shown, since it allocates the ten
 * high scores, loads images and reads one record store per level. Each score persists as decimal
 * text in the first record of its store, and clearing happens inside paint once state 5 is
 * reached.
 */
package diamonds;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas
{
	private Image mainmenuImage;
	private Image arrowImage;
	private Image[] bignumImage;
	private Image levelmenuImage;
	private Image creditsImage;
	private Image instructions1Image;
	private Image instructions2Image;
	private Image confirmmenuImage;
	private Image clearingImage;
	
	private int levelselected;
	private int[] highscore;
	private int menuselected;
	private int state;
	private boolean clearRecords;
	private int instructionspage;
	
    public MenuCanvas()
    {
    	try {
			jbInit();
		}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void jbInit() throws Exception {
    }
    
    /**
     * A failed load is printed and the remaining loads in the block are skipped, leaving those
     * image fields null.
     */
    private void loadImages()
    {
    	try {
    		bignumImage = new Image [10];
    		
    		// Digit images are indexed by digit value, shared by the level number and
    		// drawHighScore.
    		for (int i=0; i<=9; i++) {
    			bignumImage[i] = Image.createImage("/diamonds/bignum"+i+".png");
    		}
    			
			mainmenuImage=Image.createImage("/diamonds/mainmenu.png");
    		arrowImage= Image.createImage("/diamonds/arrow.png");
    		levelmenuImage= Image.createImage("/diamonds/levelmenu.png");
    		creditsImage= Image.createImage("/diamonds/credits.png");
    		instructions1Image= Image.createImage("/diamonds/instructions1.png");
    		instructions2Image= Image.createImage("/diamonds/instructions2.png");
    		confirmmenuImage= Image.createImage("/diamonds/confirmmenu.png");
    		clearingImage= Image.createImage("/diamonds/clearing.png");
    	}
    	catch (Exception e) {
			e.printStackTrace();
    	}
    }
    
    public void start()
    {
		// Allocate array memory
		highscore = new int[10];
		//Load images into data structures
		loadImages();
		// Must follow the highscore allocation because getRecords fills that array.
		getRecords();
		
		levelselected=0;
		// menuselected is 1-based, 1 to 6, matching the paint and FIRE switch cases.
		menuselected=1;
		state=0;
		clearRecords=false;
		instructionspage=1;
		
    	repaint();
    }
    
    protected void paint(Graphics g) 
    {
    	g.drawImage(mainmenuImage,0,0,g.TOP | g.LEFT);
     	if (state==0)
     	{
     		switch (menuselected)
     		{
     		case 1:
     			g.drawImage(arrowImage,22,49,g.TOP | g.LEFT);
     			break;
     		case 2:
     			g.drawImage(arrowImage,22,69,g.TOP | g.LEFT);
     			break;
     		case 3:
     			g.drawImage(arrowImage,22,88,g.TOP | g.LEFT);
     			break;
     		case 4:
     			g.drawImage(arrowImage,22,106,g.TOP | g.LEFT);
     			break;
     		case 5:
     			g.drawImage(arrowImage,22,127,g.TOP | g.LEFT);
     			break;
     		case 6:
     			g.drawImage(arrowImage,22,150,g.TOP | g.LEFT);
     			break;
     		}
     			
		}
    	if (state==1)
    	{
    			g.drawImage(levelmenuImage,18,40,g.TOP | g.LEFT);
    			// levelselected, 0 to 9, indexes both the digit image and the cached score.
    			g.drawImage(bignumImage[levelselected],74,63,g.TOP | g.LEFT);
    			drawHighScore(g,highscore[levelselected]);
    	}
    	if (state==2)
		{
			g.drawImage(confirmmenuImage,18,40,g.TOP | g.LEFT);
			
			// Arrow sits at the left option when clearRecords is true, otherwise at the right one.
			if (clearRecords) g.drawImage(arrowImage,25,108,g.TOP | g.LEFT);
			else g.drawImage(arrowImage,93,108,g.TOP | g.LEFT);
		}
    	if (state==3)
    	{
    			if (instructionspage==1) g.drawImage(instructions1Image,27,49,g.TOP | g.LEFT);
    			else g.drawImage(instructions2Image,27,49,g.TOP | g.LEFT);
    	}
    	if (state==4)
    	{
    			g.drawImage(creditsImage,27,49,g.TOP | g.LEFT);
    	}
    	// Reached from the confirm screen; records are wiped only if clearRecords is set, then the
    	// state returns to 0 and a second repaint draws the plain main menu.
    	if (state==5) {
    		//clearing records
    		if (clearRecords) {
        		g.drawImage(clearingImage,23,45,g.TOP | g.LEFT);
        		deleteAllRecords();
    		}
    		state=0;
    		repaint();
    	}
    }

	public void keyPressed(int keyCode)
	{
		// getGameAction maps device key codes to game actions so each direction is handled the
		// same whatever key produced it.
		int gamekey = getGameAction(keyCode);
		if (gamekey == RIGHT)
	    {
			if (state==1)
			{
				levelselected++;
				// Wraps forward, e.g. RIGHT at 9 gives 10, reset to 0.
				if (levelselected == 10) levelselected = 0;
			}
			else if (state==2)
			{
				if (clearRecords) clearRecords=false;
				else clearRecords=true;
			}
		}
		else if (gamekey == LEFT)
		{
			if (state==1)
			{
				levelselected--;
				// Wraps backward, e.g. LEFT at 0 gives -1, set to 9.
				if (levelselected == -1) levelselected = 9;
			}
			else if (state==2)
			{
				if (clearRecords) clearRecords=false;
				else clearRecords=true;
			}
		}
		else if (gamekey == UP)
		{
			if (state==0)
			{
				menuselected--;
				// UP from item 1 wraps to item 6; DOWN below mirrors this from 6 to 1.
				if (menuselected==0) menuselected=6;
			}
		}
		else if (gamekey == DOWN)
		{
			if (state==0)
			{
				menuselected++;
				if (menuselected==7) menuselected=1;
			}
		}
		else if (gamekey == FIRE)
		{
			if (state==0)
			{
				switch (menuselected)
				{
				case 1:
					// Starts a game at the chosen level with its cached high score; the early
					// return skips repainting this canvas once it is replaced.
					DiamondCanvas c = new DiamondCanvas();
					c.start(levelselected,highscore[levelselected]);
					Display.getDisplay(Diamonds.instance).setCurrent(c);
					System.gc();
					return;
				case 2:
					state=1;
					break;
				case 3:
					state=2;
					break;
				case 4:
					state=3;
					break;
				case 5:
					state=4;
					break;
				case 6:
					Diamonds.quitApp();
					break;
				}
			}
			else if (state==1)
			{
				state=0;
			}
			else if (state==2)
			{
				// Both choices pass through state 5; paint then decides from clearRecords whether
				// to wipe scores.
				state=5;
			}
			else if (state==3)
			{
				// FIRE turns to page 2, and from page 2 returns to the main list and resets to
				// page 1 for the next visit.
				if (instructionspage==2) 
				{
					state=0;
					instructionspage=1;
				}
				else instructionspage++;
			}
			else if (state==4)
			{
				state=0;
			}
		}
		repaint();
	}

	/**
	 * Draws six digits right to left, least significant at x 120 and 17 pixels further left each
	 * step, with leading zeros, e.g. 1234 shows 001234; only the low six digits appear.
	 */
	private void drawHighScore(Graphics g, int val)
    {
    	int i,num;
    	i=val;
    	
    	num=i%10;
    	g.drawImage(bignumImage[num],120,106,g.TOP | g.LEFT);
    	i=i/10;
    	num=i%10;
    	g.drawImage(bignumImage[num],103,106,g.TOP | g.LEFT);
    	i=i/10;
    	num=i%10;
    	g.drawImage(bignumImage[num],86,106,g.TOP | g.LEFT);
    	i=i/10;
    	num=i%10;
    	g.drawImage(bignumImage[num],69,106,g.TOP | g.LEFT);
    	i=i/10;
    	num=i%10;
    	g.drawImage(bignumImage[num],52,106,g.TOP | g.LEFT);
    	i=i/10;
    	num=i%10;
    	g.drawImage(bignumImage[num],35,106,g.TOP | g.LEFT);
    }
	
	/**
	 * For each level, deletes the store, recreates it with a single 0 record and zeroes the cached
	 * score; an exception stops the loop, leaving later levels unchanged.
	 */
	private void deleteAllRecords()
	{
		RecordStore recordstore;
    	String recordname;
		try {
			for (int i=0; i<10; i++) {
				// One store per level index, named diamondsrec0 to diamondsrec9.
				recordname = "diamondsrec"+String.valueOf(i);
				
	    		RecordStore.deleteRecordStore(recordname);
	    		recordstore = RecordStore.openRecordStore(recordname,true);
	        	
	    		writeInt(recordstore, 0);
		       	highscore[i]=0;
	        	recordstore.closeRecordStore();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void getRecords()
	{
    	RecordStore recordstore;
    	String recordname;
    	
		try {
			for (int i=0; i<10; i++) {
				recordname = "diamondsrec"+String.valueOf(i);
	    		recordstore = RecordStore.openRecordStore(recordname,true);
	        	
	    		// A freshly created store has no records, so it is seeded with 0, which becomes
	    		// record 1 for readInt.
	    		if (recordstore.getNumRecords() < 1) {
	    	    	//no getting around numRecords==0 on first run
	    	    	writeInt(recordstore, 0);
	    	       	highscore[i]=0;
	    	    }
	    	    else {
	    	       	highscore[i] = readInt(recordstore);
	    		}
	        	
	    		recordstore.closeRecordStore();
			}
		}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}

    /**
     * Record IDs start at 1, so this reads the first record added and parses its bytes as decimal
     * text.
     */
    private int readInt(RecordStore recordstore)
	//reads first record in record store
	{
		byte[] bytes = null;
		try {
			bytes = recordstore.getRecord(1);
		}
		catch (Exception e) {
		}
		return Integer.parseInt(new String(bytes));
	}
    
    private void writeInt(RecordStore recordstore, int n)
	{
		// Stores the value as its decimal string bytes, e.g. 250 becomes three bytes; errors from
		// addRecord are ignored.
		byte[] bytes = new Integer(n).toString().getBytes();
		try {
			recordstore.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e) {
		}
	}
}
