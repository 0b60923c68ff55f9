/*
 * Builds and draws a 176×220 menu screen in one of several modes fixed at construction: a list of
 * selectable rows (modes 0, 3 and 6), scrolling wrapped text (1), a free layout of images, labels
 * and shaded blocks (2), a centered text panel (4) and a set of cyclic choices (5). Callers fill
 * the screen through the add methods that match its mode, pass key codes to handleInput, and call
 * draw each frame. handleInput only records intent in fields such as selectedIndex, scrollState
 * and scrollDirection, and draw applies and advances that state. Static helpers share images and
 * metrics loaded by loadImages and loadShades, the scrolling-text timer driven by startTimer and
 * tick, and one particle array for the triangle and snowflake effects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Per-screen content and navigation state live in instance fields. Layout metrics, edge masks,
 * shade strips and the text timer are static and shared by every instance, so they must be loaded
 * before any instance draws.
 */
public final class ListMenuScreen implements MediaControl {

	/**
	 * Selects which add methods work (entries exist only for mode 2, option vectors only for mode
	 * 5) and which branch draw and handleInput take; it cannot change after construction.
	 */
	private final int mode;
	/**
	 * items, itemIds and itemFlags are parallel: element i of each describes row i, so every add
	 * method appends to all three together.
	 */
	private Vector items;
	private Vector itemIds;
	/**
	 * Each flags array holds {state, kind}. State -1 marks a disabled row that navigation skips
	 * and drawRow draws with another image set; kind 1 marks a heading drawn in the orange font,
	 * and kind -1 a normal item.
	 */
	private Vector itemFlags;
	private int selectedIndex;
	/**
	 * Index of the top row drawn in modes 0 and 3; draw moves it by at most one row per frame
	 * toward keeping selectedIndex visible.
	 */
	private int firstVisibleIndex;
	/**
	 * Arrow nudge counter: handleInput sets it to 1 or -1, and draw steps it 1,2,3,4,0 or
	 * -1,-2,-3,-4,0, using its size as a pixel offset for one arrow.
	 */
	private int scrollDirection;
	private String title;
	private String leftLabel;
	private String rightLabel;
	/**
	 * Title text width plus 4 pixels, used by drawTitleBar to size the title tab; it keeps its
	 * previous value when setTitle gets null.
	 */
	private int titleTextWidth = 0;
	/**
	 * Wrapped lines added through addTextLine and read by modes 1, 4 and 6; stays null until the
	 * first addTextLine call.
	 */
	private Vector textLines;
	/**
	 * Pixel scroll position in modes 1 and 2, kept between 0 and the content overflow by the draw
	 * code.
	 */
	private int scrollOffset;
	/**
	 * Pending scroll request: 0 none, 1 back, 2 forward. Draw applies one 4-pixel step and clears
	 * it, so each request moves the content once.
	 */
	private int scrollState;
	private Vector entries;
	/**
	 * Sum of addSpacing heights only; images and labels do not add to it, so the scroll range of
	 * mode 2 is set by the spacing the caller inserts.
	 */
	private int contentHeight;
	/**
	 * optionArrays, optionLabels and optionSelections are parallel per choice; each selection is a
	 * one-element int array so handleInput can change it in place.
	 */
	private Vector optionArrays;
	private Vector optionLabels;
	private Vector optionSelections;
	/**
	 * Index of the choice that keys 384, 385 and 388 change in mode 5.
	 */
	private int optionIndex;
	/**
	 * Alpha-only copies of the three highlight edge images, stored row by row with the matching
	 * width as stride; filled by loadImages and read by drawRow.
	 */
	private static int[] leftEdgePixels;
	private static int leftEdgeWidth;
	private static int[] midEdgePixels;
	private static int midEdgeWidth;
	private static int[] rightEdgePixels;
	private static int rightEdgeWidth;
	/**
	 * Vertical inset that centers small text in the 22-pixel bottom bar, also used as the
	 * horizontal inset of the corner labels.
	 */
	public static int buttonPadding;
	/**
	 * Half the width of the header's left cap image, used by drawPanel to keep its caption clear
	 * of the caps.
	 */
	private static int sideMargin;
	/**
	 * Height of header image 7 plus 4; the top y of everything drawn below the header.
	 */
	private static int headerHeight;
	/**
	 * Height of one list row, taken from row image 15; rows are spaced itemHeight + 3 apart.
	 */
	private static int itemHeight;
	/**
	 * Milliseconds since startTimer, refreshed only by tick; drawScrollingText derives its scroll
	 * position from it.
	 */
	private static int elapsedMillis;
	private static long startTimeMillis;
	private static Image shadeDark;
	private static Image shadeLight;
	/**
	 * Phase of the moving highlight wave; each drawRow call on a selected row lowers it by 20.
	 */
	private int backgroundOffset;
	/**
	 * Particle counts for the snowflake and triangle effects respectively.
	 */
	private static int smallStarCount = 32;
	private static int starCount = 64;
	// per particle: x, dx, y, dy, depth, color
	private static int[][] stars;

	/**
	 * Loads the list resources, turns the three highlight edge images into alpha masks, releases
	 * those images, and derives itemHeight, headerHeight and buttonPadding. Any exception is
	 * swallowed and leaves the statics at their earlier values (zero or null on first use), so
	 * later drawing depends on this call having succeeded.
	 */
	public static void loadImages() {
		try {
			ResourceStore.load(786439, 2);
			ResourceStore.flush();
			Image leftImage;
			// Each mask holds width × height ints, one per pixel, with the row stride equal to the
			// image width.
			leftEdgePixels = new int[(leftEdgeWidth = (leftImage = ResourceStore.getImage(17)).getWidth()) * leftImage.getHeight()];
			leftImage.getRGB(leftEdgePixels, 0, leftEdgeWidth, 0, 0, leftEdgeWidth, leftImage.getHeight());

			int index;
			// keep only the alpha channel of the edge masks
			for (index = leftEdgePixels.length; index-- > 0; leftEdgePixels[index] = leftEdgePixels[index] & ~0xffffff) {
			}

			// The source image is released right after getRGB has copied its pixels, so only the
			// mask arrays stay in memory.
			ResourceStore.release(17, 3);
			Image midImage;
			midEdgePixels = new int[(midEdgeWidth = (midImage = ResourceStore.getImage(18)).getWidth()) * midImage.getHeight()];
			midImage.getRGB(midEdgePixels, 0, midEdgeWidth, 0, 0, midEdgeWidth, midImage.getHeight());

			for (index = midEdgePixels.length; index-- > 0; midEdgePixels[index] = midEdgePixels[index] & ~0xffffff) {
			}

			ResourceStore.release(18, 3);
			Image rightImage;
			rightEdgePixels = new int[(rightEdgeWidth = (rightImage = ResourceStore.getImage(19)).getWidth()) * rightImage.getHeight()];
			rightImage.getRGB(rightEdgePixels, 0, rightEdgeWidth, 0, 0, rightEdgeWidth, rightImage.getHeight());

			for (index = rightEdgePixels.length; index-- > 0; rightEdgePixels[index] = rightEdgePixels[index] & ~0xffffff) {
			}

			ResourceStore.release(19, 3);
			itemHeight = ResourceStore.getImage(15).getHeight();
			headerHeight = ResourceStore.getImage(7).getHeight() + 4;
			// Centers small text in the 22-pixel bottom bar; for a font height of 10, (22 - 10) /
			// 2 = 6.
			buttonPadding = (22 - BitmapFont.smallWhiteFont.height) / 2;
		} catch (Exception e) {
		}
	}

