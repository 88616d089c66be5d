/*
 * Holds one on/off value that starts false until setEnabled changes it.
 */
package unnamed;

public class Flag {

	boolean enabled = false;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
