package unnamed;

import javax.microedition.lcdui.StringItem;

class ActionStringItem extends StringItem
{
	private NavigationNode node;
	private final SearchForm owner;

	public ActionStringItem(SearchForm owner, String label, String text, int appearence){
		super(label, text, appearence);
		this.owner = owner;
	}
	
	public void fireAction()
	{
		if(node != null)
			node.open(SearchForm.getSearchHost(owner));
	}
	public void setNode(NavigationNode node)
	{
		this.node = node;
	}
}
