/*
 * Stand-in for the Nokia UI API, written for this project from the game's calls.
 * It is not the maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Extra drawing on a Graphics; get one from DirectUtils.getDirectGraphics. */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** 12-bit pixels in shorts: 0xARGB, 4 bits each (alpha only read when transparency is on). */
    int TYPE_USHORT_444_RGB = 444;

    /** Draws img like Graphics.drawImage, mirrored by FLIP_HORIZONTAL and/or FLIP_VERTICAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon of points xPoints[xOffset..], yPoints[yOffset..] in an ARGB colour. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    /** Draws 444 pixels; manipulation must be 0. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
