/*
 * Holds the pieces of a looping track: the segments with their lengths and curvature, the side
 * shapes placed along each one, and a minimap built from them. Segments go through the static add,
 * which also creates the shared tile and mask tables, so add must come before addCommand on any
 * segment and after every reset. addCommand only registers resource ids in those tables;
 * loadResources then fills them with decoded pixels and vertex lists, and draw reads them back
 * every frame. buildMinimap walks the segments in order to trace the path, and minimapPoint and
 * wrapDelta rely on the path and bounds it stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one segment of the track; the static members hold the ordered segment list, the
 * running total length and the tables shared by every segment's shapes.
 */
public final class TrackSegment implements Renderable, MediaControl {

    // Duration
    public final int duration;
    // Curvature
    public final int curvature;
    public final int kind;
    /**
     * Mixed contents: Sprite2 objects from addItem and int[][] model records from addModel,
     * returned together by getObjects.
     */
    private Vector items;
    /**
     * Each element is an int[3] of shapeDefs index, flag bits (low two bits pick the side, bit 4
     * mirrors the texture) and the index into tileTable or maskTable.
     */
    private Vector commands;

    public boolean flipped;
    public int primaryColor;
    public int secondaryColor;
    public int overheadColor;

    // Image if any
    private int imageId;
    /**
     * Stays -1 until setImage is called.
     */
    public int imageY;

    // Static Fields
    private static Vector tileTable;
    /**
     * Each entry is int[3][]: row 0 is {resource id, vertex list count}, and rows 1 and 2 take the
     * vertex lists read by loadResources; entries are shared by every command with the same
     * resource id.
     */
    private static Vector maskTable;

    /**
     * Segments in track order; buildMinimap wraps from the last back to the first.
     */
    private static Vector routes;
    /**
     * Sum of the durations of every segment added since the last reset; used as the lap length by
     * the minimap and wrapDelta.
     */
    private static int totalDuration;

    /**
     * Row 0 selects the kind: 0 is a textured wall whose row holds the resource id, wall height,
     * top face depth, and how many times the texture repeats across the wall; 1 is a vector shape
     * holding only its mask resource id.
     */
    private static int[][] shapeDefs = {{1, 91}, {1, 92}, {0, 93, 512, 128, 1},
            {0, 94, 128, 64, 1}, {0, 95, 512, 0, 1}, {0, 96, 256, 128, 2}, {0, 97, 128, 128, 2}, {0, 98, 512, 128, 1},
            {0, 99, 256, 128, 2}, {0, 100, 512, 0, 1}, {0, 101, 512, 0, 2}, {0, 102, 128, 0, 1},
            {1, 103}, {1, 104}, {0, 105, 512, 0, 1}, {0, 107, 128, 64, 1}, {0, 106, 512, 128, 1}, {0, 102, 42, 0, 1}
    };

    // Minimap size and path bounds
    private static int mapWidth;
    private static int mapHeight;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * x,y pairs, one per 512 units of track, written by buildMinimap and read by minimapPoint.
     */
    private static int[] pathPoints;
    /**
     * Reused by every minimapPoint call, so a caller must copy the pair before the next call.
     */
    private static int[] resultPoint = new int[2];

