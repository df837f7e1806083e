/*
 * Checks DiamondLogic's grid rules directly, with no display: sideways moves, landing and game
 * over, run matching, gravity and scoring. The helpers fill a cell by setting both occupied and
 * type, spawn a block whose types are fixed at 1, 2, 3 top to bottom, and read a column of ten
 * rows as types, with -1 for empty. JUnit builds a new test object per test, so each test starts
 * on a fresh grid; tests with several cases call reset() between them.
 */
package diamonds;

import static org.junit.Assert.*;

import org.junit.Test;

public class DiamondLogicTest {
    DiamondLogic logic = new DiamondLogic();

    void put(int x, int y, int type) {
        logic.diamondspace[x][y].occupied = true;
        logic.diamondspace[x][y].type = type;
    }

    void newBlock() {
        // Setting nextDiamonds before setNewBlock fixes the new block's types, so column checks
        // can expect 1, 2, 3 in rows 0 to 2.
        logic.nextDiamonds = new int[] {1, 2, 3};
        logic.setNewBlock();
    }

    int[] column(int x) {
        int[] types = new int[10];
        // Only the occupied flag decides emptiness; a stale type left in an empty cell still reads
        // as -1.
        for (int y = 0; y < 10; y++) types[y] = logic.diamondspace[x][y].occupied ? logic.diamondspace[x][y].type : -1;
        return types;
    }

    @Test
    public void sidewaysMovesStopAtWallsAndNeighbours() {
        newBlock();
        // The filled cell at (2,1) sits beside the block's middle row, so moveLeft is refused and
        // active_x stays at the spawn column 3.
        put(2, 1, 4);
        logic.moveLeft();
        assertEquals(3, logic.active_x);
        // Four presses would reach column 7, but the right wall stops the block at 6, and the
        // whole block moves with it, leaving column 3 empty.
        for (int i = 0; i < 4; i++) logic.moveRight();
        assertEquals(6, logic.active_x);
        assertArrayEquals(new int[] {1, 2, 3, -1, -1, -1, -1, -1, -1, -1}, column(6));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, column(3));
        logic.diamondspace[2][1].reset();
        // With the obstacle cleared, seven presses from column 6 stop at the left wall, column 0.
        for (int i = 0; i < 7; i++) logic.moveLeft();
        assertEquals(0, logic.active_x);
        assertArrayEquals(new int[] {1, 2, 3, -1, -1, -1, -1, -1, -1, -1}, column(0));
    }

    @Test
    public void blocksLandOnFloorAndOnCellsAndGameEndsWhenRowTwoIsTaken() {
        // Ten moveDown calls outrun every fall: the first block rests on the floor at rows 7 to 9,
        // the next on it at 4 to 6, the last at 1 to 3, leaving row 0 empty.
        for (int landing : new int[] {7, 4, 1}) {
            newBlock();
            assertFalse(logic.game_over);
            for (int i = 0; i < 10; i++) logic.moveDown();
            assertEquals(landing, logic.active_y);
            assertTrue(logic.drop_done());
        }
        assertArrayEquals(new int[] {-1, 1, 2, 3, 1, 2, 3, 1, 2, 3}, column(3));
        for (int top : new int[] {3, 2}) {
            logic.reset();
            // Types alternate 4 and 5 down the column, so no vertical run forms; only the case
            // filled from row 2 overlaps the new block's rows 0 to 2 and ends the game.
            for (int y = top; y < 10; y++) put(3, y, 4 + y % 2);
            newBlock();
            assertEquals(top == 2, logic.game_over);
        }
    }

    @Test
    public void matchMarksRunsInEveryDirectionButNeverEmptyCells() {
        // On an empty grid nothing matches, so match_complete is set.
        logic.match();
        assertTrue(logic.match_complete);
        // A run of four in a row, a column of three resting on another colour, and diagonals of
        // both slopes that end in the top corners.
        int[][] runs = {
            {3, 9, 4, 9, 5, 9, 6, 9},
            {0, 8, 0, 7, 0, 6},
            {0, 2, 1, 1, 2, 0},
            {4, 2, 5, 1, 6, 0},
            {2, 2, 1, 1, 0, 0},
            {6, 2, 5, 1, 4, 0},
        };
        for (int[] run : runs) {
            logic.reset();
            // These cells of other colours touch several runs, and the run at x=0 rests on (0,9);
            // the exact count below shows neither they nor empty cells get marked.
            put(0, 9, 5);
            put(2, 9, 4);
            for (int i = 0; i < run.length; i += 2) put(run[i], run[i + 1], 2);
            logic.match();
            assertFalse(logic.match_complete);
            int marked = 0;
            for (int x = 0; x < 7; x++)
                for (int y = 0; y < 10; y++)
                    if (logic.diamondspace[x][y].matched) marked++;
            // Example: the row run of four at y=9 must mark exactly 4 cells.
            assertEquals(run.length / 2, marked);
            for (int i = 0; i < run.length; i += 2) assertTrue(logic.diamondspace[run[i]][run[i + 1]].matched);
        }
    }

    @Test
    public void dropClosesEveryGapKeepingOrder() {
        put(2, 1, 1);
        put(2, 4, 2);
        put(2, 6, 3);
        put(2, 9, 4);
        put(5, 0, 5);
        logic.drop();
        // Cells at rows 1, 4, 6, 9 pack down to rows 6 to 9 in the same order, and the lone cell
        // at (5,0) falls to the floor.
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, 1, 2, 3, 4}, column(2));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, 5}, column(5));
    }

    @Test
    public void scoringCountsMatchedCellsBeforeClearing() {
        put(0, 9, 5);
        put(1, 9, 5);
        put(2, 9, 5);
        put(3, 9, 1);
        logic.match();
        // Three matched cells score 3 × 7 = 21; the type 1 cell at (3,9) is not part of the run.
        logic.scoring(7);
        assertEquals(21, logic.score);
        logic.clear_matched();
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, column(1));
        assertEquals(1, logic.diamondspace[3][9].type);
        // After clear_matched nothing is marked, so scoring again adds nothing and the score stays
        // 21.
        logic.scoring(7);
        assertEquals(21, logic.score);
    }
}
