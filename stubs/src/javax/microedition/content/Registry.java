/* Stand-in for JSR-211 CHAPI: javax.microedition.content.Registry. There are no content handlers here:
 * invoke() prints the request and returns false (the caller need not exit). */
package javax.microedition.content;

import java.io.IOException;

public class Registry {
    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        return new Registry(classname);
    }

    public boolean invoke(Invocation invocation) throws IOException {
        System.out.println("CHAPI invoke from " + classname + ": ID=" + invocation.id + " URL=" + invocation.url);
        return false;
    }
}
