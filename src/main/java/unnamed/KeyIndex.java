package unnamed;

class KeyIndex {
	String text = "";
	int index = -1;
	
	public KeyIndex(String string, int i) {
		this.text = string;
		this.index = i;
	}
}
