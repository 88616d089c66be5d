package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.search.SearchController;

public class HelpList
   extends
      List
   implements
      CommandListener
{
   private static IntPair[] entries = new IntPair[] 
   { 
      new IntPair(137, 138),
      new IntPair(143, 144),
      new IntPair(139, 140),
      new IntPair(141, 142)
   };
   
   private Command backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);   
   private SearchController owner_ = null;

   public HelpList(SearchController owner)
   {
      super(LocalizedStrings.getInstance().getString(161, null), List.IMPLICIT);
      
      this.addCommand(backCommand);
      this.setCommandListener(this);

      owner_ = owner;

      populateItems();   
   }

   public void showTopic(int code)
   {
      if (code != -1)
      {
         int index = this.indexOfCode(code);
         if (index != -1)
         {
            openItem(HelpList.entries[index],owner_);
         }
      }
   }

   private int indexOfCode(int code)
   {
      for (int i=HelpList.entries.length-1; i>=0; --i)
      {
         if (HelpList.entries[i].titleId == code)
         {
            return i;
         }
      }
      return -1;
   }
   
   private void populateItems()
   {
      for (int i=0; i<HelpList.entries.length; ++i)
      {
         final String stringValue = LocalizedStrings.getInstance().getString(entries[i].titleId, null);
         final String newItem = stringValue;
         this.append(newItem, null);
      }
   }

   public void commandAction(final Command command, final Displayable displayable)
   {
      if(command.equals(backCommand))
      {
         owner_.goBack();
      }else if (command.equals(List.SELECT_COMMAND))
      {
         int activeIndex = this.getSelectedIndex();
         if (activeIndex >= 0)
         {
            openItem(HelpList.entries[activeIndex],owner_);
         }
      }
   }

   private static void openItem(IntPair entry, SearchController owner)
   {
      MessageForm nextView = new MessageForm(owner,entry.titleId, entry.messageId);
      
      owner.pushScreen(nextView,true);
   }
}
