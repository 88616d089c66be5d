/*
 * Pairs one string key with an integer string id.
 */
package unnamed;

class KeyIndex {
	String key = "";
	int stringId = -1;
	
	public KeyIndex(String key, int stringId) {
		this.key = key;
		this.stringId = stringId;
	}
}
