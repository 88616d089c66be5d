/*
 * Holds several data strings and acts on one of them when an event reaches it, drawn as underlined
 * small text. dispatchEvent picks the string for the event type: primary data, followup data for
 * events 8 and 10, or result data for event 9, with fallbackData used when that one is null. It
 * extracts an action id with QueryParser. Depending on the event type and the id, it either passes
 * the data to SearchHandler's dispatch, or records request parameters through addRequestParams and
 * then calls runAction. layoutLines wraps the display text, and the wrap flag depends on the
 * fallback data's action id. copyFrom copies the data strings and focus colour before the
 * superclass state.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class ActionHandler extends TextItem {
   public static String TYPE_IMAGE = "image";
   public static String TYPE_DIRECT = "direct";
   public static String TYPE_FOLLOWUP = "followup";
   public static String TYPE_NONE = "none";
   /**
    * Starts at -69, the value UiComponent's colour fields also hold when nothing is set.
    */
   private int focusColor = -69;
   private String primaryData = null;
   private String fallbackData = null;
   private String followupData = null;
   private String followupTemplate = null;
   private String resultData = null;
   private String resultTemplate = null;

   public ActionHandler() {
      this(104);
   }

   ActionHandler(int type) {
      super(type);
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
   }

   /**
    * Returns true only when this item took the event; a false result lets a parent UiComponent go
    * on offering the event to its other children. The method also returns false when the chosen
    * data and the fallback are both null, or when the visibility mode is 0.
    */
   public boolean dispatchEvent(SearchController context, int eventType) {
      Hashtable params = new Hashtable();
      boolean handled = false;
      String data = this.getPrimaryData();
      // Events 8 and 10 read the followup data and event 9 the result data instead of the primary
      // data; a null choice falls back to fallbackData below.
      if(eventType == 8 || eventType == 10) {
         data = this.getFollowupData();
      }

      if(eventType == 9) {
         data = this.getResultData();
      }

      if(data == null) {
         if(this.getFallbackData() == null) {
            return false;
         }

         data = this.getFallbackData();
      }

      // The action id taken from the chosen string picks the branch below and may be null.
      String actionId = QueryParser.extractAid(data);
      if(this.getVisibilityMode() == 0) {
         return false;
      } else if(eventType == 0) {
         if(actionId == null) {
            // With no action id the data is still dispatched, but handled stays false, so the
            // method returns false.
            SearchHandler.getInstance().dispatch(data, context);
         } else if(actionId.equals("257")) {
            // getParamOr looks the action id up in this item's name and uses "3" when the name has
            // no entry for it.
            params.put("actionuid", this.getParamOr("3", actionId));
            params.put("cmd", "result");
            SearchPlugin runningPlugin = context.getCurrentPlugin();
            // When a result is selected, the current plugin's parser turns its fields into extra
            // filter parameters before the request is recorded.
            if(context.getSelectedResult() != null) {
               Hashtable filters = context.getSelectedResult().fields;
               runningPlugin.parser.parseFilters(filters, params);
            }

            this.addRequestParams(params, context.getCurrentPlugin().uid);
            // runAction returns true on every path, so this branch always reports the event as
            // handled.
            handled = this.runAction(context);
         } else if(actionId.equals("3000") || actionId.equals("5000") || actionId.equals("1282")) {
            data = data != null?data:this.getSubtitle();
            if(data == null) {
               return handled;
            }

            SearchHandler.getInstance().dispatch(data, context);
            handled = true;
         }
      } else if(eventType == 6) {
         params.put("actionuid", this.getParamOr("3", actionId));
         params.put("cmd", "result");
         this.addRequestParams(params, context.getCurrentPlugin().uid);
         handled = this.runAction(context);
      } else if(eventType == 5) {
         data = data != null?data:this.getSubtitle();
         if(data == null) {
            return handled;
         }

         SearchHandler.getInstance().dispatch(data, context);
         handled = true;
      } else if(eventType == 3) {
         if(!"769".equals(actionId)) {
            return false;
         } else {
            if(data != null) {
               params.put("actionuid", this.getParamOr("4", actionId));
               params.put("cmd", "result");
               this.addRequestParams(params, context.getCurrentPlugin().uid);
               SearchHandler.getInstance().dispatch(data, context);
               return true;
            }
         }
      } else if(eventType == 4) {
         if(!"513".equals(actionId)) {
            return false;
         } else {
            if(data != null) {
               params.put("actionuid", this.getParamOr("2", actionId));
               params.put("cmd", "result");
               this.addRequestParams(params, context.getCurrentPlugin().uid);
               SearchHandler.getInstance().dispatch(data, context);
               return true;
            }
         }
      } else if(eventType == 8) {
         if(!"5200".equals(actionId)) {
            return false;
         } else {
            // The followup data is read again; if it was null and the id came from the fallback,
            // this is null and the method ends with false.
            data = this.getFollowupData();
            if(data != null) {
               // Here the id for the name lookup comes from the followup data itself, with "8" as
               // the default.
               params.put("actionuid", this.getParamOr("8", QueryParser.extractAid(data)));
               params.put("cmd", "result");
               this.addRequestParams(params, context.getCurrentPlugin().uid);
               SearchHandler.getInstance().dispatch(data, context);
               return true;
            }
         }
      } else if(eventType == 10) {
         if(!"5400".equals(actionId)) {
            return false;
         } else {
            data = this.getFollowupData();
            if(data != null) {
               params.put("actionuid", this.getParamOr("54", QueryParser.extractAid(data)));
               params.put("cmd", "result");
               this.addRequestParams(params, context.getCurrentPlugin().uid);
               SearchHandler.getInstance().dispatch(data, context);
               return true;
            }
         }
      } else if(eventType == 9) {
         if(!"5300".equals(actionId)) {
            return false;
         } else {
            data = this.getResultData();
            if(data != null) {
               params.put("actionuid", this.getParamOr("55", QueryParser.extractAid(data)));
               params.put("cmd", "result");
               this.addRequestParams(params, context.getCurrentPlugin().uid);
               SearchHandler.getInstance().dispatch(data, context);
               return true;
            }
         }
      }

      return handled;
   }

   // Dispatches the primary (or fallback) data, else hands the subtitle to the controller.
   private boolean runAction(SearchController context) {
      // Returns true on every path, even when there is neither data nor a subtitle and nothing is
      // done.
      boolean handled = false;
      String data = this.getPrimaryData();
      if(data == null && this.getFallbackData() != null) {
         data = this.getFallbackData();
      }

      if(data != null) {
         SearchHandler.getInstance().dispatch(data, context);
         handled = true;
      } else {
         if(this.getSubtitle() != null) {
            context.showResultsFor(this.getSubtitle());
         }

         handled = true;
      }

      return handled;
   }

   public void setFocusColor(int color) {
      this.focusColor = color;
   }

   public int getFocusColor() {
      return this.focusColor;
   }

   public String getFallbackData() {
      return this.fallbackData;
   }

   /**
    * A null argument is ignored, so this setter can replace the fallback data but never clear it.
    */
   public void setFallbackData(String data) {
      if(data != null) {
         this.fallbackData = data;
      }

   }

   /**
    * Rebuilds wrappedLines only while linesValid is false and there is non-empty text, a font, and
    * a width larger than scaledWidth; later calls do nothing until linesValid is cleared.
    */
   public synchronized void layoutLines() {
      if(!this.linesValid && this.displayText != null && this.displayText.length() > 0 && this.font != null && this.width > (int)this.scaledWidth) {
         this.displayText = this.displayText.trim();
         // The wrap width is the width minus the scaled inset, e.g. width 240 with scaledWidth
         // 24.0 gives 216.
         int wrapWidth = this.width - (int)this.scaledWidth;
         this.spans = RichTextParser.parse(this.displayText, this.font);
         // Each space-separated word of removedWords is stripped from displayText; the spans were
         // already parsed above.
         if(this.displayText != null && this.displayText != "" && this.removedWords != null && this.removedWords != "") {
            String[] words = TextUtils.split(this.removedWords, ' ');

            for(int i = 0; i < words.length; ++i) {
               this.displayText = TextUtils.removeText(this.displayText, words[i], true);
            }
         }

         // The last argument to wrapRichText is true only when the fallback data's action id is
         // "3000".
         if("3000".equals(QueryParser.extractAid(this.fallbackData))) {
            this.wrappedLines = TextUtils.wrapRichText(this.spans, wrapWidth, this.wrapMode, true);
         } else {
            this.wrappedLines = TextUtils.wrapRichText(this.spans, wrapWidth, this.wrapMode, false);
         }

         this.linesValid = true;
      }

   }

   /**
    * Primary and fallback data keep their current values when the other item's are null, because
    * those setters ignore null. Followup and result data and templates are overwritten even with
    * null. The superclass state is copied last.
    */
   public void copyFrom(ActionHandler other) {
      this.setFallbackData(other.getFallbackData());
      this.setPrimaryData(other.getPrimaryData());
      this.setFollowupTemplate(other.getFollowupTemplate());
      this.setFollowupData(other.getFollowupData());
      this.setResultData(other.getResultData());
      this.setResultTemplate(other.getResultTemplate());
      this.setFocusColor(other.getFocusColor());
      super.copyFrom(other);
   }

   public String getFollowupData() {
      return this.followupData;
   }

   public void setFollowupData(String data) {
      this.followupData = data;
   }

   public String getFollowupTemplate() {
      return this.followupTemplate;
   }

   public void setFollowupTemplate(String data) {
      this.followupTemplate = data;
   }

   public String getResultData() {
      return this.resultData;
   }

   public void setResultData(String data) {
      this.resultData = data;
   }

   public String getResultTemplate() {
      return this.resultTemplate;
   }

   public void setResultTemplate(String data) {
      this.resultTemplate = data;
   }

   public String getPrimaryData() {
      return this.primaryData;
   }

   /**
    * Like setFallbackData, null is ignored, so the primary data cannot be cleared here.
    */
   public void setPrimaryData(String data) {
      if(data != null) {
         this.primaryData = data;
      }

   }
}
