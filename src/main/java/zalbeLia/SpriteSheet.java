/*
 * Decodes and draws frames of a run-length-encoded sprite sheet. For kinds 12, 13 and 18 it
 * instead draws strips cut from a PNG image. The constructor reads the header and records where
 * each frame's runs begin, and for kinds 16 and 17 it also pre-renders every frame. draw then
 * paints the frame chosen through setAnim or nextFrame at the spot given by setPosition. Colours
 * come from the shared palettes table, which loadPalette fills from the open data file; it must be
 * filled before sheets that pre-render are built.
 */
package zalbeLia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    int kind;
    int frameCount;
    int anim;
    // The row of a frame that stands on the ground line
    int baseline;
    int width, height;
    int x, y;

    byte[] data;
    int[] frameOffsets;

    int[][] palette;
    int[][] frameRgb = null;

    /**
     * Records which kind and frame pixelBuffer now holds, so draw skips decoding when the same
     * pair is asked for again; this cache is shared by every sheet and keyed only on kind and
     * frame.
     */
    static int cachedFrame = -1;
    static int cachedKind = -1;

    /**
     * Holds three palettes of 32 entries each. Every filled entry is an 88-long array of one
     * colour, so a run can be copied straight from it, and an entry left null is skipped when
     * drawing.
     */
    static int[][][] palettes = new int[3][32][];
    /**
     * Decoding buffer for frames that aren't pre-rendered; a frame with more pixels than its
     * length throws, which draw catches and prints.
     */
    static int[] pixelBuffer = new int[6688];
    static int[] basePixels = new int[6688];

    Image image = null;

    /**
     * The header holds width in bytes 0-1, sheet height in bytes 2-3 and frame count in bytes 4-5,
     * all little-endian, and the baseline in bytes 6-7. Run data starts at byte 8.
     */
    public SpriteSheet(int kind, int paletteIdx, byte[] data) {
        this.kind = kind;
        frameCount = cMIDlet.readLittleEndian(data, 4, 2);
        width = cMIDlet.readLittleEndian(data, 0, 2);
        // Frames are stacked vertically, so a frame's height is the sheet height divided by
        // frameCount; a zero frame count throws ArithmeticException here.
        height = cMIDlet.readLittleEndian(data, 2, 2) / frameCount;
        baseline = cMIDlet.readLittleEndian(data, 6, 2);

        // These kinds use a PNG strip instead of run data; a failed load leaves image null with
        // the header values already set.
        if (kind == 12 || kind == 13 || kind == 18) {
            try {
                if (kind == 12) {
                    this.image = Image.createImage("/font2.png");
                } else if (kind == 18) {
                    this.image = Image.createImage("/nana.png");
                } else {
                    this.image = Image.createImage("/font3.png");
                }
            } catch (Exception e) {
            }
            return;
        }

        this.data = data;
        frameOffsets = new int[frameCount];
        // The palette array is held by reference, so entries that loadPalette sets later show up
        // in draw, but not in frames already pre-rendered below.
        this.palette = palettes[paletteIdx];

        int pos = 8;
        int totalPixels = width * height;

        if (kind == 16 || kind == 17) {
            frameRgb = new int[frameCount][totalPixels];
        }

        // Runs have no fixed size, so every frame's runs must be walked to find where the next
        // frame starts.
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            frameOffsets[frameIdx] = pos;

            int rowPixels = 0;
            while (rowPixels < totalPixels) {
                // Each byte: run length in the top 3 bits, palette index in the low 5 bits.
                byte cmd = this.data[pos];
                // For example, byte 0x65 gives run length 3 and palette index 5.
                int runLength = (cmd & 0xE0) >> 5;
                // A zero run length covers no pixels; its byte is passed over, as draw does.
                if (runLength == 0) {
                    pos++;
                    continue;
                }

                if (frameRgb != null) {
                    int[] colors = palette[cmd & 0x1F];
                    if (colors != null) {
                        System.arraycopy(colors, 0, frameRgb[frameIdx], rowPixels, runLength);
                    }
                }

                rowPixels += runLength;
                pos++;
            }
        }
    }

    public void draw(Graphics g) {
        if (anim < 0) {
            return;
        }

        if (kind == 12 || kind == 13 || kind == 18) {
            // The frame's rows in the strip start at height * frame.
            g.drawRegion(image, 0, height * anim, width, height, Sprite.TRANS_NONE, x, y,
                    Graphics.LEFT | Graphics.TOP);
            return;
        }

        try {
            // Pre-rendered frames only need wrapping as an image, and that image is rebuilt on
            // each draw.
            if (frameRgb != null) {
                g.drawRegion(Image.createRGBImage(frameRgb[anim], width, height, true), 0, 0, width, height,
                        Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                return;
            }

            if (cachedKind != kind || cachedFrame != anim) {
                cachedKind = kind;
                cachedFrame = anim;
                // Resetting from basePixels first means runs whose palette entry is null show
                // basePixels' values rather than the previous frame's pixels.
                System.arraycopy(basePixels, 0, pixelBuffer, 0, pixelBuffer.length);

                int pos = frameOffsets[anim];
                int pixelPos = 0;
                int totalPixels = width * height;

                while (pixelPos < totalPixels) {
                    byte cmd = data[pos++];
                    int[] colors = palette[cmd & 0x1F];
                    int runLength = (cmd & 0xE0) >> 5;

                    if (colors != null) {
                        if (runLength == 1) {
                            pixelBuffer[pixelPos] = colors[0];
                        } else {
                            System.arraycopy(colors, 0, pixelBuffer, pixelPos, runLength);
                        }
                    }

                    pixelPos += runLength;
                }
            }

            Image img = Image.createRGBImage(pixelBuffer, width, height, true);
            g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAnim(int frameIdx) {
        anim = frameIdx;
        // Any index at or past frameCount wraps to 0, so nextFrame loops; a negative index is kept
        // and makes draw paint nothing.
        if (anim >= frameCount) {
            anim = 0;
        }
    }

    public void nextFrame() {
        setAnim(anim + 1);
    }

    static void loadPalette(String unusedPath, int paletteIdx) {
        try {
            byte[] data = new byte[64];
            // Palette i is entry 13 + i of the open data file, so openDataFile must come first;
            // each colour takes two bytes.
            cMIDlet.loadData(13 + paletteIdx, data, 0);

            for (int colorIdx = 0; colorIdx < 32; colorIdx++) {
                int alpha = data[2 * colorIdx + 1] & 0xF0;
                if (alpha == 0xF0) {
                    // A full alpha nibble becomes 0xFF0 so the final alpha byte is 0xFF rather
                    // than 0xF0.
                    alpha = 4080;
                }

                int red = data[2 * colorIdx + 1] & 0xF;
                int green = data[2 * colorIdx] & 0xF0;
                int blue = data[2 * colorIdx] & 0xF;

                // Expand the 4-bit-per-channel entry to 32-bit ARGB.
                int rgb = (((alpha | red) << 12 | green) << 4 | blue) << 4;

                // A result of zero, fully transparent black, leaves the entry unset so runs of
                // that index are skipped.
                if (rgb != 0) {
                    // Holding at least 7 copies lets any run, which is at most 7 long, be filled
                    // with one arraycopy.
                    int[] pixels = new int[88];
                    for (int i = 0; i < 88; i++) {
                        pixels[i] = rgb;
                    }
                    palettes[paletteIdx][colorIdx] = pixels;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
