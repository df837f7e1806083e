/*
 * Runs one game session on a full-screen canvas. start() builds a fresh DiamondLogic and timer,
 * paint() works as a state machine that both draws and advances play, and keyPressed() moves or
 * rotates the falling block. Repaints have two sources, marked by fromKeyPressed and fromTimer,
 * and only a timer-driven repaint advances the state and schedules at most one follow-up timer
 * task. A landed block goes from DROPPING to LOCKED, where matches are checked; matches run states
 * 7 to 2 to blink, score, clear and drop, then return to LOCKED until nothing matches and a new
 * block starts. On game over the score may be stored per starting level in a record store.
 */
package diamonds;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing assumes a 176 by 208 screen: the 7 by 10 grid of 20-pixel cells fills the left 140
 * pixels and the score panel starts at x 142.
 */
public class DiamondCanvas extends FullCanvas {

    private Image scoreImage;
    private Image highImage;
    private Image levelImage;
    /**
     * Digit images 0 to 9, indexed by a single decimal digit or by the level, so level must stay
     * within 0 to 9.
     */
    private Image []numImage;
    /**
     * Indexed by diamond type 1 to 5; slot 0 stays null, so callers skip type 0 before drawing.
     */
    private Image []diamondImage;
    private Image vanishImage;
    private Image nextImage;
    private Image gameoverImage;
    private Image pausedImage;

    private DiamondLogic logic;
    
    /**
     * Holds DROPPING, LOCKED, or 7 down to 2 for the steps after a match: blink frames, the vanish
     * frame, then scoring and falling.
     */
    private int state;
    final int DROPPING = 0;
    final int LOCKED = 1;

    /**
     * Set while matches resolve and after game over, so keys cannot move cells the state machine
     * is rewriting; the pause key is ignored then too.
     */
    private boolean keypadlocked;

    /**
     * Shared by every task; cancelled only when leaving a finished game for the menu.
     */
    private Timer t;
    private boolean paused;

    /**
     * Tell paint() why it was called: a key repaint only redraws, while a timer repaint advances
     * the state and clears fromTimer when it schedules the next task.
     */
    private boolean fromKeyPressed;
    private boolean fromTimer;

    /**
     * Number of match rounds in the current cascade, reset when a new block starts; it multiplies
     * the score so later rounds earn more.
     */
    private int chain;

    /**
     * Current level 0 to 9; it only rises during a game and shortens the drop delay.
     */
    private int level;
    /**
     * Starting level, used only to pick which record store holds the high score.
     */
    private int initiallevel;
    private int highscore;

    public DiamondCanvas() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception {
    }


    /**
     * Must run before the canvas is shown, since paint() and keyPressed() read the logic, images
     * and timer created here. The first block is placed from one preview and a second preview is
     * rolled for the Next panel; fromTimer starts true so the first paint schedules the first
     * drop.
     */
    public void start(int startlevel, int highscr) {
        
        //Initialize timer object
        t = new Timer();
        
        loadImages();
        logic = new DiamondLogic();
	logic.reset();    //to reset all the values in DiamondLogic
	
        highscore = highscr;
        level = startlevel;
        initiallevel = startlevel;
        keypadlocked = false;

        fromKeyPressed = false;
        fromTimer = true;
	
        state = DROPPING;
        chain = 0;
	
        //for setting of first block
        logic.createNewBlock();
        logic.setNewBlock();
        logic.createNewBlock();
        
        //Call the paint method
        repaint();

    }

    /**
     * One try covers every load, so a failure stops loading the images after it.
     */
    private void loadImages(){
        try{
            // Six slots so type numbers 1 to 5 index directly; slot 0 is never loaded.
            diamondImage = new Image[6];
            for(int i = 1; i <= 5; i++)
                diamondImage[i] = Image.createImage("/diamonds/diamond"+i+".png");

            numImage = new Image[10];
	    for(int i = 0; i <= 9; i++)
                numImage[i] = Image.createImage("/diamonds/num"+i+".png");

            scoreImage = Image.createImage("/diamonds/score.png");
            highImage = Image.createImage("/diamonds/high.png");
            levelImage = Image.createImage("/diamonds/level.png");
            vanishImage = Image.createImage("/diamonds/vanish.png");
            nextImage = Image.createImage("/diamonds/next.png");
            gameoverImage = Image.createImage("/diamonds/gameover.png");
            pausedImage = Image.createImage("/diamonds/paused.png");
            
        }catch(Exception e){}
    }

