/*
 * Holds the 7 by 10 board and the rules for the falling three-cell block: moving and rotating it,
 * spawning the next one, finding runs of three, scoring, removing them and letting the rest fall.
 * Column x runs left to right and row y top to bottom, so a larger y is lower. The caller sets the
 * order: setNewBlock() places the preview, moveDown() repeats until drop_done(), then match();
 * while match_complete is false, scoring(), clear_matched() and drop() run before match() again.
 * Flags such as game_over and match_complete carry results back to the caller.
 */
package diamonds;

import java.util.Random;

public class DiamondLogic {
    /**
     * Board width and height in cells; the active block is one column by three rows.
     */
    final int MAX_X = 7;
    final int MAX_Y = 10;

    public DiamondSpace [][]diamondspace;
    public int[] nextDiamonds;
    /**
     * Number of diamond colours; types run 1 to number_of_type, and 0 marks an emptied cell.
     */
    int number_of_type;
    
    
    private Random rand;
    /**
     * Column and top row of the active block; its cells are rows active_y to active_y+2.
     */
    public int active_x;
    public int active_y;
    public int score;
    
    
    public boolean game_over;
    private boolean drop_complete;
    public boolean match_complete;
    public boolean start_new_block;
    
    
    public DiamondLogic() {
        reset();
    }
    /**
     * Use this method to reset required values in the game play
     */
    public void reset()
    {
        rand = new Random();
        
        active_x = 0;
        // Overwritten by setNewBlock() before the first block moves.
        active_y = 3;
        
        score = 0;
        
        game_over = false;
        drop_complete = true;
        match_complete = true;
        start_new_block = true;
        
        number_of_type = 5;
        nextDiamonds = new int[3];
        
        // Every cell gets its own DiamondSpace, so the grid holds no nulls.
        diamondspace = new DiamondSpace[MAX_X][MAX_Y];
        for(int x = 0; x < MAX_X; x++){
            for (int y = 0; y < MAX_Y; y++){
                diamondspace[x][y] = new DiamondSpace();
            }
        }
    }
    
    
    /**Move block to the right**/
    public void moveRight(){
        if(active_x == MAX_X-1) return;
        
        // All three cells of the target column must be free, or the block stays put; the types
        // then move one column and the old cells are reset.
        for(int y = active_y; y <= active_y+2; y++)
            if( diamondspace[active_x+1][y].occupied == true )
                return;
        
        for(int y = active_y; y <= active_y+2; y++){
            diamondspace[active_x+1][y].occupied = true;
            diamondspace[active_x+1][y].type = diamondspace[active_x][y].type;
            diamondspace[active_x][y].reset();
        }
        active_x++;
    }
    /**Move block to the left**/
    public void moveLeft(){
        if(active_x == 0) return;
        
        for(int y = active_y; y <= active_y+2; y++)
            if( diamondspace[active_x-1][y].occupied == true )
                return;
        
        for(int y = active_y; y <= active_y+2; y++){
            diamondspace[active_x-1][y].occupied = true;
            diamondspace[active_x-1][y].type = diamondspace[active_x][y].type;
            diamondspace[active_x][y].reset();
        }
        active_x--;
    }
    /**Move block down**/
    public void moveDown(){
        // A landed block is not moved, which keeps active_y+3 inside the grid.
        if(drop_done())
            return;
        
        // Shifts from the bottom up so no type is overwritten before it is copied, then frees the
        // old top cell.
        diamondspace[active_x][active_y+3].occupied = true;
        diamondspace[active_x][active_y+3].type = diamondspace[active_x][active_y+2].type;
        diamondspace[active_x][active_y+2].type = diamondspace[active_x][active_y+1].type;
        diamondspace[active_x][active_y+1].type = diamondspace[active_x][active_y+0].type;
                
        diamondspace[active_x][active_y+0].reset();
        
        active_y++;
    }
    /**Change the color of the block**/
    public void changeBlock(){
        // Rotates colours upward: top, middle, bottom of 1, 2, 3 become 2, 3, 1.
        int temp = diamondspace[active_x][active_y].type;
        
        diamondspace[active_x][active_y].type = diamondspace[active_x][active_y+1].type;
        diamondspace[active_x][active_y+1].type = diamondspace[active_x][active_y+2].type;
        diamondspace[active_x][active_y+2].type = temp;
    }
    public void createNewBlock(){
        
        // nextInt() % 5 lies in -4 to 4, so abs plus 1 gives a type from 1 to 5.
        for(int i = 0; i < 3; i++)
        	
            nextDiamonds[i] = Math.abs(rand.nextInt()%number_of_type) + 1;
    }
    
