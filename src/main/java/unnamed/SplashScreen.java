package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen, shown while the application starts: the application title and a row of dots,
 * one of them lit, moved on by nextFrame().
 */
public class SplashScreen extends Canvas {
    private static final int DOTS = 4;
    private int frame = 0;

    public SplashScreen() {
        setFullScreenMode(true);
    }

    public void nextFrame() {
        frame = (frame + 1) % DOTS;
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(0x124191);
        g.drawString(LocalizedStrings.getInstance().getString(147, null), w / 2, h / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        int size = font.getHeight() / 3;
        int x = (w - (2 * DOTS - 1) * size) / 2;
        int y = h / 2 + size;
        for (int i = 0; i < DOTS; i++) {
            g.setColor(i == frame ? 0x124191 : 0xC0C0C0);
            g.fillArc(x + 2 * i * size, y, size, size, 0, 360);
        }
    }
}