    /**
     * Must run after all addCommand calls, since only entries already in the tables get loaded.
     */
    public static void loadResources() {
        try {
            ResourceStore.flush();

            // Queues every tile and route image for loading. The flush before and after separates
            // this batch from other requests and completes it, so getBytes is ready below.
            for (int i = tileTable.size(); i-- > 0; ResourceStore.load(((int[][]) tileTable.elementAt(i))[0][0], 1)) ;
            // Only segments given an image through setImage are queued; the others keep imageId
            // -1.
            for (int i = routes.size(); i-- > 0; ) {
                TrackSegment segment;
                if ((segment = (TrackSegment) routes.elementAt(i)).imageId != -1) {
                    ResourceStore.load(segment.imageId, 2);
                }
            }

            ResourceStore.flush();
            // Decodes each tile into row 1 as ARGB pixels, row by row with a stride of the image
            // width, and stores its width and height in row 0 for draw's texel lookups.
            for (int i = tileTable.size(); i-- > 0; ) {

                int[][] entry;
                Image image = Image.createImage(ResourceStore.getBytes((entry = (int[][]) tileTable.elementAt(i))[0][0]), 0, ResourceStore.getBytes(entry[0][0]).length);
                entry[0][1] = image.getWidth();
                entry[0][2] = image.getHeight();
                entry[1] = new int[entry[0][1] * entry[0][2]];
                image.getRGB(entry[1], 0, entry[0][1], 0, 0, entry[0][1], entry[0][2]);
                // An exception ends this whole pass, so tiles not yet handled keep width 0 and no
                // pixel row.
                ResourceStore.release(entry[0][0], 3);
            }
        } catch (Exception exception) {
        }


        // Masks load in a second batch with their own flushes and their own try, so a tile failure
        // does not stop them.
        try {
            ResourceStore.flush();
            for (int i = maskTable.size(); i-- > 0; ResourceStore.load(((int[][]) maskTable.elementAt(i))[0][0], 1)) ;
            ResourceStore.flush();
            for (int maskIndex = maskTable.size(); maskIndex-- > 0; ) {
                int[][] mask;
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes((mask = (int[][]) maskTable.elementAt(maskIndex))[0][0])));
                // The stream starts with the number of vertex lists, stored in row 0 and used by
                // draw to choose between one list and two.
                mask[0][1] = dataInputStream.readInt();
                for (int i = 0; i < mask[0][1]; i++) {
                    // Each list begins with its vertex count; every vertex takes four ints
                    // (colour, near/far flag, x, y), hence the shift by 2.
                    mask[i + 1] = new int[dataInputStream.readInt() << 2];
                    for (int j = 0; j < mask[i + 1].length; j++) {
                        mask[i + 1][j] = dataInputStream.readInt();
                    }
                }
                ResourceStore.release(mask[0][0], 3);
                dataInputStream.close();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * A segment starts with no image, no items or commands and the same value in both colours.
     */
    public TrackSegment(int _duration, int _curvature, int _kind) {
        imageId = -1;
        imageY = -1;
        duration = _duration;
        curvature = _curvature;
        kind = _kind;
        items = new Vector();
        commands = new Vector();
        flipped = false;
        secondaryColor = -12421888;
        primaryColor = -12421888;
    }

    public final void setColors(int primary, int secondary) {
        primaryColor = primary;
        secondaryColor = secondary;
    }

    public final void setOverheadColor(int color) {
        this.overheadColor = color;
    }

    /**
     * After this, add must be called before addCommand, since the tables stay null until the first
     * add.
     */
    public static void reset() {
        pathPoints = null;
        tileTable = null;
        maskTable = null;
        routes = null;
        totalDuration = 0;
    }

    /**
     * The first add after a reset also creates both shared tables. Each add moves the loading
     * progress counter by one.
     */
    public static void add(TrackSegment segment) {
        ++AppState.loadingProgress;
        if (routes == null) {
            routes = new Vector();
            tileTable = new Vector();
            maskTable = new Vector();
        }
        totalDuration += segment.duration;
        routes.addElement(segment);
    }

    public static int getTotalDuration() {
        return totalDuration;
    }

    /**
     * Throws if no segment was added since the last reset, as routes is then null.
     */
    public static int getCount() {
        return routes.size();
    }

    public static TrackSegment getRoute(int i) {
        return (TrackSegment) routes.elementAt(i);
    }

    public final void addItem(Sprite2 sprite) {
        items.addElement(sprite);
    }

    /**
     * Looks up the shape's resource id in the matching table and adds a new entry only when none
     * is found, so repeated shapes share one loaded image or mask.
     */
    public final void addCommand(int shapeDefId, int flags) {
        int[] the_command = new int[3];
        the_command[0] = shapeDefId;
        the_command[1] = flags;
        int[] shape;
        int tableIndex;
        if ((shape = shapeDefs[shapeDefId])[0] == 0) {
            int resourceId = shape[1];
            // The scan runs from the end down; when nothing matches it leaves tableIndex at -1,
            // which picks the branch below.
            for (tableIndex = tileTable.size(); tableIndex-- > 0; ) {
                if (((int[][]) tileTable.elementAt(tableIndex))[0][0] == resourceId) {
                    break;
                }
            }
            // Not loaded yet: register a new tile entry
            if (tableIndex < 0) {
                int[][] tileEntry = new int[2][];
                tileEntry[0] = new int[]{resourceId, 0, 0};
                tileTable.addElement(tileEntry);
                // The new entry is the last element, so its index is size minus one.
                tableIndex = tileTable.size() - 1;
            }
        } else {
            int resourceId = shape[1];
            for (tableIndex = maskTable.size(); tableIndex-- > 0; ) {
                if (((int[][]) maskTable.elementAt(tableIndex))[0][0] == resourceId) {
                    break;
                }
            }
            // Not loaded yet: register a new mask entry
            if (tableIndex < 0) {
                int[][] maskEntry = new int[3][];
                maskEntry[0] = new int[]{resourceId, 0};
                maskTable.addElement(maskEntry);
                tableIndex = maskTable.size() - 1;
            }
        }
        // Stores the table index rather than the entry itself; draw looks the entry up again each
        // frame.
        the_command[2] = tableIndex;
        commands.addElement(the_command);
        // Sets flipped for shape ids 0, 4 and 12 only; no call clears it again.
        if (shapeDefId == 4 || shapeDefId == 0 || shapeDefId == 12) {
            flipped = true;
        }
    }

    /**
     * The record keeps the id from ColorMap.registerModel, the position, the layer, the raw model
     * id and the colour map's matrix.
     */
    public final void addModel(int modelId, ColorMap colorMap, int position, int layer) {
        int[][] segment = {{ColorMap.registerModel(modelId), position, layer, modelId}, colorMap.getMatrix()};
        items.addElement(segment);
    }

    public final void setImage(int imageId, int imageY) {
        this.imageId = imageId;
        // Stores imageY offset by 132. Callers read it with that offset included.
        this.imageY = imageY + 132;
    }

    /**
     * Returns null when no image was set.
     */
    public final Image getImage() {
        if (imageId != -1) {
            return ResourceStore.getImage(imageId);
        }
        return null;
    }

    public final Vector getObjects() {
        return items;
    }

    /**
     * Projects each command between a near point and a far point on screen, scaled by scale1024
     * and farScale in 1/1024 units. Walls are written as pixels straight into
     * AppState.bgScanlines, 176 pixels wide and 220 rows high, while vector shapes go through
     * graphics. Writes stop at row clipHeight.
     */
    public final void draw(Graphics graphics, int nearX, int nearY, int farX, int farY, int scale1024,
                           int farScale, int shadeAmount, boolean stripe, int clipHeight, boolean fillToTop) {
        for (int commandIndex = 0; commandIndex < commands.size(); commandIndex++) {
            int[] command;
            // Side 1 places the shape to the left of the track centre, 2 to the right.
            int side = (command = (int[]) commands.elementAt(commandIndex))[1] & 3;
            int mirrored = (command[1] & 4) > 0 ? 1 : 0;
            int[] shapeDef;
            if ((shapeDef = shapeDefs[command[0]])[0] == 0) {
                // Textured side wall, drawn column by column into the pixel buffer
                int[][] tileEntry = (int[][]) tileTable.elementAt(command[2]);
                int[] screen = AppState.bgScanlines;
                int sideOffset;
                // Walls with side 0 or 3 are skipped by the continue below.
                if (side == 1) {
                    sideOffset = -1280;
                } else {
                    if (side != 2) {
                        continue;
                    }
                    sideOffset = 1280;
                }
                // The 1280-unit offset is scaled to each end; with scale1024 at 512 the near end
                // lands 640 pixels from nearX.
                int startX = nearX + (sideOffset * scale1024 >> 10);
                int endX = farX + (sideOffset * farScale >> 10);
                // Clamps the row to the last screen row, 219, for the visibility lookup.
                int row = nearY + 1 >= 220 ? 219 : nearY + 1;
                // Palette.rowVisible keeps two flags per row, at 4 times the row for the left side
                // and one past it for the right. The wall also needs its far end on the inner side
                // of its near end.
                if ((side == 1 ? Palette.rowVisible[row << 2] : Palette.rowVisible[(row << 2) + 1])
                        && (side != 1 || endX >= startX) && (side != 2 || endX <= startX)) {
                    int width = endX > startX ? endX - startX : startX - endX;
                    // Heights shrink with distance: with a shape height of 128 and scale1024 at
                    // 512, the near wall is 64 pixels tall.
                    int nearHeight = shapeDef[2] * scale1024 >> 10;
                    int farHeight = shapeDef[2] * farScale >> 10;
                    // Drawing goes ahead only if some part may fall on the 176 by 220 screen and
                    // the wall has both height and width.
                    if ((startX >= 0 || endX >= 0) && (startX <= 176 || endX <= 176) && (nearY >= 0 || farY >= 0)
                            && (nearY - nearHeight <= 220 || farY - farHeight <= 220) && nearHeight != 0 && width != 0) {
                        int[] texels = tileEntry[1];
                        int textureWidth = tileEntry[0][1];
                        int textureHeight = tileEntry[0][2];
                        int repeat = shapeDef[4];
                        // topY is the highest screen row the wall reaches, and the pixel base
                        // below is measured from it.
                        int topY = farY - farHeight;
                        if (nearY - nearHeight < topY) {
                            topY = nearY - nearHeight;
                        }
                        if ((nearY > farY ? nearY : farY) - topY != 0) {
                            int span;
                            int bottomDelta;
                            int topDelta;
                            // The columns always run left to right on screen, so the bottom and
                            // top slopes are taken from the left end.
                            if (startX > endX) {
                                span = startX - endX;
                                bottomDelta = nearY - farY;
                                topDelta = nearY - nearHeight - (farY - farHeight);
                            } else {
                                span = endX - startX;
                                bottomDelta = farY - nearY;
                                topDelta = farY - farHeight - (nearY - nearHeight);
                            }
                            if (span != 0) {
                                // Bottom and top edge slopes per column, in 1/1024 units, so
                                // column * step >> 10 gives the row offset from the left end.
                                int bottomStep = (bottomDelta << 10) / span;
                                int topStep = (topDelta << 10) / span;
                                int farBottom = farY - topY;
                                if (startX > endX) {
                                    // Columns off the left edge of the screen are skipped, and
                                    // columns past x 176 are cut from the end.
                                    int firstColumn = endX < 0 ? -endX : 0;
                                    int lastColumn = startX >= 176 ? span - (startX - 176) : span;
                                    int base = topY * 176 + endX;
                                    // A write at or past this index would fall below row
                                    // clipHeight, so each loop below stops there.
                                    int limit = clipHeight * 176;
                                    for (int column = firstColumn; column < lastColumn; column++) {
                                        int columnBottom = farBottom + (column * bottomStep >> 10);
                                        int columnTop = farY - farHeight + (column * topStep >> 10) - topY;
                                        int columnHeight;
                                        if ((columnHeight = columnBottom - columnTop) != 0) {
                                            // Maps the column across the texture repeat times.
                                            // With span 100, texture width 32 and repeat 2, column
                                            // 60 gives 60 * 64 / 100 = 38, which wraps to texel 6.
                                            int textureX = (mirrored != 0 ? span - column - 1 : column) * textureWidth * repeat / span % textureWidth;
                                            // Stretches the whole texture height over the column:
                                            // a 32-texel tile in a 64-pixel column steps half a
                                            // texel per row.
                                            int textureStep = (textureHeight << 10) / columnHeight;
                                            int y = 0;
                                            for (int pos = base + column + columnTop * 176; y < columnHeight && pos < limit; pos += 176, y++) {
                                                screen[pos] = texels[textureX + (y * textureStep >> 10) * textureWidth];
                                            }
                                            // Top face of the wall
                                            if (endX + column < 176 && nearY - nearHeight > farY - farHeight) {
                                                int pos = base + column + columnTop * 176;
                                                // The top face depth grows with the column height in
                                                // the ratio of shapeDefs field 3 to field 2, and is
                                                // cut off at the right edge of the screen.
                                                int length = shapeDef[3] * columnHeight / shapeDef[2];
                                                if (endX + column + length > 176) {
                                                    length = 176 - endX - column;
                                                }
                                                for (; length-- > 0 && pos < limit; pos++) {
                                                    screen[pos] = texels[textureX];
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Same as the branch above with the wall's near end on the
                                    // left; column 0 starts at startX and the texture runs the
                                    // other way.
                                    int firstColumn = startX < 0 ? -startX : 0;
                                    int lastColumn = endX >= 176 ? span - (endX - 176) : span;
                                    int base = topY * 176 + startX;
                                    int limit = clipHeight * 176;
                                    for (int column = firstColumn; column < lastColumn; column++) {
                                        int columnBottom = nearY + (column * bottomStep >> 10) - topY;
                                        int columnTop = nearY - nearHeight + (column * topStep >> 10) - topY;
                                        int columnHeight;
                                        if ((columnHeight = columnBottom - columnTop) != 0) {
                                            int textureX = (mirrored != 0 ? column : span - column - 1) * textureWidth * repeat / span % textureWidth;
                                            int textureStep = (textureHeight << 10) / columnHeight;
                                            int y = 0;
                                            for (int pos = base + column + columnTop * 176; y < columnHeight && pos < limit; pos += 176, y++) {
                                                screen[pos] = texels[textureX + (y * textureStep >> 10) * textureWidth];
                                            }
                                            // Top face of the wall
                                            if (startX + column >= 0 && nearY - nearHeight > farY - farHeight) {
                                                int pos = base + column + columnTop * 176;
                                                int length = shapeDef[3] * columnHeight / shapeDef[2];
                                                // This top face runs leftwards from the column, so
                                                // it is cut at x 0 instead of the right edge.
                                                if (startX + column - length < 0) {
                                                    length = startX + column;
                                                }
                                                for (; length-- > 0 && pos < limit; pos--) {
                                                    screen[pos] = texels[textureX];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Vector shape drawn as a strip of triangles
                int[][] mask = (int[][]) maskTable.elementAt(command[2]);
                // Unlike walls, a side of 0 or 3 keeps the shape at the track centre.
                int sideOffset = 0;
                if (side == 1) {
                    sideOffset = -1280;
                } else if (side == 2) {
                    sideOffset = 1280;
                }
                int nearBaseX = nearX + (sideOffset * scale1024 >> 10);
                int farBaseX = farX + (sideOffset * farScale >> 10);
                int currentX = 0;
                int currentY = 0;
                int previousX = 0;
                int previousY = 0;
                int currentNear = 0;
                int previousNear = 0;
                // Single-list masks always use list 1. Otherwise stripe selects between the two
                // mirrored vertex lists.
                int[] vertices = mask[0][1] == 1 ? mask[1] : stripe ? mask[1] : mask[2];
                // On the left side the x offsets are negated, mirroring the shape.
                int reversed = side == 1 ? 1 : 0;
                int index = 0;
                // Reads four ints per vertex and keeps the last three, so each new vertex forms a
                // triangle with the two before it.
                while (index < vertices.length) {
                    int olderX = previousX;
                    previousX = currentX;
                    int olderY = previousY;
                    previousY = currentY;
                    int olderNear = previousNear;
                    previousNear = currentNear;
                    int color = vertices[index++];
                    // A flag of 0 places the vertex at the near end with the near scale; any other
                    // value places it at the far end.
                    if (vertices[index++] == 0) {
                        if (reversed != 0) {
                            currentX = nearBaseX - (vertices[index++] * scale1024 >> 10);
                        } else {
                            currentX = nearBaseX + (vertices[index++] * scale1024 >> 10);
                        }
                        currentY = nearY + (vertices[index++] * scale1024 >> 10);
                        currentNear = 1;
                    } else {
                        if (reversed != 0) {
                            currentX = farBaseX - (vertices[index++] * farScale >> 10);
                        } else {
                            currentX = farBaseX + (vertices[index++] * farScale >> 10);
                        }
                        currentY = farY + (vertices[index++] * farScale >> 10);
                        currentNear = 0;
                    }
                    // index is below 12 until three vertices have been read, so the first triangle
                    // waits for them; a repeated point also skips the triangle.
                    if (currentX == previousX && currentY == previousY || olderX == previousX && olderY == previousY || index < 12) {
                        continue;
                    }
                    // Clips the triangle to rows above clipHeight, and the full 176 by 220 screen
                    // is restored below.
                    graphics.setClip(0, 0, 176, clipHeight);
                    graphics.setColor(Palette.shadeColor(color, shadeAmount));
                    graphics.fillTriangle(currentX, currentY, previousX, previousY, olderX, olderY);
                    // With fillToTop, a near edge lying flat in y is also filled up to row 0,
                    // covering the screen above the shape.
                    if (fillToTop && currentNear != 0) {
                        if (previousNear != 0 && previousY == currentY) {
                            if (currentX < previousX) {
                                graphics.fillRect(currentX, 0, previousX - currentX, currentY);
                            } else {
                                graphics.fillRect(previousX, 0, currentX - previousX, currentY);
                            }
                        }
                        if (olderNear != 0 && olderY == currentY) {
                            if (currentX < olderX) {
                                graphics.fillRect(currentX, 0, olderX - currentX, currentY);
                            } else {
                                graphics.fillRect(olderX, 0, currentX - olderX, currentY);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 176, 220);
                }
            }
        }
    }

    /**
     * Steps along the track 512 units at a time to build the path, scales its bounds so the longer
     * side is 60 pixels, draws the path and a start line at twice that resolution into
     * AppState.bgScanlines, then halves it and adds a shadow. The returned image has 12 pixels
     * more than the map in each direction.
     */
    public static Image buildMinimap(int startHeading) {
        final int[] screen = AppState.bgScanlines;
        // Reserves one x,y pair for every 512-unit step of total duration, starting at 0, as the
        // sampling loop below writes them; a remainder past a multiple of 512 takes one more.
        pathPoints = new int[(totalDuration + 511) / 512 << 1];
        // The path starts at 1024,1024; only the bounds matter for placement, not the start value.
        int px = 1024;
        int py = 1024;
        maxX = Integer.MIN_VALUE;
        minX = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;

        int path_idx = 0;
        TrackSegment route = (TrackSegment) routes.firstElement();
        int nextRouteOffset = route.duration;
        int routeOffset = 0;
        int routeIdx = 0;
        // Initial heading; the start line below is drawn across this same direction.
        int heading = startHeading - 2048;
        int i = 0;
        while (i < totalDuration) {

            // Store Points
            pathPoints[path_idx++] = px;
            pathPoints[path_idx++] = py;

            // Heading at this point of the current route
            final int rotation = heading + (((route.curvature << 11 >> 10) * (i - routeOffset) >> 3) / 8192);

            // Compute Direction
            px += ImageEncoder.cos(rotation) << 9 >> 3;
            // Each step moves one unit along the heading, with the cos and sin values times 64.
            py += ImageEncoder.sin(rotation) << 9 >> 3;

            // Update bounding box
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;

            i += 512;

            // Go to next route
            for (; i > nextRouteOffset; nextRouteOffset = routeOffset + route.duration) {
                // Moves to the next segment once i passes its end, first adding the segment's full
                // turn to the heading. A loop is used because several segments shorter than 512
                // can be passed in one step. At i equal to the end the sample stays with the old
                // segment, whose full turn equals the next segment's start heading.
                if (route.curvature != 0) {
                    heading += (((route.curvature << 11 >> 10) * route.duration >> 3) / 8192);
                }
                routeOffset += route.duration;
                // Wraps to the first segment, as the track is a closed loop.
                route = getRoute(routeIdx = (routeIdx + 1) % routes.size());
            }
        }

        // Pads the bounds by 1024 on every side so the brush and start line stay inside the image.
        maxX += 1024;
        minX -= 1024;
        maxY += 1024;
        minY -= 1024;

        // Spans in units of 2048 path units; the larger one maps to 60 pixels. With spanX 30 and
        // spanY 15 the map is 60 by 30.
        int spanX = maxX - minX >> 11;
        int spanY = maxY - minY >> 11;
        if (spanX > spanY) {
            mapWidth = 60;
            mapHeight = 60 * spanY / spanX;
        } else {
            mapHeight = 60;
            mapWidth = 60 * spanX / spanY;
        }

        // Six pixels of margin on each side of the map at final size, 12 at double size.
        int imageWidth = mapWidth + 12;
        int imageHeight = mapHeight + 12;

        // Clean data buffer (drawn at double resolution)
        for (int index = (imageWidth * imageHeight) << 2; index-- > 0; screen[index] = 0) ;

        // 7x7 round brush
        final int[] brush = new int[49];
        // Computes one 4 by 4 quarter of the brush and mirrors each value into the other three
        // quarters. Alpha falls off with the squared distance from the centre at 3,3: a corner
        // gets 0, a distance of 3 in one axis gets 128, and anything above 192 becomes fully
        // opaque.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                int index = col * 7 + row;
                int alpha;
                if ((alpha = 255 - ((3 - row) * (3 - row) + (3 - col) * (3 - col)) * 255 / 18) > 255) {
                    alpha = 255;
                }
                if (alpha > 192) {
                    alpha = 255;
                }
                int pixel = alpha << 24 | 0xffffff;
                brush[index] = pixel;
                brush[index + ((3 - row) << 1)] = pixel;
                brush[index + (6 - (col << 1)) * 7] = pixel;
                brush[index + (6 - (col << 1)) * 7 + ((3 - row) << 1)] = pixel;
            }
        }

        // Trace the path backwards, stamping the brush along each step
        int drawY = (pathPoints[--path_idx] - minY >> 10) * mapHeight / spanY + 12;
        int drawX = (pathPoints[--path_idx] - minX >> 10) * mapWidth / spanX + 12;
        while (path_idx > 0) {
            int targetY = (pathPoints[--path_idx] - minY >> 10) * mapHeight / spanY + 12;
            int targetX = (pathPoints[--path_idx] - minX >> 10) * mapWidth / spanX + 12;
            // Walks one pixel at a time towards the next point, moving diagonally when dx and dy
            // are equal in size and otherwise along the larger one, so the stamps leave no gaps.
            while (drawY != targetY || drawX != targetX) {
                int dx = targetX - drawX;
                int dy = targetY - drawY;
                if ((dx < 0 ? -dx : dx) == (dy < 0 ? -dy : dy)) {
                    if (dx < 0) {
                        --drawX;
                    } else if (dx > 0) {
                        ++drawX;
                    }
                    if (dy < 0) {
                        --drawY;
                    } else if (dy > 0) {
                        ++drawY;
                    }
                } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                    if (dx < 0) {
                        --drawX;
                    } else {
                        ++drawX;
                    }
                } else if (dy < 0) {
                    --drawY;
                } else {
                    ++drawY;
                }
                // ORs the brush into the double-width rows, centred on the current pixel.
                for (int brushRow = 0; brushRow < 7; ++brushRow) {
                    for (int brushCol = 0, pos = (drawY + brushRow - 3) * (imageWidth << 1) + (drawX - 3); brushCol < 7; screen[pos++] |= brush[brushRow * 7 + brushCol++]) {
                    }
                }
            }
        }

        // Start line across the track at the first point
        int startY = (pathPoints[1] - minY >> 10) * mapHeight / spanY + 12;
        // The start line runs across the path at its first point, with brush stamps at eighths of
        // the cross vector on each side of it.
        int startX = (pathPoints[0] - minX >> 10) * mapWidth / spanX + 12;
        int startAngle = startHeading - 2048;
        // The cross vector (cos, -sin) in screen y,x is at right angles to the start direction
        // (cos, sin).
        int crossY = ImageEncoder.cos(startAngle) * 9 >> 13;
        int crossX = ImageEncoder.sin(startAngle) * 9 >> 13;
        for (int step = 1; step < 8; ++step) {
            int offsetY = crossY * step >> 3;
            int offsetX = crossX * step >> 3;
            for (int brushRow = 0; brushRow < 7; ++brushRow) {
                for (int brushCol = 0, pos = ((startY + offsetY + brushRow - 3) * imageWidth << 1) + (startX - offsetX - 3); brushCol < 7; screen[pos++] |= brush[brushRow * 7 + brushCol++]) {
                }
            }
            for (int brushRow = 0; brushRow < 7; ++brushRow) {
                for (int brushCol = 0, pos = ((startY - offsetY + brushRow - 3) * imageWidth << 1) + (startX + offsetX - 3); brushCol < 7; screen[pos++] |= brush[brushRow * 7 + brushCol++]) {
                }
            }
        }

        // Downsample 2x2 to the final size, averaging alpha
        for (int y = 0; y < imageHeight; ++y) {
            // Averages the alpha of each 2 by 2 block and keeps the colour white. Writing in place
            // works since each write index lies below every source index still to be read.
            for (int x = 0; x < imageWidth; ++x) {
                int target = y * imageWidth + x;
                int source = ((y << 1) * imageWidth << 1) + (x << 1);
                screen[target] = (screen[source] >>> 24) + (screen[source + 1] >>> 24) + (screen[source + (imageWidth << 1)] >>> 24)
                        + (screen[source + 1 + (imageWidth << 1)] >>> 24) >> 2 << 24 | 0xffffff;
            }
        }

        // Shadow offset by one pixel
        int length = imageWidth * imageHeight;
        while (length-- > 0) {
            // Running backwards means each source pixel is read before it can be shadowed. Masking
            // with ~0xbfbfbf keeps the alpha and turns white into dark grey, which is blended one
            // pixel down and one to the right.
            screen[length + (imageWidth + 1)] = ImageEncoder.blend(screen[length + (imageWidth + 1)], screen[length] & ~0xbfbfbf);
        }
        return Image.createRGBImage(screen, imageWidth, imageHeight, true);
    }

    // Minimap position for the given distance along the track
    public static int[] minimapPoint(int trackPos) {
        // Picks the stored pair for the 512-unit step containing the position within the lap. With
        // a lap of 10240, position 11000 gives step 1 and index 2.
        final int i = trackPos % totalDuration / 512 << 1;
        // Maps a path point into minimap pixels, measured from the padded bounds and offset by 6.
        resultPoint[0] = (pathPoints[i] - minX >> 10) * mapWidth / (maxX - minX >> 10) + 6;
        resultPoint[1] = (pathPoints[i + 1] - minY >> 10) * mapHeight / (maxY - minY >> 10) + 6;
        return resultPoint;
    }

    /**
     * Returns how far to lies ahead of from within one lap, choosing the shorter way round. With a
     * lap of 1000, from 900 and to 100 give 200, and from 100 and to 900 give -200.
     */
    public static int wrapDelta(int from, int to) {
        int delta;
        // A difference over half the lap is replaced by the way round through the lap boundary.
        if ((delta = ((from % totalDuration) - (to % totalDuration))) > 0) {
            if (delta > totalDuration >> 1) {
                return totalDuration - delta;
            }
            return -delta;
        } else {
            // Unary minus binds before the shift, so this compares against minus half the lap.
            if (delta < -totalDuration >> 1) {
                return -delta - totalDuration;
            }
            return -delta;
        }
    }
}