    /**
     * Moves the active block one row and requests a timer-driven repaint, which schedules the next
     * drop. While paused it only reschedules itself 1 ms later, so the drop is delayed, not lost.
     */
    static class DropTimerTask extends TimerTask
    {
            private final DiamondCanvas canvas;
            DropTimerTask (DiamondCanvas c) { canvas = c; }
            public void run()
            {
                //If not currently paused due to some reason
                if(canvas.paused == false)
                {
                    //Change the location of the block and repaint
		    canvas.logic.moveDown();
                    canvas.fromTimer = true;
                    canvas.repaint();
                }
                else
                {
                    //repeat the running of timer
                    canvas.t.schedule( new DropTimerTask(canvas), 1L ); 
                }
            }
    }
    /**
     * Advances the state machine without moving anything: the repaint it triggers runs the next
     * step of paint(). Like the drop task, it re-arms itself every 1 ms while the game is paused.
     */
    static class TransitionTimerTask extends TimerTask
    {
            private final DiamondCanvas canvas;
            TransitionTimerTask (DiamondCanvas c) { canvas = c; }
            public void run()
            {
                    if(canvas.paused == false)
                    {
                        canvas.fromTimer = true;
                        canvas.repaint();
                    }
                    else
                    {
                        canvas.t.schedule( new TransitionTimerTask(canvas), 1L );
                    }
            }
    }
    
