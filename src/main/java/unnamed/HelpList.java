/*
 * Shows an implicit list of help topic titles and opens a MessageForm for the chosen topic. The
 * titles come from the static entries table and are appended in table order, so a list position is
 * also an index into entries. Selecting an item, or calling showTopic with a title id, pushes a
 * MessageForm built from that entry's title and message ids onto the SearchController. Back
 * returns through the controller.
 */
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
   /**
    * Each pair holds a title id, looked up with LocalizedStrings for the list text, and a message
    * id passed to MessageForm; the list order follows this array.
    */
   private static IntPair[] entries = new IntPair[] 
   { 
      new IntPair(137, 138),
      new IntPair(143, 144),
      new IntPair(139, 140),
      new IntPair(141, 142)
   };
   
   private Command backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);   
   private SearchController owner = null;

   public HelpList(SearchController owner)
   {
      super(LocalizedStrings.getInstance().getString(161, null), List.IMPLICIT);
      
      this.addCommand(backCommand);
      this.setCommandListener(this);

      this.owner = owner;

      populateItems();   
   }

   public void showTopic(int titleId)
   {
      if (titleId != -1)
      {
         // An unknown title id gives -1 and nothing opens, as does a titleId of -1 itself.
         int index = this.indexOfTopic(titleId);
         if (index != -1)
         {
            openItem(HelpList.entries[index],owner);
         }
      }
   }

   private int indexOfTopic(int titleId)
   {
      // The scan runs from the end, so if two entries shared a title id the later one would be
      // returned.
      for (int i=HelpList.entries.length-1; i>=0; --i)
      {
         if (HelpList.entries[i].titleId == titleId)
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
         this.append(LocalizedStrings.getInstance().getString(entries[i].titleId, null), null);
      }
   }

   public void commandAction(final Command command, final Displayable displayable)
   {
      if(command.equals(backCommand))
      {
         owner.goBack();
      }else if (command.equals(List.SELECT_COMMAND))
      {
         int activeIndex = this.getSelectedIndex();
         // getSelectedIndex is -1 when nothing is selected; the check keeps that from indexing
         // entries.
         if (activeIndex >= 0)
         {
            openItem(HelpList.entries[activeIndex],owner);
         }
      }
   }

   private static void openItem(IntPair entry, SearchController owner)
   {
      owner.pushScreen(new MessageForm(owner,entry.titleId, entry.messageId),true);
   }
}
