/*
 * Checks the game through what the emulator draws: a screen pixel is compared with the top-left
 * pixel of one of the game's PNG resources, so a colour names an arrow, a menu page, a digit or a
 * diamond type. Grid cells, falling blocks and six-digit numbers are decoded from such samples at
 * fixed positions. Every key goes through the display's event thread, and each press waits until
 * the repaint it caused has been serviced before the test samples the screen. Tests that need a
 * given board reach the running game's private DiamondLogic by reflection and edit its cells while
 * the game runs.
 */
package diamonds;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;

/**
 * Each test starts diamonds.Diamonds in MicroEmulator's Headless host (record stores in memory),
 * presses keys through the current canvas and reads the emulator's screen and record stores.
 */
public class DiamondsTest {
    /**
     * Raw soft-key codes; being negative, they bypass the game-action mapping in send.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Top pixel row of the arrow for each of the six menu rows; checks sample six pixels below it
     * at x=30.
     */
    static final int[] ARROW_Y = {49, 69, 88, 106, 127, 150};

    Display display;

    @Before
    public void startMidlet() {
        // Cleared so that the wait below only succeeds once this start has set a new instance.
        Diamonds.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "diamonds.Diamonds"});
        await(() -> Diamonds.instance != null && Display.getDisplay(Diamonds.instance).getCurrent() instanceof MenuCanvas);
        display = Display.getDisplay(Diamonds.instance);
    }

    @Test
    public void startShowsMenuAndSeedsTenRecordStores() throws Exception {
        assertTrue(display.getCurrent() instanceof MenuCanvas);
        // Waits, since the first paint may lag the menu becoming current; y=55 is row 1's arrow
        // position.
        await(() -> screen(30, 55) == colour("arrow") && screen(100, 30) == colour("mainmenu"));
        for (int i = 0; i < 10; i++) assertEquals("0", record(i));
    }

    @Test
    public void menuArrowMovesOverSixRowsAndWraps() throws Exception {
        // DOWN from row 6 wraps to row 1, and UP from row 1 wraps back to 6.
        for (int row = 1; row <= 6; row++) {
            assertArrowAt(row);
            press(Canvas.DOWN);
        }
        assertArrowAt(1);
        press(Canvas.UP);
        assertArrowAt(6);
    }

    @Test
    public void levelSelectShowsStoredHighScoreAndWraps() throws Exception {
        // The store is written before the restart because the menu reads the stores when the
        // MIDlet starts.
        writeRecord(9, 4321);
        restartApp();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(colour("levelmenu"), screen(20, 42));
        assertEquals(0, bigDigit(74));
        assertEquals(0, highScoreInLevelMenu());
        // LEFT from level 0 wraps to 9, whose stored score 4321 is shown; RIGHT then wraps 9 back
        // to 0.
        press(Canvas.LEFT);
        assertEquals(9, bigDigit(74));
        assertEquals(4321, highScoreInLevelMenu());
        press(Canvas.RIGHT);
        assertEquals(0, bigDigit(74));
        press(Canvas.RIGHT);
        assertEquals(1, bigDigit(74));
        // FIRE leaves level select back on the main menu with the arrow still on row 2.
        press(Canvas.FIRE);
        assertArrowAt(2);
        assertEquals(colour("mainmenu"), screen(20, 42));
    }

    @Test
    public void clearRecordsAsksAndClearsOnlyOnYes() throws Exception {
        writeRecord(5, 777);
        restartApp();
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(colour("confirmmenu"), screen(20, 42));
        // The confirm screen starts with the arrow at x=95; choosing that keeps the stores, while
        // the choice at x=27 clears them.
        assertEquals(colour("arrow"), screen(95, 110));
        press(Canvas.RIGHT);
        assertEquals(colour("arrow"), screen(27, 110));
        assertEquals(colour("confirmmenu"), screen(95, 110));
        press(Canvas.LEFT);
        assertEquals(colour("arrow"), screen(95, 110));
        press(Canvas.FIRE);
        await(() -> screen(30, ARROW_Y[2] + 6) == colour("arrow"));
        assertEquals("777", record(5));

        // The arrow is still on row 3, so FIRE reopens the confirm screen.
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        await(() -> screen(30, ARROW_Y[2] + 6) == colour("arrow"));
        for (int i = 0; i < 10; i++) assertEquals("0", record(i));
    }

    @Test
    public void instructionsPageThroughAndCreditsReturn() throws Exception {
        select(4);
        assertEquals(colour("instructions1"), screen(30, 52));
        press(Canvas.FIRE);
        assertEquals(colour("instructions2"), screen(30, 52));
        press(Canvas.FIRE);
        assertArrowAt(4);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(colour("credits"), screen(30, 52));
        press(Canvas.FIRE);
        assertArrowAt(5);
    }

    @Test
    public void exitRowAndRightSoftKeyInPlayDestroyTheMidlet() throws Exception {
        // UP from row 1 wraps to row 6, the exit row.
        press(Canvas.UP);
        pressToQuit(Canvas.FIRE);

        // The host is now in its launcher, so the MIDlet is started again by hand; row 1 starts a
        // game directly.
        startMidlet();
        select(1);
        await(() -> display.getCurrent() instanceof DiamondCanvas);
        pressToQuit(SOFT_RIGHT);
    }

    @Test
    public void newGameStartsAtChosenLevelAndBlockFallsMovesAndRotates() throws Exception {
        startGame(1);
        // Waits until the whole new block shows in column 3 with its top at row 0, then until it
        // falls one row.
        await(() -> block(3)[0] == 0 && block(3)[3] > 0);
        assertEquals(colour("num1"), screen(157, 76));
        await(() -> block(3)[0] == 1);
        int[] b = block(3);
        press(Canvas.LEFT);
        assertArrayEquals(new int[] {0, 0, 0, 0}, block(3));
        // After LEFT, column 3 is empty and the same types appear in column 2.
        assertEquals(b[1], block(2)[1]);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        int[] moved = block(4);
        assertArrayEquals(new int[] {b[1], b[2], b[3]}, new int[] {moved[1], moved[2], moved[3]});
        press(Canvas.DOWN);
        assertTrue(block(4)[0] > moved[0]);
        // UP cycles the types upward (top goes to the bottom), and FIRE cycles the same way again.
        press(Canvas.UP);
        int[] up = block(4);
        assertArrayEquals(new int[] {b[2], b[3], b[1]}, new int[] {up[1], up[2], up[3]});
        press(Canvas.FIRE);
        int[] fire = block(4);
        assertArrayEquals(new int[] {b[3], b[1], b[2]}, new int[] {fire[1], fire[2], fire[3]});
    }

    @Test
    public void leftSoftKeyPausesAndResumes() throws Exception {
        startGame(9);
        press(SOFT_LEFT);
        // While paused, the block neither falls during the sleep nor answers LEFT.
        assertEquals(colour("paused"), screen(32, 82));
        int top = block(3)[0];
        Thread.sleep(1200);
        press(Canvas.LEFT);
        assertEquals(top, block(3)[0]);
        assertEquals(0, cell(2, top));
        press(SOFT_LEFT);
        await(() -> block(3)[0] > top);
        press(Canvas.LEFT);
        // After resuming, LEFT works again, leaving column 3 empty.
        assertEquals(0, block(3)[1]);
    }

    @Test
    public void matchedRunsClearCellsAboveFallAndChainsScore() throws Exception {
        startGame(1);
        DiamondLogic logic = logic();
        // The running block sits in column 3 rows 0 to 2; only its types are changed, and the
        // floor row gets pairs of 3s at x 0, 1 and 2s at x 3, 4.
        logic.diamondspace[3][0].type = 1;
        logic.diamondspace[3][1].type = 2;
        logic.diamondspace[3][2].type = 3;
        put(logic, 0, 9, 3);
        put(logic, 1, 9, 3);
        put(logic, 3, 9, 2);
        put(logic, 4, 9, 2);
        // LEFT and the DOWN presses land the block in column 2 at rows 7 to 9, so its 3 completes
        // the row of 3s.
        press(Canvas.LEFT);
        for (int i = 0; i < 7; i++) press(Canvas.DOWN);
        // First round: 3 cells x chain 1 x (1 + 6); the fallen 2 then completes a second round.
        await(() -> number(169, 15, "num") == 3 * 1 * 7 + 3 * 2 * 7);
        // After both rounds only the top diamond, type 1, is left, fallen to the floor.
        assertEquals(1, cell(2, 9));
        for (int x : new int[] {0, 1, 3, 4}) assertEquals(0, cell(x, 9));
        assertEquals(0, cell(2, 8));
    }

    @Test
    public void gameOverStoresCappedHighScoreForStartLevelAndMenuShowsIt() throws Exception {
        startGame(2);
        DiamondLogic logic = logic();
        // The block falls two rows onto this column; meanwhile the score lifts the level to 9.
        for (int y = 5; y < 10; y++) put(logic, 3, y, 1 + y % 2);
        logic.diamondspace[3][0].type = 3;
        logic.diamondspace[3][1].type = 4;
        logic.diamondspace[3][2].type = 5;
        // A score beyond six digits; the stored high score is capped at 999999.
        logic.score = 1000000;
        await(() -> screen(32, 82) == colour("gameover"));
        assertEquals(colour("num9"), screen(157, 76));
        assertEquals("999999", record(2));
        // The score is stored for the start level 2, not for the level reached.
        assertEquals("0", record(9));
        Timer timer = (Timer) gameField("t");
        Thread[] timerThread = new Thread[1];
        // A zero-delay task records the thread behind the game's Timer so its end can be awaited
        // after leaving the game.
        timer.schedule(new TimerTask() { public void run() { timerThread[0] = Thread.currentThread(); } }, 0);
        await(() -> timerThread[0] != null);
        press(Canvas.FIRE);
        await(() -> display.getCurrent() instanceof MenuCanvas);
        // Back in the menu, the finished game's timer thread has ended.
        await(() -> !timerThread[0].isAlive());
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // Two RIGHT presses from level 0 show level 2's stored score.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        assertEquals(999999, highScoreInLevelMenu());
    }

    // ---- helpers

    void startGame(int level) throws Exception {
        // Row 2 opens level select; RIGHT presses count up from level 0, FIRE returns to the menu
        // on row 2, and UP then FIRE on row 1 starts the game.
        select(2);
        for (int i = 0; i < level; i++) press(Canvas.RIGHT);
        press(Canvas.FIRE);
        press(Canvas.UP);
        press(Canvas.FIRE);
        await(() -> display.getCurrent() instanceof DiamondCanvas);
    }

    void select(int row) throws Exception {
        // Assumes the arrow is on row 1.
        for (int i = 1; i < row; i++) press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    /** Starts the MIDlet again, as the host does after a pause, so the menu reads the stores anew. */
    void restartApp() throws Exception {
        Object menu = display.getCurrent();
        // startApp runs on the event thread, and the wait ends once a new displayable replaces the
        // old menu.
        display.callSerially(() -> Diamonds.instance.startApp());
        await(() -> display.getCurrent() != menu);
    }

    /** Presses a game action (or a raw soft key code) on the event thread and waits for its repaint. */
    void press(int key) throws Exception {
        send(key);
        CountDownLatch done = new CountDownLatch(1);
        // The outer call runs after the key handler, and the inner one runs after the repaint
        // requested there has been serviced; the screen is sampled only then, within five seconds.
        display.callSerially(() -> display.callSerially(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Posts the key to the event thread; the latch opens once keyPressed has returned there. */
    CountDownLatch send(int key) {
        Canvas canvas = (Canvas) display.getCurrent();
        // Negative codes go through unchanged; game actions are mapped to this canvas's own key
        // code.
        int code = key < 0 ? key : canvas.getKeyCode(key);
        CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                // Only these two canvas types are handled; any other current displayable fails the
                // cast.
                if (canvas instanceof MenuCanvas) ((MenuCanvas) canvas).keyPressed(code);
                else ((DiamondCanvas) canvas).keyPressed(code);
            } finally {
                // Counting down in finally opens the latch even if the handler throws.
                handled.countDown();
            }
        });
        return handled;
    }

    /**
     * Presses a key that destroys the MIDlet. The host starts its launcher inside that keyPressed,
     * so nothing may start the MIDlet again before the event thread has returned from it.
     */
    void pressToQuit(int key) throws Exception {
        assertTrue(send(key).await(8, TimeUnit.SECONDS));
        // The host shows its launcher once the MIDlet is destroyed.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails after eight seconds.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    void assertArrowAt(int row) {
        // Exactly the given row must show the arrow colour; every other row must not.
        for (int r = 1; r <= 6; r++)
            assertEquals("row " + r, r == row, screen(30, ARROW_Y[r - 1] + 6) == colour("arrow"));
    }

    static int screen(int x, int y) {
        int[] p = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so the value matches colour().
        return p[0] & 0xffffff;
    }

    static int colour(String name) {
        try {
            int[] p = new int[1];
            Image.createImage("/diamonds/" + name + ".png").getRGB(p, 0, 1, 0, 0, 1, 1);
            return p[0] & 0xffffff;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Type shown in grid cell (x, y): 0 empty, 1..5 a diamond, -1 anything else. */
    static int cell(int x, int y) {
        // Cells are 20 pixels square and sampled at their centre; cell(2,9) samples (50,190), and
        // white means empty.
        int c = screen(x * 20 + 10, y * 20 + 10);
        if (c == 0xffffff) return 0;
        for (int t = 1; t <= 5; t++) if (c == colour("diamond" + t)) return t;
        return -1;
    }

    /** Top row and the three types of the block in column x, or zeros when the column is empty. */
    static int[] block(int x) {
        // Stops at row 7 so the block's third cell, y + 2, stays within the ten rows.
        for (int y = 0; y < 8; y++)
            if (cell(x, y) != 0) return new int[] {y, cell(x, y), cell(x, y + 1), cell(x, y + 2)};
        return new int[4];
    }

    static int digit(int x, int y, String prefix) {
        int c = screen(x, y);
        for (int d = 0; d <= 9; d++) if (c == colour(prefix + d)) return d;
        return -1;
    }

    static int bigDigit(int x) {
        return digit(x + 1, 64, "bignum");
    }

    /** Six digits drawn right to left from x in steps of 5 (num) or 17 (bignum). */
    static int number(int x, int y, String prefix) {
        int n = 0, step = prefix.equals("num") ? 5 : 17;
        // Builds the number leftmost digit first: for num at x=169 the samples run from x=145 to
        // x=170 in steps of 5.
        for (int i = 5; i >= 0; i--) n = n * 10 + digit(x - i * step + 1, y + 1, prefix);
        return n;
    }

    static int highScoreInLevelMenu() {
        return number(120, 106, "bignum");
    }

    static String record(int level) throws Exception {
        // Opening with false throws if the store does not exist; each store must hold exactly one
        // record, read as record ID 1.
        RecordStore store = RecordStore.openRecordStore("diamondsrec" + level, false);
        try {
            assertEquals(1, store.getNumRecords());
            return new String(store.getRecord(1));
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(int level, int value) throws Exception {
        RecordStore.deleteRecordStore("diamondsrec" + level);
        RecordStore store = RecordStore.openRecordStore("diamondsrec" + level, true);
        // The score is stored as its decimal text, the form record() reads back.
        byte[] b = String.valueOf(value).getBytes();
        store.addRecord(b, 0, b.length);
        store.closeRecordStore();
    }

    DiamondLogic logic() throws Exception {
        return (DiamondLogic) gameField("logic");
    }

    /** A private field of the game screen on display. */
    Object gameField(String name) throws Exception {
        // getDeclaredField sees only fields declared in DiamondCanvas itself, and the value comes
        // from the canvas currently on display.
        Field f = DiamondCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(display.getCurrent());
    }

    static void put(DiamondLogic logic, int x, int y, int type) {
        logic.diamondspace[x][y].occupied = true;
        logic.diamondspace[x][y].type = type;
    }
}