    /**What to do when painting must be done**/
    protected void paint(Graphics g) {

	// The final screen is drawn once in the LOCKED branch; later repaints return here without
	// drawing.
	if(logic.game_over)
	{
	    return;
	}
        backgrdPaint(g);

	
        // Pausing draws the board and overlay but leaves state, flags and pending tasks untouched,
        // so play resumes where it stopped.
        if(paused)
	{
	    paintAllDiamonds(g);
	    g.drawImage(pausedImage, 30, 80, Graphics.LEFT | Graphics.TOP);
	    return;
	}
        
        // A key and a timer repaint may be merged into one paint call; clearing the key flag lets
        // the timer step run so the task chain is not lost.
        if(fromKeyPressed && fromTimer)
        {
            //Both came at the same time
            fromKeyPressed = false;
            fromTimer = true;
        }

        //DROPPING state
	if( state == DROPPING)
	{
        paintAllDiamonds(g);

        // Key repaint: the board already shows the moved block and no task is scheduled;
        // scheduling here would start a second chain of drop tasks and double the fall speed.
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

           if( !logic.drop_done() )
	    {
            if(fromTimer)
		   {
               fromTimer = false;
               int scoring = logic.score;
		 
		       // Level from score in steps of 10000, capped at 9 and never lowered: 34000 at level
		       // 1 gives 3, while 34000 at level 5 stays 5.
		       if(scoring / 10000 < 9)
		       {
		       if( scoring / 10000 > level)
           	   level = scoring / 10000;
		       }
		       else
		       {
		       level = 9;
		       }
               DropTimerTask task = new DropTimerTask(this);
               // Drop interval shrinks by 180 ms per level: level 0 waits 2000 ms, level 3 waits
               // 1460 ms, level 9 waits 380 ms.
               t.schedule(task, 2000 -(level * 180));

	          //reset the keypadlocked
               keypadlocked = false;

		   }
	    }
	    //if drop is done
	    else
	    {
		// The block has landed; keys are locked before LOCKED runs match() so nothing moves cells
		// about to be checked.
		keypadlocked = true;
		state = LOCKED;
		if(fromTimer)
		{
		    fromTimer = false;
                    TransitionTimerTask task = new TransitionTimerTask(this);
                    t.schedule(task, 1L);
		}

	    }
	    return;
	}

	else if( state == LOCKED)
	{
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

	    // Marks every cell in a run of three; match_complete stays true only when nothing was
	    // marked.
	    logic.match();

	    if( logic.match_complete )
	    {
		// No matches: the cascade is over, so the preview becomes the new block in column 3 and a
		// fresh preview is rolled.
		chain = 0;
		state = DROPPING;

		logic.setNewBlock();
	    logic.createNewBlock();

        	// setNewBlock() sets game_over when the entry column is still filled at row 2.
        	if(logic.game_over)
        	{
            	keypadlocked = true;
                // Stored only when the final score beats the one passed to start().
                if(logic.score > highscore)
                {
                    writeHighScore();
                }
		//Draw the screen
            	paintAllDiamonds(g);
        		g.drawImage(gameoverImage, 30, 80, Graphics.LEFT | Graphics.TOP);
                
        	}
        	else
        	{
            keypadlocked = false;
			if(fromTimer)
			{
		        fromTimer = false;
                TransitionTimerTask task = new TransitionTimerTask(this);
                t.schedule(task, 1L);
			}
        	}

		    return;

	    }
	    else
	    {
		// The first round of a cascade scores with chain 1, the next with 2, and so on.
		chain++;
		keypadlocked = true;
		// States 7 to 3 are animation frames 100 ms apart.
		state = 7;

		if(fromTimer)
                {
		    fromTimer = false;
                    TransitionTimerTask task = new TransitionTimerTask(this);
                    t.schedule(task, 1L);
                }

		return;
	    }
	}

	else if( state == 7)
	{
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

	    // Matched cells are left out here and drawn in states 6 and 4, which makes them blink.
	    paintNonMatched(g);

            state = 6;
            if(fromTimer)
            {
                fromTimer = false;
                TransitionTimerTask task = new TransitionTimerTask(this);
                t.schedule(task, 100L);
            }

	    return;
	}

	else if( state == 6)
	{
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

            paintAllDiamonds(g);

            state = 5;
            if(fromTimer)
            {
                fromTimer = false;
                TransitionTimerTask task = new TransitionTimerTask(this);
                t.schedule(task, 100L);
            }

            return;
	}

	else if( state == 5)
	{
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

		paintNonMatched(g);

            state = 4;
            if(fromTimer)
            {
                fromTimer = false;
                TransitionTimerTask task = new TransitionTimerTask(this);
                t.schedule(task, 100L);
            }

            return;
	}

	else if( state == 4)
	{
        if(fromKeyPressed)
        {
            fromKeyPressed = false;
            return;
        }

            paintAllDiamonds(g);
                
            state = 3;
            if(fromTimer)
            {
                fromTimer = false;
                TransitionTimerTask task = new TransitionTimerTask(this);
                t.schedule(task, 100L);
            }

            return;
	}

	else if( state == 3)
	{
            if(fromKeyPressed)
            {
                fromKeyPressed = false;
                return;
            }

                // Last frame before removal: matched cells show the vanish image.
                paintMatchedVanish(g);

                state = 2;
                if(fromTimer)
                {
                    fromTimer = false;
                    TransitionTimerTask task = new TransitionTimerTask(this);
                    t.schedule(task, 100L);
                }

                return;
	}

	else if( state == 2)
	{
            if(fromKeyPressed)
            {
                fromKeyPressed = false;
                return;
            }

		// Each matched cell scores chain times (level + 6): at chain 2 and level 3 a run of three
		// adds 3 * 2 * 9 = 54.
		logic.scoring(chain * (level + 1 + 5));
		// Runs after scoring, so a new level only affects later rounds.
		checkLevel();    //checks for level change
		logic.clear_matched();    //fill the place of matched diamonds
		logic.drop();    //drop all the diamonds
		paintAllDiamonds(g);

                // Back to LOCKED so the fallen diamonds are checked for new matches, which
                // produces cascades.
                state = LOCKED;
                if(fromTimer)
                {
                    fromTimer = false;
                    TransitionTimerTask task = new TransitionTimerTask(this);
                    t.schedule(task, 1L);
                }

                return;
	}
    }

