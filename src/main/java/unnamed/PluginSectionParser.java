package unnamed;

import com.nokia.mid.appl.search.plugins.NokiaSearch;
import com.nokia.mid.appl.search.plugins.ResultParser;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginSectionParser {

   private SearchPlugin engine;
   private static final String[] TRUE_VALUES=new String[]{"yes","true","1"};
   private static final String[] FALSE_VALUES=new String[]{"no","false","0"};

   public void setEngine(SearchPlugin engine) {
      this.engine=engine;
   }

   public void parseSearchConfig(SearchPlugin config,KXmlParser reader) {
      int type=0;
      try {
         boolean localeDone=false;
         while(type!=1) {
            type=reader.next();
            switch(type) {
               case 2:
                  String tag=reader.getName();

                  String section=reader.getAttributeValue(null,"z");
                  if(section==null) {
                     section="DEF_CAT";
                  }
                  config.selectSection(section);

                  if(tag.equals("J")) {
                     String url=reader.nextText();
                     config.setBaseUrl(url);
                     config.setDefaultBaseUrl(url);
                  } else if(tag.equals("aqa")) {
                     config.setFallbackBaseUrl(reader.nextText());
                  } else if(tag.equals("I")) {
                     String m=reader.getAttributeValue(null,"m");
                     if(m!=null) {
                        if(m.trim().toLowerCase().equals("post")) {
                           config.httpMethod="POST";
                        } else if(m.trim().toLowerCase().equals("get")) {
                           config.httpMethod="GET";
                        }
                     }
                     String searchUrl=reader.nextText();
                     config.setSearchUrl(searchUrl);
                     config.setDefaultSearchUrl(searchUrl);
                  } else if(tag.equals("aqf")) {
                     String m=reader.getAttributeValue(null,"m");
                     if(m!=null) {
                        if(m.trim().toLowerCase().equals("post")) {
                           config.httpMethod="POST";
                        } else if(m.trim().toLowerCase().equals("get")) {
                           config.httpMethod="GET";
                        }
                     }
                     config.setFallbackSearchUrl(reader.nextText());
                  } else if(tag.equals("asy")) {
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
                     config.uid=reader.nextText().toLowerCase();
                  } else if(tag.equals("a6")) {
                     config.setRandomWeight(this.toInt(reader.nextText()));
                  } else if(tag.equals("P")) {
                     config.category=reader.nextText();
                  } else if(tag.equals("ui")) {
                     config.setWeight(this.toInt(reader.nextText()));
                  } else if(tag.equals("ci")) {
                     config.signingUrl=reader.nextText();
                  } else if(tag.equals("cu")) {
                     config.signingKey=reader.nextText();
                  } else if(tag.equals("D")) {
                     config.version=Float.parseFloat(reader.nextText());
                  } else if(tag.equals("Q")) {
                     config.nullPlaceholder=reader.getAttributeValue(null,"o");

                     PluginXmlParser.storeLocalLabel(config.nullPlaceholder,config);
                     if(config.nullPlaceholder==null||config.nullPlaceholder.equals("")) {
                        config.nullPlaceholder=reader.nextText();
                     }
                  } else if(tag.equals("R")) {
                     config.separator=reader.getAttributeValue(null,"o");

                     PluginXmlParser.storeLocalLabel(config.separator,config);
                     if(config.separator==null||config.separator.equals("")) {
                        config.separator=reader.nextText();
                     }
                  } else if(tag.equals("H")) {
                     ResultParser rp=null;
                     try {
                        String className=reader.nextText();
                        rp=(ResultParser)Class.forName("com.nokia.mid.appl.search.plugins."+className).newInstance();
                     } catch(IllegalAccessException ex) {
                     } catch(InstantiationException ex) {
                     } catch (ClassNotFoundException ex) {
                      // unknown provider class: use the built-in one
                      rp = new NokiaSearch();
                    }
                    finally {
                        if(rp==null) {
                           rp=new NokiaSearch();
                        }
                        rp.setConfig(config);
                        config.parser=rp;
                        config.altParser=new NokiaSearch();
                        config.altParser.setConfig(config);
                     }
                  } else if(tag.equals("M")) {
                     config.resultCount=this.toInt(reader.nextText());
                  } else if(tag.equals("O")) {
                     PluginXmlParser.loadLocalizedStrings(null,"O",reader,config.uid);
                  } else if(tag.equals("b1")) {
                     String charsetName=reader.nextText();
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
                     String aa=reader.getAttributeValue(null,"a2");
                     if(aa!=null) {
                        config.setDefaultDomain(aa);
                     }
                  } else if(tag.equals("tyo")) {
                     config.addLocaleRule(reader.getAttributeValue(null,"T"),reader.getAttributeValue(null,"lti"),reader.getAttributeValue(null,"tyr"));
                  } else if(tag.equals("lty")) {
                     String aa=reader.getAttributeValue(null,"a2");
                     if(aa!=null) {
                        config.setLanguageCode(aa);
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

   private UiComponent parseElement(KXmlParser reader,String endTag) {
      UiComponent node=null;
      if(endTag.equals("a0")) {
         node=this.parseLabelBlock(reader);
      } else if(endTag.equals("n")) {
         node=this.parseForm(reader);
      } else if(endTag.equals("X")) {
         node=this.parseText(reader);
      } else if(endTag.equals("c")) {
         node=this.parseNode(reader);
      } else if(endTag.equals("u")) {
         node=this.parseNode(reader);
         engine.nameNode=(TextNode)node;
      } else if(endTag.equals("t")) {
         node=this.parseNode(reader);
         engine.altNameNode=(TextNode)node;
      } else if(endTag.equals("C")) {
         node=this.parseAction(reader);
      } else if(endTag.equals("s")) {
         node=this.parseSpace(reader);
      } else if(endTag.equals("a9")) {
         node=this.parseItem(reader);
      } else if(endTag.equals("bh")) {
         node=this.parseLink(reader);
      } else if(endTag.equals("v")) {
         node=this.parseMenu(reader);
      } else if(endTag.equals("bd")) {
         node=this.parseInput(reader);
      } else if(endTag.equals("X")) {
         node=this.parseInput(reader);
      } else if(endTag.equals("f")) {
         node=this.parseChoice(reader);
      } else if(endTag.equals("gi")) {
         node=this.parseSection(reader);
      } else if(endTag.equals("A")) {
         node=this.parseNavigation(reader);
      } else if(endTag.equals("si")) {
         node=this.parseSearchBox(reader);
      } else if(endTag.equals("sm")) {
         node=this.parseRow(reader);
      } else if(endTag.equals("cmm")) {
         node=this.parseCommand(reader);
      }
      return node;
   }

   private UiComponent parseSection(KXmlParser reader) {
      UiComponent node=new UiComponent(115);

      int top=0;
      int left=0;
      int sz=1;
      boolean enabled=true;
      boolean selected=false;
      String group="";
      for(int i=reader.getAttributeCount()-1;i>=0;i--) {
         String name=reader.getAttributeName(i);
         if("f".equals(name)) {
            group=reader.getAttributeValue(null,"f");
         } else if("x".equals(name)) {
            left=Integer.parseInt(reader.getAttributeValue(null,"x"));
         } else if("q".equals(name)) {
            top=Integer.parseInt(reader.getAttributeValue(null,"q"));
         } else if("cl".equals(name)) {
            sz=Integer.parseInt(reader.getAttributeValue(null,"cl"));
         } else if("a7".equals(name)) {
            if(reader.getAttributeValue(null,"a7").equals("no")) {
               enabled=false;
            }
         } else if("a1".equals(name)) {
            if(isTruthy(reader.getAttributeValue(null,"a1"))) {
               selected=true;
            } else {
               selected=false;
            }
         }
      }
      node.setFocused(selected);
      node.setEnabled(enabled);
      node.setGroupNonNull(group);
      node.setOffset(top/sz,left);
      node.setColumnCount(sz);
      this.parseElements(node,"gi",reader);
      return node;
   }

   private UiComponent parseForm(KXmlParser reader) {
      ListItem ai=new ListItem();
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      PluginXmlParser.loadImage(ai,reader,engine.uid,engine.parser);
      this.applyAttributes(ai,info);
      return ai;
   }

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
            if(reader.next()==4) {
               node.setFallbackText(reader.getText());
            }
         } catch(Exception e) {
         }
      }

      return node;
   }

   private PanelNode parseInput(KXmlParser reader) {
      PanelNode node=new PanelNode();
      this.applyCommonAttributes(reader,node);
      return node;
   }

   private CommandNode parseCommand(KXmlParser reader) {
      CommandNode node=new CommandNode();
      Hashtable tags=PluginXmlParser.readAttributeTable(reader);
      String label=(String)tags.get("bv");
      String priority=(String)tags.get("pro");

      int l=toIntRadix(priority,16);
      String aui=(String)tags.get("auh");
      this.engine.parseResultFields(aui);
      if(l==-1&&!"-1".equals(priority)) {
         l=10;
      }

      SearchCommand cmd=new SearchCommand(label,8,l,null,aui);
      node.setCommand(cmd);
      return node;
   }

   private ListItem parseLabelBlock(KXmlParser reader) {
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
      if(bw!=null&&toIntRadix(bw,16)!=-1) {
         node.setFocusColor(toIntRadix(bw,16));
      }
      String bm=(String)info.get("bm");
      if(bm!=null) {
         if(bm.equals("left")) {
            node.setHorizontalAlign(0);
         }
         if(bm.equals("right")) {
            node.setHorizontalAlign(1);
         }
         if(bm.equals("center")) {
            node.setHorizontalAlign(2);
         }
      }

      String na=(String)info.get("va");
      if(na!=null) {
         if(na.equals("top")) {
            node.setVerticalAlign(0);
         }
         if(na.equals("bottom")) {
            node.setVerticalAlign(1);
         }
         if(na.equals("center")) {
            node.setVerticalAlign(2);
         }
      }
      String sectionKey=(String)info.get("rbt");
      if(sectionKey!=null) {
         node.setName(sectionKey);
      }

      this.engine.parseResultFields(i);
      this.engine.parseResultFields(k);
      this.engine.parseResultFields(d1);
      this.engine.parseResultFields(scu);

      node.setText(i);
      this.applyAttributes(node,info);
      this.applyCommonAttributes(reader,node);
      return node;
   }

   private void applyAttributes(ListItem ai,Hashtable info) {
      String b=(String)info.get("b");
      String a=(String)info.get("a");
      if(b!=null&&a!=null) {
         ai.setScale(toInt(b),toInt(a));
      }
      String y=(String)info.get("y");
      if(y!=null) {
         if(toInt(y)==1) {
            String w=(String)info.get("W");
            String v=(String)info.get("V");
            ai.setSizePercent(toInt(w),toInt(v));
         }
      }
      String a5=(String)info.get("a5");
      if(a5!=null) {
         ai.setPriority(toInt(a5));
      }
      ai.setAction((String)info.get("k"));

      ai.setCaption((String)info.get("d1"));
      ai.setFollowupAction((String)info.get("scu"));
      String cc=(String)info.get("cc");
      if(cc!=null) {
         if(isTruthy(cc)) {
            ai.setCropToFill(true);
         }
      }
   }

   private TextNode parseNode(KXmlParser reader) {
      TextNode ai=new TextNode();
      this.applyStyleAttributes(reader,ai);
      this.readText(reader,ai);
      return ai;
   }

   private ActionHandler parseMenu(KXmlParser reader) {
      ActionHandler ati=new ActionHandler();

      this.applyStyleAttributes(reader,ati);
      Hashtable info=PluginXmlParser.readAttributeTable(reader);
      String bu=(String)info.get("bu");
      String bw=(String)info.get("bw");
      if(bw!=null) {
         ati.setFocusColor(PluginXmlParser.parseColor(bw));
      }
      String br=(String)info.get("br");
      this.engine.parseResultFields(br);
      ati.setFallbackData(br);

      String scu=(String)info.get("scu");
      if(scu!=null) {
         this.engine.parseResultFields(scu);
         ati.setFollowupTemplate(scu);
      }

      String slu=(String)info.get("slu");
      if(slu!=null) {
         this.engine.parseResultFields(slu);
         ati.setResultTemplate(slu);
      }

      String sectionKey=(String)info.get("rbt");
      if(sectionKey!=null) {
         ati.setName(sectionKey);
      }

      this.readText(reader,ati);
      return ati;
   }

   private void readText(KXmlParser p,TextItem item) {
      try {
         String tagText=p.nextText();
         if(tagText!=null) {
            item.setDisplayText(tagText);
         }
      } catch(XmlPullParserException e) {
         e.printStackTrace();
      } catch(IOException e) {
         e.printStackTrace();
      }
   }

   private void applyCommonAttributes(KXmlParser parser,UiComponent node) {
      Hashtable info=PluginXmlParser.readAttributeTable(parser);
      String number=(String)info.get("b");
      String align=(String)info.get("a");
      int h=toInt(number);
      int v=toInt(align);
      node.setScale(h<0?0:h,v<0?0:v);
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

   private void applyStyleAttributes(KXmlParser p,TextItem item) {
      Hashtable info=PluginXmlParser.readAttributeTable(p);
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
      int lines=-1;
      if(fontType!=null) {
         fontStyle=PluginXmlParser.parseFontStyle(fontType);

         item.setLineAfter(PluginXmlParser.hasLineAfter(fontType));
         item.setLineBefore(PluginXmlParser.hasLineBefore(fontType));
      }
      String fontSize=(String)info.get("e");
      int size=PluginXmlParser.parseFontSize(fontSize);
      if(size!=-1&&fontStyle!=-1) {
         item.setFont(Font.getFont(0,fontStyle,size));
      }

      String flags=(String)info.get("r");
      if(flags!=null) {
         item.setWrapMode(this.toInt(flags));
      }
      String a5=(String)info.get("a5");
      if(a5!=null) {
         item.setPriority(this.toInt(a5));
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

      this.applyCommonAttributes(p,item);
   }

   private ChoiceItem parseLink(KXmlParser p) {
      ChoiceItem item=new ChoiceItem();
      Hashtable info=PluginXmlParser.readAttributeTable(p);
      String k=(String)info.get("bv");
      String labelText=LocalLabels.lookupLabel(k);
      if(labelText!=null) {
         LocalizedStrings.getInstance().putString(new StringBuffer().append(this.engine.uid).append(k).toString(),labelText);
         item.setTitle(labelText);
      } else {
         item.setTitle(k);
      }

      String dir=(String)info.get("m");
      int textAlign=1;
      if("cf".equals(dir)) {
         textAlign=2;
      } else if("cr".equals(dir)) {
         textAlign=1;
      } else if("cd".equals(dir)) {
         textAlign=3;
      } else if("category_key".equals(dir)) {
         textAlign=4;
      }

      String wrp=(String)info.get("wrp");
      if(wrp!=null) {
         if(isTruthy(wrp)) {
            item.setTextWrap(true);
         }
      }

      item.setChoiceType(textAlign);
      String keyword=(String)info.get("keyword");

      PluginXmlParser.addBracedElement(keyword,this.engine.templateKeys);
      item.setKeyword(keyword);

      this.parseElements(item,"bh",p);
      return item;
   }

   private LabeledItem parseItem(KXmlParser p) {
      LabeledItem item=new LabeledItem();

      Hashtable info=PluginXmlParser.readAttributeTable(p);
      String k=(String)info.get("k");
      item.setPrimaryText(k);
      String selected=(String)info.get("a2");
      if(isTruthy(selected)) {
         item.setSelected(true);
      }

      String sFontSize=(String)info.get("e");
      int fontSize=8;
      if(sFontSize!=null) {
         fontSize=PluginXmlParser.parseFontSize(sFontSize);
      }
      String fontType=(String)info.get("d");
      int textAlign=0;
      if(fontType!=null) {
         textAlign=PluginXmlParser.parseFontStyle(fontType);
      }
      item.setFont(Font.getFont(0,textAlign,fontSize));

      String iconUrl=(String)info.get("a0");
      if(iconUrl!=null) {
         try {
            NokiaSearch enc=new NokiaSearch();
            iconUrl=enc.buildRequestUrl(iconUrl);
            item.setIcon(CategoryCache.getInstance().loadImage(engine.uid,iconUrl));
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      String o=(String)info.get("o");
      String labelText=LocalLabels.lookupLabel(o);
      if(labelText!=null) {
         LocalizedStrings.getInstance().putString(new StringBuffer().append(this.engine.uid).append(o).toString(),labelText);
         item.setSecondaryText(labelText);
      }
      item.setTextKey(new StringBuffer().append(this.engine.uid).append(o).toString());
      if(labelText==null) {
         try {
            item.setSecondaryText(p.nextText());
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      return item;
   }

   private UiComponent parseSpace(KXmlParser p) {
      UiComponent node=new UiComponent(108);
      try {
         Hashtable attrs=PluginXmlParser.readAttributeTable(p);
         node.setGroupNonNull((String)attrs.get("f"));
         String xs=(String)attrs.get("x");
         String ys=(String)attrs.get("q");

         if(xs!=null&&ys!=null) {
            node.setOffset(toInt(ys),toInt(xs));
         }

         String enabledString=(String)attrs.get("a7");
         if(isFalsy(enabledString)) {
            node.setEnabled(false);
         }

         String selectedString=(String)attrs.get("a1");
         boolean selected=false;
         if(isTruthy(selectedString)) {
            selected=true;

         }
         node.setFocused(selected);
         String sectionKey=(String)attrs.get("rbt");
         if(sectionKey!=null) {
            node.setName(sectionKey);
         }

      } catch(Exception e) {
      }
      this.parseElements(node,"s",p);
      return node;
   }

   private TextElement parseAction(KXmlParser p) {
      TextElement item=new TextElement();

      Hashtable info=PluginXmlParser.readAttributeTable(p);
      String name=(String)info.get("keyword");
      if(name!=null) {
         item.setKeyword(name);
         PluginXmlParser.addBracedElement(name,this.engine.templateKeys);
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
         item.setTitle(p.nextText());
      } catch(Exception e) {
         e.printStackTrace();
      }
      return item;
   }

   private UiComponent parseSearchBox(KXmlParser p) {
      DimensionNode item=new DimensionNode();

      this.applyDimensions(item,p);

      this.parseElements(item,"si",p);
      return item;
   }

   private UiComponent parseRow(KXmlParser p) {
      String b=p.getAttributeValue(null,"B");
      if(b==null) {
         return null;
      }
      SvgItem item=new SvgItem(b);
      this.applyDimensions(item,p);
      return item;
   }

   private void applyDimensions(UiComponent node,KXmlParser p) {
      Hashtable info=PluginXmlParser.readAttributeTable(p);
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

   private UiComponent parseChoice(KXmlParser p) {
      UiComponent item=new UiComponent(109);

      Hashtable info=PluginXmlParser.readAttributeTable(p);
      String p2=(String)info.get("p");
      int visibilityMode=2;
      if(p2!=null) {
         visibilityMode=toInt(p2);
      }
      String yAsString=(String)info.get("q");
      String xAsString=(String)info.get("x");
      int x=100;
      int y=100;
      try {
         x=Integer.parseInt(yAsString);
      } catch(Exception e) {
      }
      try {
         y=Integer.parseInt(xAsString);
      } catch(Exception e) {
      }
      String selectable=(String)info.get("sendLog");
      item.setSelectable(isTruthy(selectable));
      item.setOffset(x,y);
      item.setVisibilityMode(visibilityMode);
      String selected=(String)info.get("a1");
      item.setFocused(isTruthy(selected));
      String j=(String)info.get("j");
      if(j!=null) {
         item.setBgColor(PluginXmlParser.parseColor(j));
      }

      String cb=(String)info.get("cb");
      if(cb!=null&&item.getVisibilityMode()==1) {
         String y2=(String)info.get("y");
         if(y2!=null) {
            if(isTruthy(y2)) {
               item.setScaleBackground(true);
            }
         }
         item.setFocusedBackground(cb);
      } else {
         item.setUnfocusedBackground(cb);
      }

      String sameGroup=(String)info.get("cm");
      item.setGroupNonNull(sameGroup);
      this.parseElements(item,"f",p);
      return item;
   }

   private NavigationNode parseNavigation(KXmlParser p) {
      try {
         String a=p.getAttributeValue(null,"Y");
         if(a==null) {
            return null;
         }
         int type=101;
         if(a.equals("back")) {
            type=101;
         } else if(a.equals("search")) {
            type=102;
         } else if(a.equals("followup")) {
            type=103;
         }
         String id=p.getAttributeValue(null,"bv");
         String keyword=p.getAttributeValue(null,"k");

         NavigationNode item=new NavigationNode(type,id);
         item.setLink(keyword);

         String align=p.getAttributeValue(null,"bm");
         if(align!=null) {
            if(align.equals("center")) {
               item.setHorizontalAlign(2);
            } else if(align.equals("right")) {
               item.setHorizontalAlign(1);
            }
         }

         this.applyCommonAttributes(p,item);
         return item;
      } catch(Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private String readBody(UiComponent item,KXmlParser p) {
      String body=null;
      int ac=p.getAttributeCount();
      for(int i=0;i<ac;i++) {
         String name=p.getAttributeName(i);
         if(name.equals("B")) {
            body=p.getAttributeValue(null,"B");
            if(item.getVisibilityMode()==1) {
               item.setFocusedBackground(body);
            } else {
               item.setUnfocusedBackground(body);
            }
         }
      }
      return body;
   }

   public void parseElements(UiComponent node,String endTag,KXmlParser reader) {
      int type=0;
      boolean closed=false;
      try {
         reader.require(2,null,endTag);
         for(;type!=1;) {
            type=reader.next();
            UiComponent child=null;
            String name=reader.getName();
            switch(type) {
               case 2:
                  if(name.equals("cb")) {
                     this.readBody(node,reader);
                  } else if(name.equals("j")) {
                     node.setBgColor(PluginXmlParser.parseColor(reader.nextText()));
                  } else {
                     child=this.parseElement(reader,name);
                  }
                  if(child!=null) {
                     boolean setVisibility=true;
                     boolean setAlignment=true;
                     boolean setParent=true;
                     switch(child.getType()) {
                        case -1:
                           // plain text becomes the parent's fallback text, not a child
                           node.setFallbackText(child.lookupText(""));
                           setVisibility=false;
                           break;
                        case 104:
                           String aid=QueryParser.extractAid(((ActionHandler)child).getFallbackData());
                           if("3600".equals(aid)) {
                              node.setNextSibling(child);
                              setVisibility=false;
                              break;
                           } else if("4000".equals(aid)) {
                              node.setPrevSibling(child);
                              setVisibility=false;
                              break;
                           } else {

                              break;
                           }
                        case 107:
                           LabeledItem item=(LabeledItem)child;
                           if(item.getSelected()) {
                              ((ChoiceItem)node).setDefaultIndex(node.getChildCount());
                           }
                           break;
                        case 108:
                           setAlignment=false;
                           setParent=false;
                           break;
                        case 109:
                           if(child.getVisibilityMode()==1) {
                              node.setFocusedBackground(child.getFocusedBackground());
                              node.setScaleBackground(child.isScaleBackground());

                           } else {
                              node.setUnfocusedBackground(child.getUnfocusedBackground());
                           }
                           if(node.getType()!=108) {
                              setAlignment=false;
                           }
                           setParent=false;
                           node.setVisibilityMode(child.getVisibilityMode());
                           break;
                        case 113:
                           node.setFallbackNode(child);
                           break;
                        case 114:
                           if(node instanceof DimensionNode) {
                              ((DimensionNode)node).addRow((SvgItem)child);
                           }
                           break;

                     }
                     if(setAlignment) {
                        child.setGroup(node.getGroup());
                     }
                     if(setVisibility) {
                        node.addChild(child);
                     }
                     if(setParent) {
                        child.setVisibilityMode(node.getVisibilityMode());
                     }
                  }
                  break;
               case 3:
                  if(name.equals(endTag)) closed=true;
                  break;
            }
            if(closed) break;
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   public static int toInt(String s) {
      try {
         return Integer.parseInt(s);
      } catch(Exception e) {
      }
      return -1;
   }

   public static int toIntRadix(String s,int radix) {
      try {
         return Integer.parseInt(s,radix);
      } catch(Exception e) {
      }
      return -1;
   }


   // collects the section key (attribute z) of every element, skipping the bodies of the given tags
   public static String[] collectSectionKeys(KXmlParser p,String[] tags) {
      Vector categories=new Vector();
      int type=0;
      boolean cont=false;

      while(type!=1) {
         try {
            type=p.next();
            switch(type) {
               case 1:
                  cont=true;
                  break;
               case 2:
                  String name=p.getName();
                  String z;

                  z=p.getAttributeValue(null,"z");
                  if(z==null) {
                     z="DEF_CAT";
                  }
                  if(categories.indexOf(z)<0) {
                     categories.addElement(z);
                  }
                  for(int i=0;i<tags.length;i++) {
                     if(name.equals(tags[i])) {
                        p.skipSubTree();
                     }
                  }
                  break;
            }
            if(cont) break;
         } catch(IOException e) {
         } catch(XmlPullParserException e) {
         }
      }
      String[] strings=new String[categories.size()];
      categories.copyInto(strings);
      return strings;
   }

   public boolean findSection(ListItem config,String tag,final String section,String[] selected,KXmlParser reader) {
      int type=0;
      boolean result=false;
      int selectedCount=0;
      if(selected!=null) {
         selectedCount=selected.length;
      }

      try {
         for(;type!=1;) {
            if(section==null&&selectedCount==0) {
               result=true;
               break;
            }
            type=reader.next();
            String name=reader.getName();
            switch(type) {
               case 2:
                  if(name.equals(tag)) {
                     String z=reader.getAttributeValue(null,"z");
                     if(z==null) {
                        z="DEF_CAT";
                     }
                     if(section!=null&&!z.equals(section)) {
                        continue;
                     }
                     if(section==null) {
                        selectedCount--;
                        engine.selectSection(z);
                        config=this.pickPanel(tag);
                     }

                     this.applyAttributes(config,PluginXmlParser.readAttributeTable(reader));

                     this.parseElements(config,name,reader);

                     if(section!=null) {
                        result=true;
                        return result;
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
               type=1;
            }
         }
      } catch(Exception e) {
         return result;
      }
      return result;
   }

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
