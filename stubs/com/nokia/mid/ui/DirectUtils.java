/*
 * Stand-in for the Nokia UI API, written for this project from the game's calls.
 * It is not the maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws Nokia's DirectGraphics calls through a plain MIDP Graphics, limited to its clip: flipped
 * images become drawRegion transforms, while polygons and 444 pixels become RGB images.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /*
     * Pixels are put on screen as an image made with Image.createRGBImage and drawn with
     * Graphics.drawImage: MicroEmulator's Graphics.drawRGB copies pixels without blending,
     * ignores translate and the clip, and throws for pixels off the display.
     */
    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
            // Unlike Nokia's DirectGraphics, which also takes the ROTATE_90, ROTATE_180 and
            // ROTATE_270 manipulations, this stub accepts only the two flips and throws for
            // anything else.
            if (manipulation != flips) {
                throw new IllegalArgumentException("only flips are supported: " + manipulation);
            }
            int transform;
            if (flips == 0) {
                g.drawImage(img, x, y, anchor);
                return;
            } else if (flips == FLIP_HORIZONTAL) {
                transform = Sprite.TRANS_MIRROR;
            } else if (flips == FLIP_VERTICAL) {
                transform = Sprite.TRANS_MIRROR_ROT180;
            } else {
                transform = Sprite.TRANS_ROT180;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argbColor);
        }

        /* Even-odd fill of the pixels whose centres lie inside the polygon. */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                                int nPoints, int argbColor) {
            if (nPoints < 3) {
                return;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[xOffset + i]);
                maxX = Math.max(maxX, xPoints[xOffset + i]);
                minY = Math.min(minY, yPoints[yOffset + i]);
                maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            int x0 = Math.max(minX, g.getClipX());
            int y0 = Math.max(minY, g.getClipY());
            int x1 = Math.min(maxX, g.getClipX() + g.getClipWidth());
            int y1 = Math.min(maxY, g.getClipY() + g.getClipHeight());
            int w = x1 - x0, h = y1 - y0;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] buf = new int[w * h];
            double[] cross = new double[nPoints];
            boolean any = false;
            for (int row = 0; row < h; row++) {
                double cy = y0 + row + 0.5;
                int n = 0;
                for (int i = 0; i < nPoints; i++) {
                    int j = (i + 1) % nPoints;
                    double ax = xPoints[xOffset + i], ay = yPoints[yOffset + i];
                    double bx = xPoints[xOffset + j], by = yPoints[yOffset + j];
                    if ((ay <= cy) != (by <= cy)) {
                        cross[n++] = ax + (cy - ay) * (bx - ax) / (by - ay);
                    }
                }
                java.util.Arrays.sort(cross, 0, n);
                for (int k = 0; k + 1 < n; k += 2) {
                    int from = Math.max(x0, (int) Math.ceil(cross[k] - 0.5));
                    int to = Math.min(x1, (int) Math.ceil(cross[k + 1] - 0.5));
                    for (int px = from; px < to; px++) {
                        buf[row * w + px - x0] = argbColor;
                        any = true;
                    }
                }
            }
            if (any) {
                g.drawImage(Image.createRGBImage(buf, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
            }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            // Nokia's drawPixels also takes other pixel formats and manipulations; this stub draws
            // only 444 pixels with no manipulation and throws otherwise.
            if (format != TYPE_USHORT_444_RGB || manipulation != 0) {
                throw new IllegalArgumentException("only format 444 without manipulation is supported");
            }
            int x0 = Math.max(x, g.getClipX());
            int y0 = Math.max(y, g.getClipY());
            int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
            int w = x1 - x0, h = y1 - y0;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] buf = new int[w * h];
            for (int row = 0; row < h; row++) {
                int src = offset + (y0 - y + row) * scanlength + (x0 - x);
                for (int col = 0; col < w; col++) {
                    int p = pixels[src + col];
                    int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                    buf[row * w + col] = (a << 24) | (((p >> 8) & 0xF) * 17 << 16)
                            | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
                }
            }
            g.drawImage(Image.createRGBImage(buf, w, h, transparency), x0, y0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