    /**Action to be taken when a key is pressed**/
    public void keyPressed(int keyCode) {
        // Set first so the repaint at the end is treated as a redraw only.
        fromKeyPressed = true;
        
        int gamekey = -1;

        //right soft key quits
        if(keyCode == -7)
	{
	    Diamonds.quitApp();
	}


        //Return to the mainmenu if game is over
        if(logic.game_over && getGameAction(keyCode) == Canvas.FIRE)
        {
            t.cancel();
            MenuCanvas menucanvas = new MenuCanvas();
            menucanvas.start();
            Display.getDisplay(Diamonds.instance).setCurrent(menucanvas);
            System.gc();
            return;
        }


        // Keys are ignored while matches resolve, but the repaint below still runs.
        if(!keypadlocked)
	{

            //left soft key toggles pause
            if(keyCode == -6)
            {
                if(paused)
                    paused = false;
                else
                    paused = true;
            }

	    if(!paused)
	    {

            // DiamondLogic ignores sideways moves into a wall or a filled column and downward
            // moves once the block has landed.
            gamekey = getGameAction(keyCode);

            if(gamekey == Canvas.RIGHT)
		logic.moveRight();
            else if (gamekey == Canvas.LEFT)
		logic.moveLeft();
            else if (gamekey == Canvas.UP || gamekey == Canvas.FIRE)
		logic.changeBlock();
            else if (gamekey == Canvas.DOWN)
		logic.moveDown();

	    }
      }
      repaint();
    }



    
    /**Paint the background, score, etc**/
    private void backgrdPaint(Graphics g){
        // Clears the whole 176 by 208 screen each frame, since paint() redraws everything.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
	
        //The diamond grid
        g.setColor(0, 0, 0);
	 
	// Black strip below the 200-pixel-high grid (10 rows of 20) and a two-pixel divider at x 140
	// and 141, right of the 7 columns.
	g.fillRect(0, 200, 141, 208);
        g.drawLine(140, 0, 140, 200);
        g.drawLine(141, 0, 141, 208);
	
        g.drawImage(scoreImage, 142, 5, Graphics.LEFT | Graphics.TOP);
        printScore(g);
        g.drawImage(highImage, 142, 35, Graphics.LEFT | Graphics.TOP);
        g.drawImage(levelImage, 142, 65, Graphics.LEFT | Graphics.TOP);
        // Level digit read straight from numImage, relying on level staying 0 to 9.
        g.drawImage(numImage[level], 142 + 14, 65 + 10, Graphics.LEFT | Graphics.TOP);
        g.drawImage(nextImage, 142, 95, Graphics.LEFT | Graphics.TOP);

    }
    
