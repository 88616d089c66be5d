/* Stand-in for JSR-226 (M2G): javax.microedition.m2g.ScalableGraphics. There is no SVG renderer here:
 * binding and rendering draw nothing. */
package javax.microedition.m2g;

public class ScalableGraphics {
    private ScalableGraphics() {
    }

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    public void bindTarget(Object target) {
    }

    public void render(int x, int y, ScalableImage image) {
    }

    public void releaseTarget() {
    }
}