    public void setNewBlock(){
        // Every block enters at column 3, rows 0 to 2; play ends when row 2 there is still filled,
        // since the new block would not fit.
        active_x = 3;
        active_y = 0;
        start_new_block = false;
        
        /*Check if no more new blocks can be inserted*/
        if(diamondspace[3][2].occupied)
        {
            /*game over*/
            game_over = true;
        }
        
        // Only empty cells are filled, so cells already there keep their types.
        for(int y = 0; y < 3; y++){
            if(diamondspace[3][y].occupied == false){
                diamondspace[3][y].type = nextDiamonds[y];
                diamondspace[3][y].occupied = true;
            }
        }
    }
    /**Checks if block has reached the bottom**/
    public boolean drop_done()
    {
        // The block's bottom row is active_y+2, so active_y 7 means it rests on row 9; drop_done()
        // also sets start_new_block as it answers.
        if(active_y == MAX_Y-3){
            start_new_block = true;
            return true;
        }
        // A filled cell right below the block also stops it.
        if(diamondspace[active_x][active_y+3].occupied){
            start_new_block = true;
            return true;
        }
        
        return false;
    }
    public void drop()
    {
        // Repeats whole-board passes until no column has a gap; each pass runs bottom-up, so a
        // freed cell is seen by the cell above in the same pass and a stack falls one row per
        // pass.
        drop_complete = false;
        while(drop_complete == false)
        {
            for(int x = MAX_X-1; x >= 0; x--)
                for(int y = MAX_Y-2; y >= 0; y--)
                    if(diamondspace[x][y].occupied == true && diamondspace[x][y+1].occupied == false)
                    {
                        diamondspace[x][y+1].occupied = true;
                        // The moved diamond arrives unmatched, so the next match() checks it
                        // afresh.
                        diamondspace[x][y+1].matched = false;
                        diamondspace[x][y+1].type = diamondspace[x][y].type;
                        diamondspace[x][y].reset();
                    }
            check_drop_complete();
        }
    }
    /**
     * Scans each column bottom-up; once an empty cell is seen, any filled cell above it is a gap.
     * With rows 9 filled, 8 empty, 7 filled, row 8 clears previous_occupied and row 7 then finds
     * the gap.
     */
    private void check_drop_complete()
    {
        
        for(int x = 0; x <= MAX_X-1; x++)
        {
            boolean previous_occupied = diamondspace[x][MAX_Y-1].occupied;
            for(int y = MAX_Y-1; y >= 0; y--)
            {
                if(diamondspace[x][y].occupied == true && previous_occupied == false)
                {
                    drop_complete = false;
                    return;
                }
                else if(diamondspace[x][y].occupied == false && previous_occupied == true)
                {
                    previous_occupied = false;
                }
            }
        }
        drop_complete = true;
    }
    public void match()
    {
        match_complete = true;
        // The scans only set matched flags, so a cell in both a row and a diagonal counts once,
        // and runs longer than three are marked through overlapping windows.
        horizontal_scan();
        vertical_scan();
        bottom_up_left_right_diagonal_scan();
        bottom_up_right_left_diagonal_scan();
        check_match_complete();
    }
    /**
     * Adds the multiple once per matched cell, so it must run before clear_matched() resets the
     * flags.
     */
    public void scoring(int multiple) {
        for(int x = 0; x <= MAX_X-1; x++)
            for(int y = 0; y <= MAX_Y-1; y++)
                if(diamondspace[x][y].matched == true)
                    score += multiple;
    }
    public void clear_matched() {
        for(int x = 0; x <= MAX_X-1; x++)
            for(int y = 0; y <= MAX_Y-1; y++)
                if(diamondspace[x][y].matched == true)
                {
                    diamondspace[x][y].matched = false;
                    diamondspace[x][y].occupied = false;
                    diamondspace[x][y].type = 0;
                }
    }

    public void check_match_complete()
    {
        for(int x = 0; x <= MAX_X-1; x++)
            for(int y = 0; y <= MAX_Y-1; y++)
                if(diamondspace[x][y].matched == true)
                {
                    match_complete = false;
                    return;
                }
    }
    
