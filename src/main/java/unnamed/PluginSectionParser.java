/*
 * Turns plugin XML read with a kXML pull parser into a SearchPlugin's settings and into trees of
 * UiComponent nodes. parseSearchConfig walks a whole document and sets URLs, identity, encoding
 * and locale fields on the config, selecting the section named by each tag's z attribute before
 * reading it. findSection locates section elements by tag and fills an engine panel through
 * parseElements, which reads child tags until the closing tag and links each child into its parent
 * according to its type. setEngine must be called before element parsing, because the element
 * parsers register result fields, labels, name nodes and template keys on that engine.
 */
package unnamed;

import com.nokia.mid.appl.search.plugins.NokiaSearch;
import com.nokia.mid.appl.search.plugins.ResultParser;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginSectionParser {

   /**
    * The plugin on which element parsing registers result fields, labels, template keys and name
    * nodes; it is null until setEngine.
    */
   private SearchPlugin engine;
   /**
    * isTruthy and isFalsy compare against these ignoring case, so "YES" and "False" both count.
    */
   private static final String[] TRUE_VALUES=new String[]{"yes","true","1"};
   private static final String[] FALSE_VALUES=new String[]{"no","false","0"};

   public void setEngine(SearchPlugin engine) {
      this.engine=engine;
   }

   /**
    * Reads start tags to the end of the document; each value lands in whichever section was
    * selected when its tag was read. IO and XML errors end the scan silently and keep everything
    * set so far.
    */
   public void parseSearchConfig(SearchPlugin config,KXmlParser reader) {
      int type=0;
      try {
         boolean localeDone=false;
         while(type!=XmlPullParser.END_DOCUMENT) {
            type=reader.next();
            switch(type) {
               case XmlPullParser.START_TAG:
                  String tag=reader.getName();

                  // Each tag selects its section before its value is read, with DEF_CAT when there
                  // is no z attribute, so one tag carrying another z switches the section for the
                  // values that follow.
                  String section=reader.getAttributeValue(null,"z");
                  if(section==null) {
                     section="DEF_CAT";
                  }
                  config.selectSection(section);

                  // J sets the base URL and its default from one text, while aqa sets only the
                  // fallback.
                  if(tag.equals("J")) {
                     String url=reader.nextText();
                     config.setBaseUrl(url);
                     config.setDefaultBaseUrl(url);
                  } else if(tag.equals("aqa")) {
                     config.setFallbackBaseUrl(reader.nextText());
                  } else if(tag.equals("I")) {
                     // An m of post or get, trimmed and in any case, sets httpMethod; any other
                     // value leaves the method unchanged.
                     String method=reader.getAttributeValue(null,"m");
                     if(method!=null) {
                        if(method.trim().toLowerCase().equals("post")) {
                           config.httpMethod="POST";
                        } else if(method.trim().toLowerCase().equals("get")) {
                           config.httpMethod="GET";
                        }
                     }
                     String searchUrl=reader.nextText();
                     config.setSearchUrl(searchUrl);
                     config.setDefaultSearchUrl(searchUrl);
                  } else if(tag.equals("aqf")) {
                     // aqf writes the same httpMethod field as I, so whichever of the two comes
                     // later in the document decides the method.
                     String method=reader.getAttributeValue(null,"m");
                     if(method!=null) {
                        if(method.trim().toLowerCase().equals("post")) {
                           config.httpMethod="POST";
                        } else if(method.trim().toLowerCase().equals("get")) {
                           config.httpMethod="GET";
                        }
                     }
                     config.setFallbackSearchUrl(reader.nextText());
                  } else if(tag.equals("asy")) {
                     // A top or bottom value that is not a number is printed and ignored, keeping
                     // the earlier count.
                     String top=reader.getAttributeValue(null,"top");
                     if(top!=null) {
                        top=top.trim();
                        try {
                           config.setTopCount(Integer.parseInt(top));
                        } catch(Exception ex) {
                           ex.printStackTrace();
                        }
                     }
                     String bottom=reader.getAttributeValue(null,"bottom");
                     if(bottom!=null) {
                        bottom=bottom.trim();
                        try {
                           config.setBottomCount(Integer.parseInt(bottom));
                        } catch(Exception ex) {
                           ex.printStackTrace();
                        }
                     }
                  } else if(tag.equals("K")) {
                     // The uid is lowercased here, and it later prefixes string keys such as uid
                     // plus label name.
                     config.uid=reader.nextText().toLowerCase();
                  } else if(tag.equals("a6")) {
                     // toInt turns a non-numeric weight into -1.
                     config.setRandomWeight(toInt(reader.nextText()));
                  } else if(tag.equals("P")) {
                     config.category=reader.nextText();
                  } else if(tag.equals("ui")) {
                     config.setWeight(toInt(reader.nextText()));
                  } else if(tag.equals("ci")) {
                     config.signingUrl=reader.nextText();
                  } else if(tag.equals("cu")) {
                     config.signingKey=reader.nextText();
                  } else if(tag.equals("D")) {
                     // Float.parseFloat throws NumberFormatException on a bad version, which the
                     // catches below do not cover, so it leaves this method.
                     config.version=Float.parseFloat(reader.nextText());
                  } else if(tag.equals("Q")) {
                     // The o attribute is stored as a local label first; only when it is missing
                     // or empty does the element's own text become the placeholder.
                     config.nullPlaceholder=reader.getAttributeValue(null,"o");

                     PluginXmlParser.storeLocalLabel(config.nullPlaceholder,config);
                     if(config.nullPlaceholder==null||config.nullPlaceholder.equals("")) {
                        config.nullPlaceholder=reader.nextText();
                     }
                  } else if(tag.equals("R")) {
                     // The separator follows the same rule as the placeholder: attribute first,
                     // element text when the attribute is missing or empty.
                     config.separator=reader.getAttributeValue(null,"o");

                     PluginXmlParser.storeLocalLabel(config.separator,config);
                     if(config.separator==null||config.separator.equals("")) {
                        config.separator=reader.nextText();
                     }
                  } else if(tag.equals("H")) {
                     // H names a class in the plugins package. The finally block fills in a
                     // default parser whenever parser is still null, whether the class was
                     // missing, not accessible or not instantiable, so config.parser is set and
                     // config.altParser always gets a separate default parser bound to the same
                     // config.
                     ResultParser parser=null;
                     try {
                        String className=reader.nextText();
                        parser=(ResultParser)Class.forName("com.nokia.mid.appl.search.plugins."+className).newInstance();
                     } catch(IllegalAccessException ex) {
                     } catch(InstantiationException ex) {
                     } catch (ClassNotFoundException ex) {
                      // unknown provider class: use the built-in one
                      parser = new NokiaSearch();
                    }
                    finally {
                        if(parser==null) {
                           parser=new NokiaSearch();
                        }
                        parser.setConfig(config);
                        config.parser=parser;
                        config.altParser=new NokiaSearch();
                        config.altParser.setConfig(config);
                     }
                  } else if(tag.equals("M")) {
                     config.resultCount=toInt(reader.nextText());
                  } else if(tag.equals("O")) {
                     PluginXmlParser.loadLocalizedStrings(null,"O",reader,config.uid);
                  } else if(tag.equals("b1")) {
                     String charsetName=reader.nextText();
                     // The name is uppercased and trimmed, then ISO-8859-1 gives 10001, UTF-8 or
                     // any unknown name 10002, and NONE gives -1; for example " utf-8 " maps to
                     // 10002.
                     int encodingId=10002;
                     charsetName=charsetName.toUpperCase().trim();
                     if(charsetName.equals("ISO-8859-1")) {
                        encodingId=10001;
                     } else if(charsetName.equals("UTF-8")) {
                        encodingId=10002;
                     } else if(charsetName.equals("NONE")) {
                        encodingId=-1;
                     }
                     config.setEncodingMode(encodingId);
                  } else if(tag.equals("tyi")) {
                     String defaultDomain=reader.getAttributeValue(null,"a2");
                     if(defaultDomain!=null) {
                        config.setDefaultDomain(defaultDomain);
                     }
                  } else if(tag.equals("tyo")) {
                     // Each tyo adds a locale rule from its T, lti and tyr attributes, any of
                     // which may be null.
                     config.addLocaleRule(reader.getAttributeValue(null,"T"),reader.getAttributeValue(null,"lti"),reader.getAttributeValue(null,"tyr"));
                  } else if(tag.equals("lty")) {
                     String languageCode=reader.getAttributeValue(null,"a2");
                     if(languageCode!=null) {
                        config.setLanguageCode(languageCode);
                     }
                  } else if(tag.equals("ltu")&&!localeDone) {
                     // "co" may end in a wildcard that matches a locale prefix
                     String co=reader.getAttributeValue(null,"co");
                     if(co!=null) {
                        co=co.trim();
                        int wildcard=co.indexOf("*");
                        if(wildcard>0) {
                           if(DeviceInfo.getLocale().startsWith(co.substring(0,wildcard))) {
                              localeDone=true;
                           }
                        } else if(co.equals(DeviceInfo.getLocale())) {
                           localeDone=true;
                        }
                     }
                     if(localeDone) {
                        config.setLanguageCode(reader.getAttributeValue(null,"k"));
                     }
                  }
                  break;
            }
         }
      } catch(IOException ex) {
      } catch(XmlPullParserException ex) {
      }
   }

   /**
    * Sends one start tag to its builder; an unknown tag returns null, which parseElements skips.
    * The u and t tags also store their TextNode on the engine as nameNode and altNameNode.
    */
   private UiComponent parseElement(KXmlParser reader,String tag) {
      UiComponent node=null;
      if(tag.equals("a0")) {
         node=this.parseResultImage(reader);
      } else if(tag.equals("n")) {
         node=this.parseImage(reader);
      } else if(tag.equals("X")) {
         node=this.parseText(reader);
      } else if(tag.equals("c")) {
         node=this.parseTextNode(reader);
      } else if(tag.equals("u")) {
         node=this.parseTextNode(reader);
         engine.nameNode=(TextNode)node;
      } else if(tag.equals("t")) {
         node=this.parseTextNode(reader);
         engine.altNameNode=(TextNode)node;
      } else if(tag.equals("C")) {
         node=this.parseTextElement(reader);
      } else if(tag.equals("s")) {
         node=this.parseContainer(reader);
      } else if(tag.equals("a9")) {
         node=this.parseChoiceOption(reader);
      } else if(tag.equals("bh")) {
         node=this.parseChoiceItem(reader);
      } else if(tag.equals("v")) {
         node=this.parseActionHandler(reader);
      } else if(tag.equals("bd")) {
         node=this.parsePanel(reader);
      } else if(tag.equals("X")) {
         node=this.parsePanel(reader);
      } else if(tag.equals("f")) {
         node=this.parseStateLayer(reader);
      } else if(tag.equals("gi")) {
         node=this.parseWeightedContainer(reader);
      } else if(tag.equals("A")) {
         node=this.parseNavigation(reader);
      } else if(tag.equals("si")) {
         node=this.parseSvgBox(reader);
      } else if(tag.equals("sm")) {
         node=this.parseSvgRow(reader);
      } else if(tag.equals("cmm")) {
         node=this.parseCommand(reader);
      }
      return node;
   }

   /**
    * Attributes are read last to first. The width percent is divided by the column count, so q 90
    * with cl 3 gives an offset width of 30; without cl the count stays 1. Only a7 equal to "no"
    * disables the node. Children are then parsed until the closing gi.
    */
   private UiComponent parseWeightedContainer(KXmlParser reader) {
      UiComponent node=new UiComponent(115);

      int widthPercent=0;
      int heightPercent=0;
      int columnCount=1;
      boolean enabled=true;
      boolean selected=false;
      String group="";
      for(int i=reader.getAttributeCount()-1;i>=0;i--) {
         String name=reader.getAttributeName(i);
         if("f".equals(name)) {
            group=reader.getAttributeValue(null,"f");
         } else if("x".equals(name)) {
            heightPercent=Integer.parseInt(reader.getAttributeValue(null,"x"));
         } else if("q".equals(name)) {
            widthPercent=Integer.parseInt(reader.getAttributeValue(null,"q"));
         } else if("cl".equals(name)) {
            columnCount=Integer.parseInt(reader.getAttributeValue(null,"cl"));
         } else if("a7".equals(name)) {
            if(reader.getAttributeValue(null,"a7").equals("no")) {
               enabled=false;
            }
         } else if("a1".equals(name)) {
            selected=isTruthy(reader.getAttributeValue(null,"a1"));
         }
      }
      node.setFocused(selected);
      node.setEnabled(enabled);
      node.setGroupNonNull(group);
      node.setOffset(widthPercent/columnCount,heightPercent);
      node.setColumnCount(columnCount);
      this.parseElements(node,"gi",reader);
      return node;
   }

   private UiComponent parseImage(KXmlParser reader) {
      // The attribute table is read before loadImage moves through the element, and its values are
      // applied to the item afterwards.
      ListItem item=new ListItem();
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      PluginXmlParser.loadImage(item,reader,engine.uid,engine.parser);
      this.applyAttributes(item,info);
      return item;
   }

   /**
    * Builds a type -1 text-only node from the o attribute, with prefixed strings and labels
    * replaced, or else from the next text event when lookupText still gives null. parseElements
    * folds this node into its parent's fallback text rather than adding it as a child.
    */
   private UiComponent parseText(KXmlParser reader) {
      UiComponent node=new UiComponent(-1);
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String o=(String)info.get("o");
      if(o!=null) {
         node.setFallbackText(LocalLabels.replaceLabels(LocalizedStrings.getInstance().applyPrefixedStrings(o,engine.uid)));
      }
      // no localized text: use the element's own text content
      if(node.lookupText("")==null) {
         try {
            if(reader.next()==XmlPullParser.TEXT) {
               node.setFallbackText(reader.getText());
            }
         } catch(Exception e) {
         }
      }

      return node;
   }

   private PanelNode parsePanel(KXmlParser reader) {
      PanelNode node=new PanelNode();
      this.applyCommonAttributes(reader,node);
      return node;
   }

   /**
    * pro is read as hex, so "1a" gives priority 26; a missing or unparsable value becomes 10,
    * while an explicit "-1" keeps -1. The auh query is registered on the engine as result fields
    * and becomes the command's fallback query.
    */
   private CommandNode parseCommand(KXmlParser reader) {
      CommandNode node=new CommandNode();
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String label=(String)info.get("bv");
      String priorityHex=(String)info.get("pro");

      int priority=toIntRadix(priorityHex,16);
      String fallbackQuery=(String)info.get("auh");
      this.engine.parseResultFields(fallbackQuery);
      if(priority==-1&&!"-1".equals(priorityHex)) {
         priority=10;
      }

      node.setCommand(new SearchCommand(label,Command.ITEM,priority,null,fallbackQuery));
      return node;
   }

   /**
    * Builds a type 105 list item. i becomes its text and, with k, d1 and scu, is registered on the
    * engine as result fields. bm maps left, right and center to the item's alignment constants,
    * and va maps top, bottom and center to 0, 1 and 2; other values leave alignment unset.
    */
   private ListItem parseResultImage(KXmlParser reader) {
      ListItem node=new ListItem(105);
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String i=(String)info.get("i");
      String k=(String)info.get("k");
      String d1=(String)info.get("d1");
      String scu=(String)info.get("scu");
      String bw=(String)info.get("bw");
      String slt=(String)info.get("slt");
      if(slt!=null) {
         node.setLineAfter(PluginXmlParser.hasLineAfter(slt));
         node.setLineBefore(PluginXmlParser.hasLineBefore(slt));
      }
      // bw is parsed as hex twice, once to test and once to set, so "ff0000" gives 16711680; a
      // value too big for an int, such as "ffffffff", fails, returns -1 and is ignored.
      if(bw!=null&&toIntRadix(bw,16)!=-1) {
         node.setFocusColor(toIntRadix(bw,16));
      }
      String bm=(String)info.get("bm");
      if(bm!=null) {
         if(bm.equals("left")) {
            node.setHorizontalAlign(RichTextItem.ALIGN_LEFT);
         }
         if(bm.equals("right")) {
            node.setHorizontalAlign(RichTextItem.ALIGN_RIGHT);
         }
         if(bm.equals("center")) {
            node.setHorizontalAlign(RichTextItem.ALIGN_CENTER);
         }
      }

      String va=(String)info.get("va");
      if(va!=null) {
         if(va.equals("top")) {
            node.setVerticalAlign(0);
         }
         if(va.equals("bottom")) {
            node.setVerticalAlign(1);
         }
         if(va.equals("center")) {
            node.setVerticalAlign(2);
         }
      }
      String actionUid=(String)info.get("rbt");
      if(actionUid!=null) {
         node.setName(actionUid);
      }

      this.engine.parseResultFields(i);
      this.engine.parseResultFields(k);
      this.engine.parseResultFields(d1);
      this.engine.parseResultFields(scu);

      node.setText(i);
      // Both helpers below read the attribute table again; applyCommonAttributes runs last, so its
      // scale, with negatives clamped to 0, replaces the one applyAttributes set.
      this.applyAttributes(node,info);
      this.applyCommonAttributes(reader,node);
      return node;
   }

   /**
    * Scale is set only when both b and a exist, and W and V size percentages only when y is 1. k,
    * d1 and scu are set as action, caption and followup even when absent, so a missing attribute
    * sets null. A truthy cc turns on crop to fill; a falsy one leaves it as it was.
    */
   private void applyAttributes(ListItem item,Hashtable info) {
      String b=(String)info.get("b");
      String a=(String)info.get("a");
      if(b!=null&&a!=null) {
         item.setScale(toInt(b),toInt(a));
      }
      String y=(String)info.get("y");
      if(y!=null) {
         if(toInt(y)==1) {
            String w=(String)info.get("W");
            String v=(String)info.get("V");
            item.setSizePercent(toInt(w),toInt(v));
         }
      }
      String a5=(String)info.get("a5");
      if(a5!=null) {
         item.setPriority(toInt(a5));
      }
      item.setAction((String)info.get("k"));

      item.setCaption((String)info.get("d1"));
      item.setFollowupAction((String)info.get("scu"));
      String cc=(String)info.get("cc");
      if(cc!=null) {
         if(isTruthy(cc)) {
            item.setCropToFill(true);
         }
      }
   }

   /**
    * Style attributes are applied first, then nextText reads the body and leaves the reader on the
    * element's end tag.
    */
   private TextNode parseTextNode(KXmlParser reader) {
      TextNode item=new TextNode();
      this.applyStyleAttributes(reader,item);
      this.readText(reader,item);
      return item;
   }

   /**
    * Style and common attributes come first. The br data is registered as result fields and stored
    * as fallback data even when absent; parseElements later reads an aid from it to decide whether
    * the handler becomes a child or a sibling. The scu and slu templates are set only when
    * present.
    */
   private ActionHandler parseActionHandler(KXmlParser reader) {
      ActionHandler handler=new ActionHandler();

      this.applyStyleAttributes(reader,handler);
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String bw=(String)info.get("bw");
      if(bw!=null) {
         handler.setFocusColor(PluginXmlParser.parseColor(bw));
      }
      String br=(String)info.get("br");
      this.engine.parseResultFields(br);
      handler.setFallbackData(br);

      String scu=(String)info.get("scu");
      if(scu!=null) {
         this.engine.parseResultFields(scu);
         handler.setFollowupTemplate(scu);
      }

      String slu=(String)info.get("slu");
      if(slu!=null) {
         this.engine.parseResultFields(slu);
         handler.setResultTemplate(slu);
      }

      String actionUid=(String)info.get("rbt");
      if(actionUid!=null) {
         handler.setName(actionUid);
      }

      this.readText(reader,handler);
      return handler;
   }

   /**
    * nextText fails when the element holds child tags; the error is printed and the item keeps its
    * text. An empty element gives an empty string.
    */
   private void readText(KXmlParser reader,TextItem item) {
      try {
         String tagText=reader.nextText();
         if(tagText!=null) {
            item.setDisplayText(tagText);
         }
      } catch(XmlPullParserException e) {
         e.printStackTrace();
      } catch(IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Scale comes from b and a, and a missing, non-numeric or negative value becomes 0 because
    * toInt returns -1 for the first two. i becomes the text and is registered as result fields,
    * and alignment comes from bm, va and mq. An o label is stored and the text key becomes the
    * engine uid followed by o, so uid "web" and o "lbl" give "weblbl".
    */
   private void applyCommonAttributes(KXmlParser reader,UiComponent node) {
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String scaleXText=(String)info.get("b");
      String scaleYText=(String)info.get("a");
      int scaleX=toInt(scaleXText);
      int scaleY=toInt(scaleYText);
      node.setScale(scaleX<0?0:scaleX,scaleY<0?0:scaleY);
      String textSource=(String)info.get("i");
      node.setText(textSource);
      this.engine.parseResultFields(textSource);
      PluginXmlParser.applyAlignment((String)info.get("bm"),(String)info.get("va"),(String)info.get("mq"),node);

      String colorHex=(String)info.get("tw");
      if(colorHex!=null) {
         node.setFocusedTextColor(PluginXmlParser.parseColor(colorHex));
      }
      String o=(String)info.get("o");
      if(o!=null) {
         PluginXmlParser.storeLocalLabel(o,engine);
         node.setTextKey(new StringBuffer().append(engine.uid).append(o).toString());
      }
   }

   /**
    * g and j are parsed as text and background colours, and d also sets the line-before and
    * line-after flags. It ends with applyCommonAttributes, so every TextItem built here also gets
    * scale, text, alignment and text key.
    */
   private void applyStyleAttributes(KXmlParser reader,TextItem item) {
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String colorText=(String)info.get("g");
      if(colorText!=null) {
         item.setTextColor(PluginXmlParser.parseColor(colorText));
      }

      String bgColor=(String)info.get("j");
      if(bgColor!=null) {
         item.setBgColor(PluginXmlParser.parseColor(bgColor));
      }

      int fontStyle=-1;
      String fontType=(String)info.get("d");
      if(fontType!=null) {
         fontStyle=PluginXmlParser.parseFontStyle(fontType);

         item.setLineAfter(PluginXmlParser.hasLineAfter(fontType));
         item.setLineBefore(PluginXmlParser.hasLineBefore(fontType));
      }
      String fontSize=(String)info.get("e");
      int size=PluginXmlParser.parseFontSize(fontSize);
      // A font is built only when both the style from d and the size from e parse; if either gives
      // -1 the item keeps its font.
      if(size!=-1&&fontStyle!=-1) {
         item.setFont(Font.getFont(Font.FACE_SYSTEM,fontStyle,size));
      }

      String flags=(String)info.get("r");
      if(flags!=null) {
         item.setWrapMode(toInt(flags));
      }
      String a5=(String)info.get("a5");
      if(a5!=null) {
         item.setPriority(toInt(a5));
      }
      String u=(String)info.get("U");
      if(u!=null) {
         item.setRemovedWords(u);
      }
      String rpl=(String)info.get("rpl");
      if(rpl!=null) {
         item.setReplacements(rpl);
      }
      String ht=(String)info.get("ht");
      if(ht!=null) {
         if(isTruthy(ht)) {
            item.setMultiLine(true);
         }
      }

      this.applyCommonAttributes(reader,item);
   }

   /**
    * The title is the local label for bv when one exists, also stored under uid plus bv; otherwise
    * bv itself. m maps cf to 2, cr to 1, cd to 3 and category_key to 4, and anything else,
    * including null, to 1. The keyword is added to the engine's template keys before the options
    * are read until the closing bh.
    */
   private ChoiceItem parseChoiceItem(KXmlParser reader) {
      ChoiceItem item=new ChoiceItem();
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String k=(String)info.get("bv");
      String labelText=LocalLabels.lookupLabel(k);
      if(labelText!=null) {
         LocalizedStrings.getInstance().putString(new StringBuffer().append(this.engine.uid).append(k).toString(),labelText);
         item.setTitle(labelText);
      } else {
         item.setTitle(k);
      }

      String choiceMode=(String)info.get("m");
      int choiceType=1;
      if("cf".equals(choiceMode)) {
         choiceType=2;
      } else if("cr".equals(choiceMode)) {
         choiceType=1;
      } else if("cd".equals(choiceMode)) {
         choiceType=3;
      } else if("category_key".equals(choiceMode)) {
         choiceType=4;
      }

      String wrp=(String)info.get("wrp");
      if(wrp!=null) {
         if(isTruthy(wrp)) {
            item.setTextWrap(true);
         }
      }

      item.setChoiceType(choiceType);
      String keyword=(String)info.get("keyword");

      PluginXmlParser.addBracedElement(keyword,this.engine.templateKeys);
      item.setKeyword(keyword);

      this.parseElements(item,"bh",reader);
      return item;
   }

   /**
    * k is the primary text, and a truthy a2 marks the option selected, which parseElements turns
    * into the parent's default index. The font defaults to small plain system. An a0 icon URL is
    * rewritten by buildRequestUrl on a new default parser and loaded through the category cache; a
    * failure is printed and leaves no icon.
    */
   private LabeledItem parseChoiceOption(KXmlParser reader) {
      LabeledItem item=new LabeledItem();

      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String k=(String)info.get("k");
      item.setPrimaryText(k);
      String selected=(String)info.get("a2");
      if(isTruthy(selected)) {
         item.setSelected(true);
      }

      String sFontSize=(String)info.get("e");
      int fontSize=Font.SIZE_SMALL;
      if(sFontSize!=null) {
         fontSize=PluginXmlParser.parseFontSize(sFontSize);
      }
      String fontType=(String)info.get("d");
      int fontStyle=Font.STYLE_PLAIN;
      if(fontType!=null) {
         fontStyle=PluginXmlParser.parseFontStyle(fontType);
      }
      item.setFont(Font.getFont(Font.FACE_SYSTEM,fontStyle,fontSize));

      String iconUrl=(String)info.get("a0");
      if(iconUrl!=null) {
         try {
            iconUrl=new NokiaSearch().buildRequestUrl(iconUrl);
            item.setIcon(CategoryCache.getInstance().loadImage(engine.uid,iconUrl));
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      // The secondary text is the label found for o, or else the element's text. The text key is
      // always uid plus o, so a missing o gives the uid followed by "null".
      String o=(String)info.get("o");
      String labelText=LocalLabels.lookupLabel(o);
      if(labelText!=null) {
         LocalizedStrings.getInstance().putString(new StringBuffer().append(this.engine.uid).append(o).toString(),labelText);
         item.setSecondaryText(labelText);
      }
      item.setTextKey(new StringBuffer().append(this.engine.uid).append(o).toString());
      if(labelText==null) {
         try {
            item.setSecondaryText(reader.nextText());
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      return item;
   }

   /**
    * A type 108 container. Any attribute error is swallowed so the children are still parsed until
    * the closing s. The offset is set only when both x and q exist, as width q and height x; a
    * falsy a7 disables it and a1 decides focus.
    */
   private UiComponent parseContainer(KXmlParser reader) {
      UiComponent node=new UiComponent(108);
      try {
         Hashtable attrs=PluginXmlParser.readAttributeTable(reader);
         node.setGroupNonNull((String)attrs.get("f"));
         String heightText=(String)attrs.get("x");
         String widthText=(String)attrs.get("q");

         if(heightText!=null&&widthText!=null) {
            node.setOffset(toInt(widthText),toInt(heightText));
         }

         String enabledString=(String)attrs.get("a7");
         if(isFalsy(enabledString)) {
            node.setEnabled(false);
         }

         String selectedString=(String)attrs.get("a1");
         boolean selected=isTruthy(selectedString);
         node.setFocused(selected);
         String actionUid=(String)attrs.get("rbt");
         if(actionUid!=null) {
            node.setName(actionUid);
         }

      } catch(Exception e) {
      }
      this.parseElements(node,"s",reader);
      return node;
   }

   /**
    * The keyword, when present, is also added to the engine's template keys. bc picks the
    * presentation: keyword or a2 give 1002, browser 1001 and vanilla 1003; anything else leaves
    * the item's default. The element text becomes the title, and a failure is printed.
    */
   private TextElement parseTextElement(KXmlParser reader) {
      TextElement item=new TextElement();

      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String keyword=(String)info.get("keyword");
      if(keyword!=null) {
         item.setKeyword(keyword);
         PluginXmlParser.addBracedElement(keyword,this.engine.templateKeys);
      }
      String presentation=(String)info.get("bc");
      if("keyword".equals(presentation)||"a2".equals(presentation)) {
         item.setPresentation(1002);
      } else if("browser".equals(presentation)) {
         item.setPresentation(1001);
      } else if("vanilla".equals(presentation)) {
         item.setPresentation(1003);
      }

      String o=(String)info.get("o");
      if(o!=null) {
         String labelText=LocalLabels.lookupLabel(o);
         if(labelText!=null) {
            LocalizedStrings.getInstance().putString(new StringBuffer().append(this.engine.uid).append(o).toString(),labelText);
         }
         item.setTextKey(new StringBuffer().append(this.engine.uid).append(o).toString());
      }

      try {
         item.setTitle(reader.nextText());
      } catch(Exception e) {
         e.printStackTrace();
      }
      return item;
   }

   /**
    * Dimensions are applied first, then children are read until the closing si; parseElements adds
    * each SvgItem child both as a row and as a child.
    */
   private UiComponent parseSvgBox(KXmlParser reader) {
      DimensionNode item=new DimensionNode();

      this.applyDimensions(item,reader);

      this.parseElements(item,"si",reader);
      return item;
   }

   /**
    * An sm without B gives null, which parseElements skips.
    */
   private UiComponent parseSvgRow(KXmlParser reader) {
      String b=reader.getAttributeValue(null,"B");
      if(b==null) {
         return null;
      }
      SvgItem item=new SvgItem(b);
      this.applyDimensions(item,reader);
      return item;
   }

   /**
    * Defaults are position 0,0 and size 100 by 100; each value that fails to parse is printed and
    * keeps its default, so W "50" with no V gives 50 by 100. SvgItems take the size as percentages
    * plus the at timestamp, DimensionNodes take it as dimensions, and other nodes get only the
    * position.
    */
   private void applyDimensions(UiComponent node,KXmlParser reader) {
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String b=(String)info.get("b");
      String a=(String)info.get("a");
      String w=(String)info.get("W");
      String h=(String)info.get("V");
      int x=0;
      int y=0;
      int width=100;
      int height=100;
      if(b!=null) {
         try {
            x=Integer.parseInt(b);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      if(a!=null) {
         try {
            y=Integer.parseInt(a);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      if(w!=null) {
         try {
            width=Integer.parseInt(w);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      if(h!=null) {
         try {
            height=Integer.parseInt(h);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      node.setScale(x,y);
      if(node instanceof SvgItem) {
         ((SvgItem)node).setSizePercent(width,height);
         String at=(String)info.get("at");
         if(at!=null) {
            try {
               ((SvgItem)node).setTimeStamp(Long.parseLong(at));
            } catch(Exception e) {
               e.printStackTrace();
            }
         }
      } else if(node instanceof DimensionNode) {
         ((DimensionNode)node).setDimensions(width,height);
      }
   }

   /**
    * A type 109 layer. p sets the visibility mode, with 2 as default and -1 for a non-numeric
    * value. q and x default to 100 when missing or bad. The sendLog attribute decides whether it
    * is selectable, a1 decides focus, and cm sets the group before the children are read until the
    * closing f.
    */
   private UiComponent parseStateLayer(KXmlParser reader) {
      UiComponent item=new UiComponent(109);

      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String modeText=(String)info.get("p");
      int visibilityMode=2;
      if(modeText!=null) {
         visibilityMode=toInt(modeText);
      }
      String widthText=(String)info.get("q");
      String heightText=(String)info.get("x");
      int widthPercent=100;
      int heightPercent=100;
      try {
         widthPercent=Integer.parseInt(widthText);
      } catch(Exception e) {
      }
      try {
         heightPercent=Integer.parseInt(heightText);
      } catch(Exception e) {
      }
      String selectable=(String)info.get("sendLog");
      item.setSelectable(isTruthy(selectable));
      item.setOffset(widthPercent,heightPercent);
      item.setVisibilityMode(visibilityMode);
      String selected=(String)info.get("a1");
      item.setFocused(isTruthy(selected));
      String bgColor=(String)info.get("j");
      if(bgColor!=null) {
         item.setBgColor(PluginXmlParser.parseColor(bgColor));
      }

      String cb=(String)info.get("cb");
      // With mode 1 and a cb present, cb becomes the focused background, scaled when y is truthy;
      // in every other case setUnfocusedBackground gets cb, which may be null.
      if(cb!=null&&item.getVisibilityMode()==1) {
         String scaleBackgroundText=(String)info.get("y");
         if(scaleBackgroundText!=null) {
            if(isTruthy(scaleBackgroundText)) {
               item.setScaleBackground(true);
            }
         }
         item.setFocusedBackground(cb);
      } else {
         item.setUnfocusedBackground(cb);
      }

      String sameGroup=(String)info.get("cm");
      item.setGroupNonNull(sameGroup);
      this.parseElements(item,"f",reader);
      return item;
   }

   /**
    * Y picks the button type: back 101, search 102, followup 103, and any other value 101. A
    * missing Y or any exception gives null, which parseElements skips. bv is the title and k the
    * link a followup button dispatches; bm sets center or right alignment.
    */
   private NavigationNode parseNavigation(KXmlParser reader) {
      try {
         String navType=reader.getAttributeValue(null,"Y");
         if(navType==null) {
            return null;
         }
         int type=101;
         if(navType.equals("back")) {
            type=101;
         } else if(navType.equals("search")) {
            type=102;
         } else if(navType.equals("followup")) {
            type=103;
         }
         String id=reader.getAttributeValue(null,"bv");
         String link=reader.getAttributeValue(null,"k");

         NavigationNode item=new NavigationNode(type,id);
         item.setLink(link);

         String align=reader.getAttributeValue(null,"bm");
         if(align!=null) {
            if(align.equals("center")) {
               item.setHorizontalAlign(RichTextItem.ALIGN_CENTER);
            } else if(align.equals("right")) {
               item.setHorizontalAlign(RichTextItem.ALIGN_RIGHT);
            }
         }

         this.applyCommonAttributes(reader,item);
         return item;
      } catch(Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Scans the tag's attributes for B, which becomes the node's focused background when its mode
    * is 1 and its unfocused one otherwise. Returns that value, or null without B.
    */
   private String readBody(UiComponent item,KXmlParser reader) {
      String body=null;
      int ac=reader.getAttributeCount();
      for(int i=0;i<ac;i++) {
         String name=reader.getAttributeName(i);
         if(name.equals("B")) {
            body=reader.getAttributeValue(null,"B");
            if(item.getVisibilityMode()==1) {
               item.setFocusedBackground(body);
            } else {
               item.setUnfocusedBackground(body);
            }
         }
      }
      return body;
   }

   /**
    * The reader must sit on a start tag named endTag; otherwise require throws, which is printed,
    * and no children are read. Each later start tag is cb for the background, j for a colour, or
    * an element built by parseElement and linked by its type. Reading stops at the first end tag
    * named endTag or at the end of the document.
    */
   public void parseElements(UiComponent node,String endTag,KXmlParser reader) {
      int type=0;
      boolean closed=false;
      try {
         reader.require(XmlPullParser.START_TAG,null,endTag);
         for(;type!=XmlPullParser.END_DOCUMENT;) {
            type=reader.next();
            UiComponent child=null;
            String name=reader.getName();
            switch(type) {
               case XmlPullParser.START_TAG:
                  if(name.equals("cb")) {
                     this.readBody(node,reader);
                  } else if(name.equals("j")) {
                     node.setBgColor(PluginXmlParser.parseColor(reader.nextText()));
                  } else {
                     child=this.parseElement(reader,name);
                  }
                  if(child!=null) {
                     boolean addAsChild=true;
                     boolean inheritGroup=true;
                     boolean inheritVisibility=true;
                     switch(child.getType()) {
                        // Plain text is folded into the parent's fallback text rather than added.
                        case -1:
                           // plain text becomes the parent's fallback text, not a child
                           node.setFallbackText(child.lookupText(""));
                           addAsChild=false;
                           break;
                        // An action handler whose fallback data has aid 3600 becomes the parent's
                        // next sibling, and one with 4000 its previous sibling, neither added as a
                        // child; any other aid is added normally.
                        case 104:
                           String aid=QueryParser.extractAid(((ActionHandler)child).getFallbackData());
                           if("3600".equals(aid)) {
                              node.setNextSibling(child);
                              addAsChild=false;
                              break;
                           } else if("4000".equals(aid)) {
                              node.setPrevSibling(child);
                              addAsChild=false;
                              break;
                           } else {

                              break;
                           }
                        // A selected option records the number of options so far as the default
                        // index, which is the index it gets when added just below; the third
                        // option, selected, gives 2. The cast needs the parent to be a ChoiceItem.
                        case 107:
                           if(((LabeledItem)child).getSelected()) {
                              ((ChoiceItem)node).setDefaultIndex(node.getChildCount());
                           }
                           break;
                        // A nested container keeps its own group and visibility mode.
                        case 108:
                           inheritGroup=false;
                           inheritVisibility=false;
                           break;
                        // A state layer passes its background and visibility mode up to the parent
                        // and keeps its own mode; it takes the parent's group only when the parent
                        // is a type 108 container.
                        case 109:
                           if(child.getVisibilityMode()==1) {
                              node.setFocusedBackground(child.getFocusedBackground());
                              node.setScaleBackground(child.isScaleBackground());

                           } else {
                              node.setUnfocusedBackground(child.getUnfocusedBackground());
                           }
                           if(node.getType()!=108) {
                              inheritGroup=false;
                           }
                           inheritVisibility=false;
                           node.setVisibilityMode(child.getVisibilityMode());
                           break;
                        // A panel child becomes the parent's fallback node and is also added as a
                        // child.
                        case 113:
                           node.setFallbackNode(child);
                           break;
                        // An SVG row is added to a DimensionNode's rows as well as to its
                        // children; under any other parent it is only a child.
                        case 114:
                           if(node instanceof DimensionNode) {
                              ((DimensionNode)node).addRow((SvgItem)child);
                           }
                           break;

                     }
                     // Group and visibility are copied after the type rules, so a handler stored
                     // as a sibling still gets them.
                     if(inheritGroup) {
                        child.setGroup(node.getGroup());
                     }
                     if(addAsChild) {
                        node.addChild(child);
                     }
                     if(inheritVisibility) {
                        child.setVisibilityMode(node.getVisibilityMode());
                     }
                  }
                  break;
               case XmlPullParser.END_TAG:
                  if(name.equals(endTag)) closed=true;
                  break;
            }
            if(closed) break;
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns -1 for null or non-numeric text, so a real -1 cannot be told apart from a failed
    * parse.
    */
   public static int toInt(String s) {
      try {
         return Integer.parseInt(s);
      } catch(Exception e) {
      }
      return -1;
   }

   /**
    * Same rule with a radix: ("ff", 16) gives 255, and null or bad text gives -1.
    */
   public static int toIntRadix(String s,int radix) {
      try {
         return Integer.parseInt(s,radix);
      } catch(Exception e) {
      }
      return -1;
   }


   // collects the section key (attribute z) of every element, skipping the bodies of the given tags
   public static String[] collectSectionKeys(KXmlParser reader,String[] tags) {
      // Keys keep their first-seen order without duplicates, and DEF_CAT stands for a missing z. A
      // tag listed in tags still adds its own key before its subtree is skipped. IO and XML errors
      // are swallowed and reading continues.
      Vector keys=new Vector();
      int type=0;
      boolean ended=false;

      while(type!=XmlPullParser.END_DOCUMENT) {
         try {
            type=reader.next();
            switch(type) {
               case XmlPullParser.END_DOCUMENT:
                  ended=true;
                  break;
               case XmlPullParser.START_TAG:
                  String name=reader.getName();
                  String key=reader.getAttributeValue(null,"z");
                  if(key==null) {
                     key="DEF_CAT";
                  }
                  if(keys.indexOf(key)<0) {
                     keys.addElement(key);
                  }
                  for(int i=0;i<tags.length;i++) {
                     if(name.equals(tags[i])) {
                        reader.skipSubTree();
                     }
                  }
                  break;
            }
            if(ended) break;
         } catch(IOException e) {
         } catch(XmlPullParserException e) {
         }
      }
      String[] result=new String[keys.size()];
      keys.copyInto(result);
      return result;
   }

   /**
    * With a section name, finds the first element named tag whose z matches, applies its
    * attributes to the given panel, parses its children and returns true. With a null section, it
    * handles sections.length such elements, each selecting its own section on the engine and
    * filling the engine panel pickPanel picks for the tag, then returns true; a null sections
    * array returns true at once. Other section tags are skipped whole, and any exception returns
    * the result so far.
    */
   public boolean findSection(ListItem panel,String tag,final String section,String[] sections,KXmlParser reader) {
      int type=0;
      boolean result=false;
      int remainingSections=0;
      if(sections!=null) {
         remainingSections=sections.length;
      }

      try {
         for(;type!=XmlPullParser.END_DOCUMENT;) {
            if(section==null&&remainingSections==0) {
               result=true;
               break;
            }
            type=reader.next();
            String name=reader.getName();
            switch(type) {
               case XmlPullParser.START_TAG:
                  if(name.equals(tag)) {
                     String key=reader.getAttributeValue(null,"z");
                     if(key==null) {
                        key="DEF_CAT";
                     }
                     // continue goes back to the loop head, so a non-matching element's children
                     // are then read as ordinary tags rather than skipped.
                     if(section!=null&&!key.equals(section)) {
                        continue;
                     }
                     if(section==null) {
                        remainingSections--;
                        engine.selectSection(key);
                        panel=this.pickPanel(tag);
                     }

                     this.applyAttributes(panel,PluginXmlParser.readAttributeTable(reader));

                     this.parseElements(panel,name,reader);

                     if(section!=null) {
                        return true;
                     }
                  } else {
                     for(int i=PluginXmlParser.SECTION_TAGS.length-1;i>=0;i--) {
                        if(name.equals(PluginXmlParser.SECTION_TAGS[i])) {
                           reader.skipSubTree();
                        }
                     }
                  }

                  break;
            }
            if(result&&name.equals(tag)) {
               type=XmlPullParser.END_DOCUMENT;
            }
         }
      } catch(Exception e) {
         return result;
      }
      return result;
   }

   /**
    * G maps to params, E to extraParams, N to serviceEntry and F to formFields; any other tag, or
    * null, gives null.
    */
   private ListItem pickPanel(String tag) {
      ListItem panel=null;
      if(tag==null) {
         return null;
      }

      if(tag.equals("G")) {
         panel=engine.params;
      } else if(tag.equals("E")) {
         panel=engine.extraParams;
      } else if(tag.equals("N")) {
         panel=engine.serviceEntry;
      } else if(tag.equals("F")) {
         panel=engine.formFields;
      }

      return panel;
   }

   /**
    * True only for yes, true or 1 in any case; null and every other value give false.
    */
   public static boolean isTruthy(String s) {
      if(s==null) {
         return false;
      }
      for(int i=0;i<TRUE_VALUES.length;i++) {
         if(s.equalsIgnoreCase(TRUE_VALUES[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * null is neither truthy nor falsy, so a missing attribute leaves the caller's default, as in
    * parseContainer.
    */
   public static boolean isFalsy(String s) {
      if(s==null) {
         return false;
      }
      for(int i=0;i<FALSE_VALUES.length;i++) {
         if(s.equalsIgnoreCase(FALSE_VALUES[i])) {
            return true;
         }
      }
      return false;
   }
}
