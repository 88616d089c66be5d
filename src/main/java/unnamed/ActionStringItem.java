package unnamed;

import javax.microedition.lcdui.StringItem;

class ActionStringItem extends StringItem
{
	private NavigationNode listener;
	private final SearchForm owner;

	public ActionStringItem(SearchForm owner, String label, String text, int appearence){
		super(label, text, appearence);
		this.owner = owner;
	}
	
	public void fireAction()
	{
		if(listener != null)
			listener.open(SearchForm.getSearchHost(owner));
	}
	public void setListener(NavigationNode listener)
	{
		this.listener = listener;
	}
}
