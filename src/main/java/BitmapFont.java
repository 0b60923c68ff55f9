/*
 * Builds proportional bitmap fonts from packed resource data, then draws and measures strings with
 * them. readFont parses a glyph count, a character table, five metric bytes per glyph and one
 * alpha byte per pixel. The constructor turns each glyph into a tinted image, gives all digits one
 * advance and finds the fallback glyph. drawString and stringWidth map each character to a glyph
 * by binary search, so glyphChars must be sorted ascending, and both add up advances minus
 * spacing. loadFonts and loadSmallFonts fill the static font fields and swallow every exception,
 * so a field whose load fails keeps its previous value.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont implements MediaControl {
    private char[] glyphChars;
    // five bytes per glyph: width, height, y offset, x offset, advance
    private byte[] glyphMetrics;
    private Image[] glyphImages;
    private int spacing;
    public final int height;
    private final int baseline;
    private final int fallbackIndex;
    public static BitmapFont smallWhiteFont;
    public static BitmapFont smallDarkFont;
    public static BitmapFont smallOrangeFont;
    public static BitmapFont tinyFont;
    public static BitmapFont tinyRedFont;
    public static BitmapFont bigRedFont;
    public static BitmapFont largeAltFont;
    public static BitmapFont digitFont;
    public static BitmapFont whiteFont;
    public static BitmapFont highlightFont;
    public int charWidth;

    public static void loadFonts() {
        try {
            // Both resources are requested before a single flush, and getBytes reads them
            // afterwards; an exception here is swallowed and the reads below still run.
            ResourceStore.load(4, 1);
            ResourceStore.load(5, 1);
            ResourceStore.flush();
        } catch (Exception e) {
        }

        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(4)));
            whiteFont = readFont(9, stream, -1, false, -2, 16777215);
            // A ByteArrayInputStream with no mark resets to position 0, so the second font parses
            // the same glyph data and differs only in colour.
            stream.reset();
            highlightFont = readFont(9, stream, -1, false, -2, 5701632);
            stream.close();
        } catch (Exception e) {
        }

        // This call sits outside the try, so resource 4 is released even when parsing threw.
        ResourceStore.release(4, 3);

        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(5)));
            smallOrangeFont = readFont(7, stream, -1, false, -3, 16737895);
            stream.close();
            ResourceStore.flush();
        } catch (Exception e) {
        }

        ResourceStore.release(5, 3);
    }

    public static void loadSmallFonts() {
        try {
            // Resource 5 comes through loadData here, not through the load, flush and getBytes
            // sequence, and reset again yields two colours of one glyph set.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.loadData(5, 0)));
            smallWhiteFont = readFont(7, stream, -1, false, -3, 16777215);
            stream.reset();
            smallDarkFont = readFont(7, stream, -1, false, -3, 5701632);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * size becomes the public line height, and baseline is added to y in every drawString call.
     * fixDigitAdvances runs before the first glyph's advance is set and before charWidth is
     * measured, because both read advances.
     */
    private BitmapFont(int size, char[] glyphChars, byte[] glyphMetrics, int[] glyphOffsets, byte[] glyphAlpha, int spacing, boolean flag, int baseline, int color) {
        this.glyphChars = glyphChars;
        this.glyphMetrics = glyphMetrics;
        this.spacing = spacing;
        this.height = size;
        this.baseline = baseline;
        this.fixDigitAdvances();
        // the first glyph's advance is derived from the second glyph's advance
        glyphMetrics[4] = (byte) (glyphMetrics[9] - glyphMetrics[9] / 3);
        // The assignment above needs at least two glyphs: an advance of 9 at index 1 gives index 0
        // an advance of 9 - 9/3 = 6.
        this.glyphImages = new Image[this.glyphChars.length];
        int index = this.glyphChars.length;

        // A glyph with zero width or height gets no image; drawGlyphs skips drawing it but still
        // advances the pen.
        while (--index >= 0) {
            int offset = index * 5;
            byte glyphWidth = glyphMetrics[offset++];
            int glyphHeight = glyphMetrics[offset];
            if (glyphWidth != 0 && glyphHeight != 0) {
                int source = glyphOffsets[index];
                // each row is padded by one transparent pixel and a transparent last row is left over
                int[] argb = new int[(glyphWidth + 1) * (glyphHeight + 1)];
                int read = 0;
                int target = 0;

                // read is never reset, so source + read walks this glyph's alpha run row by row in
                // the shared alpha array.
                while (glyphHeight-- > 0) {
                    int column = glyphWidth;

                    while (column-- > 0) {
                        // The byte is sign-extended, but the shift by 24 keeps only its low eight
                        // bits, and they land in the alpha byte above the colour.
                        argb[target] = glyphAlpha[source + read++] << 24 | color;
                        target++;
                    }

                    // Skips the padding slot at the end of the row; it stays 0, which is fully
                    // transparent.
                    target++;
                }

                // The encoded width includes the padding column, so each image is one pixel wider
                // and one taller than its metrics.
                byte[] imageData = ImageEncoder.encode(argb, glyphWidth + 1, true);
                this.glyphImages[index] = Image.createImage(imageData, 0, imageData.length);
            }
        }

        // index of '?', drawn for characters the font lacks
        int low = 0;
        int high = this.glyphChars.length - 1;
        int fallback = high / 2;
        // Finds '?' by the same search drawString uses; if it is missing, index 1 is used,
        // which needs at least two glyphs.
        if (this.glyphChars[high] == '?') {
            fallback = high;
        } else if (this.glyphChars[0] != '?') {
            while (high - low > 1) {
                if (this.glyphChars[fallback] > '?') {
                    high = fallback;
                } else {
                    if (this.glyphChars[fallback] >= '?') {
                        break;
                    }

                    low = fallback;
                }

                fallback = (high + low) / 2;
            }

            if (this.glyphChars[fallback] != '?') {
                fallback = 1;
            }
        } else {
            fallback = 0;
        }

        this.fallbackIndex = fallback;
        // For spacing -1 and a digit advance of 6, stringWidth("0") gives 6 - (-1) = 7, and
        // nothing is added back because spacing is negative.
        this.charWidth = this.stringWidth("0");
    }

    // gives the digits and the minus sign the widest digit's advance and centres them in it
    private void fixDigitAdvances() {
        // Scans from the end for '0' and stops at the first match, leaving zeroIndex at -1 when
        // there is none.
        int zeroIndex = this.glyphChars.length;

        while (zeroIndex-- > 0 && this.glyphChars[zeroIndex] != '0') {
        }

        byte maxAdvance = 0;
        if (zeroIndex >= 0) {
            // The ten glyphs starting at '0' are taken as the digits, which holds when the sorted
            // table contains every digit.
            int index = zeroIndex + 10;

            while (--index >= zeroIndex) {
                if (maxAdvance < this.glyphMetrics[index * 5 + 4]) {
                    maxAdvance = this.glyphMetrics[index * 5 + 4];
                }
            }

            int digitIndex = zeroIndex + 10;

            while (--digitIndex >= zeroIndex) {
                // Centres the digit in the shared advance: a maxAdvance of 7 and a width of 5 give
                // an x offset of 1.
                this.glyphMetrics[digitIndex * 5 + 3] = (byte) ((maxAdvance - this.glyphMetrics[digitIndex * 5]) / 2);
                this.glyphMetrics[digitIndex * 5 + 4] = maxAdvance;
            }
        }

        int minusIndex = this.glyphChars.length;

        // The loop breaks at its first match, so only the last '-' in the table is adjusted.
        while (minusIndex-- > 0) {
            if (this.glyphChars[minusIndex] == '-') {
                this.glyphMetrics[minusIndex * 5 + 3] = (byte) ((maxAdvance - this.glyphMetrics[minusIndex * 5]) / 2);
                this.glyphMetrics[minusIndex * 5 + 4] = maxAdvance;
                break;
            }
        }
    }

    static BitmapFont readFont(int size, DataInputStream stream, int spacing, boolean flag, int baseline, int color) throws IOException {
        // Stream layout is a signed short count, count chars, count * 5 metric bytes, then the
        // alpha bytes of all glyphs in table order.
        short count = stream.readShort();
        char[] chars = new char[count];

        for (int k = 0; k < count; ++k) {
            chars[k] = stream.readChar();
        }

        byte[] metrics = new byte[count * 5];
        stream.readFully(metrics);
        int pixelCount = 0;
        int[] offsets = new int[count];

        for (int k = 0; k < count; ++k) {
            int offset = k * 5;
            // Offsets accumulate width * height, so glyphs of 3x4 and 2x5 start at 0 and 12 and
            // need 22 alpha bytes.
            offsets[k] = pixelCount;
            byte glyphWidth;
            pixelCount += (glyphWidth = metrics[offset++]) * metrics[offset++];
            ++offset;
            byte xOffset = metrics[offset];
            ++offset;
            // the stored advance is relative to the glyph's width and x offset
            metrics[offset] += glyphWidth + xOffset;
        }

        byte[] alpha = new byte[pixelCount];
        stream.read(alpha);
        return new BitmapFont(size, chars, metrics, offsets, alpha, spacing, false, baseline, color);
    }

    public final void drawString(String text, int x, int y, Graphics graphics) {
        // 20 is Graphics.TOP | Graphics.LEFT.
        this.drawString(text, x, y, graphics, 20);
    }

    public final void drawString(String text, int x, int y, Graphics graphics, int anchor) {
        if (text != null && text.length() > 0) {
            int length = text.length();
            // element 0 holds the total width, the rest the glyph indices
            int[] glyphs;
            if (length == 0) {
                glyphs = null;
            } else {
                glyphs = new int[length + 1];
                int width = 0;

                for (int position = 0; position < length; ++position) {
                    char character = text.charAt(position);
                    // Checks the last entry, then the first, then halves the range. For the table
                    // ' ', '0', 'A', 'B', 'C' and 'B': glyph 2 holds 'A' < 'B', so low becomes 2;
                    // glyph 3 matches and the loop breaks.
                    int low = 0;
                    int high = this.glyphChars.length - 1;
                    int glyph = high / 2;
                    if (this.glyphChars[high] == character) {
                        glyph = high;
                    } else if (this.glyphChars[0] != character) {
                        while (high - low > 1) {
                            if (this.glyphChars[glyph] > character) {
                                high = glyph;
                            } else {
                                if (this.glyphChars[glyph] >= character) {
                                    break;
                                }

                                low = glyph;
                            }

                            glyph = (high + low) / 2;
                        }

                        // An unmatched character is drawn, and measured, as fallbackIndex.
                        if (this.glyphChars[glyph] != character) {
                            glyph = this.fallbackIndex;
                        }
                    } else {
                        glyph = 0;
                    }

                    glyphs[position + 1] = glyph;
                    width += this.glyphMetrics[glyph * 5 + 4] - this.spacing;
                }

                // Spacing is added back once when it is not negative: advances 5 and 5 with
                // spacing 1 give 4 + 4 + 1 = 9.
                glyphs[0] = width + (this.spacing < 0 ? 0 : this.spacing);
            }

            // Bit 1 is Graphics.HCENTER. Other anchor bits are ignored, so any other anchor draws
            // from x as left edge; a width of 9 centred starts at x - 4.
            if ((anchor & 1) > 0) {
                this.drawGlyphs(graphics, glyphs, x - glyphs[0] / 2, y + this.baseline);
                return;
            }

            this.drawGlyphs(graphics, glyphs, x, y + this.baseline);
        }
    }

    private void drawGlyphs(Graphics graphics, int[] glyphs, int x, int y) {
        int count = glyphs.length - 1;

        for (int k = 0; k < count; ++k) {
            int glyph = glyphs[k + 1];
            // (glyph << 2) + glyph is glyph * 5, the start of its metrics.
            int offset = (glyph << 2) + glyph;
            if (this.glyphImages[glyph] != null) {
                // Draws at pen x plus the x offset and y plus the y offset, top-left anchored.
                graphics.drawImage(this.glyphImages[glyph], x + this.glyphMetrics[offset + 3], y + this.glyphMetrics[offset + 2], 20);
            }

            x += this.glyphMetrics[offset + 4] - this.spacing;
        }
    }

    /**
     * Uses the same lookup and sums as drawString without drawing: null gives 0, and an empty
     * string gives spacing when it is not negative, else 0.
     */
    public final int stringWidth(String text) {
        if (text == null) {
            return 0;
        }

        int length = text.length();
        int width = 0;

        for (int position = 0; position < length; ++position) {
            char character = text.charAt(position);
            int low = 0;
            int high = this.glyphChars.length - 1;
            int glyph = high / 2;
            if (this.glyphChars[high] == character) {
                glyph = high;
            } else if (this.glyphChars[0] != character) {
                while (high - low > 1) {
                    if (this.glyphChars[glyph] > character) {
                        high = glyph;
                    } else {
                        if (this.glyphChars[glyph] >= character) {
                            break;
                        }

                        low = glyph;
                    }

                    glyph = (high + low) / 2;
                }

                if (this.glyphChars[glyph] != character) {
                    glyph = this.fallbackIndex;
                }
            } else {
                glyph = 0;
            }

            width += this.glyphMetrics[glyph * 5 + 4] - this.spacing;
        }

        return width + (this.spacing < 0 ? 0 : this.spacing);
    }
}
