/*
 * Loads an SVG document from a class-path resource at construction and draws it through a
 * ScalableGraphics renderer. paint places the image by percentages of the component's size, while
 * paintAt takes the position from the caller; both use the scaled size as the viewport. copyFrom
 * copies the percentages and the time stamp from another SvgItem.
 */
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

	protected int widthPercent;

	protected int heightPercent;

	protected long timeStamp;

	protected String resourcePath;

	public SvgItem(String path) {
		super(114);
		renderer = ScalableGraphics.createInstance();
		resourcePath = path;
		loadImage();
	}

	public void loadImage() {
		// A missing resource or an IOException leaves svgImage null, which renderTo treats as
		// nothing to draw.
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
		// X is the width percentage point minus the scaled width, so the image's right edge sits
		// on that point. For example, width 200 at 80 percent with scaledWidth 40 gives 120.
		return ((getWidth() * widthPercent) / 100) - (int) scaledWidth;
	}

	public int getOffsetY() {
		return ((getHeight() * heightPercent) / 100);
	}

	public void paintAt(int width, int height, boolean focused, Graphics g) {
		// The width and height arguments are used as the x and y position.
		renderTo(g, width, height, (int) scaledWidth, (int) scaledHeight);
	}

	public void paint(Graphics g) {
		renderTo(g, getOffsetX(), getOffsetY(), (int) scaledWidth, (int) scaledHeight);
	}

	public void renderTo(Graphics g, int x, int y,
			int width, int height) {

		if (svgImage == null) {
			return;
		}
		try {
			// render in absolute coordinates, then restore the translation
			int transX = g.getTranslateX();
			int transY = g.getTranslateY();
			// The renderer draws in absolute coordinates, so the translation is removed and added
			// to the position instead. The finally block releases the target and restores the
			// translation even when rendering fails.
			g.translate(-transX, -transY);
			renderer.bindTarget(g);
			try {
				svgImage.setViewportWidth(width);
				svgImage.setViewportHeight(height);
				renderer.render(transX + x, transY + y,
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
		// that must be an SvgItem, or the casts below fail.
		super.copyFrom(that);
		setSizePercent(((SvgItem) that).getWidthPercent(), ((SvgItem) that)
				.getHeightPercent());
		setTimeStamp(((SvgItem) that).getTimeStamp());
	}

	public void setSizePercent(int widthPercent, int heightPercent) {
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;
	}

	public int getWidthPercent() {
		return this.widthPercent;
	}

	public int getHeightPercent() {
		return this.heightPercent;
	}

	public long getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
