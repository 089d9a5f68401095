/*
 * Runs a menu system built from nested Vectors, with all state held in static fields so only one
 * menu is live at a time. Each menu is a Vector whose element 0 is an int header (mode, saved
 * selection, first row y, row height, page-step actions) and whose element 1 is a list of entries;
 * each entry is a Vector whose element 0 is an info array holding type, id, flags, a frame counter
 * and type-specific fields. show queues a menu in next and sets a transition counter;
 * drawTransition, called every frame, counts it down, calls enterScreen to swap next into current,
 * and otherwise lets MenuScreen tick and draws current. drawScreen both paints entries and
 * advances their counters, so highlight sliding, frame animation and the settled flag only move
 * while frames are drawn. handleKey and handleTouch turn input into option changes, paging through
 * movePage, and MenuScreen.handleAction calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuController
	implements Config {

	/**
	 * Number of fade levels on each side of a fade transition; fadeFrames holds steps + 1 rows.
	 */
	private static int steps = 10;
	/**
	 * First six values are the info array lengths for entry types 0 to 5; the next six are each
	 * type's default flags, read at index type + 6. Bit 1 means enabled, bits 1 and 2 together
	 * make the entry take a row for the highlight bar, and bit 4 shows the bar when the entry is
	 * selected.
	 */
	private static final int[] entrySizes = {
		6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3, 
	};

	/**
	 * Menu on screen; next is the menu queued by show and taken over by enterScreen, after which
	 * next is null again.
	 */
	static Vector current;
	static Vector next;

	/**
	 * Copied from header[0] on entry: 0 is a list menu with selection, paging and animated rows; 1
	 * draws only type 0 graphics and reacts just to FIRE or key -6.
	 */
	private static int mode;
	private static int[] header;
	private static Vector items;

	/**
	 * Id of the selected entry of current; show writes it back to header[1] so a revisited list
	 * menu restores it.
	 */
	public static int selected;
	/**
	 * Whether the bar was drawn last frame; if not, a new target makes the bar jump instead of
	 * slide.
	 */
	private static boolean wasHighlighted;
	private static boolean settled;

	/**
	 * True on the first frame of a two-frame type 0 transition; drawScreen then hides the bar and
	 * shows frame 0 of every animated row.
	 */
	static boolean animating;

	/**
	 * 240x320 snapshot of a screen that fade frames are drawn over; created on first use and
	 * reused.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	/**
	 * Rows of 480 black ARGB pixels (two 240-pixel lines), row 0 opaque and each later row more
	 * transparent.
	 */
	private static int[] fadeFrames;

	/**
	 * 0 is a two-frame cut, 1 a fade through black, 2 and 4 switch on the next frame. It keeps its
	 * value for later show calls.
	 */
	private static int transitionType;

	/**
	 * Frames left in the running transition. It reaches 0 when a transition ends and is set to -1
	 * once the idle hook in drawTransition has run.
	 */
	private static int transitionCounter;

	/**
	 * Number of enabled rows shown at once. At 127, rebuildPages pages only menus with more than
	 * 127 enabled rows.
	 */
	private static byte pageSize = 127;
	private static byte pageIndex = 0;
	private static boolean paged = false;
	/**
	 * One {shown flag, id} pair for each enabled type 2 row of current, in list order; rebuilt on
	 * every menu entry.
	 */
	private static Vector pageItems = new Vector();
	/**
	 * Last page index of each of the 23 menus in MenuScreen.menus, so a menu reopens on the page
	 * it was left at.
	 */
	private static byte[] savedPages = new byte[23];

	/**
	 * Renders the current screen into buffer and builds fadeFrames once. It acts only for fade
	 * transitions, and drawTransition calls it for both the outgoing and the incoming screen.
	 */
	private static void prepareFade() {
		if (transitionType == 1) {
			if (bufferGraphics == null) {
				bufferGraphics
					= (buffer = Image.createImage(240, 320)).getGraphics();
			}
			drawScreen(bufferGraphics);
			if (fadeFrames == null) {
				int i;
				fadeFrames = new int[480 * (steps + 1)];
				// Row r gets alpha 255 * (steps + 1 - r) / (steps + 1) in the top byte; with steps
				// 10, row 0 is 255, row 5 is 139 and row 10 is 23.
				for (i = steps + 1; --i >= 0;) {
					for (int k = 480; --k >= 0;) {
						fadeFrames[480 * (steps - i) + k]
							= 255 * (i + 1) / (steps + 1) << 0x18;
					}
				}
			}
		}
	}

	/**
	 * Advances one frame of any running transition; when none is running and nothing is queued, it
	 * ticks and draws current. For type 0 a counter of 2 shows the old screen one more frame and
	 * enters the new one on the next frame.
	 */
	static void drawTransition(final Graphics graphics) {
		if (transitionCounter > 0 || next != null) {
			switch (transitionType) {
				case 0:
				{
					if (!(animating = --transitionCounter > 0)) {
						enterScreen();
					}
					drawScreen(graphics);
					break;
				}
				case 1:
				{
					// First frame of a fade between two menus (counter 22 when steps is 10):
					// snapshot the outgoing screen before anything changes.
					if (transitionCounter == (steps << 1) + 3 - 1) {
						prepareFade();
					}
					// With a counter of 22 the frames give i = 10, 9, ..., 0, then 1 to 10 after
					// the switch, then 11. The outgoing screen darkens to opaque black and the new
					// one lightens back; i of 11 draws no overlay.
					int i = steps + 1 - --transitionCounter;
					// Midpoint: current becomes next and buffer is refreshed with the new screen,
					// so the rest of the fade draws it.
					if (transitionCounter == steps) {
						enterScreen();
						prepareFade();
					}
					i = (i < 0 ? -1 : 1) * i;
					graphics.drawImage(buffer, 0, 0, 0);
					if (i < steps + 1) {
						int j = 0;
						do {
							// One 240x2 row of fadeFrames is tiled down the whole 320-pixel height
							// in two-line strips.
							graphics.drawRGB(fadeFrames, i * 480, 240, 0, j, 240, 2, true);
						} while ((j += 2) < 320);
					}
					break;
				}
				case 2:
				{
					enterScreen();
					transitionCounter = 0;
					drawScreen(graphics);
					break;
				}
				case 4:
				{
					transitionCounter = 0;
					enterScreen();
					drawScreen(graphics);
				}
			}
		} else {
			// Runs once after each transition ends: on a mode 1 screen it sends action 5 to
			// MenuScreen, then the counter goes to -1 so the call is not repeated.
			if (transitionCounter == 0) {
				if (mode == 1) {
					MenuScreen.handleAction(5, current, -1);
				}
				transitionCounter--;
			}
			MenuScreen.onTick(current);
			drawScreen(graphics);
		}
	}

	/**
	 * With null graphics nothing is painted, but every entry counter and the highlight state still
	 * advance, which enterScreen uses as a layout pass. j walks down the rows by header[3] for
	 * each row-type entry drawn.
	 */
	private static void drawScreen(final Graphics graphics) {
		if (current != null) {
			Graphics graphics2;
			if ((graphics2 = graphics) != null) {
				graphics2.setClip(0, 0, 240, 320);
			}
			int j;
			switch (mode) {
				case 0:
				{
					j = header[2];
				}

				{
					for (int i = -1; ++i < items.size();) {
						Vector entry;
						int[] info;
						if (((info = (int[])(entry = (Vector) items.elementAt(i)).
							elementAt(0))[2] & 1) != 0) {
							int k = info[3];
							switch (info[0]) {
								case 0:
								{
									drawItems(graphics2, (Vector) entry.elementAt(1), info[4], info[5]);
									break;
								}
								case 1:
								{
									// While the old screen is held during a cut, the bar is
									// neither drawn nor moved.
									if (animating) {
										break;
									}
									Vector vector = current;
									int selectedId = selected;
									Vector children = (Vector) vector.elementAt(1);
									int[] menuInfo;
									int highlightY = (menuInfo = (int[]) vector.elementAt(0))[2];
									// The bar target is header[2] plus header[3] for every entry
									// before the selected one whose flags have bits 1 and 2 set.
									// With header[2] 100 and rows of 40, the third such entry
									// gives 180.
									for (int index = -1; ++index < children.size();) {
										int[] childInfo;
										if ((childInfo = (int[]) ((Vector) children.elementAt(index))
											.elementAt(0))[1] == selectedId) {
											break;
										}
										if ((~childInfo[2] & 3) == 0) {
											highlightY += menuInfo[3];
										}
									}
									int target = highlightY;
									// Position while sliding: k counts down from info[8] to 0,
									// moving from info[7] to info[5]. With start 100, target 180
									// and info[8] 4, k 4, 2 and 0 give 100, 140 and 180.
									highlightY = info[5] - (info[5] - info[7]) * k / info[8];
									if (info[5] != target) {
										// A new target restarts the slide from wherever the bar is
										// now, or jumps straight there if the bar was hidden last
										// frame.
										k = wasHighlighted ? info[8] : 0;
										info[5] = target;
										info[7] = highlightY;
										highlightY = target - (target - highlightY) * k / info[8];
									}
									// The bar is drawn only while the selected entry has flag 4.
									if (wasHighlighted = (getCurrentEntry()[2] & 4) != 0) {
										drawItems(graphics2, (Vector) entry.elementAt(1), 0, highlightY);
									}
									// settled is true only once the bar has come to rest, and movePage
									// ignores FIRE until then.
									settled = k == 0;
									if (k > 0) {
										k--;
									}
									break;
								}
								case 2:
				{
					Vector[] vectors = (Vector[]) entry.elementAt(2);
					// Animated row: while the selected row is settled, k climbs to info[4] - 1
					// (the last frame); otherwise it falls back toward frame 0. The frame index is
					// clamped to the array.
					drawItems(graphics2, vectors[animating ? 0 : (k < vectors.length ? k : vectors.length - 1)], 0, j);
					drawItems(graphics2, (Vector) entry.elementAt(1), 0, j);
					if (selected == info[1]) {
						if (settled) {
											if (k < info[4] - 1) {
												k++;
											}
										} else if (k > 0) {
											k--;
										}
									} else if (k > 0) {
										k--;
									}
									j += header[3];
									break;
								}
								case 3:
				{
					// Toggle row: info[4] picks elements 3 and 1 when nonzero, else 4 and 2;
					// movePage flips it on FIRE.
					int checked = info[4] != 0 ? 1 : 0;
					drawItems(graphics2, (Vector) entry.elementAt(checked != 0 ? 3 : 4), 0, j);
					drawItems(graphics2, (Vector) entry.elementAt(checked != 0 ? 1 : 2), 0, j);
					if (selected == info[1]) {
						if (k < info[4] - 1) {
											k++;
										}
									} else if (k > 0) {
										k--;
									}
									j += header[3];
									break;
								}
								case 4:
				{
					int value = info[4];
					drawItems(graphics2, (Vector) entry.elementAt(1), 0, j);
					// Slider knob x = value * info[6] / (info[5] - 1); with track width 90, 10
					// values and value 3 it sits 30 pixels in.
					drawItems(graphics2, (Vector) entry.elementAt(2), value * info[6] / (info[5] - 1), j);
					if (selected == info[1]) {
										if (k < info[4] - 1) {
											k++;
										}
									} else if (k > 0) {
										k--;
									}
									j += header[3];
									break;
								}
								case 5:
				{
					// Blink: k rises every frame, and while selected the entry is hidden whenever
					// bit 2 of k is set, so it shows for two frames and hides for two. It is drawn
					// at 0,0 and takes no row.
					if (selected != info[1]
										|| (k & 2) == 0) {
										drawItems(graphics2, (Vector) entry.elementAt(1), 0, 0);
									}
									k++;
                                                                }
															}
						info[3] = k;
						}
					}
					break;
				}
				case 1:
				{
					// Mode 1 screens draw only their enabled type 0 graphics, with no counters to
					// advance.
					for (int i = -1; ++i < items.size();) {
						Vector entry;
						int[] info;
						if (((info = (int[])(entry = (Vector) items.elementAt(i)).
							elementAt(0))[2] & 1) != 0 && info[0] == 0) {
							drawItems(graphics2, (Vector) entry.elementAt(1), info[4], info[5]);
						}
					}
				}

			}
		}
	}

	/**
	 * Ignores input until any transition has finished. Several screens are handled first, and many
	 * of those paths do not return, so the key still reaches the soft-key test and the mode-based
	 * handling at the end.
	 */
	static void handleKey(final int keyCode, final int action) {
		if (transitionCounter <= 0) {
			// Cycles MenuScreen.selectedRow through 0 to 5 with wrap-around, e.g. LEFT from 0
			// gives 5.
			if (current == MenuScreen.menus[18] && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
				if (action == Canvas.LEFT) {
					MenuScreen.selectedRow = MenuScreen.selectedRow > 0 ? --MenuScreen.selectedRow : 5;
				}
				if (action == Canvas.RIGHT) {
					MenuScreen.selectedRow = MenuScreen.selectedRow < 5 ? ++MenuScreen.selectedRow : 0;
				}
				System.currentTimeMillis();
				return;
			}
			// The name-entry screen passes every key except codes -7 and -6 to App.nameEntry.
			if (current == MenuScreen.menus[15] && keyCode != -7 && keyCode != -6) {
				App.nameEntry.handleAction(action);
				return;
			}
			if (current == MenuScreen.menus[16] && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
				if (action == Canvas.LEFT) {
					// Scrolls a page of visibleRows at a time, never below 0 and never to a
					// position at or past App.rankingCount.
					MenuScreen.scrollPos
						= MenuScreen.scrollPos - MenuScreen.visibleRows > 0
							  ? MenuScreen.scrollPos - MenuScreen.visibleRows : 0;
				}
				if (action == Canvas.RIGHT) {
					// E.g. scrollPos 10, visibleRows 5 and rankingCount 17: RIGHT gives 15, and a
					// second RIGHT stays at 15.
					MenuScreen.scrollPos
						= MenuScreen.scrollPos + MenuScreen.visibleRows < App.rankingCount
							  ? MenuScreen.scrollPos + MenuScreen.visibleRows : MenuScreen.scrollPos;
				}
			}
			// Scrolls help text in 10-pixel steps. DOWN stops once the offset is no longer below
			// helpTextHeight - 215; for a height of 400 the last offset is 190.
			if (current == MenuScreen.menus[11] && (action == Canvas.UP || action == Canvas.DOWN)) {
				if (action == Canvas.UP) {
					MenuScreen.scrollOffset = MenuScreen.scrollOffset > 0 ? MenuScreen.scrollOffset - 10 : 0;
				}
				if (action == Canvas.DOWN) {
					MenuScreen.scrollOffset
						= (MenuScreen.scrollOffset
							   < MenuScreen.helpTextHeight - 215)
							  ? MenuScreen.scrollOffset + 10 : MenuScreen.scrollOffset;
				}
			}
			// Option menu: lastFocus 0 cycles the sound option and 1 the vibration option, both
			// wrapping and returning at once. Any other focus saves the profile and continues.
			if (current == MenuScreen.menus[1] && (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
				if (MenuScreen.lastFocus == 0L) {
					if (action == Canvas.LEFT) {
						App.soundOption = (byte) (App.soundOption > 0 ? --App.soundOption : soundOptionCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.soundOption = App.soundOption < soundOptionCount - 1 ? ++App.soundOption : 0;
					}
					// Switches sound through App.selectSound according to the text id of the newly
					// chosen option.
					if (soundOptionTextIds[App.soundOption] == 131) {
						App.selectSound(false);
					}
					if (soundOptionTextIds[App.soundOption] == 130) {
						App.selectSound(true);
					}
					return;
				}
				if (MenuScreen.lastFocus == 1L) {
					if (action == Canvas.LEFT) {
						App.vibrationOption = (byte) (App.vibrationOption > 0 ? --App.vibrationOption : vibrationOptionCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.vibrationOption = App.vibrationOption < vibrationOptionCount - 1 ? ++App.vibrationOption : 0;
					}
					// On option text 133 the device vibrates when vibration is currently on,
					// before the setting is applied. Vibration is on only for option 1.
					if (vibrationOptionTextIds[App.vibrationOption] == 133) {
						if (App.app.isVibration()) {
							App.vibrate(500);
						}
					}
					App.app.setVibration(App.vibrationOption == 1);
					return;
				}
				else {
					App.storeUserProfile();
				}
			}
			// Same cycling with save mode at focus 5. Sound and save focus return only for LEFT,
			// RIGHT or FIRE, and vibration only for RIGHT or FIRE. Other keys save the profile and
			// fall through to movePage.
			if (current == MenuScreen.menus[13]
					&& (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN
						|| action == Canvas.FIRE)) {
				if (MenuScreen.lastFocus == 0L) {
					if (action == Canvas.LEFT) {
						App.soundOption
							= (byte) (App.soundOption > 0
								? --App.soundOption : soundOptionCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.soundOption
							= App.soundOption < soundOptionCount - 1
								  ? ++App.soundOption : 0;
					}
					if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
						if (soundOptionTextIds[App.soundOption] == 131) {
							App.selectSound(false);
						}
						if (soundOptionTextIds[App.soundOption] == 130) {
							App.selectSound(true);
						}
						return;
					}
				}
				if (MenuScreen.lastFocus == 1L) {
					if (action == Canvas.LEFT) {
						App.vibrationOption
							= (byte) (App.vibrationOption > 0
								? --App.vibrationOption : vibrationOptionCount - 1);
						if (vibrationOptionTextIds[App.vibrationOption] == 133) {
							if (App.app.isVibration()) {
								App.vibrate(500);
							}
                                                }
						App.app.setVibration(App.vibrationOption == 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.vibrationOption
							= App.vibrationOption < vibrationOptionCount - 1
								  ? ++App.vibrationOption : 0;
						if (vibrationOptionTextIds[App.vibrationOption] == 133) {
							if (App.app.isVibration()) {
								App.vibrate(500);
							}
                                                }
						App.app.setVibration(App.vibrationOption == 1);
						return;
					}
				}
				if (MenuScreen.lastFocus == 5L) {
					if (action == Canvas.LEFT) {
						App.saveMode
							= (byte) (App.saveMode > 0
								? --App.saveMode : saveModeCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.saveMode
							= App.saveMode < saveModeCount - 1 ? ++App.saveMode : 0;
					}
					if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
						return;
					}
				}
				App.storeUserProfile();
			}
			// Sound focus returns at once; vibration and save-mode changes save the profile and
			// then fall through to the generic handling below.
			if (current == MenuScreen.menus[3]
					&& (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
				if (MenuScreen.lastFocus == 0L) {
					if (action == Canvas.LEFT) {
						App.soundOption
							= (byte) (App.soundOption > 0
								? --App.soundOption : soundOptionCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.soundOption
							= App.soundOption < soundOptionCount - 1 ? ++App.soundOption : 0;
					}
					if (soundOptionTextIds[App.soundOption] == 131) {
						App.selectSound(false);
					}
					if (soundOptionTextIds[App.soundOption] == 130) {
						App.selectSound(true);
					}
					return;
				}
				if (MenuScreen.lastFocus == 1L) {
					if (action == Canvas.LEFT) {
						App.vibrationOption
							= (byte) (App.vibrationOption > 0
								? --App.vibrationOption : vibrationOptionCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.vibrationOption
							= App.vibrationOption < vibrationOptionCount - 1
								? ++App.vibrationOption : 0;
					}
					if (vibrationOptionTextIds[App.vibrationOption] == 133) {
						if (App.app.isVibration()) {
							App.vibrate(500);
						}
					}
					App.app.setVibration(App.vibrationOption == 1);
				}
				if (MenuScreen.lastFocus == 5L) {
					if (action == Canvas.LEFT) {
						App.saveMode
							= (byte) (App.saveMode > 0
								? --App.saveMode : saveModeCount - 1);
					}
					if (action == Canvas.RIGHT || action == Canvas.FIRE) {
						App.saveMode
							= App.saveMode < saveModeCount - 1
								? ++App.saveMode : 0;
					}
				}
				App.storeUserProfile();
			}
			// Slot picker: a 4-column, 3-row grid indexed row * 4 + column, where each arrow wraps
			// within its row or column.
			if (current == MenuScreen.menus[17]) {
				int column = MenuScreen.selectedSlot % 4;
				int row = MenuScreen.selectedSlot / 4;
				if (action == Canvas.UP) {
					int wrapped;
					if (row > 0) {
						row--;
						wrapped = row;
					} else {
						wrapped = 2;
					}
					row = wrapped;
				}
				if (action == Canvas.DOWN) {
					int wrapped;
					if (row < 2) {
						row++;
						wrapped = row;
					} else {
						wrapped = 0;
					}
					row = wrapped;
				}
				if (action == Canvas.LEFT) {
					int wrapped;
					if (column > 0) {
						column--;
						wrapped = column;
					} else {
						wrapped = 3;
					}
					column = wrapped;
				}
				if (action == Canvas.RIGHT) {
					int wrapped;
					if (column < 3) {
						column++;
						wrapped = column;
					} else {
						wrapped = 0;
					}
					column = wrapped;
				}
				// E.g. slot 7 is row 1, column 3; RIGHT wraps to column 0, giving slot 4.
				MenuScreen.selectedSlot = (byte) ((row << 2) + column);
			}
			// Key codes -7 and -11 send action 3 on every screen, even after the screen-specific
			// handling above.
			if (keyCode == -7 || keyCode == -11) {
				MenuScreen.handleAction(3, current, -1);
			}
			else {
				switch (mode) {
					case 0:
					{
						movePage(action);
						break;
					}
					case 1:
					{
						if (keyCode == -6 || action == Canvas.FIRE) {
							MenuScreen.handleAction(2, current, -1);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Page stepping with header[4] and header[5], then LEFT/RIGHT for sliders and FIRE for the
	 * selected entry.
	 */
	private static void movePage(final int action) {
		int[] entry = getCurrentEntry();
		int[] shown;
		int[] hidden;
		// Back one page: the row just before the window is re-enabled and the row at its far end
		// disabled, keeping exactly pageSize rows enabled. The new index is stored in savedPages.
		if (action == header[4] && pageIndex > 0) {
			(shown = (int[]) pageItems.elementAt(pageIndex - 1))[0] = 1;
			setItemEnabled(current, shown[1], true);
			pageItems.setElementAt(shown, pageIndex - 1);
			pageIndex--;
			(hidden = (int[]) pageItems.elementAt(pageIndex
															 + pageSize))[0] = 0;
			setItemEnabled(current, hidden[1], false);
			pageItems.setElementAt(hidden, pageIndex + pageSize);
			savedPages[getCurrentMenuIndex()] = pageIndex;
		}
		// Forward one page: with pageSize 4 and 6 rows at index 0, row 4 is shown, row 0 hidden,
		// and the window becomes 1 to 4.
		if (action == header[5] && pageIndex + pageSize < pageItems.size()) {
			(shown
				 = (int[]) pageItems.elementAt(pageIndex
														 + pageSize))[0] = 1;
			setItemEnabled(current, shown[1], true);
			pageItems.setElementAt(shown, pageIndex + pageSize);
			pageIndex++;
			hidden = (int[]) pageItems.elementAt(pageIndex - 1);
			hidden[0] = 0;
			setItemEnabled(current, hidden[1], false);
			pageItems.setElementAt(hidden, pageIndex - 1);
			savedPages[getCurrentMenuIndex()] = pageIndex;
		}
		switch (action) {
			case Canvas.LEFT:
			case Canvas.RIGHT:
			{
				switch (entry[0]) {
					case 4:
					{
						int j;
						// Slider values stay in 0 to entry[5] - 1. A step past either end is
						// dropped without notifying MenuScreen.
						if ((j = entry[4]
							+ (action == Canvas.LEFT ? -1 : 1)) >= 0 && j < entry[5]) {
							entry[4] = j;
							MenuScreen.handleAction(1, current, selected);
						}
						break;
					}
				}
				break;
			}
			case Canvas.FIRE:
			{
				// FIRE acts only once the highlight bar has stopped. Types 2 and 5 send action 0,
				// and a toggle flips its value and sends action 4.
				if (settled) {
					switch (entry[0]) {
						case 2:
						case 5:
						{
							MenuScreen.handleAction(0, current, selected);
							break;
						}
						case 3:
						{
							entry[4] ^= 1;
							MenuScreen.handleAction(4, current, selected);
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Makes an empty parts container: element 0 is a 5-int header whose type -1 tells addChild to
	 * wrap it. Header slots 1 and 2 are the draw offset used by drawItems, and 3 and 4 get the
	 * bounding size from setupNode.
	 */
	public static Vector createNode() {
		Vector item;
		int[] info;
		(item = new Vector(2)).addElement(info = new int[5]);
		info[0] = -1;
		info[1] = 0;
		info[2] = 0;
		info[3] = 0;
		info[4] = 0;
		return item;
	}

	/**
	 * Appends one type 3 part (painted by MenuScreen.paintScreen with this id) and recomputes the
	 * container size. alignment uses the Graphics anchor bits HCENTER, RIGHT, VCENTER and BOTTOM
	 * to move the given point to the top-left corner.
	 */
	public static void setupNode(final Vector item, final int id, int containerX, int containerY, final int width,
									 final int height, final int alignment) {
		int[] info = new int[9];
		item.addElement(info);
		// E.g. x 120 and width 40 give 100 with HCENTER and 81 with RIGHT; y 300 and height 20
		// with BOTTOM give 281.
		if ((alignment & 1) != 0) {
			containerX -= width >> 1;
		} else if ((alignment & 8) != 0) {
			containerX -= width - 1;
		}
		if ((alignment & 2) != 0) {
			containerY -= height >> 1;
		} else if ((alignment & 0x20) != 0) {
			containerY -= height - 1;
		}
		info[2] = containerX;
		info[3] = containerY;
		info[1] = -1;
		info[0] = 3;
		info[4] = width;
		info[5] = 0;
		info[6] = 0;
		info[7] = width;
		info[8] = height;
		int maxY = 0;
		int maxX = 0;
		int minY = 0;
		int minX = 0;
		// The box starts at the origin, so it always includes 0,0; a lone part at 10,20 sized 30x8
		// gives width 40 and height 28.
		for (int index = item.size(); --index >= 1;) {
			int[] child;
			int childX = (child = (int[]) item.elementAt(index))[2];
			int childY = child[3];
			int childWidth = child[7];
			int childHeight = child[8];
			if (childX < minX) {
				minX = childX;
			}
			if (childX + childWidth > maxX) {
				maxX = childX + childWidth;
			}
			if (childY < minY) {
				minY = childY;
			}
			if (childY + childHeight > maxY) {
				maxY = childY + childHeight;
			}
		}
		int[] first;
		(first = (int[]) item.elementAt(0))[3] = maxX - minX;
		first[4] = maxY - minY;
		info[1] = id;
	}

	/**
	 * Draws the parts of a container, each placed relative to the container position less the
	 * header offset. Part type 0 is an image, 2 a slice of an RGB array, 3 a MenuScreen painter
	 * and 4 a filled rectangle. Nothing happens without graphics.
	 */
	private static void drawItems(final Graphics graphics, final Vector parts, final int containerX, final int containerY) {
		if (graphics != null) {
			int[] info = (int[]) parts.elementAt(0);
			int left = containerX - info[1];
			int top = containerY - info[2];
			// Index 0 is the header, so drawing starts at the first part.
			for (int index = 0; ++index < parts.size();) {
				int[] part;
				switch ((part = (int[]) parts.elementAt(index))[0]) {
					case 0:
						graphics.drawImage(ResourceTable.getImage(part[1]), left + part[2], top + part[3], 0);
						break;
					case 2:
						// The RGB slice starts at width * part[6] + part[5]; with width 16, row 32
						// and column 0 it starts at offset 512.
						graphics.drawRGB((int[]) ResourceTable.getObject(part[1]), part[7] * part[6] + part[5], part[7], left + part[2], top + part[3], part[7], part[8], true);
						break;
					case 3:
						MenuScreen.paintScreen(graphics, part[1], left + part[2], top + part[3], part[7], part[8]);
						break;
					case 4:
						graphics.setColor(part[1]);
						graphics.fillRect(left + part[2], top + part[3], part[7], part[8]);
				}
			}
		}
	}

	/**
	 * Returns the info array of the child of current whose id equals selected, or null. The search
	 * runs from the end, so the last of any duplicate ids is found.
	 */
	private static int[] getCurrentEntry() {
		Vector item = current;
		int id = selected;
		Vector children = (Vector) item.elementAt(1);
		Vector found = null;
		for (int i = children.size(); --i >= 0;) {
			Vector child;
			if (((int[]) (child = (Vector) children.elementAt(i))
					.elementAt(0))[1] == id) {
				found = child;
				break;
			}
		}
		if (found == null) {
			return null;
		}
		return (int[]) found.elementAt(0);
	}

	/**
	 * Appends node to the menu's entry list. A parts container is first wrapped in a type 0 entry
	 * at 0,0 so that drawScreen draws it as a static graphic.
	 */
	public static void addChild(Vector item, Vector node) {
		item = (Vector) item.elementAt(1);
		Vector child;
		if (((int[]) node.elementAt(0))[0] == -1) {
			Vector wrapper = createNode(0, -1);
			int[] info;
			(info = (int[]) wrapper.elementAt(0))[4] = 0;
			info[5] = 0;
			wrapper.addElement(node);
			child = wrapper;
		} else {
			child = node;
		}
		item.addElement(child);
	}

	/**
	 * Builds an entry whose info length and default flags come from entrySizes for its type.
	 */
	private static Vector createNode(final int type, final int id) {
		Vector item;
		int[] info;
		(item = new Vector(2)).addElement(info = new int[entrySizes[type]]);
		info[0] = type;
		info[1] = id;
		info[2] = entrySizes[type + 6];
		return item;
	}

	/**
	 * Builds an animated row: element 1 is the label parts, element 2 the frames, and info[4] the
	 * frame count that drawScreen animates up to.
	 */
	public static Vector createItem(final int id, final Vector parts, final Vector[] frames) {
		Vector node;
		((int[]) (node = createNode(2, id)).elementAt(0))[4] = frames.length;
		node.addElement(parts);
		node.addElement(frames);
		return node;
	}

	/**
	 * Counts enabled type 2 rows, capped at 4.
	 */
	public static int countEnabled(Vector item) {
		int i = 0;
		item = (Vector) item.elementAt(1);
		int[] info;
		for (int index = -1; ++index < item.size();) {
			if ((info = (int[]) ((Vector) item.elementAt(index)).elementAt(0))[0] == 2) {
				if ((info[2] & 1) != 0) {
					i++;
				}
			}
		}
		if (i > 4) {
			i = 4;
		}
		return i;
	}

	/**
	 * Selects the first enabled type 2 row in list order; with none, the selection is unchanged.
	 */
	public static void selectFirstActive(Vector root) {
		Vector children = (Vector) root.elementAt(1);
		int[] entry;
		for (int i = 0; i < children.size(); i++) {
			if ((entry = (int[]) ((Vector) children.elementAt(i)).elementAt(0))[0] == 2
					&& (entry[2] & 1) != 0) {
				setSelectedId(root, entry[1]);
				return;
			}
		}
	}

	/**
	 * Maps a touch press (isDown) or release to rows, the name-entry and slot screens, and the
	 * touch zones in Config.zones. Presses call handleKey directly, while releases mostly set
	 * GameCanvas.currentKey. If nothing claims the touch, the key is set to 16777215.
	 */
	public static void handleTouch(final int x, final int y, final boolean isDown) {
		boolean flag = false;
		boolean changed = false;
		// Row hit tests run only on list menus and not when GameCanvas.screenState is 3.
		int selectedId = GameCanvas.screenState == 3 ? -1 : (1 == ((int[]) current.
											   elementAt(0))[0] ? -1 : selected);
		if (selectedId != -1) {
			int hitId = -1;
			int row = 0;
			// Rows are fixed at 40 pixels from header[2] - 20, counting only enabled type 2 rows,
			// so rows hidden by paging take no space. With header[2] 100, row 0 is y 81 to 119 and
			// y 120 hits nothing.
			int top = (((int[]) current.elementAt(0))[2]) - 20;
			Vector item = (Vector) current.elementAt(1);
			for (int index = -1; ++index < item.size();) {
				int[] info;
				if ((info = (int[])((Vector) item.elementAt(index)).elementAt(0))[0
					] == 2) {
					if ((info[2] & 1) != 0) {
						if (y > top + row * 40
								&& y < top + (row + 1) * 40 && x > 0 && x < 240) {
							hitId = info[1];
						}
						row++;
					}
				}
			}
			if (hitId != -1) {
				// Pressing another row only selects it.
				if (hitId != selected && isDown) {
					changed = true;
					setSelectedId(current, hitId);
				}
				if (isDown && !changed) {
					flag = true;
					try {
						// Pressing the selected row: rows accepted by isSelectableRow get LEFT or
						// RIGHT by screen half, and other rows get FIRE (action 8) through
						// movePage.
						if (MenuScreen.isSelectableRow(hitId)) {
							GameCanvas.currentKey = 16777215;
							if (x < 120) {
								handleKey(-3, 2);
							} else {
								handleKey(-4, 5);
							}
						} else {
							movePage(8);
						}
					} catch (Exception exception) {
					}
				} else if (!changed) {
					flag = true;
					try {
						if (MenuScreen.isSelectableRow(hitId)) {
							if (x < 120) {
								GameCanvas.currentKey = -3;
							} else {
								GameCanvas.currentKey = -4;
							}
						}
					} catch (Exception exception) {
					}
				}
			} else {
				GameCanvas.currentKey = 16777215;
			}
		}
		if (!flag) {
			if (isDown) {
				try {
					// Name entry: the band from y 155 to 193 means DOWN, above the text means UP,
					// and left or right of the centred field mean LEFT or RIGHT. Later tests win,
					// so a touch left of the field inside the band gives LEFT.
					if (current == MenuScreen.menus[15]) {
						int action = 16777215;
						int left = (240 - App.nameEntry.getWidth()) >> 1;
						if (y > 154 && y < 194) {
							action = 6;
							GameCanvas.currentKey = -2;
							flag = true;
						}
						if (y < 154 - App.font.getTextHeight()) {
							action = 1;
							GameCanvas.currentKey = -1;
							flag = true;
						}
						if (x < left) {
							action = 2;
							GameCanvas.currentKey = -3;
							flag = true;
						}
						if (x > left + App.nameEntry.getWidth()) {
							action = 5;
							GameCanvas.currentKey = -4;
							flag = true;
						}
						if (action != 16777215) {
							handleKey(GameCanvas.currentKey, action);
						}
						GameCanvas.currentKey = 16777215;
					}
				} catch (Exception exception) {
				}
			} else {
				if (current == MenuScreen.menus[15]) {
					int left = (240 - App.nameEntry.getWidth()) >> 1;
					if (y > 154 && y < 194) {
						GameCanvas.currentKey = -2;
						flag = true;
					}
					if (y < 154 - App.font.getTextHeight()) {
						GameCanvas.currentKey = -1;
						flag = true;
					}
					if (x < left) {
						GameCanvas.currentKey = -3;
						flag = true;
					}
					if (x > left + App.nameEntry.getWidth()) {
						GameCanvas.currentKey = -4;
						flag = true;
					}
				}
				// Slot grid with 57-pixel cells from 6,60, clamped to column 3 and row 2; x 130, y
				// 200 gives column 2, row 2, slot 10.
				if (current == MenuScreen.menus[17]) {
					int column;
					if ((column = (x - 6) / 57) > 3) {
						column = 3;
					}
					int slotRow;
					if ((slotRow = (y - 60) / 57) > 2) {
						slotRow = 2;
					}
					MenuScreen.selectedSlot = (byte) ((slotRow << 2) + column);
				}
			}
		}
		try {
			// Zone columns are x1, y1, x2, y2 (strict bounds), active flag, key code and action;
			// every active zone containing the point fires.
			for (int zone = 0; zone < Config.zones.length; zone++) {
				if (Config.zones[zone][4] == 1
						&& y > Config.zones[zone][1] && y < Config.zones[zone][3]
						&& x > Config.zones[zone][0] && x < Config.zones[zone][2]) {
					flag = true;
					if (isDown) {
						handleKey(Config.zones[zone][5],
							Config.zones[zone][6]);
					} else {
						GameCanvas.currentKey = Config.zones[zone][5];
					}
				}
			}
			// During the game screen, zone 8 is checked whether or not its active flag is set.
			if (GameCanvas.screenState == 3 && GameCanvas.gameScreen != null) {
				if (y > Config.zones[8][1] && y < Config.zones[8][3]
						&& x > Config.zones[8][0] && x < Config.zones[8][2]) {
					flag = true;
					if (!isDown) {
						GameCanvas.currentKey = Config.zones[8][5];
					} else {
						GameCanvas.gameScreen.softKeyPressed = true;
					}
				}
			}
		} catch (Exception exception) {
		}
		if (!flag) {
			GameCanvas.currentKey = 16777215;
		}
	}

	/**
	 * Until this is called, pageSize is 127.
	 */
	public static void setPageSize(final byte b) {
		pageSize = 4;
	}

	public static boolean isPaged() {
		return paged;
	}

	public static boolean hasPrevPage() {
		if (pageIndex > 0 && paged) {
			return true;
		}
		return (false);
	}

	public static boolean hasNextPage() {
		if (pageIndex + pageSize < pageItems.size() && paged) {
			return true;
		}
		return (false);
	}

	private static int getCurrentMenuIndex() {
		// Returns the current screen's position in MenuScreen.menus, or -1. savedPages has one slot for
		// each of the 23.
		for (int j = 0; j < 23; j++) {
			if (MenuScreen.menus[j] == current) {
				return j;
			}
		}
		return (-1);
	}

	/**
	 * Re-enables every row paging had hidden, leaving current with its full list enabled.
	 */
	public static void restorePageItems() {
		for (int j = 0; j < pageItems.size(); j++) {
			int[] item = (int[]) pageItems.elementAt(j);
			setItemEnabled(current, item[1], true);
		}
	}

	public static void resetSavedPage() {
		savedPages[getCurrentMenuIndex()] = 0;
	}

	/**
	 * Collects the enabled rows of current and, if there are more than pageSize, disables all
	 * outside the saved window and turns on touch zones 0 and 1.
	 */
	public static void rebuildPages() {
		pageItems.removeAllElements();
		Vector item = (Vector) current.elementAt(1);
		for (int i = -1; ++i < item.size();) {
			int[] info;
			if ((info = (int[])((Vector) item.elementAt(i)).elementAt(0))
					[0] == 2) {
				if ((info[2] & 1) != 0) {
					pageItems.addElement(new int[] {
						1, info[1]
					});
				}
			}
		}
		pageIndex = savedPages[getCurrentMenuIndex()];
		// E.g. 7 rows, pageSize 4 and saved index 2: rows 0, 1 and 6 are disabled and rows 2 to 5
		// stay shown.
		if (pageItems.size() > pageSize) {
			paged = true;
			zones[0][4] = 1;
			zones[1][4] = 1;
			for (int index = 0; index < pageItems.size(); index++) {
				if (index < pageIndex || index >= pageIndex + pageSize) {
					int[] info;
					(info = (int[]) pageItems.elementAt(index
						))[0] = 0;
					setItemEnabled(current, info[1], false);
					pageItems.setElementAt(info, index);
				}
			}
		} else {
			paged = false;
			zones[0][4] = 0;
			zones[1][4] = 0;
		}
	}

	/**
	 * Makes next the current menu and resets its animation state. It must run only from
	 * drawTransition, after show has set next.
	 */
	private static void enterScreen() {
		if (current != null) {
			// Runs while current is still the old menu, so its hidden rows come back before paging
			// is rebuilt for the new one.
			restorePageItems();
		}
		int[] info = header = (int[]) (current = next).elementAt(0
			);
		next = null;
		switch (mode = info[0]) {
			case 0:
				// List menus restore the selection that show saved in header[1].
				selected = info[1];
		}
		items = (Vector) current.elementAt(1);
		// A layout pass with no Graphics sets up highlight state. Counters are then reset and
		// settled is set so FIRE works at once.
		drawScreen(null);
		settled = true;
		for (int i = items.size(); --i >= 0;) {
			((int[]) ((Vector) items.elementAt(i)).
				elementAt(0))[3] = 0;
		}
		rebuildPages();
	}

	/**
	 * Builds a list menu header with rows 40 pixels apart starting at firstRowY. Vertical menus
	 * page with UP/DOWN, others with RIGHT for back and LEFT for forward.
	 */
	public static Vector createMenu(final int firstRowY, final int id, final boolean vertical) {
		Vector vector;
		(vector = new Vector(2)).setSize(2);
		int[] is;
		(is = new int[6])[0] = 0;
		is[4] = vertical ? 1 : 5;
		is[5] = vertical ? 6 : 2;
		vector.setElementAt(is, 0);
		vector.setElementAt(new Vector(), 1);
		((int[]) vector.elementAt(0))[2] = firstRowY;
		((int[]) vector.elementAt(0))[3] = 40;
		return vector;
	}

	/**
	 * Builds a mode 1 menu: a one-int header and an empty entry list.
	 */
	public static Vector createMenu() {
		Vector vector;
		(vector = new Vector()).setSize(2);
		int[] is;
		(is = new int[1])[0] = 1;
		vector.setElementAt(is, 0);
		vector.setElementAt(new Vector(), 1);
		return vector;
	}

	/**
	 * Queues item as the next menu and sets the frame count for the current transitionType; a null
	 * item clears current at once. Switching between menus costs 2 frames for a cut and 22 for a
	 * fade with steps 10; re-showing the same menu costs 1 or 11.
	 */
	public static void show(final Vector item) {
		if (current != null) {
			int[] is = (int[]) current.elementAt(0);
			// Saves the selection into the outgoing list menu's header so it is restored when that
			// menu is shown again.
			if (mode == 0) {
				is[1] = selected;
			}
		}
		if ((next = item) == null) {
			current = null;
		} else {
			GameCanvas.nextScreenState = 1;
			int i;
			switch (transitionType) {
				case 0:
				{
					i = current != null && next != current ? 2 : 1;
					transitionCounter = i;
					break;
				}
				case 1:
				{
					i = (current != null && next != current
							 ? (steps << 1) + 3 - 1 : steps + 1);
					transitionCounter = i;
					break;
				}
				case 2:
				{
					i = 1;
					transitionCounter = i;
					break;
				}
				case 4:
				{
					i = (current != null && next != current ? steps + 1 : steps + 1);
					transitionCounter = i;
				}
			}
		}
		MenuScreen.onMenuChanged();
	}

	/**
	 * The type stays set for every later show call as well.
	 */
	public static void showWithType(final Vector vector, final int type) {
		transitionType = type;
		show(vector);
	}

	/**
	 * Stores the selection in the menu header; selected changes only when the menu is on screen.
	 */
	public static void setSelectedId(final Vector item, final int id) {
		int[] is;
		(is = (int[]) item.elementAt(0))
			[1] = id;
		if (item == current) {
			selected = id;
		}
	}

	/**
	 * Sets or clears the enabled bit on the first type 2 row with this id; other entry types are
	 * never changed.
	 */
	public static void setItemEnabled(Vector item, final int id, final boolean enabled) {
		item = (Vector) item.elementAt(1);
		int[] info;
		for (int i = -1; ++i < item.size();) {
			if ((info = (int[]) ((Vector) item.
				elementAt(i)).
				elementAt(0))[0] == 2) {
				if (info[1] == id) {
					info[2] &= ~0x1;
					if (enabled) {
						info[2] |= 1;
						break;
					}
					break;
				}
			}
		}
	}
}
