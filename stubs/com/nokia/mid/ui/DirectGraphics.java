// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: flips and rotations
// through MIDP 2.0's drawRegion, and 4444 ARGB pixels through drawRGB and the image's getRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    /**
     * Nokia's DirectGraphics also defines ROTATE_90, ROTATE_180, ROTATE_270 and other pixel
     * formats; only these exist here.
     */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** manipulation: flip bits, then a counter-clockwise rotation of 0, 90, 180 or 270 degrees. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1fff;
        if (flipH && flipV) {
            flipH = flipV = false;
            degrees += 180;
        } else if (flipV) {
            flipH = true;
            degrees += 180;
        }
        int transform;
        switch (degrees % 360) {
            case 90:
                transform = flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * manipulation and format are ignored here, so pixels are always read as unflipped 4444 ARGB;
     * Nokia's drawPixels applies the manipulation and throws IllegalArgumentException for an
     * unsupported format.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    argb |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }

    /**
     * Reads from the image this Graphics draws into, which MicroEmulator's Graphics returns from
     * getImage() (called by name: the host's interface for it may come from another class loader).
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        // format is ignored here; Nokia's getPixels converts to the format asked for.
        int[] rgb = new int[width * height];
        Image image;
        try {
            image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a Graphics of an image");
        }
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                int p = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    p |= ((argb >>> (shift * 2 + 4)) & 0xf) << shift;
                }
                pixels[offset + row * scanlength + col] = (short) p;
            }
        }
    }
}