    /**
     * Checks every window of three in a row, keyed by its right end from column 6 down to 2; only
     * that right cell is tested for occupied.
     */
    private void horizontal_scan(){
        for(int y = MAX_Y-1; y >= 0; y--)
        for(int x = MAX_X-1; x >= 2; x--){
            if(diamondspace[x][y].occupied &&
                    diamondspace[x][y].type == diamondspace[x-1][y].type &&
                    diamondspace[x][y].type == diamondspace[x-2][y].type
                    ){
                diamondspace[x][y].matched = true;
                diamondspace[x-1][y].matched = true;
                diamondspace[x-2][y].matched = true;
            }
        }
    }
    private void vertical_scan(){
        for(int x = MAX_X-1; x >= 0; x--)
        for(int y = MAX_Y-1; y >= 2 && diamondspace[x][y].occupied; y--){
            if(diamondspace[x][y].occupied &&
                    diamondspace[x][y].type == diamondspace[x][y-1].type &&
                    diamondspace[x][y].type == diamondspace[x][y-2].type
                    ){
                diamondspace[x][y].matched = true;
                diamondspace[x][y-1].matched = true;
                diamondspace[x][y-2].matched = true;
            }
        }
    }
    /**
     * Covers every up-right diagonal with at least three cells: the first loop starts on the
     * bottom row at columns 4 to 0, the second at column 0 on rows 8 to 2, and each window is
     * checked from its lower-left cell.
     */
    private void bottom_up_left_right_diagonal_scan(){
        for(int x = MAX_X-3; x >= 0; x--){
            int inner_x=x, inner_y=MAX_Y-1;
            // From (x, 9) the walk stops once inner_x passes 4, so inner_y stays at 5 or more.
            while(inner_x<=MAX_X-3){
                if(diamondspace[inner_x][inner_y].occupied &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x+1][inner_y-1].type &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x+2][inner_y-2].type){
                    diamondspace[inner_x][inner_y].matched = true;
                    diamondspace[inner_x+1][inner_y-1].matched = true;
                    diamondspace[inner_x+2][inner_y-2].matched = true;
                }
                inner_x++;
                inner_y--;
            }
        }
        for(int y = MAX_Y-2; y >= 2; y--){
            int inner_y = y;
            // inner_y >= 2 keeps the cell two rows up inside the grid.
            for(int inner_x=0; inner_x<=MAX_X-3 && inner_y>=2; inner_x++,inner_y--){
                if(diamondspace[inner_x][inner_y].occupied &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x+1][inner_y-1].type &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x+2][inner_y-2].type){
                    diamondspace[inner_x][inner_y].matched = true;
                    diamondspace[inner_x+1][inner_y-1].matched = true;
                    diamondspace[inner_x+2][inner_y-2].matched = true;
                }
            }
        }
    }
    /**
     * Mirror of the up-right scan for diagonals running up and to the left, starting on the bottom
     * row at columns 2 to 6 and at column 6 on rows 8 to 2.
     */
    private void bottom_up_right_left_diagonal_scan(){
        for(int x = 2; x <= MAX_X-1; x++){
            int inner_x = x, inner_y = MAX_Y-1;
            while(inner_x >= 2){
                if(diamondspace[inner_x][inner_y].occupied &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x-1][inner_y-1].type &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x-2][inner_y-2].type){
                    diamondspace[inner_x][inner_y].matched = true;
                    diamondspace[inner_x-1][inner_y-1].matched = true;
                    diamondspace[inner_x-2][inner_y-2].matched = true;
                }
                inner_x--;
                inner_y--;
            }
        }
        for(int y = MAX_Y-2; y >= 2; y--){
            int inner_y = y;
            for(int inner_x=MAX_X-1; inner_x>=2 && inner_y>=2; inner_x--,inner_y--){
                if(diamondspace[inner_x][inner_y].occupied &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x-1][inner_y-1].type &&
                        diamondspace[inner_x][inner_y].type == diamondspace[inner_x-2][inner_y-2].type){
                    diamondspace[inner_x][inner_y].matched = true;
                    diamondspace[inner_x-1][inner_y-1].matched = true;
                    diamondspace[inner_x-2][inner_y-2].matched = true;
                }
            }
        }
    }
}
