/*
 * Menu screen with several layouts picked by the mode given to the constructor: selectable button
 * rows (0, 3), wrapped scrolling text (1), a scrollable striped page of images, text and spacers
 * (2), a centred text panel (4), per-option value pickers (5), and a row list under an optional
 * text dialog (6). Callers fill it through the add methods, route input through handleKey and call
 * paint each frame. handleKey only changes selection and scroll state. paint applies that state,
 * clamps it, steps auto-scroll and the arrow nudge, and registers touch regions while the shared
 * static dirty flag is set. The static drawing helpers (backdrop, header bars, stripes, progress
 * bar, particles) share images and masks that loadResources and createStripes prepare beforehand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Menu implements GameHost {

    /**
     * Fixed at construction. It selects the branch paint draws and the branch handleKey takes, and
     * only modes 2 and 5 allocate their extra vectors.
     */
    private final int mode;

    // Menu items: labels, ids and per-item flags
    private Vector items, itemIds, itemData;
    /**
     * Index into items. The step loops in handleKey skip disabled items, but the starting value 0
     * is not checked against the flags.
     */
    private int selectedIndex;
    /**
     * Shared by every Menu instance. While true, the next paint registers touch regions for what
     * it draws, and paint sets it back to false at its end, so regions are rebuilt only after
     * markDirty or a list scroll.
     */
    private static boolean dirty = false;
    /**
     * First row drawn in modes 0 and 3. paint moves it one row per frame toward keeping
     * selectedIndex on screen.
     */
    private int scrollTop;
    /**
     * Arrow nudge counter. A move sets it to 1 or -1, then paint steps it through 2, 3 and back to
     * 0 (or the negative sequence).
     */
    private int moveDirection;
    private String title, footer, hint;
    /**
     * Regular-font width of the title plus 4. setTitle computes it and drawTitle uses it to size
     * the title tab.
     */
    private int titleWidth = 0;

    // Text modes (1, 4, 6): word-wrapped lines; scroll state used by modes 1 and 2
    private Vector textLines;
    /**
     * Pixel scroll position for modes 1 and 2. Drags add to it unchecked, and paint clamps it to
     * 0..maxScroll before drawing.
     */
    private int scrollOffset;
    /**
     * handleKey sets it, and paint then moves scrollOffset 16 px per frame until it reaches an end
     * and falls back to 0.
     */
    private int scrollState;      // 0 = idle, 1 = scrolling up, 2 = scrolling down

    // Scrollable content mode (2): loose entries + total spacer height
    private Vector entries;
    /**
     * Sum of spacer heights only. Image and text entries do not add to it, so the scroll range in
     * drawPlainList depends entirely on spacers.
     */
    private int contentHeight;

    // Option selector mode (5): parallel vectors + selection
    private Vector optionValues;    // Vector<String[]>
    private Vector optionLabels;    // Vector<String>
    private Vector optionSelections;// Vector<int[1]>
    /**
     * Index i in the three parallel vectors describes one option, and addOption appends to all of
     * them together. selectedOption is the index of the option that has focus.
     */
    private int selectedOption;

    // Alpha masks for the animated highlight of the selected row
    private static int[] bgLeftPixels, bgMidPixels, bgRightPixels;
    /**
     * Pixel widths of the three mask images, which also serve as the row stride when reading each
     * mask array.
     */
    private static int bgLeftWidth, bgMidWidth, bgRightWidth;
    /**
     * Half of what remains of a 22 px bar after the regular font height. For example, font height
     * 14 gives 4, and modes 1 and 2 subtract twice this from their box height.
     */
    public static int softKeyMargin;

    /**
     * Half the width of image 32. drawDialog insets its title by this much on each side.
     */
    private static int halfCornerWidth;
    /**
     * Top y of menu content: the height of the top image drawn by drawBackdrop, plus 4.
     */
    private static int listTop;
    /**
     * Height of a list row's middle image. Rows are laid out every rowHeight + 4 pixels.
     */
    private static int rowHeight;

    /**
     * Milliseconds from resetScrollTimer to the last updateScrollTimer call. The marquee in
     * drawScrollingText moves only as often as updateScrollTimer runs.
     */
    private static int scrollTicks;
    private static long scrollStartTime;

    /**
     * 240x16 translucent single-colour tiles that createStripes builds and fillStripes repeats.
     * They are null before createStripes and after releaseStripes.
     */
    private static Image stripeLight, stripeDark;


    /**
     * Phase of the shine band. drawItem subtracts 20 on each selected-row draw, so the band slides
     * along.
     */
    private int waveY;

    /**
     * Loads the row images, copies images 17–19 into pixel arrays reduced to their alpha byte, and
     * releases each image once copied. It then derives rowHeight, listTop and softKeyMargin. Any
     * exception is swallowed, which leaves those fields at their defaults. drawItem's shine reads
     * these arrays.
     */
    public static void loadResources() {
        try {
            Resources.request(786439, 0x2);
            Resources.flush();

            Image img;
            // getRGB with the scan length equal to the width packs rows back to back, so a pixel
            // sits at row * width + column.
            bgLeftPixels = new int[(bgLeftWidth = (img = Resources.image(17)).getWidth()) * img.getHeight()];
            img.getRGB(bgLeftPixels, 0, bgLeftWidth, 0, 0, bgLeftWidth, img.getHeight());
            // Clearing the colour bits keeps only the alpha shape. drawItem supplies the colour
            // later.
            int i = bgLeftPixels.length;
            while (i-- > 0) bgLeftPixels[i] &= 0xFF000000;
            // Only the copied pixel array is used from here on, so the image itself can be
            // released.
            Resources.release(17, 3);
            bgMidPixels = new int[(bgMidWidth = (img = Resources.image(18)).getWidth()) * img.getHeight()];
            img.getRGB(bgMidPixels, 0, bgMidWidth, 0, 0, bgMidWidth, img.getHeight());
            i = bgMidPixels.length;
            while (i-- > 0) bgMidPixels[i] &= 0xFF000000;
            Resources.release(18, 3);
            bgRightPixels = new int[(bgRightWidth = (img = Resources.image(19)).getWidth()) * img.getHeight()];
            img.getRGB(bgRightPixels, 0, bgRightWidth, 0, 0, bgRightWidth, img.getHeight());
            i = bgRightPixels.length;
            while (i-- > 0) bgRightPixels[i] &= 0xFF000000;
            Resources.release(19, 3);

            rowHeight = Resources.image(15).getHeight();
            listTop = Resources.image(7).getHeight() + 4;
            softKeyMargin = (22 - TextFont.regular.height) / 2;
        } catch (Exception e) {}
    }

    /**
     * Uses the start of GameCanvas.frameBuffer as scratch. It fills 3840 ints (240 x 16) with one
     * translucent colour and turns them into an image with alpha, then does the same with a darker
     * colour. This overwrites that part of the buffer. Afterwards it loads two resource groups and
     * measures image 32 for halfCornerWidth. Failures end the method silently.
     */
    public static void createStripes() {
        try {
            int[] fb = GameCanvas.frameBuffer;

            int i = 3840;
            while (i-- > 0) fb[i] = 0xD086868A;
            stripeLight = Image.createRGBImage(fb, 240, 16, true);

            i = 3840;
            while (i-- > 0) fb[i] = 0xD066666A;
            stripeDark = Image.createRGBImage(fb, 240, 16, true);

            Resources.request(0x1B001D, 0x2);
            Resources.request(0x701EA, 0x2);
            Resources.flush();

            halfCornerWidth = Resources.image(32).getWidth() / 2;
        } catch (Exception ex) { return; }
    }

    /**
     * Reverses createStripes by dropping both tiles and discarding the same two resource groups
     * with mode 3.
     */
    public static void releaseStripes() {
        try {
            stripeLight = null;
            stripeDark = null;

            Resources.discard(0x1B001D, 0x3);
            Resources.discard(0x701EA, 0x3);
            Resources.flush();
        } catch (Exception ex) { return; }
    }

    /**
     * Only mode 2 creates entries, and only mode 5 creates the option vectors. The entry-adding
     * methods therefore need mode 2, and addOption needs mode 5.
     */
    public Menu(String title, int type) {
        this.mode = type;
        items = new Vector();
        itemIds = new Vector();
        itemData = new Vector();
        selectedIndex = 0;
        scrollTop = 0;
        moveDirection = 0;
        setTitle(title);
        scrollOffset = 0;
        scrollState = 0;

        if (mode == 2) entries = new Vector();
        if (mode == 5) { optionValues = new Vector(); optionSelections = new Vector(); optionLabels = new Vector(); }
        selectedOption = 0;
    }

    /**
     * The three item vectors stay the same length, with one slot per row. New rows start enabled
     * with the normal type.
     */
    public final void addItem(String label, int itemId) {
        items.addElement(label);
        itemIds.addElement(new Integer(itemId));
        itemData.addElement(new int[]{0, -1}); // [0]=0 enabled / -1 disabled, [1]=type (-1=normal, 1=header)
    }

    /**
     * Every header gets id 6, so id lookups such as selectById(6) land on the last header added.
     * In paint the header flag picks TextFont.header when the row is not selected.
     */
    public final void addHeaderItem(String label) {
        items.addElement(label);
        itemIds.addElement(new Integer(6));
        itemData.addElement(new int[]{0, 1}); // [0]=0 enabled, [1]=header flag
    }

    // Line breaks and '|' force a new line; a space next to « or » does not split words
    public static void wrapText(String text, Vector out, int maxWidth, TextFont font) {
        int len = text.length();
        String line = "";
        String word = "";
        int lineWidth = 0;
        int wordWidth = 0;
        // Measured once. Every fit test adds it as the joining space, even when the line is still
        // empty.
        int spaceWidth = font.width(" ");

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            if (c == '\r' || c == '\n' || c == '|') {
                // A CR followed by LF is consumed as a single break.
                if (text.charAt(i) == '\r' && i < len - 1 && text.charAt(i + 1) == '\n') {
                    i++;
                }
                // At a break, the pending word either joins the line or goes out on a line of its
                // own, and then both buffers reset.
                if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                    out.addElement(line);
                    out.addElement(word);
                } else if (line.length() == 0) {
                    out.addElement(word);
                } else {
                    out.addElement(line + " " + word);
                }
                line = "";
                lineWidth = 0;
                word = "";
                wordWidth = 0;
            } else if (c == ' ' && (i == 0 || text.charAt(i - 1) != '\u00ab') && i < len - 1 && text.charAt(i + 1) != '\u00bb') {
                if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                    out.addElement(line);
                    line = word;
                    lineWidth = wordWidth;
                } else if (line.length() == 0) {
                    line = word;
                    lineWidth = wordWidth;
                } else {
                    line = line + " " + word;
                    lineWidth = lineWidth + wordWidth + spaceWidth;
                }
                word = "";
                wordWidth = 0;
            } else {
                word = word + c;
                // The width is remeasured over the whole word for every added character.
                wordWidth = font.width(word);
            }
        }

        // Final flush, mirroring the break case, except that on overflow an empty trailing word is
        // not emitted.
        if (lineWidth + wordWidth + spaceWidth > maxWidth) {
            out.addElement(line);
            if (wordWidth > 0) out.addElement(word);
        } else if (wordWidth > 0 && line.length() != 0) {
            out.addElement(line + " " + word);
        } else {
            out.addElement(line + word);
        }
    }

    /**
     * Appends wrapped lines in the small font at width 210. Repeated calls keep accumulating into
     * the same vector, and each call's text starts a new line.
     */
    public final void addTextLine(String text) {
        if (textLines == null) textLines = new Vector();
        wrapText(text, textLines, 210, TextFont.small);
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * Static, so the next paint of any Menu re-registers its touch regions.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Only actions carrying bit 0x4000 are checked, with the item id in the low byte. For example,
     * 0x4005 returns true when an enabled item has id 5. Any other action returns false.
     */
    public final boolean hasEnabledItem(int action) {
        if ((action & 0x4000) > 0) {
            int i = itemIds.size();
            while (--i >= 0) {
                if (((Integer) itemIds.elementAt(i)).intValue() == (action & 0xFF) && ((int[]) itemData.elementAt(i))[0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null title leaves the old titleWidth in place. drawTitle then returns 0 and never reads
     * it.
     */
    public final void setTitle(String title) {
        this.title = title;
        if (title != null) {
            titleWidth = TextFont.regular.width(title) + 4;
        }
    }

    /**
     * A key carrying bit 0x4000 first selects the enabled item whose id matches its low byte,
     * searching from the end. The switch then handles stepping, value changes, scroll start and
     * stop, and drags. Finally, mode 5 decodes touch codes into an option index and direction.
     */
    public final void handleKey(int key) {
        if ((key & 0x4000) > 0) {
            int i = itemIds.size();
            while (--i >= 0) {
                if (((Integer)itemIds.elementAt(i)).intValue() == (key & 0xFF) && ((int[])itemData.elementAt(i))[0] == 0) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        switch (key) {
            case 386:
            case 0x4082:
                // Steps backward with wraparound, skipping disabled rows. At least one row must be
                // enabled, or the loop never ends.
                if ((mode == 0 || mode == 3 || mode == 6) && items.size() > 0) {
                    int prev = selectedIndex;
                    do {
                        selectedIndex = (selectedIndex + items.size() - 1) % items.size();
                    } while (((int[])itemData.elementAt(selectedIndex))[0] == -1);
                    // A step that wrapped from the first row to a later one is undone, so the list
                    // stops at its ends. For example, from index 0 in 5 rows the loop reaches 4 >
                    // 0, and the index goes back to 0. Only a real move plays feedback and starts
                    // the arrow nudge.
                    if (selectedIndex > prev) {
                        selectedIndex = prev;
                    } else {
                        Feedback.play(10, false);
                        moveDirection = 1;
                    }
                } else if (mode == 5) {
                    do {
                        selectedOption = (selectedOption + optionValues.size() - 1) % optionValues.size();
                    } while (((String[])optionValues.elementAt(selectedOption)).length <= 1);
                } else {
                    // Modes 1, 2 and 4 start auto-scrolling toward the top. paint does the actual
                    // movement.
                    scrollState = 1;
                }
                break;
            case 387:
            case 0x4083:
                if ((mode == 0 || mode == 3 || mode == 6) && items.size() > 0) {
                    int prev = selectedIndex;
                    do {
                        selectedIndex = (selectedIndex + 1) % items.size();
                    } while (((int[])itemData.elementAt(selectedIndex))[0] == -1);
                    // Mirror of the backward case. A step that wrapped to a lower index is undone.
                    if (selectedIndex < prev) {
                        selectedIndex = prev;
                    } else {
                        Feedback.play(10, false);
                        moveDirection = -1;
                    }
                } else if (mode == 5) {
                    do {
                        selectedOption = (selectedOption + 1) % optionValues.size();
                    } while (((String[])optionValues.elementAt(selectedOption)).length <= 1);
                } else {
                    scrollState = 2;
                }
                break;
            // 384 steps the focused option's value back, while 385 and 388 step it forward, each
            // with wraparound. The marquee timer restarts so the new value begins unscrolled.
            case 384:
                if (mode == 5) {
                    int[] optSel = (int[])optionSelections.elementAt(selectedOption);
                    String[] optValues = (String[])optionValues.elementAt(selectedOption);
                    // Adding the length before the modulo keeps the index non-negative. For
                    // example, index 0 of 3 values becomes 2.
                    optSel[0] = (optSel[0] - 1 + optValues.length) % optValues.length;
                    resetScrollTimer();
                }
                break;
            case 385:
                if (mode == 5) {
                    int[] optSel = (int[])optionSelections.elementAt(selectedOption);
                    String[] optValues = (String[])optionValues.elementAt(selectedOption);
                    optSel[0] = (optSel[0] + 1) % optValues.length;
                    resetScrollTimer();
                }
                break;
            case 388:
                if (mode == 5) {
                    int[] optSel = (int[])optionSelections.elementAt(selectedOption);
                    String[] optValues = (String[])optionValues.elementAt(selectedOption);
                    optSel[0] = (optSel[0] + 1) % optValues.length;
                    resetScrollTimer();
                }
                break;

            // These codes stop auto-scrolling. The row-list modes ignore them.
            case 0x282:
            case 0x283:
            case 0x1000:
                if (mode == 0 || mode == 3 || mode == 6) break;
                scrollState = 0;
                break;

            // No clamping happens here. paint clamps the offset on the next frame.
            case 0x80FF: // pointer drag - only in modes with freeform scrolling (1, 2)
                if (mode == 1 || mode == 2) {
                    scrollOffset += GameCanvas.dragDeltaY;
                    GameCanvas.dragDeltaY = 0;
                }
                break;
        }

        // The codes match the ids drawOptionList gives its touch regions: option * 2 for the left
        // half and option * 2 + 1 for the right. Bits 0x2000 and 0x8000 only move focus, while
        // 0x4000 also steps the value, forward on odd codes and back on even ones. For example,
        // 0x4003 moves option 1 forward.
        if (mode == 5) {
            if ((key & 0x2000) > 0 || (key & 0x8000) > 0) {
                int idx = (key & 0xFF) / 2;
                if (idx < optionValues.size()) {
                    selectedOption = idx;
                }
                return;
            }
            if ((key & 0x4000) > 0 && (key & 0xFF) / 2 < optionValues.size()) {
                selectedOption = (key & 0xFF) / 2;
                int[] optSel = (int[])optionSelections.elementAt(selectedOption);
                String[] optValues = (String[])optionValues.elementAt(selectedOption);
                if ((key & 1) > 0) {
                    optSel[0] = (optSel[0] + 1) % optValues.length;
                } else {
                    optSel[0] = (optSel[0] - 1 + optValues.length) % optValues.length;
                }
                resetScrollTimer();
                return;
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Vector.elementAt throws when there are no items.
     */
    public final int getSelectedId() {
        return ((Integer)itemIds.elementAt(selectedIndex)).intValue();
    }

    /**
     * Searches from the end, so with duplicate ids the last one wins. An unknown id leaves the
     * selection unchanged, and disabled items can be selected this way.
     */
    public final void selectById(int id) {
        int i = itemIds.size();
        while (i-- > 0)
            if (((Integer)itemIds.elementAt(i)).intValue() == id) {
                selectedIndex = i;
                break;
            }
    }

    /**
     * Marks only the last item with this id. Disabled rows draw with images 29–31 and are skipped
     * by stepping and by hasEnabledItem.
     */
    public final void disableItem(int id, boolean unused) {
        int i = itemIds.size();
        int[] flags;
        do {
            if (i-- <= 0) break;
            if (((Integer)itemIds.elementAt(i)).intValue() == id) {
                flags = (int[])itemData.elementAt(i);
                flags[0] = -1;
                break;
            }
        } while (true);
    }

    /**
     * Relabels only the last item with this id. The row width does not depend on the label.
     */
    public final void setItemLabel(int id, String label) {
        int i = itemIds.size();
        do {
            if (i-- <= 0) break;
            if (((Integer)itemIds.elementAt(i)).intValue() == id) {
                items.setElementAt(label, i);
                break;
            }
        } while (true);
    }

    /**
     * Draws a three-piece row 220 px wide from x 10: a left cap, middle tiles and a right cap.
     * Disabled images take precedence over selected ones. For a selected row it also composes a
     * moving diagonal shine into the frame buffer, one mask row at a time, and blends it over the
     * row with drawRGB.
     */
    private void drawItem(Graphics g, int y, boolean selected, int[] flags) {
        Image imgLeft = Resources.image(selected ? 0xb : 0xe);
        Image imgMiddle = Resources.image(selected ? 0xc : 0xf);
        Image imgRight = Resources.image(selected ? 0xd : 0x10);
        if (flags[0] == -1) {
            imgLeft = Resources.image(29);
            imgMiddle = Resources.image(30);
            imgRight = Resources.image(31);
        }
        int x = 0;
        // The middle runs from after the left cap to where the right cap starts, so the row ends
        // at x 230. For example, with 8 px caps the middle spans 18..222.
        int x1 = 10 + imgLeft.getWidth();
        int x2 = x1 + 220 - imgRight.getWidth() - imgLeft.getWidth();
        g.drawImage(imgLeft, 20 - 10, y, 0x14);
        // The clip keeps the last middle tile from spilling under the right cap.
        g.setClip(x1, 0, x2 - x1, 260);
        while (x1 < x2) {
            g.drawImage(imgMiddle, x1, y, 0x14);
            x1 += imgMiddle.getWidth();
        }
        g.setClip(0, 0, 240, 260);
        g.drawImage(imgRight, x2, y, 20);

        if (selected) {
            // Animated diagonal shine masked by the row's alpha shape
            int rowH = rowHeight;
            int[] fb = GameCanvas.frameBuffer;
            int pos = 0;
            int lIdx = 0, mIdx = 0, rIdx = 0;
            // The middle mask contributes only its first column per row, because mIdx stays put
            // within the row and then jumps one stride. The middle shape is therefore stretched
            // across midWidth columns.
            int midWidth = 220 - bgLeftWidth - bgRightWidth;
            int wy = (waveY -= 0x14);
            int row = 0;
            int t;
            while (row < rowH) {
                // Each row starts one step lower in phase than the row above, and each column adds
                // 2, which tilts the band diagonally.
                t = wy--;
                int col = bgLeftWidth;
                while (col-- > 0) {
                    t += 2;
                    // The shine is on only while t mod 1024 is below 256. At 2 per column, that
                    // gives 128 columns ramping alpha 0..254, then 384 columns off. The result is
                    // ANDed with the mask's alpha rather than multiplied.
                    int trans = (t & 0x300) == 0 ? t & 0xFE : 0;
                    // lIdx and rIdx walk their masks sequentially, so each mask needs at least
                    // rowHeight rows.
                    fb[pos++] = (bgLeftPixels[lIdx++] & 0xFF000000 & (trans << 24)) | 5570560;
                }
                col = midWidth;
                while (col-- > 0) {
                    t += 2;
                    int trans = (t & 0x300) == 0 ? t & 0xFE : 0;
                    fb[pos++] = (bgMidPixels[mIdx] & 0xFF000000 & (trans << 24)) | 5570560;
                }
                mIdx += bgMidWidth;
                col = bgRightWidth;
                while (col-- > 0) {
                    t += 2;
                    int trans = (t & 0x300) == 0 ? t & 0xFE : 0;
                    fb[pos++] = (bgRightPixels[rIdx++] & 0xFF000000 & (trans << 24)) | 5570560;
                }
                row++;
            }
            // Reads 220 ints per row from the start of the buffer, with alpha processing on.
            g.drawRGB(fb, 0, 220, 20 - 10, y, 220, rowH, true);
        }
    }

    public static void drawBackground(Graphics g) {
        drawBackdrop(g, true);
    }

    /**
     * Draws image 7 across the top. Below it goes backdrop image 0x2c, but only when
     * Resources.useBackdrop() and the flag are both true. Otherwise a flat fill runs down to y
     * 238. The 22 px bottom bar then gets three single-pixel lines along its top edge.
     */
    public static void drawBackdrop(Graphics g, boolean useBackdrop) {
        g.setClip(0, 0, 240, 260);
        Image titleImg = Resources.image(7);
        g.drawImage(titleImg, 0, 0, 0x14);
        Image bg = Resources.useBackdrop() && useBackdrop ? Resources.image(0x2c) : null;
        if (bg != null) {
            g.drawImage(bg, 0, titleImg.getHeight(), 0x14);
        } else {
            int y = titleImg.getHeight();
            int h = 238 - y;
            g.setColor(0xD8D8E0);
            g.fillRect(0, y, 240, h);
        }
        g.setColor(0x550000);
        g.fillRect(0, 238, 240, 22);
        g.setColor(0x4D0D00);
        g.fillRect(0, 238, 240, 1);
        g.setColor(0xDABCBC);
        g.fillRect(0, 239, 240, 1);
        g.setColor(0xBE1F00);
        g.fillRect(0, 240, 240, 1);
    }

    /**
     * Intersects the requested rectangle with the current clip, leaves the clip set to that
     * intersection, and tiles a 240 px wide stripe every 16 px, so the clip alone sets the
     * horizontal extent. For example, with a full-screen clip, y0 = -10 and h = 40 become y 0 and
     * h 30. Callers restore the clip afterwards.
     */
    public static void fillStripes(Graphics g, int x0, int y0, int w, int h, boolean isLight) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clipX > x0) {
            w -= clipX - x0;
            x0 = clipX;
        }
        int y = y0;
        if (clipY > y) {
            h -= clipY - y;
            y = clipY;
        }
        if (clipX + clipW < x0 + w) {
            w -= (x0 + w) - (clipX + clipW);
        }
        if (clipY + clipH < y + h) {
            h -= (y + h) - (clipY + clipH);
        }
        g.setClip(x0, y, w, h);
        int bottom = y + h;
        Image stripe = isLight ? stripeLight : stripeDark;
        while (y < bottom) {
            // Tiles start at the clipped top rather than y0. That makes no visible difference,
            // since each tile is one flat colour.
            g.drawImage(stripe, 0, y, 20);
            y += 16;
        }
    }

    /**
     * Draws a left cap, middle tiles up to x0 + w and a right cap ending at x0 + w. A shadow strip
     * goes underneath. The clip stays limited to that horizontal span. The return value is the
     * middle height only, without the shadow, and callers add it to y.
     */
    public static int drawHeaderBar(Graphics g, int x0, int y0, int w) {
        Image left = Resources.image(0x20);
        Image middle = Resources.image(0x21);
        Image right = Resources.image(0x22);
        g.setClip(x0, 0, w, 260);
        g.drawImage(left, x0, y0, 0x14);
        int x = x0 + left.getWidth();
        int end = w + x0;
        while (x < end) {
            g.drawImage(middle, x, y0, 0x14);
            x += middle.getWidth();
        }
        g.drawImage(right, end - right.getWidth(), y0, 0x14);
        y0 += middle.getHeight();
        Image shadowThin = Resources.image(0x23);
        // Rounds x0 down to a multiple of the shadow width so shadow tiles line up across bars.
        // For example, with width 4, x0 = 6 starts at 4.
        x0 -= x0 % shadowThin.getWidth();
        while (x0 < end) {
            g.drawImage(shadowThin, x0, y0, 0x14);
            x0 += shadowThin.getWidth();
        }
        return middle.getHeight();
    }

    public static void drawCenteredText(Graphics g, String text, int cx, int cy, int w) {
        drawScrollingText(g, text, cx, cy, w, TextFont.regular);
    }

    // Text wider than the box scrolls back and forth, pausing at each end
    private static void drawScrollingText(Graphics g, String text, int cx, int cy, int w, TextFont font) {
        int tw = font.width(text);
        if (tw < w - 8) {
            font.draw(text, cx + w / 2 - tw / 2, cy + 4 + 2, g);
        } else {
            g.setClip(cx + 4, 0, w - 8, 260);
            int diff = tw - (w - 8);
            int pause = 40;
            int cycle = (diff + pause) << 1;
            int phase = (scrollTicks / 31) % cycle;
            int offset;
            if (phase < pause) {
                offset = 0;
            } else if (phase < pause + diff) {
                offset = phase - pause;
            } else if (phase < pause + diff + pause) {
                offset = diff;
            } else {
                offset = diff - (phase - pause - diff - pause);
            }
            int drawX = cx + 5 - offset;
            font.draw(text, drawX, cy + 4 + 2, g);
        }
    }

    /**
     * Equals the value drawHeaderBar returns.
     */
    public static int getHeaderBarHeight() {
        return Resources.image(0x21).getHeight();
    }

    /**
     * The header bar always spans the full width at y, whatever x and w are, and the title is
     * centred between halfCornerWidth insets. The striped body with a double dark outline uses x
     * and w and fills the remaining h minus the header height.
     */
    public static void drawDialog(Graphics g, String title, Image icon, int x, int y, int w, int h) {
        int headerY = y;
        int headerHeight = drawHeaderBar(g, 0, headerY, 240);
        drawCenteredText(g, title, halfCornerWidth, headerY, 240 - (halfCornerWidth << 1));
        int bodyY = headerY + headerHeight;
        int bodyH = h - headerHeight;
        g.setClip(0, 0, 240, 260);
        fillStripes(g, x, bodyY, w, bodyH, true);
        g.setColor(0x550000);
        g.drawRect(x, bodyY - 1, w - 1, bodyH);
        g.drawRect(x + 1, bodyY - 1, w - 3, bodyH - 1);
        g.setClip(0, 0, 240, 260);
    }

    public static void resetScrollTimer() {
        scrollStartTime = System.currentTimeMillis();
        scrollTicks = 0;
    }

    /**
     * Until this runs, scrollTicks stays put and every marquee is frozen.
     */
    public static void updateScrollTimer() {
        scrollTicks = (int)(System.currentTimeMillis() - scrollStartTime);
    }

    /**
     * Row position in mode 0 when a title is present: listTop, plus the title tab height with 4 px
     * above and below, plus one row pitch per index.
     */
    public static int getRowY(int index) {
        int barHeight = Resources.image(9).getHeight();
        return listTop + barHeight + 4 + 4 + (rowHeight + 4) * index;
    }

    /**
     * Entries are Object arrays: the content, then {indent, height}, then the font for text. The
     * height is stored but not added to contentHeight.
     */
    public final void addImageEntry(Image img) {
        entries.addElement(new Object[]{img, new int[]{0, img.getHeight()}});
    }

    public final void addTextEntry(String text, int indent, TextFont font) {
        entries.addElement(new Object[]{text, new int[]{indent, font.height + 4}, font});
    }

    /**
     * Spacers are the only entries that move the drawing y in drawPlainList. Images and text draw
     * at the current y, so a spacer must follow them to make room.
     */
    public final void addSpacer(int height) {
        entries.addElement(new Object[]{new Integer(height)});
        contentHeight += height;
    }

    /**
     * A -1 marker starts a new section. drawPlainList paints each section as a striped band,
     * alternating light and dark.
     */
    public final void addSeparator() {
        entries.addElement(new Object[]{new Integer(-1)});
    }

    /**
     * Draws the title tab at listTop: a head image, bar tiles up to tailX + 4, and the tail. It
     * returns the vertical space the tab takes, with 4 px margins. For example, titleWidth 84,
     * head width 30 and tail width 10 give tailX 89, bar tiles from 30 to 93, and the tail at 93.
     */
    public final int drawTitle(Graphics g) {
        if (title == null) return 0;
        Image head = Resources.image(8);
        Image bar = Resources.image(9);
        Image tail = Resources.image(10);
        int barH = bar.getHeight();
        int tailX = titleWidth + head.getWidth() / 3 - tail.getWidth() / 2;
        g.setClip(0, listTop, tailX + 4, barH);
        g.drawImage(head, 0, listTop, 20);
        for (int x = 0 + head.getWidth(); x < tailX + 4; x += bar.getWidth()) {
            g.drawImage(bar, x, listTop, 20);
        }
        g.setClip(0, 0, 240, 260);
        g.drawImage(Resources.image(10), tailX + 4, listTop, 20);
        if (title != null) {
            TextFont.regular.draw(title, 4 + head.getWidth() / 3, listTop + (barH - TextFont.regular.height) / 2, g);
        }
        return 4 + barH + 4;
    }

    /**
     * Mode 2. It frames the content box, clamps scrollOffset and draws the scrollbar thumb. It
     * then finds the section visible at the top, draws entries until past the bottom, and advances
     * auto-scroll.
     */
    private void drawPlainList(Graphics g) {
        int startY = listTop;
        if (title != null) { startY += drawTitle(g); }
        int top = startY;
        // The box ends above the 22 px bar and the doubled soft-key margin.
        int boxH = 260 - top - 22 - (softKeyMargin << 1);
        g.setColor(0x550000);
        g.drawRect(11, top, 224, boxH);
        g.drawRect(10, top - 1, 224 + 2, boxH + 2);
        g.fillRect(224 + 5, top, 2, boxH);   // sb border
        g.setColor(0xFFFFFF);
        g.fillRect(224 + 5 + 2, top + 1, 4, boxH - 1);
        int visH = boxH;
        int maxScroll = contentHeight < visH ? 0 : contentHeight - visH;
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        // The 32 px thumb travels boxH - 35 pixels. For example, boxH 180 at half of maxScroll
        // puts it at 72.
        int thumbY = maxScroll > 0 ? (boxH - 3 - 32) * scrollOffset / maxScroll : 0;
        g.setColor(0x550000);
        g.fillRect(232, top + 2 + thumbY, 2, 32);
        int baseY = startY - scrollOffset;
        int txIdx = 0;
        int sepCount = 0;
        int ei = 0, totalH = 0;
        // Find the section that is visible at the top of the box
        while (ei < entries.size()) {
            Object[] entry = (Object[])entries.elementAt(ei);
            int itemH;
            if (entry[0] instanceof Integer) {
                int h = ((Integer)entry[0]).intValue();
                if (h < 0) { sepCount++; txIdx = ei; baseY += totalH; totalH = 0; }
                else { itemH = h; if (baseY + totalH + itemH <= startY) totalH += itemH; else break; }
            } else {
                int[] info = (int[])entry[1];
                itemH = info[1];
                if (baseY + totalH + itemH > startY) break;
            }
            ei++;
        }
        // Drawing restarts at that separator so the section's stripes behind the visible rows are
        // painted.
        int curY = baseY;
        int maxY = top + visH + 4;
        int prevY = curY;
        g.setClip(11, top, 224 - 6, boxH);
        for (; txIdx < entries.size(); txIdx++) {
            Object[] entry = (Object[])entries.elementAt(txIdx);
            if (entry[0] instanceof Integer) {
                prevY = curY;
                int spacerH = ((Integer)entry[0]).intValue();
                // Section height sums spacers up to the next separator. If none follows, the sum
                // runs to the end, and no bottom edge lines are drawn.
                if (spacerH < 0) {
                    int sectionH = 0;
                    boolean last = false;
                    for (int j = txIdx + 1; j < entries.size(); j++) {
                        Object[] ne = (Object[])entries.elementAt(j);
                        if (ne[0] instanceof Integer) {
                            int nh = ((Integer)ne[0]).intValue();
                            if (nh < 0) { last = true; break; }
                            sectionH += nh;
                        }
                    }
                    // Reapplied because fillStripes leaves a narrower clip.
                    g.setClip(11, top, 224 - 6, boxH);
                    fillStripes(g, 11, curY, 224 - 6, sectionH, (sepCount & 1) > 0);
                    g.setClip(11, top, 224 - 6, boxH);
                    Image sd = Resources.image(35);
                    for (int sx = 11; sx < 229; sx += sd.getWidth()) {
                        g.drawImage(sd, sx, curY, 20);
                    }
                    if (last) {
                        g.setColor(0x5A0101);
                        g.fillRect(11, curY + sectionH - 3, 224 - 6, 1);
                        g.setColor(0x7D0101);
                        g.fillRect(11, curY + sectionH - 2, 224 - 6, 1);
                        g.setColor(0x9C0303);
                        g.fillRect(11, curY + sectionH - 1, 224 - 6, 1);
                    }
                    sepCount++;
                } else {
                    curY += spacerH;
                }
            } else {
                // Content sits 16 px in, plus its indent, at the current y.
                if (entry[0] instanceof Image) {
                    g.drawImage((Image)entry[0], ((int[])entry[1])[0] + 16, curY, 20);
                } else if (entry[0] instanceof String) {
                    String txt = (String)entry[0]; int indent = ((int[])entry[1])[0];
                    ((TextFont)entry[2]).draw(txt, indent + 16, curY, g);
                }
            }
            // prevY changes only at spacers and separators, so drawing stops once both it and curY
            // have passed the bottom.
            if (curY > maxY && prevY > maxY) break;
        }
        g.setClip(0, 0, 240, 260);

        // Auto-scroll moves 16 px per frame, clamps at the ends, and stops there.
        switch (scrollState) {
            case 1:
                if (scrollOffset > 0) {
                    scrollOffset -= 16;
                    if (scrollOffset < 0) scrollOffset = 0;
                } else { scrollState = 0; }
                break;
            case 2:
                if (scrollOffset < maxScroll) {
                    scrollOffset += 16;
                    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                } else { scrollState = 0; }
                break;
        }
    }

    /**
     * Mode 4. A header bar with the title sits over a striped box sized to the wrapped lines, and
     * the whole block is centred vertically. For example, 3 lines with small height 12 give 3 * 16
     * + 16 = 64 px of body.
     */
    private void drawTextBlock(Graphics g) {
        int bodyH;
        int contentH = bodyH = textLines.size() * (TextFont.small.height + 4) + 8 + 8;
        // Centres header plus body between listTop and the 22 px bottom bar.
        int barTop = listTop + (260 - listTop - 22 - (contentH + getHeaderBarHeight())) / 2;
        int headerH = drawHeaderBar(g, 4, barTop, 240 - 8);
        drawCenteredText(g, title, 4, barTop, 240 - 8);
        int boxY = barTop + headerH;
        int boxH = bodyH;
        fillStripes(g, 4, boxY, 240 - 8, boxH, true);
        g.setColor(0x550000);
        g.drawRect(4, boxY - 1, 240 - 8 - 1, boxH);
        g.drawRect(5, boxY - 1, 229, boxH - 1);
        g.setClip(0, 0, 240, 260);
        int textY = boxY + 8;
        int i = 0;
        do {
            if (i >= textLines.size()) break;
            String line = (String)textLines.elementAt(i);
            TextFont.small.draw(line, 240 / 2, textY, g, 17);
            textY += TextFont.small.height + 4;
            i++;
        } while (true);
    }

    /**
     * The default index is not range-checked, yet drawOptionList indexes values with it, so it
     * must be valid. Options with fewer than two values can be shown but never gain focus through
     * stepping.
     */
    public final void addOption(String label, String[] values, int defaultIdx) {
        optionValues.addElement(values);
        optionSelections.addElement(new int[]{defaultIdx});
        optionLabels.addElement(label);
    }

    public final int getOptionSelection(int idx) {
        return ((int[])optionSelections.elementAt(idx))[0];
    }

    /**
     * Mode 5. Each option is a header bar with its label over a striped box showing the current
     * value, which scrolls when it is too wide. The focused option gets arrows beside the value,
     * and the blocks stack from a vertically centred start.
     */
    private void drawOptionList(Graphics g) {
        int y = listTop - 2;
        if (title != null) {
            y += drawTitle(g);
        }
        int itemH = TextFont.small.height + 16 + getHeaderBarHeight();
        // Centres the stack assuming 16 px gaps. For example, 2 options with itemH 50 and y 60 add
        // (260 - 60 - 22 - 116) / 2 = 31.
        y += (260 - y - 22 - (itemH * optionValues.size() + 16 * (optionValues.size() - 1))) / 2;

        Image arrowLeft = Resources.image(45);
        Image arrowRight = Resources.image(46);
        // The value area leaves room for both arrow images within 216 px.
        int maxValueW = 216 - arrowLeft.getWidth() - arrowRight.getWidth();
        int i = 0;
        while (i < optionValues.size()) {
            String label = (String)optionLabels.elementAt(i);
            int headerH = drawHeaderBar(g, 4, y, 240 - 8);
            drawCenteredText(g, label, 4, y, 240 - 8);
            int boxY = y + headerH;
            int boxH = itemH - headerH;
            fillStripes(g, 4, boxY, 240 - 8, boxH, true);
            g.setColor(0x550000);
            g.drawRect(4, boxY - 1, 240 - 8 - 1, boxH);
            g.drawRect(5, boxY - 1, 229, boxH - 1);
            g.setClip(0, 0, 240, 260);
            String[] values = (String[])optionValues.elementAt(i);
            int[] selIdx = (int[])optionSelections.elementAt(i);
            String currentVal = values[selIdx[0]];
            int valW = TextFont.small.width(currentVal);
            // Clamped so the arrows stay inside the box while a long value scrolls.
            valW = valW > maxValueW ? maxValueW : valW;
            drawScrollingText(g, currentVal, (240 - maxValueW) / 2, boxY + 4 - 2, maxValueW, TextFont.small);
            if (dirty) {
                // The left and right halves get ids option * 2 and option * 2 + 1, which handleKey
                // decodes back into index and direction.
                GameCanvas.addTouchRegion(0, boxY + 4 - 2, 120, boxH, i << 1);
                GameCanvas.addTouchRegion(120, boxY, 120, boxH, (i << 1) + 1);
            }
            if (selectedOption == i) {
                g.setClip(0, 0, 240, 260);
                g.drawImage(arrowLeft, (240 - valW) / 2 - 4 - arrowLeft.getWidth(), boxY + 4 + 4 - 1 + (TextFont.small.height - arrowLeft.getHeight()) / 2, 20);
                g.drawImage(arrowRight, (valW + 240) / 2 + 4 - 1, boxY + 4 + 4 - 1 + (TextFont.small.height - arrowLeft.getHeight()) / 2, 20);
            }
            // The next block starts 10 px below this box's bottom edge.
            y = boxY + (itemH - headerH + 16 - 6);
            i++;
        }
    }

    /**
     * Mode 6. When text was added, the first wrapped line becomes a dialog title and the rest are
     * centred beneath it. After that, every row is drawn like mode 0, with no scrolling and no
     * header font.
     */
    private void drawIconList(Graphics g) {
        int y = listTop - 10;
        if (title != null) {
            y += drawTitle(g);
        }
        if (textLines != null) {
            int contentH = (textLines.size() - 1) * TextFont.regular.height + 8 + 8;
            drawDialog(g, (String)textLines.elementAt(0), null, 16, y, 240 - 32, contentH + Resources.image(0x21).getHeight());
            g.setClip(0, 0, 240, 260);
            y += Resources.image(0x21).getHeight() + 8;
            for (int i = 1; i < textLines.size(); i++) {
                // Shift binds more loosely than subtraction, so this computes (240 - width) / 2.
                TextFont.small.draw((String)textLines.elementAt(i), 240 - TextFont.small.width((String)textLines.elementAt(i)) >> 1, y, g);
                y += 8 + TextFont.small.height;
            }
            y += 16;
        }
        y -= 5;
        for (int i = 0; i < items.size(); i++) {
            int[] flags = (int[])itemData.elementAt(i);
            drawItem(g, y, i == selectedIndex, flags);
            if (dirty) {
                // Touch ids are the item ids themselves.
                GameCanvas.addTouchRegion(0, y, 240, rowHeight, ((Integer)itemIds.elementAt(i)).intValue());
            }
            String label = (String)items.elementAt(i);
            TextFont font = i == selectedIndex ? TextFont.selected : TextFont.regular;
            font.draw(label, 240 / 2 - font.width(label) / 2, y + (rowHeight - TextFont.regular.height) / 2 + 1, g);
            y += rowHeight + 4;
        }
    }

    /**
     * Draws the backdrop, dispatches on mode, then draws the soft keys. dirty is cleared last, so
     * touch regions are added only on frames that began dirty.
     */
    public final void paint(Graphics g) {
        drawBackdrop(g, true);

        switch (mode) {
            case 0:
            case 3:
                int y = listTop;
                if (title != null) {
                    y += drawTitle(g);
                }
                // Rows that fit above the 22 px bar while leaving two row pitches for the arrows.
                // For example, y 60 and rowHeight 28 give (260 - 146) / 32 = 3.
                int visible = (260 - (y + 22 + ((rowHeight + 4) << 1))) / (rowHeight + 4);
                // Mode 3 centres a list that fits entirely.
                if (mode == 3 && visible > items.size()) {
                    y += (260 - y - 22 - 4 - items.size() * (rowHeight + 4)) / 2;
                }
                // Scrolls one row per frame, so a long jump takes several frames. Each step clears
                // and re-registers touch regions at the new positions.
                if (visible + scrollTop < selectedIndex) {
                    scrollTop++;
                    GameCanvas.resetTouchRegions();
                    dirty = true;
                }
                if (scrollTop > selectedIndex) {
                    scrollTop--;
                    GameCanvas.resetTouchRegions();
                    dirty = true;
                }
                // Java's % keeps the sign, giving 1→2→3→0 and -1→-2→-3→0.
                if (moveDirection > 0) moveDirection = (moveDirection + 1) % 4;
                if (moveDirection < 0) moveDirection = (moveDirection - 1) % -4;
                // Arrows appear only when there are more than visible + 1 rows.
                if (visible < items.size() - 1) {
                    // Scroll arrows below the list
                    Sprite arrow = new Sprite(Resources.image(0x28));
                    int arrowW = arrow.getWidth();
                    arrow.getWidth();
                    // Transform 3 is Sprite.TRANS_ROT180, so the second arrow is the first turned
                    // half a turn. The first row shows only the unrotated arrow, the last row only
                    // the rotated one, and rows between show both. After a step the matching arrow
                    // shifts 1–3 px for a few frames.
                    if (selectedIndex == 0) {
                        arrow.setTransform(0);
                        arrow.setPosition(240 / 2 - arrowW - arrowW / 2, 260 - 22 - 16 - rowHeight / 2 + (moveDirection < 0 ? -moveDirection : 0));
                        arrow.paint(g);
                    } else if (selectedIndex != 0 && selectedIndex != items.size() - 1) {
                        arrow.setTransform(0);
                        arrow.setPosition(240 / 2 - arrowW - arrowW / 2, 260 - 22 - 16 - rowHeight / 2 + (moveDirection < 0 ? -moveDirection : 0));
                        arrow.paint(g);
                        arrow.setTransform(3);
                        arrow.setPosition(240 / 2 + arrowW / 2, 260 - 22 - 16 - rowHeight / 2 + (moveDirection > 0 ? -moveDirection : 0));
                        arrow.paint(g);
                    } else if (selectedIndex == items.size() - 1) {
                        arrow.setTransform(3);
                        arrow.setPosition(240 / 2 + arrowW / 2, 260 - 22 - 16 - rowHeight / 2 + (moveDirection > 0 ? -moveDirection : 0));
                        arrow.paint(g);
                    }
                    if (dirty) {
                        int touchTop = 222 - rowHeight / 2;
                        int sy = 0;
                        // Two regions start at x 0 and x 120 above the bar, with codes 131 and
                        // 130.
                        GameCanvas.addTouchRegionAbs(0, touchTop, 120, 230, 131);
                        GameCanvas.addTouchRegionAbs(120, touchTop, 240, 230, 130);
                    }
                }
                // Stops once the next row would enter the space reserved for the arrows.
                for (int i = scrollTop; i < items.size(); i++) {
                    int[] flags = (int[])itemData.elementAt(i);
                    drawItem(g, y, i == selectedIndex, flags);
                    if (dirty) {
                        GameCanvas.addTouchRegion(0, y, 240, rowHeight, ((Integer)itemIds.elementAt(i)).intValue());
                    }
                    String label = (String)items.elementAt(i);
                    TextFont font = flags[1] == 1 ? (i == selectedIndex ? TextFont.selected : TextFont.header) : (i == selectedIndex ? TextFont.selected : TextFont.regular);
                    font.draw(label, 240 / 2 - font.width(label) / 2, y + (rowHeight - TextFont.regular.height) / 2 + 1, g);
                    y += rowHeight + 4;
                    if (y > 260 - (22 + ((rowHeight + 4) << 1))) {
                        break;
                    }
                }
                break;

            case 1: // Scrollable text
                y = listTop;
                if (title != null) {
                    y += drawTitle(g);
                }
                int boxTop = y;
                y += 8;
                int boxH = 260 - boxTop - 22 - (softKeyMargin << 1);
                int viewH = boxH - 12;
                int maxScroll = textLines.size() * (TextFont.small.height + 2) - viewH;
                if (maxScroll < 0) maxScroll = 0;
                fillStripes(g, 5 + 6, boxTop, 240 - (5 + 6 + 11), boxH, true);
                g.setClip(0, 0, 240, 260);
                g.setColor(0x550000);
                g.drawRect(11, boxTop, 224 - 6, boxH);
                g.drawRect(10, boxTop - 1, 220, boxH + 2);
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                if (maxScroll > 0) {
                    g.setColor(0x550000);
                    g.drawRect(224 + 5, boxTop, 6, boxH);
                    g.drawRect(224 + 5, boxTop - 1, 6 + 1, boxH + 2);
                    g.setColor(0xFFFFFF);
                    g.fillRect(224 + 5 + 2, boxTop + 1, 4, boxH - 1);
                    int thumbY = maxScroll > 0 ? (boxH - 3 - 32) * scrollOffset / maxScroll : 0;
                    g.setColor(0x550000);
                    g.fillRect(232, boxTop + 2 + thumbY, 2, 32);
                }
                // Two extra lines cover the partial lines at the top and bottom.
                int visibleLines = viewH / (TextFont.small.height + 2) + 2;
                int startIdx = scrollOffset / (TextFont.small.height + 2);
                int pixelOffset = scrollOffset % (TextFont.small.height + 2);
                g.setClip(16, y - 4, 214, viewH + 4 - 1);
                for (int i = 0; i < visibleLines && i + startIdx < textLines.size(); i++) {
                    String line = (String)textLines.elementAt(i + startIdx);
                    TextFont.small.draw(line, 16, y - pixelOffset + i * (TextFont.small.height + 2), g);
                }
                g.setClip(0, 0, 240, 260);

                switch (scrollState) {
                    case 1:
                        if (scrollOffset > 0) {
                            scrollOffset -= 16;
                            if (scrollOffset < 0) scrollOffset = 0;
                        } else { scrollState = 0; }
                        break;
                    case 2:
                        if (scrollOffset < maxScroll) {
                            scrollOffset += 16;
                            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                        } else { scrollState = 0; }
                        break;
                }
                break;

            case 4:
                drawTextBlock(g);
                break;

            case 2:
                drawPlainList(g);
                break;

            case 6:
                drawIconList(g);
                break;

            case 5:
                drawOptionList(g);
                break;
        }
        GameCanvas.drawSoftKeys(g, footer, hint);
        dirty = false;
    }

    /**
     * The background spans 180 px from x 30. The fill is clipped to progress * 173 / total from x
     * 33 and drawn one pixel lower, so total must be non-zero. For example, 50 of 200 gives 43 px.
     * The optional label shows GameCanvas.statusText above the bar.
     */
    public static void drawProgressBar(Graphics g, int cx, int y, int progress, int total, boolean showLabel) {
        Image bgLeft = Resources.image(0x17);
        Image bgMid = Resources.image(0x18);
        Image bgRight = Resources.image(0x19);
        g.drawImage(bgLeft, 30, y, 20);
        int offset = 30 + bgLeft.getWidth();
        int midEnd = offset + 180 - bgLeft.getWidth() - bgRight.getWidth();
        g.setClip(offset, y, midEnd - offset, bgMid.getHeight());
        int x = offset;
        while (x < midEnd) {
            g.drawImage(bgMid, x, y, 20);
            x += bgMid.getWidth();
        }
        g.setClip(0, 0, 240, 260);
        g.drawImage(bgRight, midEnd, y, 20);
        y++;
        int barWidth = progress * 173 / total;
        g.setClip(33, 0, barWidth, 260);
        Image fillLeft = Resources.image(0x1a);
        Image fillMid = Resources.image(0x1b);
        Image fillRight = Resources.image(0x1c);
        g.drawImage(fillLeft, 33, y, 20);
        offset = 33 + fillLeft.getWidth();
        midEnd = offset + 173 - fillLeft.getWidth() - fillRight.getWidth();
        // The fill's right cap follows the fill end, and the clip hides whatever extends past
        // barWidth.
        if (midEnd > barWidth + 33) midEnd = barWidth + 33;
        g.setClip(offset, y, midEnd - offset, fillMid.getHeight());
        int fillX = offset;
        while (fillX < midEnd) {
            g.drawImage(fillMid, fillX, y, 20);
            fillX += fillMid.getWidth();
        }
        g.setClip(33, 0, barWidth, 260);
        g.drawImage(fillRight, midEnd, y, 20);
        g.setClip(0, 0, 240, 260);
        if (TextFont.regular != null && showLabel) {
            int textY = y - (8 + TextFont.regular.height - 1);
            TextFont.selected.draw(GameCanvas.statusText, 12, textY, g);
        }
    }

    // --- Ambient particles (falling, wobbling triangle pairs) ---

    private static int particleCount = 32;
    /**
     * initParticles creates the array, and drawParticles does nothing while it is null.
     */
    private static int[][] particles; // [x, xVel, y, ySpeed, unused, color]

    /**
     * If next() returns non-negative values, x falls in -5..244, drift in -1..1, y in -259..0 and
     * fall speed in 2..4. Particles therefore enter from above at staggered times.
     */
    public static void initParticles() {
        particles = new int[particleCount][6];
        int i = particles.length;
        while (i-- > 0) {
            int[] p = particles[i];
            p[0] = MathUtil.next() % 250 - 5;
            p[1] = MathUtil.next() % 3 - 1;
            p[2] = -MathUtil.next() % 260;
            p[3] = MathUtil.next() % 3 + 2;
            p[5] = MathUtil.shade(0xFF0000, MathUtil.next() % 1400, 0, 0);
        }
    }

    public static void clearParticles() {
        particles = null;
    }

    /**
     * Moves each particle by its velocity and respawns it at y -5 with new random values once it
     * leaves the sides or passes the bottom. It draws two triangles whose corner offsets are
     * triangle waves of y folded into 0..7, so the shape wobbles as it falls. For example, y 40
     * gives s1 5, s2 5, s3 3 and s4 7.
     */
    public static void drawParticles(Graphics g) {
        if (particles == null) return;
        g.setClip(0, 0, 240, 260);

        int i = particles.length;
        while (i-- > 0) {
            int[] p = particles[i];
            p[0] += p[1];
            p[2] += p[3];

            if (p[0] < -5 || p[0] > 245 || p[2] > 260) {
                p[0] = MathUtil.next() % 250 - 5;
                p[1] = MathUtil.next() % 3 - 1;
                p[2] = -5;
                p[3] = MathUtil.next() % 3 + 2;
                p[5] = MathUtil.shade(0xFF4040, MathUtil.next() % 1400, 0, 0);
            }

            g.setColor(p[5]);

            int px = p[0], py = p[2], s1, s2, s3, s4;
            if ((s1 = (p[2] / 2) % 15) > 7) s1 = 14 - s1;
            if ((s2 = ((p[2] / 2) + 4) % 15) > 7) s2 = 14 - s2;
            if ((s3 = ((p[2] / 4) + 8) % 15) > 7) s3 = 14 - s3;
            if ((s4 = ((p[2] / 4) + 12) % 15) > 7) s4 = 14 - s4;

            g.fillTriangle(px - s1, py - s2, px - s3, py + s4, px + s2, py + s1);
            g.fillTriangle(px - s1, py - s2, px + s3, py - s4, px + s2, py + s1);
        }
    }
}