    /**Paint Non Matched diamonds**/
    private void paintNonMatched(Graphics g){
        //For each blocks
        for(int x = 0; x < logic.MAX_X; x++){
            for (int y = 0; y < logic.MAX_Y; y++){
                // Cell (x, y) is drawn at pixel (x*20, y*20); type 0 is skipped because
                // diamondImage[0] is empty, and matched cells are hidden.
                if(logic.diamondspace[x][y].type != 0 && logic.diamondspace[x][y].matched == false)
                    g.drawImage(diamondImage[logic.diamondspace[x][y].type], x*20, y*20, Graphics.LEFT | Graphics.TOP);
            }
        }
	paintNextDiamonds(g);
    }
    /**Paint All Diamonds**/
    private void paintAllDiamonds(Graphics g){
        //For each block
        for(int x = 0; x < logic.MAX_X; x++){
            for (int y = 0; y < logic.MAX_Y; y++){
                // Same layout as paintNonMatched, but every nonempty cell is drawn, matched or
                // not.
                if(logic.diamondspace[x][y].type != 0)
                    g.drawImage(diamondImage[logic.diamondspace[x][y].type], x*20, y*20, Graphics.LEFT | Graphics.TOP);
            }
        }
	paintNextDiamonds(g);
    }
    /**
     * Draws the vanish image over every matched cell and the normal image elsewhere, as the last
     * frame before matched cells are cleared.
     */
    private void paintMatchedVanish(Graphics g){
        //For each block
        for(int x = 0; x < logic.MAX_X; x++){
            for (int y = 0; y < logic.MAX_Y; y++){
                if(logic.diamondspace[x][y].matched == true)
                    g.drawImage(vanishImage, x*20, y*20, Graphics.LEFT | Graphics.TOP);
                else if(logic.diamondspace[x][y].type != 0)
                    g.drawImage(diamondImage[logic.diamondspace[x][y].type], x*20, y*20, Graphics.LEFT | Graphics.TOP);
            }
        }
	paintNextDiamonds(g);
    }
    /**
     * Shows the three preview types top to bottom, 20 pixels apart; createNewBlock() runs in
     * start() before any paint, so the values are 1 to 5.
     */
    private void paintNextDiamonds(Graphics g)
    {
	g.drawImage(diamondImage[logic.nextDiamonds[0]], 142 + 8, 100 + 10, Graphics.LEFT | Graphics.TOP);
	g.drawImage(diamondImage[logic.nextDiamonds[1]], 142 + 8, 120 + 10, Graphics.LEFT | Graphics.TOP);
	g.drawImage(diamondImage[logic.nextDiamonds[2]], 142 + 8, 140+ 10, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Writes score and high score as six digits from right to left, starting at x 169 and stepping
     * 5 pixels, padded with zeros: 1234 draws 4, 3, 2, 1, 0, 0 at x 169 down to 144, reading
     * 001234.
     */
    private void printScore(Graphics g) {
	int pos = 169;
        int score_temp = logic.score;
        int highscore_temp = highscore;
	// Six digits hold at most 999999, so larger scores show as all nines on both rows.
	if(score_temp >= 999999)
	{
	    g.drawImage(numImage[9], 144, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*2, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*3, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*4, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*5, 15, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144, 15 + 30, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5, 15 + 30, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*2, 15 + 30, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*3, 15 + 30, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*4, 15 + 30, Graphics.LEFT | Graphics.TOP);
	    g.drawImage(numImage[9], 144 + 5*5, 15 + 30, Graphics.LEFT | Graphics.TOP);

				return;
	}
    	    // While the current score equals or beats the stored best, the high row shows the
    	    // current score too.
    	    if(logic.score >= highscore)
    	    {
    	    for(int i = 1; i <= 6; i++){
                g.drawImage(numImage[score_temp % 10], pos, 15, Graphics.LEFT | Graphics.TOP);
                g.drawImage(numImage[score_temp % 10], pos, 45, Graphics.LEFT | Graphics.TOP);
                score_temp /= 10;
                pos -= 5;
    	    }
    	    }
    	    else
    	    {
    	    for(int i = 1; i <= 6; i++){
            	g.drawImage(numImage[score_temp % 10], pos, 15, Graphics.LEFT | Graphics.TOP);
            	g.drawImage(numImage[highscore_temp % 10], pos, 45, Graphics.LEFT | Graphics.TOP);
            	score_temp /= 10;
            	highscore_temp /= 10;
            	pos -= 5;
    	    }
    	    }
    }

    /**
     * Raises the level by score band, from 2001 for level 1 up to 500001 for level 9. The level <=
     * n tests stop a band from lowering a higher level: 9000 lifts level 1 to 3 but leaves level 5
     * at 5.
     */
    private void checkLevel()
    {
	if(logic.score >= 500001)
	{
	    level = 9;
	}
	else if( logic.score >= 250001 && level <= 8 )
	{
	    level = 8;
	}
	else if( logic.score >= 125001 && level <= 7 )
	{
	    level = 7;
	}
	else if( logic.score >= 65001 && level <= 6 )
	{
	    level = 6;
	}
	else if( logic.score >= 32001 && level <= 5 )
	{
	    level = 5;
	}
	else if( logic.score >= 16001 && level <= 4 )
	{
	    level = 4;
	}

	else if( logic.score >= 8001 && level <= 3 )
	{
	    level = 3;
	}

	else if( logic.score >= 4001 && level <= 2 )
	{
	    level = 2;
	}

	else if( logic.score >= 2001 && level <= 1 )
	{
	    level = 1;
	}

	else if( logic.score >= 0 && level <= 0 )
	{
	    level = 0;
	} 
    }
    private void writeHighScore()
    {
	try
	{
		// Each starting level keeps its own best, for example diamondsrec2 for level 2; deleting
		// and recreating the store makes the new score its only record.
		String recordname = "diamondsrec"+initiallevel;
    	//First we delete the previous RecordStore
			RecordStore.deleteRecordStore(recordname);
    	//Create a new RecordStore
			RecordStore recordstore = RecordStore.openRecordStore(recordname, true);
			
    	//Write the high score in the RecordStore
			System.out.println("score:"+logic.score);
			// Capped to match the six-digit display.
			if(logic.score >= 999999)
			{
			writeInt(recordstore, 999999);
			}
			else
			{
			writeInt(recordstore, logic.score); 
			}
		recordstore.closeRecordStore();
	}catch(Exception e){
		e.printStackTrace();
	}
    }

    /**
     * Reads record 1 as decimal text, the format writeInt() stores.
     */
    private int readInt(RecordStore recordstore)
    {
        byte[] b = null;
        try{
            b = recordstore.getRecord(1);
        }catch(Exception e){}
        return Integer.parseInt(new String(b));
    }

    private void writeInt(RecordStore recordstore, int i)
    {
        // Stores the number as its decimal digits; in a newly created store the first added record
        // gets ID 1, the one readInt() reads.
        byte[] b = new Integer(i).toString().getBytes();
        try{
            recordstore.addRecord(b, 0, b.length);
        }catch(Exception e){}
    }
}
