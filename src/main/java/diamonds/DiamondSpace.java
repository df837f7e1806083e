/*
 * Holds two flags and an integer type, all cleared by construction and by reset.
 */
package diamonds;

public class DiamondSpace {
	public boolean occupied;
	public boolean matched;
	public int type;

	public DiamondSpace() {
		occupied=false;
		matched=false;
		type=0;
	}
	
	public void reset() {
		occupied=false;
		matched=false;
		type=0;
	}
}