	/**
	 * Builds two translucent 176×16 strips, each filled with one ARGB constant, and reads
	 * sideMargin. fillShaded draws these strips, so this must run before any panel, choice or
	 * entry block is drawn; failures are swallowed.
	 */
	public static void loadShades() {
		try {
			int[] buffer = AppState.bgScanlines;
			// 2816 = 176 × 16, exactly the pixels of one strip; the shared scanline buffer must
			// hold at least that many ints.
			int index = 2816;

			while (index-- > 0) {
				buffer[index] = -796490102;
			}

			// The true flag keeps the alpha channel, so the strips blend over what is already
			// drawn.
			shadeDark = Image.createRGBImage(buffer, 176, 16, true);
			// The same buffer is refilled before the second strip is built.
			index = 2816;

			while (index-- > 0) {
				buffer[index] = -798595478;
			}

			shadeLight = Image.createRGBImage(buffer, 176, 16, true);
			ResourceStore.load(1769501, 2);
			ResourceStore.flush();
			sideMargin = ResourceStore.getImage(32).getWidth() / 2;
		} catch (Exception e) {
		}
	}

	/**
	 * Drops both shade strips and hands the resource group back to ResourceStore; fillShaded must
	 * not run again until loadShades has.
	 */
	public static void releaseImages() {
		try {
			shadeDark = null;
			shadeLight = null;
			ResourceStore.store(1769501, 3);
			ResourceStore.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts with an empty row list, the first row selected and no scroll. Only modes 2 and 5 get
	 * the extra vectors their add methods need, so calling those methods in another mode fails.
	 */
	public ListMenuScreen(String title, int mode) {
		this.mode = mode;
		this.items = new Vector();
		this.itemIds = new Vector();
		this.itemFlags = new Vector();
		this.selectedIndex = 0;
		this.firstVisibleIndex = 0;
		this.scrollDirection = 0;
		this.setTitle(title);
		this.scrollOffset = 0;
		this.scrollState = 0;
		if (this.mode == 2) {
			this.entries = new Vector();
		}

		if (this.mode == 5) {
			this.optionArrays = new Vector();
			this.optionSelections = new Vector();
			this.optionLabels = new Vector();
		}

		this.optionIndex = 0;
	}

	/**
	 * Appends a normal, enabled row; the id is what getSelectedId returns and what setSelectedId,
	 * disableItem and setItemText search for.
	 */
	public final void addItemWithId(String text, int id) {
		this.items.addElement(text);
		int[] flags = new int[]{0, -1};
		this.itemIds.addElement(new Integer(id));
		this.itemFlags.addElement(flags);
	}

	/**
	 * Appends a kind-1 row, drawn in the orange font when unselected, under the fixed id 6;
	 * several headings then share one id, and the id lookups reach only the last of them.
	 */
	public final void addHeading(String text) {
		this.items.addElement(text);
		int[] flags = new int[]{0, 1};
		this.itemIds.addElement(new Integer(6));
		this.itemFlags.addElement(flags);
	}

	/**
	 * Greedy word wrap that appends to lines without clearing it. Words build up until a breaking
	 * space; the word then joins the current line if line + space + word fits maxWidth, otherwise
	 * the line is flushed and the word starts a new one. A word wider than maxWidth still becomes
	 * its own line. Example with 5-pixel glyphs and spaces, maxWidth 20, text "ab cd ef": "ab"
	 * starts the line (0 + 10 + 5 ≤ 20), "cd" would need 25, so "ab" is flushed; at the end "cd"
	 * and "ef" are flushed separately.
	 */
	public static void wrapText(String text, Vector lines, int maxWidth, BitmapFont font) {
		int length = text.length();
		String line = "";
		String word = "";
		int lineWidth = 0;
		int wordWidth = 0;
		int spaceWidth = font.stringWidth(" ");

		for (int i = 0; i < length; ++i) {
			char ch;
			// CR, LF and '|' take the hard-break branch; every other character either extends the
			// current word or ends it.
			if ((ch = text.charAt(i)) != 13 && ch != 10 && ch != '|') {
				// spaces next to guillemets do not break the line
				if (ch != 32 || i > 0 && text.charAt(i - 1) == 171 || i >= length - 1 || text.charAt(i + 1) == 187) {
					// A space kept here becomes part of the word, so text joined by such a space
					// is never split across lines.
					word = word + ch;
					wordWidth = font.stringWidth(word);
				} else {
					// A breaking space: put the finished word on the current line, or flush the
					// line and start a new one with it.
					if (lineWidth + wordWidth + spaceWidth > maxWidth) {
						lines.addElement(line);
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
				}
			} else {
				// Both CR LF and '|' count as one hard break.
				if (text.charAt(i) == 13 && i < length - 1 && text.charAt(i + 1) == 10) {
					// Skips the LF of a CR LF pair so the pair does not yield a second, empty
					// line.
					++i;
				}

				// A hard break always flushes the pending word as well, so the next character
				// starts a fresh line; consecutive breaks produce empty lines.
				if (lineWidth + wordWidth + spaceWidth > maxWidth) {
					lines.addElement(line);
					lines.addElement(word);
				} else if (line.length() == 0) {
					lines.addElement(word);
				} else {
					lines.addElement(line + " " + word);
				}

				line = "";
				word = "";
				lineWidth = 0;
				wordWidth = 0;
			}
		}

		// Flushes whatever remains; even empty text yields one empty line, so the caller always
		// gets at least one line.
		if (lineWidth + wordWidth + spaceWidth > maxWidth) {
			lines.addElement(line);
			if (wordWidth > 0) {
				lines.addElement(word);
			}
		} else {
			String lastLine;
			if (wordWidth > 0 && line.length() != 0) {
				lastLine = line + " " + word;
			} else {
				lastLine = line + word;
			}

			lines.addElement(lastLine);
		}
	}

	/**
	 * Appends the lines of text wrapped at 150 pixels in the white font; several calls add up, and
	 * drawTextMenu uses the very first line as its panel caption.
	 */
	public final void addTextLine(String text) {
		if (this.textLines == null) {
			this.textLines = new Vector();
		}

		wrapText(text, this.textLines, 150, BitmapFont.whiteFont);
	}

	public final void setRightLabel(String label) {
		this.rightLabel = label;
	}

	public final void setLeftLabel(String label) {
		this.leftLabel = label;
	}

	public final void setTitle(String title) {
		this.title = title;
		// A null title hides the title bar: drawTitleBar then returns 0 and content starts right
		// under the header.
		if (title != null) {
			this.titleTextWidth = BitmapFont.smallWhiteFont.stringWidth(title) + 4;
		}
	}

	/**
	 * Only records the effect of a key code. In modes 0, 3 and 6, keys 386 and 387 move
	 * selectedIndex; in mode 5 they move optionIndex, and 384, 385 and 388 change the focused
	 * choice; in the other modes they set scrollState for draw to apply. Keys 642 and 643 cancel a
	 * pending scroll outside the list modes, and unlisted codes do nothing.
	 */
	public final void handleInput(int key) {
		switch (key) {
			case 384:
				if (this.mode == 5) {
					int[] selection = (int[]) this.optionSelections.elementAt(this.optionIndex);
					String[] options = (String[]) this.optionArrays.elementAt(this.optionIndex);
					// Adding the length before the modulo keeps the result non-negative: with 3
					// options, selection 0 becomes (0 - 1 + 3) % 3 = 2.
					selection[0] = (selection[0] - 1 + options.length) % options.length;
					// Restarts the text timer so a long new value begins its scroll cycle from the
					// start.
					startTimer();
				}
				break;
			case 385:
				if (this.mode == 5) {
					int[] selection = (int[]) this.optionSelections.elementAt(this.optionIndex);
					String[] options = (String[]) this.optionArrays.elementAt(this.optionIndex);
					selection[0] = (selection[0] + 1) % options.length;
					startTimer();
				}
				break;
			case 386:
				if (this.mode != 0 && this.mode != 3 && this.mode != 6) {
					if (this.mode == 5) {
						// Steps back through the choices, wrapping, and skips any whose option
						// array has at most one entry; this requires at least one choice with two
						// or more options.
						do {
							this.optionIndex = (this.optionIndex + this.optionArrays.size() - 1) % this.optionArrays.size();
						} while (((String[]) this.optionArrays.elementAt(this.optionIndex)).length <= 1);

						return;
					}

					this.scrollState = 1;
				} else {
					int previous = this.selectedIndex;

					// Steps back, wrapping, past disabled rows (state -1); this requires at least
					// one enabled row for the loop to stop.
					do {
						this.selectedIndex = (this.selectedIndex + this.items.size() - 1) % this.items.size();
					} while (((int[]) this.itemFlags.elementAt(this.selectedIndex))[0] == -1);

					// no wrap-around past the first item
					if (this.selectedIndex > previous) {
						this.selectedIndex = previous;
						return;
					}

					// The move sound and the arrow nudge happen only when the selection really
					// moved.
					AudioManager.play(11, false);
					this.scrollDirection = 1;
				}
				break;
			case 387:
				if (this.mode != 0 && this.mode != 3 && this.mode != 6) {
					if (this.mode == 5) {
						do {
							this.optionIndex = (this.optionIndex + 1) % this.optionArrays.size();
						} while (((String[]) this.optionArrays.elementAt(this.optionIndex)).length <= 1);

						return;
					}

					this.scrollState = 2;
				} else {
					int previous = this.selectedIndex;

					do {
						this.selectedIndex = (this.selectedIndex + 1) % this.items.size();
					} while (((int[]) this.itemFlags.elementAt(this.selectedIndex))[0] == -1);

					// no wrap-around past the last item
					if (this.selectedIndex < previous) {
						this.selectedIndex = previous;
						return;
					}

					AudioManager.play(11, false);
					this.scrollDirection = -1;
				}
				break;
			case 388:
				if (this.mode == 5) {
					int[] selection = (int[]) this.optionSelections.elementAt(this.optionIndex);
					String[] options = (String[]) this.optionArrays.elementAt(this.optionIndex);
					selection[0] = (selection[0] + 1) % options.length;
					startTimer();
				}
				break;
			case 640:
			case 641:
			default:
				break;
			case 642:
				if (this.mode != 0 && this.mode != 3 && this.mode != 6) {
					this.scrollState = 0;
				}
				break;
			case 643:
				if (this.mode != 0 && this.mode != 3 && this.mode != 6) {
					this.scrollState = 0;
				}
				break;
			// Unlike 386 and 387, these set scrollState in every mode, including the list modes
			// where draw does not read it.
			case 1154:
				this.scrollState = 1;
				break;
			case 1155:
				this.scrollState = 2;
		}

	}

	/**
	 * Returns the id of the selected row; the list must not be empty.
	 */
	public final int getSelectedId() {
		return (Integer) this.itemIds.elementAt(this.selectedIndex);
	}

	/**
	 * Searches from the last row backwards, so with duplicate ids the last match wins, and an
	 * unknown id leaves the selection unchanged. firstVisibleIndex is not moved here; draw catches
	 * up one row per frame.
	 */
	public final void setSelectedId(int id) {
		int index = this.itemIds.size();

		do {
			if (index-- <= 0) {
				return;
			}
		} while (((Integer) this.itemIds.elementAt(index)).intValue() != id);

		this.selectedIndex = index;
	}

	/**
	 * Marks the last row carrying this id as disabled, so navigation skips it and drawRow uses the
	 * alternate image set; unknown ids are ignored.
	 */
	public final void disableItem(int id, boolean disabled) {
		int index = this.itemIds.size();

		do {
			if (index-- <= 0) {
				return;
			}
		} while (((Integer) this.itemIds.elementAt(index)).intValue() != id);

		((int[]) this.itemFlags.elementAt(index))[0] = -1;
	}

	/**
	 * Replaces the text of the last row with this id; unknown ids are ignored.
	 */
	public final void setItemText(int id, String text) {
		int index = this.itemIds.size();

		do {
			if (index-- <= 0) {
				return;
			}
		} while (((Integer) this.itemIds.elementAt(index)).intValue() != id);

		this.items.setElementAt(text, index);
	}

	/**
	 * Draws one 160-pixel row at x = 8 from a left cap, tiled middle images and a right cap,
	 * chosen by selection and by the disabled state, which takes precedence over selection. A
	 * selected row then gets the animated highlight; it reads itemHeight and the edge masks, so
	 * loadImages must have run.
	 */
	private void drawRow(Graphics g, int y, boolean selected, int[] flags) {
		Image left = ResourceStore.getImage(selected ? 11 : 14);
		Image middle = ResourceStore.getImage(selected ? 12 : 15);
		Image right = ResourceStore.getImage(selected ? 13 : 16);
		if (flags[0] == -1) {
			left = ResourceStore.getImage(29);
			middle = ResourceStore.getImage(30);
			right = ResourceStore.getImage(31);
		}

		g.drawImage(left, 8, y, 20);
		int x = 8 + left.getWidth();
		// end is where the right cap starts, 8 + 160 - right width, so the row is exactly 160
		// pixels wide cap to cap; the clip keeps the last middle tile out of the cap's area.
		int end = x + 160 - right.getWidth() - left.getWidth();
		g.setClip(x, 0, end - x, 220);

		while (x < end) {
			g.drawImage(middle, x, y, 20);
			x += middle.getWidth();
		}

		g.setClip(0, 0, 176, 220);
		g.drawImage(right, end, y, 20);
		if (selected) {
			// animated highlight: edge alpha masks modulated by a moving wave
			int[] buffer = AppState.bgScanlines;
			int out = 0;
			int leftIndex = 0;
			int middleIndex = 0;
			int rightIndex = 0;
			int middleWidth = 160 - leftEdgeWidth - rightEdgeWidth;
			// Lowering the stored phase by 20 on each call makes the wave travel; the extra
			// decrement per row below tilts it diagonally.
			int rowPhase = this.backgroundOffset -= 20;

			for (int row = 0; row < itemHeight; ++row) {
				int phase = rowPhase--;

				int count = leftEdgeWidth;
				while (count-- > 0) {
					phase += 2;
					// Alpha rises with the phase over 128 pixels and is zero for the rest of each
					// 512-pixel period: phase & 768 is zero for 256 of every 1024 phase values,
					// and the phase grows by 2 per pixel. Phase 100 gives alpha 100; phase 300
					// gives 0.
					int alpha = (phase & 768) == 0 ? phase & 254 : 0;
					// The wave alpha is combined with the mask alpha by bitwise AND, not
					// multiplication, and the color bits are one fixed constant.
					buffer[out++] = leftEdgePixels[leftIndex++] & -16777216 & alpha << 24 | 5570560;
				}

				count = middleWidth;
				while (count-- > 0) {
					phase += 2;
					int alpha = (phase & 768) == 0 ? phase & 254 : 0;
					// The middle span repeats the first pixel of each row of the middle mask
					// across its whole width; that index advances only once per row, below.
					buffer[out++] = midEdgePixels[middleIndex] & -16777216 & alpha << 24 | 5570560;
				}

				middleIndex += midEdgeWidth;

				count = rightEdgeWidth;
				while (count-- > 0) {
					phase += 2;
					int alpha = (phase & 768) == 0 ? phase & 254 : 0;
					buffer[out++] = rightEdgePixels[rightIndex++] & -16777216 & alpha << 24 | 5570560;
				}
			}

			// All rows go into the shared AppState.bgScanlines with a scan length of 160, so the
			// buffer must hold at least 160 * itemHeight ints, and the mask widths must add up to
			// at most 160.
			ImageEncoder.drawRGB(g, buffer, 0, 160, 8, y, 160, itemHeight);
		}
	}

	public static void drawBackground(Graphics g) {
		drawBackground(g, true);
	}

	/**
	 * Resets the clip and paints the whole screen: header image at the top, then the backdrop
	 * image or a flat fill down to y = 198, then the 22-pixel bottom bar from 198 to 220 with
	 * three 1-pixel lines along its top.
	 */
	public static void drawBackground(Graphics g, boolean useBackdrop) {
		g.setClip(0, 0, 176, 220);
		Image header = ResourceStore.getImage(7);
		g.drawImage(header, 0, 0, 20);
		Image backdrop;
		if (ResourceStore.hasBackdrop() && useBackdrop) {
			backdrop = ResourceStore.getImage(44);
		} else {
			backdrop = null;
		}

		if (backdrop != null) {
			g.drawImage(backdrop, 0, header.getHeight(), 20);
		} else {
			g.setColor(14211296);
			g.fillRect(0, header.getHeight(), 176, 198 - header.getHeight());
		}

		g.setColor(5570560);
		g.fillRect(0, 198, 176, 22);
		g.setColor(5049600);
		g.fillRect(0, 198, 176, 1);
		g.setColor(14335164);
		g.fillRect(0, 199, 176, 1);
		g.setColor(12459776);
		g.fillRect(0, 200, 176, 1);
	}

	/**
	 * Intersects the rectangle with the current clip, makes that the clip, and covers it with
	 * 16-pixel rows of a shade strip drawn from x = 0, so the full 176-pixel strip width covers
	 * any x. The clip stays narrowed on return, which is why callers reset it. Example: a clip
	 * spanning y 50 to 150 and a request at y 40 with height 200 give y = 50, height 100.
	 */
	public static void fillShaded(Graphics g, int x, int y, int width, int height, boolean dark) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		if (clipX > x) {
			width -= clipX - x;
			x = clipX;
		}

		if (clipY > y) {
			height -= clipY - y;
			y = clipY;
		}

		if (clipX + g.getClipWidth() < x + width) {
			width -= x + width - (clipX + g.getClipWidth());
		}

		if (clipY + g.getClipHeight() < y + height) {
			height -= y + height - (clipY + g.getClipHeight());
		}

		g.setClip(x, y, width, height);
		int bottom = y + height;
		Image shade = dark ? shadeDark : shadeLight;

		// Rows start at the clipped top, so the strips line up with the area rather than with the
		// screen.
		while (y < bottom) {
			g.drawImage(shade, 0, y, 20);
			y += 16;
		}

	}

	/**
	 * Draws a bar width pixels wide from a left cap, repeated middle tiles and a right cap aligned
	 * to the right edge, then a row of divider tiles under it, and returns the middle tile's
	 * height. The clip is left limited to the bar's columns. The divider start snaps down to a
	 * multiple of the divider width (x = 3 with 8-pixel tiles starts at 0), so dividers line up
	 * across calls.
	 */
	public static int drawHeader(Graphics g, int x, int y, int width) {
		Image left = ResourceStore.getImage(32);
		Image middle = ResourceStore.getImage(33);
		Image right = ResourceStore.getImage(34);
		g.setClip(x, 0, width, 220);
		g.drawImage(left, x, y, 20);
		int position = x + left.getWidth();

		int end;
		for (end = width + x; position < end; position += middle.getWidth()) {
			g.drawImage(middle, position, y, 20);
		}

		g.drawImage(right, end - right.getWidth(), y, 20);
		int dividerY = y + middle.getHeight();
		Image divider = ResourceStore.getImage(35);

		for (int dividerX = x - x % divider.getWidth(); dividerX < end; dividerX += divider.getWidth()) {
			g.drawImage(divider, dividerX, dividerY, 20);
		}

		return middle.getHeight();
	}

	/**
	 * Draws text in the small white font, centered in width at y, or scrolling when it does not
	 * fit.
	 */
	public static void drawCenteredText(Graphics g, String text, int x, int y, int width) {
		drawScrollingText(g, text, x, y, width, BitmapFont.smallWhiteFont);
	}

	/**
	 * Text narrower than width - 8 is centered once; otherwise it is clipped to width - 8 pixels
	 * and slides back and forth according to elapsedMillis, and that clip is left set.
	 */
	private static void drawScrollingText(Graphics g, String text, int x, int y, int width, BitmapFont font) {
		int textWidth;
		if ((textWidth = font.stringWidth(text)) < width - 8) {
			font.drawString(text, x + width / 2 - textWidth / 2, y + 3 + 2, g);
		} else {
			g.setClip(x + 4, 0, width - 8, 220);
			// text too wide: pause, scroll to the end, pause, scroll back
			int overflow = textWidth - (width - 8);
			// One cycle in 31 ms steps is (overflow + 40) × 2. With overflow 20 the period is 120:
			// step 50 gives shift 10, step 70 gives 20, and step 110 gives 20 - (110 - 80 - 20) =
			// 10.
			int period = overflow + 40 << 1;
			int step;
			int shift;
			if ((step = elapsedMillis / 31 % period) < 40) {
				shift = 0;
			} else if (step < overflow + 40) {
				shift = step - 40;
			} else if (step < overflow + 80) {
				shift = overflow;
			} else {
				shift = overflow - (step - 80 - overflow);
			}

			font.drawString(text, x + 5 - shift, y + 3 + 2, g);
		}
	}

	/**
	 * Height of the middle title tile, the same value drawHeader returns, used by the layout code
	 * to reserve room for a header bar.
	 */
	public static int getTitleHeight() {
		return ResourceStore.getImage(33).getHeight();
	}

	/**
	 * Draws a full-width header bar at y with the caption centered between sideMargin insets, then
	 * a shaded box with a double border below it; height includes the bar, so the box gets height
	 * minus the bar height.
	 */
	public static void drawPanel(Graphics g, String caption, Image image, int x, int y, int width, int height) {
		int barHeight = drawHeader(g, 0, y, 176);
		drawCenteredText(g, caption, sideMargin, y, 176 - (sideMargin << 1));
		y += barHeight;
		height -= barHeight;
		g.setClip(0, 0, 176, 220);
		fillShaded(g, x, y, width, height, true);
		g.setColor(5570560);
		g.drawRect(x, y - 1, width - 1, height);
		g.drawRect(x + 1, y - 1, width - 3, height - 1);
		g.setClip(0, 0, 176, 220);
	}

	public static void startTimer() {
		startTimeMillis = System.currentTimeMillis();
		elapsedMillis = 0;
	}

	public static void tick() {
		elapsedMillis = (int) (System.currentTimeMillis() - startTimeMillis);
	}

	/**
	 * Top y of list row number row when a title bar is shown: headerHeight, plus the title tile
	 * height and the 7 pixels drawTitleBar adds, plus itemHeight + 3 per row, matching the
	 * uncentered list layout in draw.
	 */
	public static int getRowY(int row) {
		return headerHeight + ResourceStore.getImage(9).getHeight() + 4 + 3 + (itemHeight + 3) * row;
	}

	/**
	 * Adds an image at x offset 0 at the current y without advancing it; only addSpacing moves
	 * later content down. Requires mode 2.
	 */
	public final void addImage(Image image) {
		int[] layout = new int[]{0, image.getHeight()};
		this.entries.addElement(new Object[]{image, layout});
	}

	/**
	 * Adds text at horizontal offset x (drawEntries adds 14) at the current y; the stored height
	 * font.height + 2 only serves to find the first visible entry.
	 */
	public final void addLabel(String text, int x, BitmapFont font) {
		int[] layout = new int[]{x, font.height + 2};
		this.entries.addElement(new Object[]{text, layout, font});
	}

	/**
	 * Moves later entries down by height and is the only entry that extends contentHeight, and so
	 * the scroll range.
	 */
	public final void addSpacing(int height) {
		this.entries.addElement(new Object[]{new Integer(height)});
		this.contentHeight += height;
	}

	/**
	 * Starts a new shaded block whose height is the sum of the spacings that follow until the next
	 * newRow.
	 */
	public final void newRow() {
		this.entries.addElement(new Object[]{new Integer(-1)});
	}

	/**
	 * Draws the title tab under the header, sized to the title width, and returns the vertical
	 * space it takes (tile height plus 7), or 0 without a title; callers add this to their top y.
	 */
	public final int drawTitleBar(Graphics g) {
		if (this.title == null) {
			return 0;
		} else {
			Image left = ResourceStore.getImage(8);
			Image middle = ResourceStore.getImage(9);
			Image right = ResourceStore.getImage(10);
			int height = middle.getHeight();
			int x = 0 + left.getWidth();
			int end = this.titleTextWidth + left.getWidth() / 3 - right.getWidth() / 2;
			g.setClip(0, headerHeight, end + 3, height);
			g.drawImage(left, 0, headerHeight, 20);

			while (x < end + 3) {
				g.drawImage(middle, x, headerHeight, 20);
				x += middle.getWidth();
			}

			g.setClip(0, 0, 176, 220);
			g.drawImage(ResourceStore.getImage(10), end + 3, headerHeight, 20);
			if (this.title != null) {
				BitmapFont.smallWhiteFont.drawString(this.title, 4 + left.getWidth() / 3, headerHeight + (height - BitmapFont.smallWhiteFont.height) / 2, g);
			}

			return height + 4 + 3;
		}
	}

	/**
	 * Lays out mode 2 content inside a bordered box with a scroll track. Spacing entries move a
	 * running y, images and labels draw at it, and each newRow entry paints a shaded block behind
	 * the spacings that follow, with alternating shades. A first pass skips blocks above the view,
	 * so drawing starts at the block holding the first visible entry; a pending scrollState is
	 * applied after drawing.
	 */
	private void drawEntries(Graphics g) {
		int top = headerHeight;
		if (this.title != null) {
			top += this.drawTitleBar(g);
		}

		int boxTop = top;
		int boxHeight = 220 - boxTop - 22 - (buttonPadding << 1);
		g.setColor(5570560);
		g.drawRect(11, boxTop, 160, boxHeight);
		g.drawRect(10, boxTop - 1, 162, boxHeight + 2);
		g.fillRect(165, boxTop, 2, boxHeight);
		g.setColor(16777215);
		g.fillRect(167, boxTop + 1, 4, boxHeight - 1);
		int visibleHeight = boxHeight;
		int maxScroll;
		int thumbOffset;
		if ((maxScroll = this.contentHeight < visibleHeight ? 0 : this.contentHeight - visibleHeight) > 0) {
			// The thumb position scales scrollOffset onto the track minus the 32-pixel thumb and 3
			// border pixels: boxHeight 135, scrollOffset 50 and maxScroll 100 give (135 - 35) × 50
			// / 100 = 50.
			thumbOffset = (boxHeight - 3 - 32) * this.scrollOffset / maxScroll;
		} else {
			thumbOffset = 0;
		}

		g.setColor(5570560);
		g.fillRect(168, boxTop + 2 + thumbOffset, 2, 32);

		// find the first block that is still (partly) visible
		int blockY = top - this.scrollOffset;
		int firstEntry = 0;
		int blockCount = 0;
		int blockOffset = 0;

		for (int index = 0; index < this.entries.size(); ++index) {
			Object[] entry;
			if ((entry = (Object[]) this.entries.elementAt(index))[0] instanceof Integer) {
				int value;
				if ((value = (Integer) entry[0]) < 0) {
					// Counting markers here gives the first drawn block the same shade parity it
					// has when nothing is skipped, because the drawing loop increments blockCount
					// again only after painting.
					++blockCount;
					firstEntry = index;
					blockY += blockOffset;
					blockOffset = 0;
				} else {
					// A spacing that reaches past the top of the view ends the search; the current
					// block is the first to draw.
					if (blockY + blockOffset + value > top) {
						break;
					}

					blockOffset += value;
				}
			} else if (blockY + blockOffset + ((int[]) entry[1])[1] > top) {
				break;
			}
		}

		int y = blockY;
		int bottom = boxTop + visibleHeight + 2;
		int lastSpacerY = y;
		g.setClip(11, boxTop, 154, boxHeight);

		for (int index = firstEntry; index < this.entries.size(); ++index) {
			Object[] entry;
			if ((entry = (Object[]) this.entries.elementAt(index))[0] instanceof Integer) {
				lastSpacerY = y;
				int value;
				if ((value = (Integer) entry[0]) < 0) {
					int blockHeight = 0;
					boolean closed = false;

					// Looks ahead to sum this block's spacings; closed is true only when another
					// newRow follows, and only closed blocks get the three-line bottom edge.
					for (int next = index + 1; next < this.entries.size(); ++next) {
						Object[] nextEntry;
						if ((nextEntry = (Object[]) this.entries.elementAt(next))[0] instanceof Integer) {
							int nextValue = ((Integer) nextEntry[0]).intValue();
							if (closed = nextValue < 0) {
								break;
							}

							blockHeight += nextValue;
						}
					}

					g.setClip(11, boxTop, 154, boxHeight);
					// Odd block counts get the dark strip and even counts the light one.
					fillShaded(g, 11, y, 154, blockHeight, (blockCount & 1) > 0);
					g.setClip(11, boxTop, 154, boxHeight);
					Image divider = ResourceStore.getImage(35);

					for (int dividerX = 11; dividerX < 165; dividerX += divider.getWidth()) {
						g.drawImage(divider, dividerX, y, 20);
					}

					if (closed) {
						g.setColor(5898497);
						g.fillRect(11, y + blockHeight - 3, 154, 1);
						g.setColor(8192257);
						g.fillRect(11, y + blockHeight - 2, 154, 1);
						g.setColor(10224387);
						g.fillRect(11, y + blockHeight - 1, 154, 1);
					}

					++blockCount;
				} else {
					y += value;
				}
			} else if (entry[0] instanceof Image) {
				g.drawImage((Image) entry[0], ((int[]) entry[1])[0] + 14, y, 20);
			} else if (entry[0] instanceof String) {
				String text = (String) entry[0];
				int x = ((int[]) entry[1])[0];
				((BitmapFont) entry[2]).drawString(text, x + 14, y, g);
			}

			// Stops once both the running y and the last spacing position lie past the box bottom,
			// so entries hanging from a spacing just above the edge are still drawn.
			if (y > bottom && lastSpacerY > bottom) {
				break;
			}
		}

		g.setClip(0, 0, 176, 220);
		// Applies one 4-pixel scroll step per frame, clamped to 0..maxScroll, then clears the
		// request so handleInput must set it again.
		switch (this.scrollState) {
			case 1:
				if (this.scrollOffset > 0) {
					this.scrollOffset -= 4;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
				}

				this.scrollState = 0;
				break;
			case 2:
				if (this.scrollOffset < maxScroll) {
					this.scrollOffset += 4;
					if (this.scrollOffset > maxScroll) {
						this.scrollOffset = maxScroll;
					}
				}

				this.scrollState = 0;
		}

	}

	/**
	 * Centers a titled, shaded panel vertically between header and bottom bar and draws each
	 * wrapped line centered on x = 88 (anchor 17 is HCENTER | TOP). The panel height reserves font
	 * height + 2 per line plus 12 pixels of padding.
	 */
	private void drawTextPanel(Graphics g) {
		int top = headerHeight;
		int panelHeight;
		// Free space is split evenly: with headerHeight 30, 5 lines of a 10-pixel font and a
		// 20-pixel bar, the panel is 5 × 12 + 12 = 72 high and y = 30 + (168 - 92) / 2 = 68.
		int y = top + (220 - top - 22 - ((panelHeight = this.textLines.size() * (BitmapFont.whiteFont.height + 2) + 12) + getTitleHeight())) / 2;
		int barHeight = drawHeader(g, 3, y, 170);
		drawCenteredText(g, this.title, 3, y, 170);
		int boxY = y + barHeight;
		fillShaded(g, 3, boxY, 170, panelHeight, true);
		g.setColor(5570560);
		g.drawRect(3, boxY - 1, 169, panelHeight);
		g.drawRect(4, boxY - 1, 167, panelHeight - 1);
		g.setClip(0, 0, 176, 220);
		boxY += 6;

		for (int index = 0; index < this.textLines.size(); ++index) {
			String line = (String) this.textLines.elementAt(index);
			BitmapFont.whiteFont.drawString(line, 88, boxY, g, 17);
			boxY += BitmapFont.whiteFont.height + 3;
		}

	}

	/**
	 * Adds a choice shown with label and the options to cycle through; selected must be a valid
	 * index into options. Requires mode 5.
	 */
	public final void addChoice(String label, String[] options, int selected) {
		this.optionArrays.addElement(options);
		int[] selection = new int[]{selected};
		this.optionSelections.addElement(selection);
		this.optionLabels.addElement(label);
	}

	/**
	 * Returns the current option index of the choice at index, counted in the order choices were
	 * added.
	 */
	public final int getChoice(int index) {
		return ((int[]) this.optionSelections.elementAt(index))[0];
	}

	/**
	 * Stacks one block per choice, each a header bar with the label over a shaded box with the
	 * current option, centered vertically with 12-pixel gaps; the focused choice gets arrows on
	 * both sides of its value.
	 */
	private void drawOptionList(Graphics g) {
		int top = headerHeight;
		if (this.title != null) {
			top += this.drawTitleBar(g);
		}

		int blockHeight;
		// Each block is the font height + 8 plus the bar height. With top 30 and three 40-pixel
		// blocks, the stack is 3 × 40 + 2 × 12 = 144 high and starts at 30 + (168 - 144) / 2 = 42.
		int y = top + (220 - top - 22 - ((blockHeight = BitmapFont.whiteFont.height + 8 + getTitleHeight()) * this.optionArrays.size() + 12 * (this.optionArrays.size() - 1))) / 2;
		Image leftArrow = ResourceStore.getImage(45);
		Image rightArrow = ResourceStore.getImage(46);
		int maxTextWidth = 162 - leftArrow.getWidth() - rightArrow.getWidth();

		for (int index = 0; index < this.optionArrays.size(); ++index) {
			String label = (String) this.optionLabels.elementAt(index);
			int barHeight = drawHeader(g, 3, y, 170);
			drawCenteredText(g, label, 3, y, 170);
			int boxY = y + barHeight;
			int boxHeight = blockHeight - barHeight;
			fillShaded(g, 3, boxY, 170, boxHeight, true);
			g.setColor(5570560);
			g.drawRect(3, boxY - 1, 169, boxHeight);
			g.drawRect(4, boxY - 1, 167, boxHeight - 1);
			g.setClip(0, 0, 176, 220);
			// The stored selection must be a valid index into its options array, because addChoice
			// does not check the initial value.
			String value = ((String[]) this.optionArrays.elementAt(index))[((int[]) this.optionSelections.elementAt(index))[0]];
			int valueWidth;
			// Arrows are placed using the value width clamped to the text area, so they stay
			// outside it while a long value scrolls.
			if ((valueWidth = BitmapFont.whiteFont.stringWidth(value)) > maxTextWidth) {
				valueWidth = maxTextWidth;
			}

			drawScrollingText(g, value, (176 - maxTextWidth) / 2, boxY + 2 - 2, maxTextWidth, BitmapFont.whiteFont);
			if (this.optionIndex == index) {
				g.setClip(0, 0, 176, 220);
				g.drawImage(leftArrow, (176 - valueWidth) / 2 - 2 - leftArrow.getWidth(), boxY - 3 + (BitmapFont.whiteFont.height + leftArrow.getHeight()) / 2, 20);
				g.drawImage(rightArrow, (valueWidth + 176) / 2 + 2 - 1, boxY - 3 + (BitmapFont.whiteFont.height + leftArrow.getHeight()) / 2, 20);
			}

			// The next block begins after this box and a 12-pixel gap.
			y = boxY + (blockHeight - barHeight + 12);
		}

	}

	/**
	 * Mode 6 layout. If text lines exist, the first becomes the caption of a panel and the rest
	 * are centered inside it; the rows follow below without the arrows and windowing of modes 0
	 * and 3, so every row is drawn whether or not it fits.
	 */
	private void drawTextMenu(Graphics g) {
		int top = headerHeight;
		if (this.title != null) {
			top += this.drawTitleBar(g);
		}

		if (this.textLines != null) {
			int bodyHeight = (this.textLines.size() - 1) * BitmapFont.smallWhiteFont.height + 6 + 6;
			drawPanel(g, (String) this.textLines.elementAt(0), null, 12, top, 152, ResourceStore.getImage(33).getHeight() + bodyHeight);
			g.setClip(0, 0, 176, 220);
			top += ResourceStore.getImage(33).getHeight() + 6;
			int line = 0;

			while (true) {
				++line;
				if (line >= this.textLines.size()) {
					break;
				}

				// (176 - width) >> 1 centers each line; the subtraction binds before the shift.
				BitmapFont.whiteFont.drawString((String) this.textLines.elementAt(line), 176 - BitmapFont.whiteFont.stringWidth((String) this.textLines.elementAt(line)) >> 1, top, g);
				top += 6 + BitmapFont.whiteFont.height;
			}

			top += 12;
		}

		for (int index = 0; index < this.items.size(); ++index) {
			int[] flags = (int[]) this.itemFlags.elementAt(index);
			this.drawRow(g, top, index == this.selectedIndex, flags);
			String text = (String) this.items.elementAt(index);
			BitmapFont font = index == this.selectedIndex ? BitmapFont.smallDarkFont : BitmapFont.smallWhiteFont;
			font.drawString(text, 88 - font.stringWidth(text) / 2, top + (itemHeight - BitmapFont.smallWhiteFont.height) / 2 + 1, g);
			top += itemHeight + 3;
		}

	}

	/**
	 * Draws the background, the content of the current mode and finally the two soft-key labels.
	 * It also advances per-frame state (first visible row, arrow nudge, scroll step), so the
	 * animation speed follows how often it is called.
	 */
	public final void draw(Graphics g) {
		drawBackground(g, true);
		switch (this.mode) {
			case 0:
			case 3: {
				int top = headerHeight;
				if (this.title != null) {
					top += this.drawTitleBar(g);
				}

				// Space left for rows after the title, the bottom bar and two rows of reserve;
				// visibleRows is how many whole rows fit in it.
				int rowSpace = 220 - (top + 22 + (itemHeight + 3 << 1));
				int visibleRows = rowSpace / (itemHeight + 3);
				if (this.mode == 3 && visibleRows > this.items.size()) {
					// Mode 3 centers a list that fits entirely by adding half the slack below the
					// rows to top.
					top += (220 - top - 22 - 3 - this.items.size() * (itemHeight + 3)) / 2;
				}

				// Moves one row per frame toward keeping the selection visible, so a jump through
				// setSelectedId scrolls over several frames.
				if (visibleRows + this.firstVisibleIndex < this.selectedIndex) {
					this.firstVisibleIndex += 1;
				}

				if (this.firstVisibleIndex > this.selectedIndex) {
					this.firstVisibleIndex -= 1;
				}

				// Advances the nudge 1→2→3→4→0 or -1→-2→-3→-4→0; Java's % keeps the sign, and -5 %
				// -5 is 0.
				if (this.scrollDirection > 0) {
					this.scrollDirection = (this.scrollDirection + 1) % 5;
				}

				if (this.scrollDirection < 0) {
					this.scrollDirection = (this.scrollDirection - 1) % -5;
				}

				// scroll arrows when not all items fit
				if (visibleRows < this.items.size()) {
					Sprite arrow = new Sprite(ResourceStore.getImage(40));
					int arrowWidth = arrow.getWidth();
					// The first row shows only the unrotated arrow, the last row only the
					// 180-degree one (transform 3), and rows in between show both; each arrow
					// bounces by the nudge of its own direction.
					if (this.selectedIndex == 0) {
						arrow.setTransform(0);
						arrow.setPosition(88 - arrowWidth - arrowWidth / 2, (this.scrollDirection < 0 ? -this.scrollDirection : 0) + 220 - 22 - 12 - itemHeight / 2);
						arrow.paint(g);
					} else if (this.selectedIndex != 0 && this.selectedIndex != this.items.size() - 1) {
						arrow.setTransform(0);
						arrow.setPosition(88 - arrowWidth - arrowWidth / 2, (this.scrollDirection < 0 ? -this.scrollDirection : 0) + 220 - 22 - 12 - itemHeight / 2);
						arrow.paint(g);
						arrow.setTransform(3);
						arrow.setPosition(88 + arrowWidth / 2, (this.scrollDirection > 0 ? -this.scrollDirection : 0) + 220 - 22 - 12 - itemHeight / 2);
						arrow.paint(g);
					} else if (this.selectedIndex == this.items.size() - 1) {
						arrow.setTransform(3);
						arrow.setPosition(88 + arrowWidth / 2, (this.scrollDirection > 0 ? -this.scrollDirection : 0) + 220 - 22 - 12 - itemHeight / 2);
						arrow.paint(g);
					}
				}

				for (int index = this.firstVisibleIndex; index < this.items.size(); ++index) {
					int[] flags = (int[]) this.itemFlags.elementAt(index);
					this.drawRow(g, top, index == this.selectedIndex, flags);
					String text = (String) this.items.elementAt(index);
					BitmapFont font;
					if (flags[1] == 1) {
						font = index == this.selectedIndex ? BitmapFont.smallDarkFont : BitmapFont.smallOrangeFont;
					} else {
						font = index == this.selectedIndex ? BitmapFont.smallDarkFont : BitmapFont.smallWhiteFont;
					}

					font.drawString(text, 88 - font.stringWidth(text) / 2, top + (itemHeight - BitmapFont.smallWhiteFont.height) / 2 + 1, g);
					// Stops before the next row would run into the bottom area.
					if ((top += itemHeight + 3) > 198 - (itemHeight - 3 << 1)) {
						break;
					}
				}
				break;
			}
			case 1: {
				int top = headerHeight;
				if (this.title != null) {
					top += this.drawTitleBar(g);
				}

				int boxTop = top;
				top += 4;
				int boxHeight;
				// visibleHeight leaves 6 pixels of the box as padding; maxScroll is how far the
				// text exceeds it, zero when it fits.
				int visibleHeight = (boxHeight = 220 - boxTop - 22 - (buttonPadding << 1)) - 6;
				int textHeight;
				int maxScroll = (textHeight = this.textLines.size() * (BitmapFont.whiteFont.height + 2)) < visibleHeight ? 0 : textHeight - visibleHeight;
				fillShaded(g, 11, boxTop, 154, boxHeight, true);
				g.setClip(0, 0, 176, 220);
				g.setColor(5570560);
				g.drawRect(11, boxTop, 154, boxHeight);
				g.drawRect(10, boxTop - 1, 156, boxHeight + 2);
				if (maxScroll > 0) {
					g.setColor(5570560);
					g.drawRect(165, boxTop, 6, boxHeight);
					g.drawRect(165, boxTop - 1, 7, boxHeight + 2);
					g.setColor(16777215);
					g.fillRect(167, boxTop + 1, 4, boxHeight - 1);
					int thumbOffset = maxScroll > 0 ? (boxHeight - 3 - 32) * this.scrollOffset / maxScroll : 0;
					g.setColor(5570560);
					g.fillRect(168, boxTop + 2 + thumbOffset, 2, 32);
				}

				int lineHeight = BitmapFont.whiteFont.height + 2;
				int rowCount = visibleHeight / lineHeight + 2;
				int firstLine = this.scrollOffset / lineHeight;
				int lineOffset = this.scrollOffset % lineHeight;
				g.setClip(14, top - 2, 154, visibleHeight + 2 - 1);

				for (int row = 0; row < rowCount && row + firstLine < this.textLines.size(); ++row) {
					String line = (String) this.textLines.elementAt(row + firstLine);
					BitmapFont.whiteFont.drawString(line, 14, top - lineOffset + row * lineHeight, g);
				}

				g.setClip(0, 0, 176, 220);
				// The same one-step scroll as in drawEntries, bounded by the text's own maxScroll.
				switch (this.scrollState) {
					case 1:
						if (this.scrollOffset > 0) {
							this.scrollOffset -= 4;
							if (this.scrollOffset < 0) {
								this.scrollOffset = 0;
							}
						}

						this.scrollState = 0;
						break;
					case 2:
						if (this.scrollOffset < maxScroll) {
							this.scrollOffset += 4;
							if (this.scrollOffset > maxScroll) {
								this.scrollOffset = maxScroll;
							}
						}

						this.scrollState = 0;
				}
				break;
			}
			case 2:
				this.drawEntries(g);
				break;
			case 4:
				this.drawTextPanel(g);
				break;
			case 5:
				this.drawOptionList(g);
				break;
			case 6:
				this.drawTextMenu(g);
				break;
			default:
				break;
		}

		g.setClip(0, 0, 176, 220);
		// Soft-key labels sit buttonPadding from the bottom corners; the right one is aligned to
		// the right edge by its width.
		if (this.leftLabel != null) {
			BitmapFont.smallWhiteFont.drawString(this.leftLabel, buttonPadding, 220 - buttonPadding - BitmapFont.smallWhiteFont.height, g);
		}

		if (this.rightLabel != null) {
			int labelWidth = BitmapFont.smallWhiteFont.stringWidth(this.rightLabel);
			BitmapFont.smallWhiteFont.drawString(this.rightLabel, 176 - buttonPadding - labelWidth, 220 - buttonPadding - BitmapFont.smallWhiteFont.height, g);
		}

	}

	/**
	 * Draws a 135-pixel frame at x = 20 and a fill clipped to value × 133 / max pixels from x =
	 * 21, one pixel lower; max must not be zero. Example: value 50 of 100 gives a 66-pixel fill.
	 * With showLabel, AppState.statusText is drawn above the bar at x = 10.
	 */
	public static void drawProgress(Graphics g, int x, int y, int value, int max, boolean showLabel) {
		Image frameLeft = ResourceStore.getImage(23);
		Image frameMiddle = ResourceStore.getImage(24);
		Image frameRight = ResourceStore.getImage(25);
		g.drawImage(frameLeft, 20, y, 20);
		int frameX = 20 + frameLeft.getWidth();
		int frameEnd = frameX + 135 - frameLeft.getWidth() - frameRight.getWidth();
		g.setClip(frameX, y, frameEnd - frameX, frameMiddle.getHeight());

		while (frameX < frameEnd) {
			g.drawImage(frameMiddle, frameX, y, 20);
			frameX += frameMiddle.getWidth();
		}

		g.setClip(0, 0, 176, 220);
		g.drawImage(frameRight, frameEnd, y, 20);
		++y;
		int fillWidth = value * 133 / max;
		g.setClip(21, 0, fillWidth, 220);
		Image fillLeft = ResourceStore.getImage(26);
		Image fillMiddle = ResourceStore.getImage(27);
		Image fillRight = ResourceStore.getImage(28);
		g.drawImage(fillLeft, 21, y, 20);
		int fillX = 21 + fillLeft.getWidth();
		int fillEnd = fillX + 133 - fillLeft.getWidth() - fillRight.getWidth();
		// The fill's right cap is placed at the fill end rather than the full width, so a partial
		// bar still ends with its cap.
		if (fillEnd > fillWidth + 21) {
			fillEnd = fillWidth + 21;
		}

		g.setClip(fillX, y, fillEnd - fillX, fillMiddle.getHeight());

		while (fillX < fillEnd) {
			g.drawImage(fillMiddle, fillX, y, 20);
			fillX += fillMiddle.getWidth();
		}

		g.setClip(21, 0, fillWidth, 220);
		g.drawImage(fillRight, fillEnd, y, 20);
		g.setClip(0, 0, 176, 220);
		if (BitmapFont.smallWhiteFont != null && showLabel) {
			int labelY = y - (6 + BitmapFont.smallWhiteFont.height - 1);
			BitmapFont.smallDarkFont.drawString(AppState.statusText, 10, labelY, g);
		}

	}

	/**
	 * Fills the shared particle array with 64 triangle particles. x is taken modulo 352, twice the
	 * screen width, because the projection subtracts 176; y starts above the view, and each
	 * particle gets a drift from % 3 - 1, a fall speed from % 16 + 32, a depth, and a color from
	 * ImageEncoder.shiftHsv.
	 */
	public static void initTriangles() {
		int index = (stars = new int[starCount][6]).length;

		while (index-- > 0) {
			int[] star;
			(star = stars[index])[0] = ImageEncoder.nextRandom() % 352;
			star[1] = ImageEncoder.nextRandom() % 3 - 1;
			star[2] = -220 - (ImageEncoder.nextRandom() % 220 << 1);
			star[3] = ImageEncoder.nextRandom() % 16 + 32;
			star[4] = ImageEncoder.nextRandom() % 1024 / 2 + 64;
			star[5] = ImageEncoder.shiftHsv(16711680, ImageEncoder.nextRandom() % 1400, 0, 0);
		}

	}

	/**
	 * Refills the same array with 32 flakes in plain screen coordinates. Slot 4 stays zero because
	 * drawSnowflakes does not project, so drawTriangles, which divides by that slot, must only run
	 * after initTriangles.
	 */
	public static void initSnowflakes() {
		int index = (stars = new int[smallStarCount][6]).length;

		while (index-- > 0) {
			int[] flake;
			(flake = stars[index])[0] = ImageEncoder.nextRandom() % 186 - 5;
			flake[1] = ImageEncoder.nextRandom() % 3 - 1;
			flake[2] = -ImageEncoder.nextRandom() % 220;
			flake[3] = ImageEncoder.nextRandom() % 3 + 2;
			flake[5] = ImageEncoder.shiftHsv(16711680, ImageEncoder.nextRandom() % 1400, 0, 0);
		}

	}

	/**
	 * Drops the particles, after which both draw methods return at once.
	 */
	public static void clearStars() {
		stars = null;
	}

	/**
	 * Moves each particle, respawns it at y = -220 once it passes 220 or its depth reaches 128,
	 * and draws it as two triangles projected by dividing by depth. Depth falls faster as
	 * Palette.playerCar.speed nears maxSpeed: at full speed by (maxSpeed << 10) / 32 / maxSpeed =
	 * 32 per frame; maxSpeed must not be zero.
	 */
	public static void drawTriangles(Graphics g) {
		if (stars == null) {
			return;
		}

		int index = stars.length;

		while (index-- > 0) {
			int[] star = stars[index];
			star[0] += star[1];
			star[2] += star[3];
			// depth shrinks with the current object's speed
			star[4] -= (Palette.playerCar.speed << 10) / 32 / Palette.playerCar.maxSpeed;
			if (star[2] > 220 || star[4] <= 128) {
				star[0] = ImageEncoder.nextRandom() % 352;
				star[1] = ImageEncoder.nextRandom() % 3 - 1;
				star[2] = -220;
				star[3] = ImageEncoder.nextRandom() % 16 + 32;
				star[4] = ImageEncoder.nextRandom() % 1024 / 2 + 64;
				star[5] = ImageEncoder.shiftHsv(16728128, ImageEncoder.nextRandom() % 1400, 0, 0);
			}

			g.setColor(star[5]);
			// perspective projection around the screen point (88, 132)
			int centerX = 88 + (star[0] - 176 << 7) / star[4];
			int centerY = 132 + (star[2] << 7) / star[4];
			int spanA;
			// Each span is a 0-7-0 triangle wave of y with period 15; 10 folds to 14 - 10 = 4. The
			// four phase-shifted spans make the shape change as it falls.
			if ((spanA = star[2] / 2 % 15) > 7) {
				spanA = 14 - spanA;
			}

			int projectedA = (spanA << 7) / star[4];
			int spanB;
			if ((spanB = (star[2] / 2 + 4) % 15) > 7) {
				spanB = 14 - spanB;
			}

			int projectedB = (spanB << 7) / star[4];
			int spanC;
			if ((spanC = (star[2] / 4 + 8) % 15) > 7) {
				spanC = 14 - spanC;
			}

			int projectedC = (spanC << 7) / star[4];
			int spanD;
			if ((spanD = (star[2] / 4 + 12) % 15) > 7) {
				spanD = 14 - spanD;
			}

			int projectedD = (spanD << 7) / star[4];
			// The two triangles share two corners and together form one four-cornered shape.
			g.fillTriangle(centerX - projectedA, centerY - projectedB, centerX - projectedC, centerY + projectedD, centerX + projectedB, centerY + projectedA);
			g.fillTriangle(centerX - projectedA, centerY - projectedB, centerX + projectedC, centerY - projectedD, centerX + projectedB, centerY + projectedA);
		}

	}

	/**
	 * Draws the same changing shape as drawTriangles without projection, in screen pixels with
	 * spans of up to 7; a flake respawns at y = -5 when it drifts outside x -5 to 181 or falls
	 * past 220.
	 */
	public static void drawSnowflakes(Graphics g) {
		if (stars == null) {
			return;
		}

		g.setClip(0, 0, 176, 220);
		int index = stars.length;

		while (index-- > 0) {
			int[] flake = stars[index];
			flake[0] += flake[1];
			flake[2] += flake[3];
			if (flake[0] < -5 || flake[0] > 181 || flake[2] > 220) {
				flake[0] = ImageEncoder.nextRandom() % 186 - 5;
				flake[1] = ImageEncoder.nextRandom() % 3 - 1;
				flake[2] = -5;
				flake[3] = ImageEncoder.nextRandom() % 3 + 2;
				flake[5] = ImageEncoder.shiftHsv(16728128, ImageEncoder.nextRandom() % 1400, 0, 0);
			}

			g.setColor(flake[5]);
			int x = flake[0];
			int y = flake[2];
			int spanA;
			if ((spanA = flake[2] / 2 % 15) > 7) {
				spanA = 14 - spanA;
			}

			int spanB;
			if ((spanB = (flake[2] / 2 + 4) % 15) > 7) {
				spanB = 14 - spanB;
			}

			int spanC;
			if ((spanC = (flake[2] / 4 + 8) % 15) > 7) {
				spanC = 14 - spanC;
			}

			int spanD;
			if ((spanD = (flake[2] / 4 + 12) % 15) > 7) {
				spanD = 14 - spanD;
			}

			g.fillTriangle(x - spanA, y - spanB, x - spanC, y + spanD, x + spanB, y + spanA);
			g.fillTriangle(x - spanA, y - spanB, x + spanC, y - spanD, x + spanB, y + spanA);
		}

	}
}
