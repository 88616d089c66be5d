/*
 * Prints tagged messages and stack traces, and a shared static flag silences every instance at
 * once.
 */
package unnamed;

public class Logger {

    public static boolean enabled = true;

    private final String tag;
    
    public Logger(String tag) {
	this.tag = tag;
    }
    
    public void log(String message) {
	if(enabled) {
	    System.out.println(tag + ": " + message);
	}
    }
    
    public void logError(Throwable throwable) {
	if(enabled) {
	    System.out.println(tag + ": ");
	    // The trace goes to standard error, while the tag line goes to standard output.
	    throwable.printStackTrace();
	}
    }
}
