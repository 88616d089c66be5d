/* Stand-in for JSR-226 (M2G): javax.microedition.m2g.ExternalResourceHandler. The MIDlet only passes null
 * for it, so it has no members here and external resources are never requested. */
package javax.microedition.m2g;

public interface ExternalResourceHandler {
}
