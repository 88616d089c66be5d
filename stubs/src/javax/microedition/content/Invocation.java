/* Stand-in for JSR-211 CHAPI: javax.microedition.content.Invocation, a request to a content handler
 * (only the members the MIDlet calls). */
package javax.microedition.content;

public class Invocation {
    String id;
    String url;

    public Invocation() {
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
