/* Stand-in for JSR-226 (M2G): org.w3c.dom.svg.SVGSVGElement, the root element of an SVG document
 * (only the members the MIDlet calls). Instances come from javax.microedition.m2g.SVGImage.getDocument(). */
package org.w3c.dom.svg;

import org.w3c.dom.Element;

public interface SVGSVGElement extends Element {
    float getCurrentTime();

    void setCurrentTime(float seconds);
}
