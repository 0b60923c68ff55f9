/*
 * Draws scaled sprites straight into AppState.bgScanlines, a 176-pixel-wide ARGB buffer, from
 * image pixels or as a flat fill colour. Images are shared through a static cache: the first
 * constructor registers a resource id with cacheIndex, loadImages later decodes each registered
 * resource into its size and pixels, and clearCache empties the list, so sprites built before a
 * clear keep indices into the old list. Until loadImages fills an entry its pixels are null, and
 * the sprite is drawn as fillColor. drawSprite scales the sprite about a projected point with
 * 10-bit fixed-point factors, and drawSwept stretches it column by column between two projected
 * positions, interpolating its top and bottom edges.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Sprite2 implements MediaControl {
    public int position;
    /**
     * Index into imageCache, or -1 for a sprite that only fills; -1 can come only through the
     * second constructor.
     */
    private int imageIndex;
    private int dx;
    private int dy;
    /**
     * Sprite size at scale 1024; drawing multiplies by scale and shifts right by 10.
     */
    private int scaleX;
    private int scaleY;
    public final int layer;
    /**
     * Written for every covered pixel when the entry has no pixels, with no alpha test.
     */
    private int fillColor;
    // entries are { {width, height, resourceId}, argb pixels }
    private static Vector imageCache = new Vector();

    public static void loadImages() {
        try {
            ResourceStore.flush();
            int index = imageCache.size();

            while (index-- > 0) {
                int[][] entry = (int[][]) imageCache.elementAt(index);
                // All resources are requested before any decode so a single flush can run between
                // loading and decoding.
                ResourceStore.load(entry[0][2], 1);
            }

            // Each decode needs its resource, so this flush must come after every load request
            // above and before any getBytes.
            ResourceStore.flush();
            int pending = imageCache.size();

            while (pending-- > 0) {
                int[][] entry = (int[][]) imageCache.elementAt(pending);
                Image image = Image.createImage(ResourceStore.getBytes(entry[0][2]), 0,
                        ResourceStore.getBytes(entry[0][2]).length);
                // Size is written back into the entry so drawing never needs the Image again.
                int width = entry[0][0] = image.getWidth();
                int height = entry[0][1] = image.getHeight();
                entry[1] = new int[width * height];
                image.getRGB(entry[1], 0, width, 0, 0, width, height);
                // Pixels were already copied by getRGB, so the resource can be released. Entries
                // are handled from last to first, and an exception stops the loop, leaving earlier
                // entries undecoded and drawn as fill.
                ResourceStore.release(entry[0][2], 3);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Linear search, so sprites sharing a resource share one entry; otherwise appends a
     * placeholder of size 0 with null pixels for loadImages to fill.
     */
    private static int cacheIndex(int resourceId) {
        int index = imageCache.size();

        while (index-- > 0) {
            if (((int[][]) imageCache.elementAt(index))[0][2] == resourceId) {
                return index;
            }
        }

        int[][] entry = new int[2][];
        entry[0] = new int[]{0, 0, resourceId};
        imageCache.addElement(entry);
        return imageCache.size() - 1;
    }

    public static void clearCache() {
        imageCache.removeAllElements();
    }

    /**
     * Registers the resource at once, so sprites should be built before loadImages for their
     * images to be decoded; fillColor 0 is used until then.
     */
    public Sprite2(int position, int resourceId, int dx, int dy, int scaleX, int scaleY, int layer) {
        this.position = position;
        this.imageIndex = cacheIndex(resourceId);
        this.dx = dx;
        this.dy = dy;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.layer = layer;
        this.fillColor = 0;
    }

    /**
     * Takes a cache index as it is, with no lookup; -1 gives a fill-only sprite.
     */
    public Sprite2(int position, int imageIndex, int dx, int dy, int scaleX, int scaleY, int layer, int fillColor) {
        this.position = position;
        this.imageIndex = imageIndex;
        this.dx = dx;
        this.dy = dy;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.layer = layer;
        this.fillColor = fillColor;
    }

    // draws into the 176 pixel wide screen buffer; only pixels with the alpha high bit set are copied
    public final void drawSprite(int scale, int originX, int originY, int clipBottom) {
        int[] pixels = AppState.bgScanlines;
        // Offsets scale with the sprite: scale 512 and dx 40 move it 20 pixels.
        int x = originX + (scale * this.dx >> 10);
        int y = originY + (scale * this.dy >> 10);
        boolean hasImage = this.imageIndex != -1;
        int[][] entry = hasImage ? (int[][]) imageCache.elementAt(this.imageIndex) : null;
        int imageWidth = hasImage ? entry[0][0] : 0;
        int imageHeight = hasImage ? entry[0][1] : 0;
        int[] imagePixels = hasImage ? entry[1] : null;
        int width = this.scaleX * scale >> 10;
        int height = this.scaleY * scale >> 10;
        // The sprite hangs upward from y and is centred on x, spanning x - width/2 to x + width/2
        // and y - height to y; it is skipped when entirely off screen or of zero size.
        if (y >= 0 && y - height <= clipBottom && x - width / 2 <= 176 && x + width / 2 >= 0 && height != 0 && width != 0) {
            int clipLeft = 0;
            if (x - width / 2 < 0) {
                clipLeft = -(x - width / 2);
            }

            // A width of 40 at x 10 starts at -10, so clipLeft is 10 and 30 columns remain.
            int visibleWidth = width - clipLeft;
            if (x + width / 2 > 176) {
                visibleWidth -= x + width / 2 - 176;
            }

            int clipTop = 0;
            if (y - height < 0) {
                clipTop = -(y - height);
            }

            int visibleHeight = height - clipTop;
            // Rows below clipBottom are dropped from the bottom.
            if (y > clipBottom) {
                visibleHeight -= y - clipBottom;
            }

            // Gives up when the visible area exceeds the whole buffer.
            if (visibleWidth * visibleHeight > pixels.length) {
                return;
            }

            // Buffer index of the first visible pixel: column plus row * 176.
            int rowStart = x - width / 2 + clipLeft + (y - height + clipTop) * 176;
            if (imagePixels == null) {
                int rows = visibleHeight;

                while (rows-- > 0) {
                    int target = rowStart;

                    for (int column = 0; column < visibleWidth; ++column) {
                        pixels[target++] = this.fillColor;
                    }

                    rowStart += 176;
                }
                return;
            }

            // 22.10 fixed point steps through the source image
            int stepX = (imageWidth << 10) / width;
            // A 16-pixel-wide image drawn 32 wide gives stepX 512, so each source pixel is used
            // twice.
            int stepY = (imageHeight << 10) / height;
            int sourceY = clipTop * stepY;
            int sourceXStart = clipLeft * stepX;
            int rows = visibleHeight;

            while (rows-- > 0) {
                // Masking keeps the whole source row times 1024; multiplied by imageWidth, source
                // becomes a 22.10 index whose shift by 10 picks the pixel.
                int source = (sourceY & ~0x3ff) * imageWidth + sourceXStart;
                sourceY += stepY;
                int target = rowStart;

                for (int column = 0; column < visibleWidth; ++column) {
                    int color;
                    if ((color = imagePixels[source >> 10]) < 0) {
                        pixels[target] = color;
                    }

                    ++target;
                    source += stepX;
                }

                rowStart += 176;
            }
            return;
        }
    }

    // draws the sprite stretched between two projected positions, column by column
    public final void drawSwept(int scale, int originX, int originY, int endScale, int endOriginX, int endOriginY, int clipBottom) {
        int[] pixels = AppState.bgScanlines;
        int startX = originX + (scale * this.dx >> 10);
        int startY = originY + (scale * this.dy >> 10);
        int startWidth = this.scaleX * scale >> 10;
        int startHeight = this.scaleY * scale >> 10;
        int endX = endOriginX + (endScale * this.dx >> 10);
        int endY = endOriginY + (endScale * this.dy >> 10);
        int endHeight = this.scaleY * endScale >> 10;
        // Each test rejects only when both ends lie beyond the same edge.
        if (startX < 0 && endX < 0) {
            return;
        }
        if (startX > 176 && endX > 176) {
            return;
        }
        if (startY < 0 && endY < 0) {
            return;
        }
        if (startY - startHeight > clipBottom && endY - endHeight > clipBottom) {
            return;
        }
        // Only the start size is checked; an end of zero size still draws, tapering to it.
        if (startHeight != 0 && startWidth != 0) {
            boolean hasImage = this.imageIndex != -1;
            int[][] entry = hasImage ? (int[][]) imageCache.elementAt(this.imageIndex) : null;
            int imageWidth = hasImage ? entry[0][0] : 0;
            int imageHeight = hasImage ? entry[0][1] : 0;
            int[] imagePixels = hasImage ? entry[1] : null;
            // top is the higher of the two tops and span runs from it to the lower bottom; all
            // column edges below are measured from top.
            int top = endY - endHeight;
            if (startY - startHeight < top) {
                top = startY - startHeight;
            }

            int span = (startY > endY ? startY : endY) - top;
            if (span == 0) {
                return;
            }

            int columns;
            int left;
            int bottomDelta;
            int topDelta;
            // left is whichever end lies further left; the deltas run from that end to the other,
            // so edges interpolate left to right.
            if (startX > endX) {
                columns = startX - endX;
                left = endX;
                bottomDelta = startY - endY;
                topDelta = startY - startHeight - (endY - endHeight);
            } else {
                columns = endX - startX;
                left = startX;
                bottomDelta = endY - startY;
                topDelta = endY - endHeight - (startY - startHeight);
            }

            if (columns == 0) {
                return;
            }
            if (columns * span > pixels.length) {
                return;
            }

            // Per-column edge slopes in 22.10 fixed point: a bottom delta of 10 over 40 columns
            // gives 256, a quarter pixel per column.
            int bottomStep = (bottomDelta << 10) / columns;
            int topStep = (topDelta << 10) / columns;
            int endBottom = endY - top;
            // Start of row clipBottom; each column stops once it moves past this index.
            int limit = clipBottom * 176;
            if (startX > endX) {
                if (imagePixels == null) {
                    // Columns past the right screen edge end the loop; those left of it are
                    // skipped.
                    for (int column = 0; column < columns && left + column < 176; ++column) {
                        if (left + column < 0) {
                            continue;
                        }
                        int bottom = endBottom + (column * bottomStep >> 10);
                        // top is subtracted here and added back in target, so target lands on the
                        // column's absolute top row.
                        int columnTop = endY - endHeight + (column * topStep >> 10) - top;
                        int height = bottom - columnTop;
                        int target = left + column + (top + columnTop) * 176;

                        for (int row = 0; row < height; ++row) {
                            // Only buffer indices above 0 are written, which skips pixels above
                            // the top of the buffer.
                            if (target > 0) {
                                pixels[target] = this.fillColor;
                            }

                            target += 176;
                            if (target > limit) {
                                break;
                            }
                        }
                    }
                    return;
                }

                for (int column = 0; column < columns && left + column < 176; ++column) {
                    if (left + column < 0) {
                        continue;
                    }
                    int bottom = endBottom + (column * bottomStep >> 10);
                    int columnTop = endY - endHeight + (column * topStep >> 10) - top;
                    int height = bottom - columnTop;
                    // The left column here is at the end position and samples image column 0, so
                    // in both branches image column 0 lands at the end position and the last
                    // column at the start.
                    int sourceX = column * imageWidth / columns;
                    // Each column has its own vertical step, so the whole image height fits
                    // between that column's edges; height 0 or less draws nothing.
                    int stepY = height > 0 ? (imageHeight << 10) / height : 0;
                    int target = left + column + (top + columnTop) * 176;

                    for (int row = 0; row < height; ++row) {
                        int color = imagePixels[sourceX + (row * stepY >> 10) * imageWidth];
                        // Keeps the alpha test of drawSprite: only negative colours, whose top
                        // alpha bit is set, are copied.
                        if (target > 0 && color < 0) {
                            pixels[target] = color;
                        }

                        target += 176;
                        if (target > limit) {
                            break;
                        }
                    }
                }
                return;
            }

            if (imagePixels == null) {
                for (int column = 0; column < columns && left + column < 176; ++column) {
                    if (left + column >= 0) {
                        // Here left is the start end, so edges grow from startY and startY -
                        // startHeight.
                        int bottom = startY + (column * bottomStep >> 10) - top;
                        int columnTop = startY - startHeight + (column * topStep >> 10) - top;
                        int height = bottom - columnTop;
                        int target = left + column + (top + columnTop) * 176;

                        for (int row = 0; row < height; ++row) {
                            if (target > 0) {
                                pixels[target] = this.fillColor;
                            }

                            target += 176;
                            if (target > limit) {
                                break;
                            }
                        }
                    }
                }
                return;
            }

            for (int column = 0; column < columns && left + column < 176; ++column) {
                if (left + column >= 0) {
                    int bottom = startY + (column * bottomStep >> 10) - top;
                    int columnTop = startY - startHeight + (column * topStep >> 10) - top;
                    int height = bottom - columnTop;
                    // Mirrored sampling: the column at the start position reads the last image
                    // column.
                    int sourceX = (columns - column - 1) * imageWidth / columns;
                    int stepY = height > 0 ? (imageHeight << 10) / height : 0;
                    int target = left + column + (top + columnTop) * 176;

                    for (int row = 0; row < height; ++row) {
                        int color = imagePixels[sourceX + (row * stepY >> 10) * imageWidth];
                        if (target > 0 && color < 0) {
                            pixels[target] = color;
                        }

                        target += 176;
                        if (target > limit) {
                            break;
                        }
                    }
                }
            }
            return;
        }
    }
}
