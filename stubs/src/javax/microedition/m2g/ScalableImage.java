/* Stand-in for JSR-226 (M2G): javax.microedition.m2g.ScalableImage (only the members the MIDlet calls). */
package javax.microedition.m2g;

public abstract class ScalableImage {
    public abstract void setViewportWidth(int width);

    public abstract void setViewportHeight(int height);
}
