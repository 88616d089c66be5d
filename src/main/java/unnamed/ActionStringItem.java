/*
 * A StringItem whose fireAction opens the assigned NavigationNode through the owner SearchForm's
 * search host; until setNode is called, fireAction does nothing.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;

class ActionStringItem extends StringItem
{
	private NavigationNode node;
	private final SearchForm owner;

	public ActionStringItem(SearchForm owner, String label, String text, int appearanceMode){
		super(label, text, appearanceMode);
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
