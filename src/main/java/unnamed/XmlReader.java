package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlPull parser without namespace processing (names are returned as written, e.g. "nsp:mRslt").
 * kXML 2 does the parsing; its XmlPullParserException is handed on as ParseException.
 * Event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT.
 */
public class XmlReader implements ParsePosition {
   private final KXmlParser parser = new KXmlParser();

   public void setInput(InputStream in, String encoding) throws ParseException {
      try {
         parser.setInput(in, encoding);
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   /** A null reader resets the parser. */
   public void setInput(Reader in) throws ParseException {
      try {
         parser.setInput(in);
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   public int next() throws ParseException, IOException {
      try {
         return parser.next();
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   public int nextToken() throws ParseException, IOException {
      try {
         return parser.nextToken();
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   public int nextTag() throws ParseException, IOException {
      try {
         return parser.nextTag();
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   /** At a START_TAG: the element's text; the parser then stands on its END_TAG. */
   public String nextText() throws ParseException, IOException {
      try {
         return parser.nextText();
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   public void require(int type, String namespace, String name) throws ParseException, IOException {
      try {
         parser.require(type, namespace, name);
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   /** At a START_TAG: skips the element with all it holds; the parser then stands on its END_TAG. */
   public void skipSubTree() throws ParseException, IOException {
      try {
         parser.skipSubTree();
      } catch(XmlPullParserException e) {
         throw error(e);
      }
   }

   public String getName() {
      return parser.getName();
   }

   public String getText() {
      return parser.getText();
   }

   public int getDepth() {
      return parser.getDepth();
   }

   public int getAttributeCount() {
      return parser.getAttributeCount();
   }

   public String getAttributeName(int index) {
      return parser.getAttributeName(index);
   }

   public String getAttributeValue(int index) {
      return parser.getAttributeValue(index);
   }

   public String getAttributeValue(String namespace, String name) {
      return parser.getAttributeValue(namespace, name);
   }

   public String getDescription() {
      return parser.getPositionDescription();
   }

   public int getLine() {
      return parser.getLineNumber();
   }

   public int getColumn() {
      return parser.getColumnNumber();
   }

   private ParseException error(XmlPullParserException e) {
      return new ParseException(null, this, e);
   }
}
