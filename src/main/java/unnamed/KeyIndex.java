package unnamed;

class KeyIndex {
	String key = "";
	int stringId = -1;
	
	public KeyIndex(String string, int i) {
		this.key = string;
		this.stringId = i;
	}
}
