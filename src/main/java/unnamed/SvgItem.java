package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

/**
 * Component that renders an SVG image loaded from a resource.
 */
public class SvgItem extends UiComponent {
	protected SVGImage svgImage = null;

	protected ScalableGraphics renderer = null;

	protected int width2;

	protected int height2;

	protected long timeStamp;

	protected String resourcePath;

	public SvgItem(String path) {
		super(114);
		renderer = ScalableGraphics.createInstance();
		resourcePath = path;
		loadImage();
	}

	public void loadImage() {
		InputStream is = getClass().getResourceAsStream(resourcePath);
		if (is != null) {
			try {
				svgImage = (SVGImage) SVGImage.createImage(is, null);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public SVGImage getSvgImage() {
		return svgImage;
	}

	public int getOffsetX() {
		return ((getWidth() * width2) / 100) - (int) scaledWidth;
	}

	public int getOffsetY() {
		return ((getHeight() * height2) / 100);
	}

	public void paintAt(int x, int y, boolean flag, Graphics g) {
		renderTo(g, x, y, (int) scaledWidth, (int) scaledHeight);
	}

	public void paint(Graphics g) {
		renderTo(g, getOffsetX(), getOffsetY(), (int) scaledWidth, (int) scaledHeight);
	}

	public void renderTo(Graphics g, int originalWidth, int originalHeight,
			int currentWidth, int currentHeight) {

		if (svgImage == null) {
			return;
		}
		try {
			// render in absolute coordinates, then restore the translation
			int transX = g.getTranslateX();
			int transY = g.getTranslateY();
			g.translate(-transX, -transY);
			renderer.bindTarget(g);
			try {
				svgImage.setViewportWidth(currentWidth);
				svgImage.setViewportHeight(currentHeight);
				renderer.render(transX + originalWidth, transY + originalHeight,
						svgImage);
			} finally {
				renderer.releaseTarget();
				g.translate(transX, transY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void copyFrom(UiComponent that) {
		super.copyFrom(that);
		setSize2(((SvgItem) that).getWidth2(), ((SvgItem) that)
				.getHeight2());
		setTimeStamp(((SvgItem) that).getTimeStamp());
	}

	public void setSize2(int width2, int height2) {
		this.width2 = width2;
		this.height2 = height2;
	}

	public int getWidth2() {
		return this.width2;
	}

	public int getHeight2() {
		return this.height2;
	}

	public long getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
