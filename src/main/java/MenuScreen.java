/*
 * Builds, paints and drives the game's menu screens through static methods and shared static
 * state. prepareFade allocates the menus array and shows the first splash screens, so it must run
 * before buildAllMenus, which fills most other slots with item nodes whose text ids encode both
 * the item and whether it is focused. paintScreen receives a node id and draws whatever that id
 * maps to. handleAction reacts to a chosen item (kind 0), to kind 3, which mostly returns to an
 * earlier screen, and to kind 2 on a few screens. onTick runs the timers, and onMenuChanged
 * prepares texts, resources and panel geometry before a screen appears; listIndex, menuItemLists,
 * panelY, panelHeight and the zones flags carry data between them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class MenuScreen extends MenuController implements Config, GameConfig, Settings {
    /**
     * Screens by number. prepareFade allocates 23 slots and fills 7, 8 and 22, and buildAllMenus
     * fills most of the others. current, next and handleAction's target are compared against these
     * entries by reference, so a slot must keep the same Vector once built.
     */
    static Vector[] menus;
    /**
     * One timestamp shared by three timers in onTick: the splash on menus[8], the help panel on
     * menus[9] and the page-key repeat. Zero means a splash timer has not started yet; the splash
     * branches store the clock on their first tick and write zero again when they move on.
     */
    private static long lastPressTime;
    /**
     * Set to -1 whenever a ranking or score entry is chosen. The leaderboard paint picks listIndex
     * 2 only when this equals 1.
     */
    public static int menuState;
    /** Set to 1 by SyncClient when a server request fails. */
    static int networkError;
    /**
     * Clock of the last animPhase flip. The title and loading paints flip animPhase between 0 and
     * 2 once more than 2000 ms have passed.
     */
    private static long lastAnimTime;
    /**
     * Set when the splash on menus[8] times out, and cleared each time idFullScreen is painted.
     * When saveFlag is nonzero it decides the loading bar's end: 315 while this is false, 235 once
     * it is true.
     */
    private static boolean titleHidden = false;
    /**
     * Wrapped text lines for dialogs and info panels, one Vector per slot. onMenuChanged fills
     * them from strings: slot 5 for settings, 4, 6 and 9 for the two confirm screens, 0 to 3 and 7
     * to 9 for the score menu, 8 for startup and 10 for the tip and main menu. Some back paths set
     * slots to null again, so a paint that reads a slot needs the matching screen to have been
     * entered first.
     */
    private static Vector[] menuItemLists = new Vector[11];
    /**
     * Slot of menuItemLists that idTip, idList and idScoreHeader draw. It is also the key that
     * tells menus[5] and menus[19] what their two choices do. It must be set before the dialog is
     * shown, because onMenuChanged sizes the menus[5] panel from the list at this index.
     */
    private static int listIndex = 0;
    /**
     * Lines of the open help page from loadHelpText; clearHelpText sets it back to null. While it
     * is null, loadHelpText also loads the help strings.
     */
    private static Vector helpText = null;
    /**
     * Total height in pixels of helpText, summed by loadHelpText. The viewer shows its lower arrow
     * while scrollOffset is below this value minus 215, the height of the viewer's clip band.
     */
    static int helpTextHeight;
    /**
     * Pixel offset of the help text within the 215-pixel band. loadHelpText resets it to 0, and
     * the idHelpViewer paint subtracts it from each line's y.
     */
    static int scrollOffset;
    /**
     * Top y of the framed panel handed to drawBorder. onMenuChanged sets it, together with
     * panelHeight, for each screen before that screen paints.
     */
    private static int panelY;
    /**
     * Inner panel height for drawBorder. Most screens use 40 pixels per enabled item, counted in
     * onMenuChanged; the name, details and mode score screens use fixed sizes.
     */
    private static int panelHeight;
    private static boolean awaitingInput = false;
    /**
     * True while the logo shine is sliding. The title paint clears it once the shine passes the
     * logo width, and onTick sets it again 3000 ms after shineStartTime.
     */
    private static boolean shineReady = false;
    private static long shineStartTime = 0L;
    /**
     * X offset of the shine image from the logo's left edge. onTick starts it at minus the shine
     * image width, so the sweep begins off the logo, and each title paint moves it 5 pixels to the
     * right.
     */
    private static int shineOffset = 0;
    /**
     * Counts idLoading paints since menus[7] last appeared; onMenuChanged resets it. The fifth
     * paint calls GameCanvas.startTask(pendingAction). Later paints push the counter past 5, so
     * the task starts once per entry.
     */
    private static int frameCounter = 0;
    /**
     * Task number that the loading screen passes to GameCanvas.startTask. It is 0 after the first
     * splash, 1 when a mode is chosen, and 2 when a game starts, finishes or restarts from the
     * pause dialog.
     */
    static int pendingAction = 0;
    /**
     * Progress count for the loading bar. onMenuChanged zeroes it when menus[7] appears.
     * buildAllMenus raises it 14 times and stopAnimation and startAnimation once each, and the
     * idLoading paint scales the bar by it.
     */
    static int tickCount = 0;
    /**
     * Divides the bar's span: at 10, each tickCount adds about a tenth of barTop minus barOffset
     * to the bar end.
     */
    static int barDivisor = 10;
    /**
     * Left x of the loading bar, where tiles start. It is also the margin taken off the screen
     * width or height for barTop.
     */
    static int barOffset = 5;
    /**
     * Tile image of the loading bar, taken from resource 32 in prepareFade. The idLoading paint
     * draws it every two tile widths.
     */
    private static Image barImage;
    /**
     * 16x16 sprite for the title animation. stopAnimation sets it to null, and startAnimation and
     * buildAllMenus create it again. The idLoading paint checks it for null, but the idTitleBar
     * paint needs it non-null whenever loading is false.
     */
    private static Sprite animSprite1;
    /**
     * 16x16 icon strip. drawItemWithIcon uses its iconId as the frame and draws no icon while the
     * strip is null.
     */
    private static Sprite iconSprite;
    /**
     * 8x13 digit strip for the idModeScore score. onMenuChanged creates it when menus[18] appears,
     * and back from that screen sets it to null. The idModeScore paint needs it non-null.
     */
    private static Sprite digitSprite;
    /**
     * 19x19 arrow sprite shared by all the menu arrows. Frames 0 and 1 are used while the matching
     * key code is current and 2 and 3 otherwise; 1 and 3 sit on the left or top, 0 and 2 on the
     * right or bottom.
     */
    static Sprite arrowSprite;
    /**
     * 9x8 sprite created in buildAllMenus; the help viewer reads its height.
     */
    static Sprite sliderSprite;
    /**
     * Either 0 or 2. It is added to every frameTable entry, so the four title sprites switch
     * between two frame sets every 2000 ms.
     */
    private static byte animPhase;
    /**
     * Frame cycle of the fifth title sprite. frameIndexB steps through 0 to 3 every 500 ms, so
     * frame 43 shows twice per cycle.
     */
    private static byte[] frameSequence = {40, 43, 44, 43};
    /**
     * Two frames per title sprite row, alternated by frameIndexA. With animPhase 2, row 1 and
     * frameIndexA 1, the sprite draws frame 9 + 2 = 11.
     */
    private static byte[][] frameTable = {{0, 1}, {8, 9}, {20, 21}, {26, 27}};
    /**
     * Clock of the last frameIndexA and frameIndexB step, taken every 500 ms.
     */
    private static long animTime = 0L;
    private static byte frameIndexA = 0;
    private static byte frameIndexB = 0;
    /**
     * First leaderboard row drawn. Picking a ranking or score entry sets it back to 0.
     */
    static int scrollPos = 0;
    /**
     * Rows the leaderboard shows at once, set during paint. It is 9, or 8 when ownRank is above 50
     * so that the extra own-score line fits.
     */
    static int visibleRows = 0;
    /**
     * 55x56 slot frame with three looks: frame 2 for an empty slot, 0 over the selected slot and 1
     * over the others. It is created together with frameSprite when the details screen appears and
     * set to null when that screen closes.
     */
    private static Sprite checkSprite;
    /**
     * 37x37 pictures of the filled slots. The frame equals the slot number, and each picture is
     * drawn 9 pixels inside its slot frame.
     */
    private static Sprite frameSprite;
    /**
     * Selected slot of the 12-slot details grid. It also picks string 218 + selectedSlot, so it
     * must stay within 0 to 11 to hit the strings loaded with that screen.
     */
    static byte selectedSlot = 0;
    /**
     * Offset from string 189 for the leaderboard heading. The score menu choices set it from 0 to
     * 6.
     */
    private static byte selectedChoice = 0;
    /**
     * Mode number for the mode score screen, from 0 to 5. It picks string 148 + selectedRow and
     * profileScores[selectedRow]. Kind 2 on menus[18] steps it and wraps 5 back to 0.
     */
    static byte selectedRow = 0;
    /**
     * Holds which option the focused row shows, not the row number: 0 sound, 1 vibrationOption, 2
     * saveFlag, 3 and 4 the plain rows, 5 saveMode. The same numbers are used on the settings,
     * startup and pause menus. Unfocused rows never change it.
     */
    static long lastFocus = -1L;
    /**
     * Node ids 101 to 117 that paintScreen compares its screen argument against. paintScreen tests
     * each id and item range with its own if, not else-if, so an id that also fell into an item
     * range would be drawn by both.
     */
    private static byte idTitleBar = 101;
    private static byte idFullScreen = 102;
    private static byte idHelpPanel = 103;
    private static byte idLoading = 104;
    private static byte idPausePanel = 105;
    private static byte idInfo = 106;
    private static byte idLeaderboard = 107;
    private static byte idDetails = 108;
    private static byte idScoreHeader = 109;
    private static byte idModeScore = 110;
    private static byte idHelpViewer = 111;
    private static byte idList = 112;
    private static byte idBlack = 113;
    private static byte idLeftTab = 114;
    private static byte idRightTab = 115;
    private static byte idTip = 116;
    private static byte idWhite = 117;
    /**
     * Distance between an item's focused and unfocused text ids, read by addItemPair; it must be
     * set before each batch of items. For example, with 11 on menus[2], item 3 gets mainItemBase +
     * 3 when focused and mainItemBase + 14 when not, and paintScreen's second main range subtracts
     * 11 to recover slot 3.
     */
    private static int itemOffset = 0;
    /**
     * True after any kind 0 action on the pause menu. Help and settings read it to decide whether
     * back goes to menus[13] or to the main menu.
     */
    private static boolean openedFromPause = false;
    /**
     * Set when the score or name entry screen appears, and when the details screen builds its
     * sprites; the paths that leave those screens clear it. While it is true, the title node draws
     * image 7 in place of the animated title.
     */
    private static boolean loading = false;
    /**
     * True from the moment handleAction records a press until onTick replays it 400 ms later.
     * Meanwhile other handleAction calls are dropped and the focused item blinks.
     */
    private static boolean pressHeld = false;
    /**
     * Flipped on each focused item paint while pressHeld is set, choosing between images 8 and 9.
     * It is reset to true at the start and at the end of a press.
     */
    private static boolean blinkOn = true;
    /**
     * Clock when the pending press was recorded, or -1 when none is pending. onTick resets it to
     * -1 only after the replay returns, which lets the replayed call and any nested handleAction
     * call get past the recording check.
     */
    private static long pressStart = -1L;
    /**
     * Kind, target and choice of the pending press, which onTick passes back to handleAction.
     */
    private static int pressCode;
    private static Vector pressScreen;
    private static int pressArg;
    /**
     * Set by the tip screen together with nextScreenState 5: true for its accept choice and for
     * kind 2, false for its second choice and for kind 3.
     */
    static boolean exitFlag = false;
    private static boolean pendingQuit = false;

    static void prepareFade() {
        setPageSize((byte) 4);

        // A langPack shorter than four characters selects a language. savedState becomes the index
        // of the last language code found in it, or 0 when none is found. A null langPack gives 0,
        // and a longer one leaves savedState unchanged. For example, if the codes at indexes 1 and
        // 3 both occur, savedState ends as 3.
        if (App.langPack != null && App.langPack.length() < 4) {
            App.savedState = 0;
            for (int idx = 0; idx < languageCodes.length; idx++) {
                if (App.langPack.indexOf(languageCodes[idx]) != -1) {
                    App.savedState = idx;
                }
            }
        } else if (App.langPack == null) {
            App.savedState = 0;
        }

        // -1 is the value handleAction treats as no language saved yet. Any other value is written
        // as the table's first value before the text loads.
        if (App.savedState != -1) {
            ResourceTable.setFirstValue(0, App.savedState);
        }

        // loadPending runs after each flag batch, so data 111 is loaded before BitmapFont.load
        // reads it and image 32 before barImage is fetched.
        ResourceTable.setFlags(new int[]{216, 217}, 1);
        ResourceTable.setFlags(new int[]{110, 111}, 1);
        ResourceTable.loadPending();
        ResourceTable.setFlags(new int[]{49, 32}, 2);
        ResourceTable.loadPending();
        App.font = BitmapFont.load(ResourceTable.getData(111), 18, -2, 0, 0xFFFFFF);

        // Both sprites stay null until buildAllMenus. The idLoading paint checks animSprite1 for
        // null, so it can already run on these first screens.
        animSprite1 = null;
        arrowSprite = null;
        barImage = ResourceTable.getImage(32);
        ResourceTable.addFlag(32, 2);
        ResourceTable.loadPending();

        // 23 screen slots. buildAllMenus assigns into this array, so prepareFade must run before
        // it.
        menus = new Vector[23];
        createNode();
        Vector firstMenu = null;
        // Screens 7, 8 and 22 are one-node menus holding the idLoading, idFullScreen and idWhite
        // nodes.
        menus[7] = createMenu();
        setupNode(firstMenu = createNode(), idLoading, 0, 0, 200, 40, 20);
        addChild(menus[7], firstMenu);

        menus[8] = createMenu();
        setupNode(firstMenu = createNode(), idFullScreen, 0, 0, 200, 40, 20);
        addChild(menus[8], firstMenu);

        menus[22] = createMenu();
        setupNode(firstMenu = createNode(), idWhite, 0, 0, 200, 40, 20);
        addChild(menus[22], firstMenu);

        // The first screen is the splash on menus[8]. onTick moves to menus[7] after 1500 ms with
        // pendingAction 0, and the loading paint then starts task 0 on its fifth frame.
        showWithType(menus[8], 1);
        GameCanvas.nextScreenState = 1;
    }

    /**
     * Shows menus[target] with show type 1. target must name a built slot, because an unbuilt slot
     * is null.
     */
    static void movePage(int target) {
        showWithType(menus[target], 1);
    }

    /**
     * Rebuilds the main menu's enabled set: it enables all 11 items, then disables items 2 and 6
     * to 9, which leaves 0, 1, 3, 4, 5 and 10 to pick. The selection index returns to 0 after the
     * pages are rebuilt.
     */
    public static void enterScreen() {
        current = menus[2];
        for (int idx = 0; idx < 11; idx++) {
            setItemEnabled(menus[2], idx, true);
        }
        setItemEnabled(menus[2], 6, false);
        setItemEnabled(menus[2], 7, false);
        setItemEnabled(menus[2], 8, false);
        setItemEnabled(menus[2], 9, false);
        setItemEnabled(menus[2], 2, false);
        resetSavedPage();
        rebuildPages();
        selected = 0;
    }

    /**
     * Loads the menu images, sprites, fonts and texts, then builds each remaining screen into
     * menus. Each tickCount++ advances the loading bar that idLoading paints. Screens that use the
     * left and right tab nodes share the same Vector instances, so a change to one of those nodes
     * shows on every such screen.
     */
    static void buildAllMenus() {
        tickCount++;
        ResourceTable.setFlags(new int[]{8, 9, 10, 6, 46, 47, 48, 51, 30, 27, 28, 2}, 2);
        ResourceTable.loadPending();
        animSprite1 = new Sprite(ResourceTable.getImage(30), 16, 16);
        iconSprite = new Sprite(ResourceTable.getImage(2), 16, 16);
        arrowSprite = new Sprite(ResourceTable.getImage(27), 19, 19);
        sliderSprite = new Sprite(ResourceTable.getImage(28), 9, 8);
        ResourceTable.addFlags(new int[]{30, 27, 2}, 2);
        ResourceTable.loadPending();
        App.initSounds();

        Vector firstMenu = null;
        Vector zeroMenu = null;

        tickCount++;
        // font1 draws unfocused items and the player's own leaderboard row in 0xCCCCCC; fontheader
        // draws the screen headings.
        ResourceTable.addFlags(new int[]{110, 111}, 1);
        tickCount++;
        App.font1 = BitmapFont.load(ResourceTable.getData(111), 18, -2, 0, 0xCCCCCC);
        App.fontheader = BitmapFont.load(ResourceTable.getData(110), 20, -2, 0, 0xFFFFFF);
        tickCount++;
        // Same language step as in prepareFade, done before loadAssets loads its text batch.
        if (App.savedState != -1) {
            ResourceTable.setFirstValue(0, App.savedState);
        }
        loadAssets();
        tickCount++;
        App.nameEntry.init(10, 10, 16777215);
        // Centres the name field horizontally with x = (240 - width) >> 1, so a 100-pixel field
        // sits at x 70. Its top is at y 154.
        App.nameEntry.setPosition(240 - App.nameEntry.getWidth() >> 1, 154);

        // Six object slots from iconImageBase take images 21 to 26. The help viewer and the
        // leaderboard read the height of the first one.
        ResourceTable.setObject(iconImageBase, ResourceTable.getImage(21));
        ResourceTable.setObject(iconImageBase + 1, ResourceTable.getImage(22));
        ResourceTable.setObject(iconImageBase + 2, ResourceTable.getImage(23));
        ResourceTable.setObject(iconImageBase + 3, ResourceTable.getImage(24));
        ResourceTable.setObject(iconImageBase + 4, ResourceTable.getImage(25));
        ResourceTable.setObject(iconImageBase + 5, ResourceTable.getImage(26));
        tickCount++;

        // leftTabMenu and rightTabMenu are shared by most screens. leftTabCopy is a separate node
        // with the same setup, used by the startup and mode score screens.
        Vector leftTabMenu = createNode();
        setupNode(leftTabMenu, idLeftTab, 5, 315, 40, 40, 36);
        Vector leftTabCopy = createNode();
        setupNode(leftTabCopy, idLeftTab, 5, 315, 40, 40, 36);
        Vector rightTabMenu = createNode();
        setupNode(rightTabMenu, idRightTab, 235, 315, 40, 40, 40);
        Vector titleMenu = createNode();
        setupNode(titleMenu, idTitleBar, 0, 0, 200, 40, 20);

        // Main menu: 11 items with itemOffset 11, so their ids fall into paintScreen's two main
        // ranges.
        menus[2] = createMenu(140, 40, true);
        addChild(menus[2], titleMenu);
        itemOffset = 11;
        int idx = -1;
        while (++idx < 11) {
            addItemPair(menus[2], idx, idx, mainItemBase);
        }
        addChild(menus[2], leftTabMenu);
        addChild(menus[2], rightTabMenu);
        setSelectedId(menus[2], 0);
        setItemEnabled(menus[2], 6, false);
        setItemEnabled(menus[2], 2, false);
        // With gameModeFlag false, enterScreen also disables items 7 to 9 and resets the paging.
        // With it true, only items 2 and 6 are off.
        if (!App.gameModeFlag) {
            enterScreen();
        }

        tickCount++;
        menus[0] = createMenu();
        menus[0] = createMenu(140, 40, true);
        addChild(menus[0], titleMenu);
        // itemOffset equals languageCount, so each unfocused id lands at languageItemBase +
        // languageCount or above, which is the second language range in paintScreen.
        itemOffset = languageCount;
        int languageIdx = -1;
        while (++languageIdx < languageCount) {
            addItemPair(menus[0], languageIdx, languageIdx, Settings.languageItemBase);
        }
        itemOffset = 1;
        // The back item comes after the languages at index languageCount. Its text id stays
        // backItemBase.
        addItemPair(menus[0], languageCount, 0, backItemBase);
        addChild(menus[0], leftTabMenu);
        addChild(menus[0], rightTabMenu);
        markOwnedItems(menus[0], App.langPack);
        // Moves the selection to the first enabled item, because markOwnedItems may have disabled
        // item 0.
        selectFirstActive(menus[0]);

        // Settings: six option rows plus back at index 6. Rows 2 and 5 start disabled, and row 1
        // needs the vibration library. onMenuChanged disables row 2 again each time the screen
        // appears.
        menus[3] = createMenu();
        menus[3] = createMenu(140, 40, true);
        addChild(menus[3], titleMenu);
        itemOffset = 6;
        int settingsIdx = -1;
        while (++settingsIdx < 6) {
            addItemPair(menus[3], settingsIdx, settingsIdx, Settings.settingsItemBase);
        }
        itemOffset = 1;
        addItemPair(menus[3], 6, 0, backItemBase);
        addChild(menus[3], leftTabMenu);
        addChild(menus[3], rightTabMenu);
        setItemEnabled(menus[3], 5, false);
        setItemEnabled(menus[3], 2, false);
        if (!App.isLibVibra) {
            setItemEnabled(menus[3], 1, false);
        }
        selectFirstActive(menus[3]);

        tickCount++;
        menus[10] = createMenu();
        menus[10] = createMenu(140, 40, true);
        addChild(menus[10], titleMenu);
        itemOffset = 6;
        int helpIdx = -1;
        while (++helpIdx < 6) {
            addItemPair(menus[10], helpIdx, helpIdx, helpItemBase);
        }
        itemOffset = 1;
        addItemPair(menus[10], 6, 0, backItemBase);
        // Row 3 of the settings menu, which handleAction uses to open the language menu, is
        // enabled only when langPack has four or more characters and the platform is 6 or 9.
        setItemEnabled(menus[3], 3, App.langPack != null && App.langPack.length() >= 4 && (App.getPlatform() == 6 || App.getPlatform() == 9));
        addChild(menus[10], leftTabMenu);
        addChild(menus[10], rightTabMenu);
        setSelectedId(menus[10], 0);
        setItemEnabled(menus[10], 4, App.implAvailable);

        // Exit confirmation: its own title node, an empty node and two items. The focused item
        // paint also draws the menuItemLists[6] text above them.
        menus[6] = createMenu();
        menus[6] = createMenu(220, 40, true);
        Vector titleMenuCopy = createNode();
        setupNode(titleMenuCopy, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[6], titleMenuCopy);
        zeroMenu = createNode();
        addChild(menus[6], zeroMenu);
        itemOffset = 2;
        int exitIdx = -1;
        while (++exitIdx < 2) {
            addItemPair(menus[6], exitIdx, exitIdx, Settings.exitItemBase);
        }
        addChild(menus[6], leftTabMenu);
        addChild(menus[6], rightTabMenu);
        setSelectedId(menus[6], 0);

        tickCount++;
        // Mode list: six modes plus back at 6. Their ids fall into the mode ranges, which paint
        // through drawItemWithIcon's textBase 148 branch.
        menus[4] = createMenu();
        menus[4] = createMenu(140, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[4], firstMenu);
        itemOffset = 6;
        int modeIdx = -1;
        while (++modeIdx < 6) {
            addItemPair(menus[4], modeIdx, modeIdx, modeItemBase);
        }
        itemOffset = 1;
        addItemPair(menus[4], 6, 0, backItemBase);
        addChild(menus[4], leftTabMenu);
        addChild(menus[4], rightTabMenu);
        setSelectedId(menus[4], 0);

        // Score menu: eight rows plus back at 8. Without the leaderboard, row 2 is disabled, and
        // rows 1 to 7 lead straight to the mode score screen instead of the ranking menu.
        menus[14] = createMenu();
        menus[14] = createMenu(140, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[14], firstMenu);
        itemOffset = 8;
        int scoreIdx = -1;
        while (++scoreIdx < 8) {
            addItemPair(menus[14], scoreIdx, scoreIdx, scoreItemBase);
        }
        itemOffset = 1;
        addItemPair(menus[14], 8, 0, backItemBase);
        addChild(menus[14], leftTabMenu);
        addChild(menus[14], rightTabMenu);
        setSelectedId(menus[14], 0);
        if (!App.leaderboardEnabled) {
            setItemEnabled(menus[14], 2, false);
        }

        tickCount++;
        // Startup menu: three rows with row 2 selected and row 1 disabled. It has no back item and
        // uses only the separate left tab node.
        menus[1] = createMenu();
        menus[1] = createMenu(180, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[1], firstMenu);
        itemOffset = 3;
        int startupIdx = -1;
        while (++startupIdx < 3) {
            addItemPair(menus[1], startupIdx, startupIdx, Settings.startupItemBase);
        }
        setSelectedId(menus[1], 2);
        setItemEnabled(menus[1], 1, false);
        addChild(menus[1], leftTabCopy);

        // Name entry screen: an idInfo node sized 0x0, then accept and back items. With itemOffset
        // 1, accept is acceptItemBase when focused and acceptItemBase + 1 when not, the two ids
        // that paintScreen's accept checks test.
        menus[15] = createMenu(260, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idInfo, 0, 0, 0, 0, 20);
        addChild(menus[15], firstMenu);
        addChild(menus[15], leftTabMenu);
        addChild(menus[15], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[15], 0, 0, acceptItemBase);
        addItemPair(menus[15], 1, 0, backItemBase);

        // Message dialog: title, an idScoreHeader node that draws menuItemLists[listIndex], then
        // accept and back.
        menus[5] = createMenu(260, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[5], firstMenu);
        firstMenu = createNode();
        setupNode(firstMenu, idScoreHeader, 0, 0, 0, 0, 20);
        addChild(menus[5], firstMenu);
        addChild(menus[5], leftTabMenu);
        addChild(menus[5], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[5], 0, 0, acceptItemBase);
        addItemPair(menus[5], 1, 0, backItemBase);

        tickCount++;
        // Two-choice dialog reached from the pause menu. Its idList node draws
        // menuItemLists[listIndex] inside the panel, and it has no tab nodes.
        menus[19] = createMenu();
        menus[19] = createMenu(220, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idList, 0, 0, 200, 40, 20);
        addChild(menus[19], firstMenu);
        itemOffset = 2;
        int dialogIdx = -1;
        while (++dialogIdx < 2) {
            addItemPair(menus[19], dialogIdx, dialogIdx, Settings.dialogItemBase);
        }
        setSelectedId(menus[19], 0);

        // Help viewer: the idHelpViewer node draws helpText, and its one item is back.
        menus[11] = createMenu(300, 40, true);
        zeroMenu = createNode();
        addChild(menus[11], zeroMenu);
        setupNode(zeroMenu, idHelpViewer, 0, 0, 200, 40, 20);
        addChild(menus[11], zeroMenu);
        addChild(menus[11], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[11], 0, 0, backItemBase);

        // Panel shown between the startup and main menus: a single image node with no items.
        // onTick moves on after 1000 ms.
        menus[9] = createMenu();
        zeroMenu = createNode();
        addChild(menus[9], zeroMenu);
        setupNode(zeroMenu, idHelpPanel, 0, 0, 200, 40, 20);
        addChild(menus[9], zeroMenu);

        tickCount++;
        // Leaderboard and details screens, each a drawing node plus back.
        menus[16] = createMenu(300, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idLeaderboard, 0, 0, 200, 40, 20);
        addChild(menus[16], firstMenu);
        addChild(menus[16], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[16], 0, 0, backItemBase);

        menus[17] = createMenu(300, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idDetails, 0, 0, 200, 40, 20);
        addChild(menus[17], firstMenu);
        addChild(menus[17], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[17], 0, 0, backItemBase);

        menus[13] = createMenu();
        // The third flag follows GameCanvas.savedMode == 0 here, where the other menus pass true.
        menus[13] = createMenu(140, 40, GameCanvas.savedMode == 0);
        firstMenu = createNode();
        setupNode(firstMenu, idPausePanel, 0, 0, 200, 40, 20);
        addChild(menus[13], firstMenu);
        // Seven pause rows. paintScreen gives rows 2 to 4 arrows, and row 4 starts disabled.
        itemOffset = 7;
        int pauseIdx = -1;
        while (++pauseIdx < 7) {
            addItemPair(menus[13], pauseIdx, pauseIdx, Settings.pauseItemBase);
        }
        setItemEnabled(menus[13], 4, false);
        if (!App.isLibVibra) {
            setItemEnabled(menus[13], 1, false);
        }
        selectFirstActive(menus[13]);

        tickCount++;
        // Mode score screen: title, idModeScore node, tabs and back.
        menus[18] = createMenu(300, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 200, 40, 20);
        addChild(menus[18], firstMenu);
        firstMenu = createNode();
        setupNode(firstMenu, idModeScore, 0, 0, 0, 0, 20);
        addChild(menus[18], firstMenu);
        addChild(menus[18], leftTabCopy);
        addChild(menus[18], rightTabMenu);
        addChild(menus[18], leftTabCopy);
        addChild(menus[18], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[18], 0, 0, backItemBase);

        tickCount++;
        // Tip screen with accept and back. onMenuChanged wraps its text into slot 10.
        menus[20] = createMenu(260, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTip, 0, 0, 0, 0, 20);
        addChild(menus[20], firstMenu);
        addChild(menus[20], leftTabMenu);
        addChild(menus[20], rightTabMenu);
        itemOffset = 1;
        addItemPair(menus[20], 0, 0, acceptItemBase);
        addItemPair(menus[20], 1, 0, backItemBase);

        // Ranking menu: three ranking rows with itemOffset 3, then back at index 3 with itemOffset
        // 1.
        menus[21] = createMenu(140, 40, true);
        firstMenu = createNode();
        setupNode(firstMenu, idTitleBar, 0, 0, 0, 0, 20);
        addChild(menus[21], firstMenu);
        addChild(menus[21], leftTabMenu);
        addChild(menus[21], rightTabMenu);
        itemOffset = 3;
        addItemPair(menus[21], 0, 0, rankingItemBase);
        addItemPair(menus[21], 1, 1, rankingItemBase);
        addItemPair(menus[21], 2, 2, rankingItemBase);
        itemOffset = 1;
        addItemPair(menus[21], 3, 0, backItemBase);
    }

    /**
     * Loads one batch of resources with flag 1. An exception from the table ends the method
     * without being rethrown, so callers carry on whether or not the batch loaded.
     */
    static void loadAssets() {
        try {
            ResourceTable.setFlags(new int[]{113, 114, 115, 116, 117, 118, 119, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 157, 158, 160, 161, 159, 162, 156, 148, 149, 150, 151, 152, 153, 154, 155, 170, 169, 214, 215, 175, 173, 174, 163, 164, 165, 168, 166, 166, 167, 216, 217, 21, 22, 23, 24, 25, 26, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 12, 13, 14, 15, 16, 17, 197, 196, 209, 175, 206, 234, 132, 131, 130, 134, 133, 135, 129, 206, 213, 240, 241, 242, 178, 177, 172, 171, 231, 233}, 1);
            ResourceTable.loadPending();
        } catch (Exception ex) {
        }
    }

    // Adds an item whose focused and unfocused texts are itemOffset ids apart.
    private static void addItemPair(Vector items, int index, int textOffset, int textBase) {
        // pair[1] gets textBase + textOffset, which falls in paintScreen's focused range. pair[0] is
        // shifted by itemOffset into the unfocused range.
        Vector base = createNode();
        Vector[] pair = new Vector[2];

        int k = 2;
        while (--k >= 0) {
            Vector entry = createNode();
            if (k == 1) {
                setupNode(entry, textBase + textOffset, 120, 0, 200, 40, 3);
            } else {
                setupNode(entry, textBase + itemOffset + textOffset, 120, 0, 200, 40, 3);
            }
            pair[k] = entry;
        }

        // The base node passed to createItem is empty. Example: itemOffset 6, textBase
        // settingsItemBase and textOffset 2 give pair[1] the id settingsItemBase + 2 and pair[0]
        // the id settingsItemBase + 8; the unfocused settings range then subtracts 6 to get row 2.
        addChild(items, createItem(index, base, pair));
    }

    /**
     * Linear search through altFontRows. A hit draws the unfocused row in font3.
     */
    private static boolean isInSet(int value) {
        for (int idx = 0; idx < altFontRows.length; idx++) {
            if (value == altFontRows[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws an item whose icon frame equals its slot, so slot 3 also shows icon frame 3.
     */
    private static void drawItem(Graphics graphics, int slot, int x, int y, int width, int height, boolean focused, int textBase, boolean useAltFont) {
        drawItemWithIcon(graphics, slot, x, y, width, height, focused, textBase, useAltFont, slot);
    }

    /**
     * Draws one menu row: a background image centred in the w by h cell, a frame image, an
     * optional icon and the text. The string id is textBase + slot. An iconId of -1 puts the text
     * at x 120 with anchor 1; any other iconId draws that icon frame at x and puts the text 24
     * pixels to its right with anchor 4.
     */
    private static void drawItemWithIcon(Graphics graphics, int slot, int x, int y, int width, int height, boolean focused, int textBase, boolean useAltFont, int iconId) {
        int spare1 = 0;
        int spare2 = 0;
        int textX = iconId != -1 ? x + 16 + 8 : 120;
        int textAnchor = iconId != -1 ? 4 : 1;
        int textIndex = textBase + slot;
        App.font.measureWidth(ResourceTable.getString(textIndex));
        int textHeight = App.font.getTextHeight();
        int spare3 = 0;
        // Centring example: an image 180 wide and 30 high in a 200 by 40 cell at (20, 100) lands
        // at (20 + 100 - 90, 100 + 5) = (30, 105).
        graphics.drawImage(ResourceTable.getImage(10), x + (width >> 1) - (ResourceTable.getImage(10)).getWidth() / 2, y + (height - (ResourceTable.getImage(10)).getHeight() >> 1), 0);
        // Outside a held press, a focused row draws image 8 while blinkOn is true, the same image
        // as an unfocused row. During the 400 ms hold, each focused paint flips blinkOn, so the
        // row alternates between images 8 and 9.
        blinkOn = pressHeld && focused ? !blinkOn : blinkOn;
        int frameId = focused && blinkOn ? 8 : 9;
        if (focused) {
            graphics.drawImage(ResourceTable.getImage(frameId), x + (width >> 1) - (ResourceTable.getImage(frameId)).getWidth() / 2, y + (height - (ResourceTable.getImage(frameId)).getHeight() >> 1), 0);
        }
        if (!focused) {
            graphics.drawImage(ResourceTable.getImage(8), x + (width >> 1) - (ResourceTable.getImage(8)).getWidth() / 2, y + (height - (ResourceTable.getImage(8)).getHeight() >> 1), 0);
        }
        // Vertical offset that centres one text line in the cell; the icon uses the same offset. A
        // 40-pixel cell and 18-pixel text give 11.
        int textY = height - textHeight >> 1;
        if (iconSprite != null && iconId != -1) {
            iconSprite.setFrame(iconId + 0);
            iconSprite.setPosition(x, y + textY);
            iconSprite.paint(graphics);
        }
        // Mode rows (textBase 148) take the branch below. Any other base draws the text in font
        // when focused, in font3 for rows listed in altFontRows, and in font1 otherwise.
        if (textBase != 148) {
            if (focused) {
                App.font.drawString(graphics, ResourceTable.getString(textIndex), textX, y + textY, textAnchor);
                return;
            } else if (useAltFont) {
                App.font3.drawString(graphics, ResourceTable.getString(textIndex), textX, y + textY, textAnchor);
                return;
            } else {
                App.font1.drawString(graphics, ResourceTable.getString(textIndex), textX, y + textY, textAnchor);
                return;
            }
        }
        // Mode rows also draw a second string at the cell's right edge: textBase + 6 for slots 0
        // and 3, textBase + 7 otherwise, with its last four characters cut. That string must
        // therefore have at least four characters.
        int suffixOffset = 7;
        if (slot == 0 || slot == 3) {
            suffixOffset = 6;
        }
        if (focused) {
            App.font.drawString(graphics, ResourceTable.getString(textIndex), textX, y + textY, 4);
            App.font.drawString(graphics, ResourceTable.getString(textBase + suffixOffset).substring(0, ResourceTable.getString(textBase + suffixOffset).length() - 4), x + width, y + textY, 8);
            return;
        } else {
            App.font1.drawString(graphics, ResourceTable.getString(textIndex), textX, y + textY, 4);
            App.font1.drawString(graphics, ResourceTable.getString(textBase + suffixOffset).substring(0, ResourceTable.getString(textBase + suffixOffset).length() - 4), x + width, y + textY, 8);
            return;
        }
    }

    /**
     * Draws the node whose id is screen into the cell x, y, w, h. Each id and range has its own
     * if, so every check runs in turn. Item ids come in two ranges per base: the first range holds
     * focused texts, and the second, shifted by the menu's itemOffset, holds unfocused ones.
     */
    public static void paintScreen(Graphics graphics, int screen, int x, int y, int w, int h) {
        int textY;
        int arrowY;
        boolean hasArrows;
        int slotIdx;
        int value;
        // Pause choice 0 sets nextScreenState 3 before closing menus. While the pause menu is
        // still current in that state, nothing is drawn.
        if (current == menus[13] && GameCanvas.nextScreenState == 3) {
            return;
        }
        // Ranking rows: text ids 180, 231 and 233 with icon frames 0 to 2. Slot 0 makes each text
        // id the base itself.
        if (screen > rankingItemBase - 1 && screen < rankingItemBase + 3) {
            switch (screen - rankingItemBase) {
                case 0: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, true, 180, false, 0);
                    break;
                }
                case 1: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, true, 231, false, 1);
                    break;
                }
                case 2: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, true, 233, false, 2);
                    break;
                }
            }
        }
        if (screen > rankingItemBase + 3 - 1 && screen < rankingItemBase + 6) {
            switch (screen - rankingItemBase - 3) {
                case 0: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, false, 180, false, 0);
                    break;
                }
                case 1: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, false, 231, false, 1);
                    break;
                }
                case 2: {
                    drawItemWithIcon(graphics, 0, x, y, w, h, false, 233, false, 2);
                    break;
                }
            }
        }
        // Tip screen: stops sound and draws image 109, which onMenuChanged loads, or black when it
        // is absent. It then draws the lines of menuItemLists[listIndex] 17 pixels apart from y
        // 130. A line starting with "#separator#" is not drawn but still takes its row.
        if (screen == idTip) {
            App.stopSound();
            if (ResourceTable.hasObject(109)) {
                graphics.drawImage(ResourceTable.getImage(109), 0, 0, 0);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            int size = menuItemLists[listIndex].size();
            for (int row = 0; row < size; row++) {
                if (!menuItemLists[listIndex].elementAt(row).toString().startsWith("#separator#")) {
                    App.font.drawString(graphics, menuItemLists[listIndex].elementAt(row).toString(), 120, 130 + row * 17, 1);
                }
            }
        }
        // Back item, one id for focused and one for unfocused. It has no icon on the settings menu
        // and icon frame 20 elsewhere.
        if (screen > backItemBase - 1 && screen < backItemBase + 1) {
            if (current == menus[3]) {
                drawItemWithIcon(graphics, screen - backItemBase, x, y, w, h, true, 177, isInSet(screen - backItemBase), -1);
            } else {
                drawItemWithIcon(graphics, screen - backItemBase, x, y, w, h, true, 177, isInSet(screen - backItemBase), 20);
            }
        }
        if (screen > backItemBase && screen < backItemBase + 2) {
            if (current == menus[3]) {
                drawItemWithIcon(graphics, screen - backItemBase - 1, x, y, w, h, false, 177, isInSet(screen - backItemBase - 1), -1);
            } else {
                drawItemWithIcon(graphics, screen - backItemBase - 1, x, y, w, h, false, 177, isInSet(screen - backItemBase - 1), 20);
            }
        }
        if (screen > acceptItemBase - 1 && screen < acceptItemBase + 1) {
            drawItemWithIcon(graphics, screen - acceptItemBase, x, y, w, h, true, 178, isInSet(screen - acceptItemBase), 21);
        }
        if (screen > acceptItemBase && screen < acceptItemBase + 2) {
            drawItemWithIcon(graphics, screen - acceptItemBase - 1, x, y, w, h, false, 178, isInSet(screen - acceptItemBase - 1), 21);
        }
        // Main rows use strings from 136. Without the leaderboard, row 3 shows string 180 instead.
        if (screen > mainItemBase - 1 && screen < mainItemBase + 11) {
            if (!App.leaderboardEnabled && screen - mainItemBase == 3) {
                drawItem(graphics, 0, x, y, w, h, true, 180, false);
            } else {
                drawItem(graphics, screen - mainItemBase, x, y, w, h, true, 136, isInSet(screen - mainItemBase));
            }
        }
        if (screen > mainItemBase + 11 - 1 && screen < mainItemBase + 22) {
            if (!App.leaderboardEnabled && screen - mainItemBase - 11 == 3) {
                drawItem(graphics, 0, x, y, w, h, false, 180, false);
            } else {
                drawItem(graphics, screen - mainItemBase - 11, x, y, w, h, false, 136, isInSet(screen - mainItemBase - 11));
            }
        }
        // The text id comes from languageTextIds and the icon frame is the language index.
        // languageTextIds needs at least languageCount entries.
        if (screen > languageItemBase - 1 && screen < languageItemBase + languageCount) {
            drawItemWithIcon(graphics, 0, x, y, w, h, true, languageTextIds[screen - languageItemBase], false, screen - languageItemBase);
        }
        if (screen > languageItemBase + languageCount - 1 && screen < languageItemBase + (languageCount << 1)) {
            drawItemWithIcon(graphics, 0, x, y, w, h, false, languageTextIds[screen - languageItemBase - languageCount], false, screen - languageItemBase - languageCount);
        }
        // Mode rows pass textBase 148, so drawItemWithIcon also draws the right-hand string.
        if (screen > modeItemBase - 1 && screen < modeItemBase + 6) {
            drawItem(graphics, screen - modeItemBase, x, y, w, h, true, 148, false);
        }
        if (screen > modeItemBase + 6 - 1 && screen < modeItemBase + 12) {
            drawItem(graphics, screen - modeItemBase - 6, x, y, w, h, false, 148, false);
        }
        // Exit confirmation: the menuItemLists[6] text, filled when menus[6] or menus[19] appears,
        // is drawn from y 140 at one font height per line before the focused item. That slot must
        // not be null here.
        if (screen > exitItemBase - 1 && screen < exitItemBase + 2) {
            textY = 140;
            for (int line = 0; line < menuItemLists[6].size(); line++) {
                App.font.drawString(graphics, menuItemLists[6].elementAt(line).toString(), 120, textY, 1);
                textY += App.font.getTextHeight();
            }
            drawItem(graphics, screen - exitItemBase, x, y, w, h, true, 214, false);
        }
        if (screen > exitItemBase + 2 - 1 && screen < exitItemBase + 4) {
            drawItem(graphics, screen - exitItemBase - 2, x, y, w, h, false, 214, false);
        }
        if (screen > scoreItemBase - 1 && screen < scoreItemBase + 8) {
            drawItem(graphics, screen - scoreItemBase, x, y, w, h, true, 181, false);
        }
        if (screen > scoreItemBase + 8 - 1 && screen < scoreItemBase + 16) {
            drawItem(graphics, screen - scoreItemBase - 8, x, y, w, h, false, 181, false);
        }
        if (screen > helpItemBase - 1 && screen < helpItemBase + 6) {
            drawItem(graphics, screen - helpItemBase, x, y, w, h, true, 163, false);
        }
        if (screen > helpItemBase + 6 - 1 && screen < helpItemBase + 12) {
            drawItem(graphics, screen - helpItemBase - 6, x, y, w, h, false, 163, false);
        }
        if (screen == idBlack) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // idFullScreen fills white and centres image 49 when it is loaded; painting it also clears
        // titleHidden.
        if (screen == idFullScreen) {
            titleHidden = false;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            if (ResourceTable.hasObject(49)) {
                graphics.drawImage(ResourceTable.getImage(49), 240 - (ResourceTable.getImage(49)).getWidth() >> 1, 320 - (ResourceTable.getImage(49)).getHeight() >> 1, 0);
            }
        }
        // idWhite fills black and centres image 50 when it is loaded.
        if (screen == idWhite) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (ResourceTable.hasObject(50)) {
                graphics.drawImage(ResourceTable.getImage(50), 240 - (ResourceTable.getImage(50)).getWidth() >> 1, 320 - (ResourceTable.getImage(50)).getHeight() >> 1, 0);
            }
        }
        // Draws image 51 at the origin when loaded; nothing else is painted for this id.
        if (screen == idHelpPanel && ResourceTable.hasObject(51)) {
            graphics.drawImage(ResourceTable.getImage(51), 0, 0, 0);
        }
        if (screen > dialogItemBase - 1 && screen < dialogItemBase + 2) {
            drawItem(graphics, screen - dialogItemBase, x, y, w, h, true, 214, false);
        }
        if (screen > dialogItemBase + 2 - 1 && screen < dialogItemBase + 4) {
            drawItem(graphics, screen - dialogItemBase - 2, x, y, w, h, false, 214, false);
        }
        // Confirm dialog from the pause menu: black screen, the panel, and the
        // menuItemLists[listIndex] lines centred from y 85.
        if (!(screen != idList)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            textY = 85;
            for (int line = 0; line < menuItemLists[listIndex].size(); line++) {
                App.font.drawString(graphics, menuItemLists[listIndex].elementAt(line).toString(), 120, textY, 1);
                textY += App.font.getTextHeight();
            }
        }
        // Help viewer: a text line takes 20 pixels, and a "#image:N" line draws image N - 1 + 88
        // at its own height, so "#image:3" draws image 90. Drawing is clipped to the band that
        // starts at y 30 and is 215 high. A line is drawn only when it overlaps that band after
        // scrollOffset is subtracted.
        if (screen == idHelpViewer) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            textY = 30;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 30, 240, 215);
            int line = 0;
            while (line < helpText.size()) {
                if (helpText.elementAt(line).toString().startsWith("#image:")) {
                    int imageIdx = Integer.parseInt(helpText.elementAt(line).toString().substring(7)) - 1;
                    if ((ResourceTable.getImage(imageIdx + 88)).getHeight() + textY - scrollOffset > 0 && textY - 30 - scrollOffset < 215) {
                        graphics.drawImage(ResourceTable.getImage(imageIdx + 88), 10, textY - scrollOffset, 0);
                    }
                    textY += (ResourceTable.getImage(imageIdx + 88)).getHeight();
                } else {
                    if (textY + 20 - scrollOffset > 0 && textY - 30 - scrollOffset < 215) {
                        App.font.drawString(graphics, helpText.elementAt(line).toString(), 10, textY - scrollOffset, 0);
                    }
                    textY += 20;
                }
                line++;
            }
            // The caller's clip is restored before the rules at y 20 and y 240, which are drawn by
            // repeating image 20 at each of the 240 columns.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int col = 0; col < 240; col++) {
                graphics.drawImage(ResourceTable.getImage(20), col, 20, 0);
                graphics.drawImage(ResourceTable.getImage(20), col, 240, 0);
            }
            int stripHeight = ResourceTable.getImage(iconImageBase).getHeight();
            int thumbHeight = sliderSprite.getHeight();
            // TRANS_ROT90 turns the side arrows to point up and down. TRANS_NONE is set again below
            // because the same sprite draws the left and right arrows elsewhere.
            arrowSprite.setTransform(Sprite.TRANS_ROT90);
            // The upper arrow appears once the text is scrolled at all, using frame 1 while key
            // code -1 is current.
            if (scrollOffset > 0) {
                if (GameCanvas.currentKey == -1) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(110, zones[6][1]);
                arrowSprite.paint(graphics);
            }
            // The lower arrow shows while more text lies below. With helpTextHeight 400 it shows
            // until scrollOffset reaches 185.
            if (scrollOffset < helpTextHeight - 215) {
                if (GameCanvas.currentKey == -2) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(110, zones[7][3] - 19);
                arrowSprite.paint(graphics);
            }
            arrowSprite.setTransform(Sprite.TRANS_NONE);
        }
        // Focused settings row: the slot picks the value string. Rows 0, 1, 2 and 5 show the
        // current option's text from their tables and get arrows; rows 3 and 4 show the fixed
        // strings 173 and 174.
        if (screen > settingsItemBase - 1 && screen < settingsItemBase + 6) {
            slotIdx = screen - settingsItemBase;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    lastFocus = 0L;
                    break;
                }
                case 1: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    lastFocus = 1L;
                    break;
                }
                case 2: {
                    value = saveFlagTextIds[App.saveFlag];
                    hasArrows = true;
                    lastFocus = 2L;
                    break;
                }
                case 3: {
                    value = 173;
                    lastFocus = 3L;
                    break;
                }
                case 4: {
                    value = 174;
                    lastFocus = 4L;
                    break;
                }
                case 5: {
                    value = saveModeTextIds[App.saveMode];
                    hasArrows = true;
                    lastFocus = 5L;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, true, value, false, -1);
            if (hasArrows) {
                // Arrows are centred vertically in the cell: a 40-pixel cell and the 19-pixel
                // arrow give offset 10. The left arrow sits at x and the right one flush with the
                // cell's right edge; frames 1 and 0 show while key codes -3 and -4 are current.
                arrowY = h - arrowSprite.getHeight() >> 1;
                if (GameCanvas.currentKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                if (GameCanvas.currentKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
        // Unfocused settings row: same values and plain arrow frames, and lastFocus is left alone.
        if (screen > settingsItemBase + 6 - 1 && screen < settingsItemBase + 12) {
            slotIdx = screen - settingsItemBase - 6;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    value = saveFlagTextIds[App.saveFlag];
                    hasArrows = true;
                    break;
                }
                case 3: {
                    value = 173;
                    break;
                }
                case 4: {
                    value = 174;
                    break;
                }
                case 5: {
                    value = saveModeTextIds[App.saveMode];
                    hasArrows = true;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, false, value, false, -1);
            if (hasArrows) {
                arrowY = h - arrowSprite.getHeight() >> 1;
                arrowSprite.setFrame(3);
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
        // Focused startup row: the menuItemLists[8] text is drawn from y 120 before the row, so
        // that text shows only through the focused row's paint. Row 2 shows the fixed string 135.
        if (screen > startupItemBase - 1 && screen < startupItemBase + 3) {
            textY = 120;
            for (int line = 0; line < menuItemLists[8].size(); line++) {
                App.font.drawString(graphics, menuItemLists[8].elementAt(line).toString(), 120, textY, 1);
                textY += App.font.getTextHeight();
            }
            slotIdx = screen - startupItemBase;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    lastFocus = 0L;
                    break;
                }
                case 1: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    lastFocus = 1L;
                    break;
                }
                case 2: {
                    value = 135;
                    lastFocus = 4L;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, true, value, false, -1);
            if (hasArrows) {
                arrowY = h - arrowSprite.getHeight() >> 1;
                if (GameCanvas.currentKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                if (GameCanvas.currentKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
        // Unfocused startup rows, startupItemBase + 3 to startupItemBase + 5.
        if (screen > startupItemBase + 2 && screen < startupItemBase + 6) {
            slotIdx = screen - startupItemBase - 3;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    break;
                }
                case 1: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    break;
                }
                case 2: {
                    value = 135;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, false, value, false, -1);
            if (hasArrows) {
                arrowY = h - arrowSprite.getHeight() >> 1;
                arrowSprite.setFrame(3);
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
        // Mode score screen: the mode name from string 148 + selectedRow, and its profile score
        // drawn with digitSprite at x 120 + 3 digit widths + 3, which is 147 for 8-pixel digits.
        // The two arrows are centred in zones 2 and 3: offX is half the zone width minus 9, so a
        // 40-pixel zone gives 11.
        if (screen == idModeScore) {
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            App.font.drawString(graphics, ResourceTable.getString(selectedRow + 148), 120, 140, 1);
            SpriteDrawer.drawNumberAligned(graphics, 120 + 3 * digitSprite.getWidth() + 3, 175, App.profileScores[selectedRow], 8, digitSprite, 2, false);
            if (arrowSprite != null) {
                int offX = (zones[2][2] - zones[2][0] >> 1) - 9;
                int offY = (zones[2][3] - zones[2][1] >> 1) - 9;
                if (GameCanvas.currentKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(zones[2][0] + offX, zones[2][1] + offY);
                arrowSprite.paint(graphics);
                if (GameCanvas.currentKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(zones[3][0] + offX, zones[3][1] + offY);
                arrowSprite.paint(graphics);
            }
        }
        // Message dialog text centred on y 140: startY = 140 - (size / 2) * 16, so five lines
        // start at 108 and step by 16. onMenuChanged sizes the menus[5] panel with the same
        // formula.
        if (screen == idScoreHeader) {
            int size = menuItemLists[listIndex].size();
            int startY = 140 - ((size >> 1) << 4);
            for (int row = 0; row < size; row++) {
                App.font.drawString(graphics, menuItemLists[listIndex].elementAt(row).toString(), 14, startY + (row << 4), 0);
            }
        }
        // Details grid: 12 slots in rows of four, spaced 57 pixels from (6, 60), so slot 5 lands
        // in column 2 of row 2 at (63, 117). A nonzero profileBytes entry draws that slot's
        // picture; zero draws the empty frame. The selected slot then gets frame 0 on top and the
        // others frame 1.
        if (screen == idDetails) {
            if (ResourceTable.hasObject(7)) {
                graphics.drawImage(ResourceTable.getImage(7), 0, 0, 0);
            }
            App.fontheader.drawString(graphics, ResourceTable.getString(230), 120, 8, 1);
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            int colX = 6;
            int rowY = 60;
            int col = 1;
            if (frameSprite != null && checkSprite != null) {
                for (int slot = 0; slot < 12; slot++) {
                    if (App.profileBytes[slot] != 0) {
                        frameSprite.setFrame(slot);
                        frameSprite.setPosition(colX + 9, rowY + 9);
                        frameSprite.paint(graphics);
                    } else {
                        checkSprite.setFrame(2);
                        checkSprite.setPosition(colX, rowY);
                        checkSprite.paint(graphics);
                    }
                    if (selectedSlot == slot) {
                        checkSprite.setFrame(0);
                    } else {
                        checkSprite.setFrame(1);
                    }
                    checkSprite.setPosition(colX, rowY);
                    checkSprite.paint(graphics);
                    colX += 57;
                    if (col == 4) {
                        col = 1;
                        colX = 6;
                        rowY += 57;
                    } else {
                        col++;
                    }
                }
            }
            // Name of the selected slot, drawn under the grid.
            App.font.drawString(graphics, ResourceTable.getString(218 + selectedSlot), 120, 250, 1);
        }
        // Leaderboard: the heading is string 189 + selectedChoice. The table shows after a
        // finished run with at least one entry and lastStatus other than 400; otherwise the else
        // branch chooses a message dialog.
        if (screen == idLeaderboard) {
            if (ResourceTable.hasObject(7)) {
                graphics.drawImage(ResourceTable.getImage(7), 0, 0, 0);
            }
            App.fontheader.drawString(graphics, ResourceTable.getString(189 + selectedChoice), 120, 8, 1);
            if (App.runFinished && SyncClient.lastStatus != 400 && App.rankingCount > 0) {
                drawBorder(graphics, 63, 180, 0, 0);
                visibleRows = 9;
                if (App.ownRank > 50) {
                    visibleRows--;
                }
                int firstRow = scrollPos;
                // The last row is min(scrollPos + visibleRows, rankingCount). For example,
                // scrollPos 5 with 9 rows and 11 entries shows rows 5 to 10.
                int endRow = scrollPos + visibleRows < App.rankingCount ? scrollPos + visibleRows : App.rankingCount;
                int rowIdx = 0;
                for (int row = firstRow; row < endRow; row++) {
                    // The row whose index equals ownRank is drawn in font1 to set it apart
                    // from the others, which use font.
                    if (row == App.ownRank) {
                        App.font1.drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 12, 63 + rowIdx * 20, 4);
                        App.font1.drawTruncatedString(graphics, App.rankingNames[row], 35, 63 + rowIdx * 20, 4, 115);
                        String scoreText = new StringBuffer().append("").append(App.rankingScores[row]).toString();
                        // Groups digits with a space. Above 1000, a space goes before the last
                        // three digits, so 12345 becomes "12 345". Above 1000000, another goes
                        // before the last seven characters of that text, so 1234567 becomes "1 234
                        // 567". Exactly 1000 keeps no space.
                        if (App.rankingScores[row] > 1000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (App.rankingScores[row] > 1000000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        App.font1.drawString(graphics, scoreText, 228, 63 + rowIdx * 20, 8);
                    } else {
                        App.font.drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 12, 63 + rowIdx * 20, 4);
                        App.font.drawTruncatedString(graphics, App.rankingNames[row], 35, 63 + rowIdx * 20, 4, 115);
                        String scoreText = new StringBuffer().append("").append(App.rankingScores[row]).toString();
                        if (App.rankingScores[row] > 1000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 3)).append(" ").append(scoreText.substring(scoreText.length() - 3, scoreText.length())).toString();
                        }
                        if (App.rankingScores[row] > 1000000) {
                            scoreText = new StringBuffer().append(scoreText.substring(0, scoreText.length() - 7)).append(" ").append(scoreText.substring(scoreText.length() - 7, scoreText.length())).toString();
                        }
                        App.font.drawString(graphics, scoreText, 228, 63 + rowIdx * 20, 8);
                    }
                    rowIdx++;
                }
                // For ranks above 50, draws a rule at y 223 and a line marked "50+" with
                // SyncClient.newName and ownScore below the table.
                if (App.ownRank > 50) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(15, 223, 225, 223);
                    App.font1.drawString(graphics, "50+", 12, 225, 4);
                    App.font1.drawTruncatedString(graphics, SyncClient.newName, 45, 225, 4, 115);
                    App.font1.drawString(graphics, new StringBuffer().append("").append(App.ownScore).toString(), 228, 225, 8);
                }
                int stripHeight = (ResourceTable.getImage(iconImageBase)).getHeight();
                int thumbHeight = arrowSprite.getHeight();
                int offX = (zones[2][2] - zones[2][0] >> 1) - 9;
                int offY = (zones[2][3] - zones[2][1] >> 1) - 9;
                // The arrow in zone 4 shows while rows are hidden above; the arrow in zone 5 shows
                // while scrollPos + visibleRows is short of rankingCount.
                if (scrollPos > 0) {
                    if (GameCanvas.currentKey == -3) {
                        arrowSprite.setFrame(1);
                    } else {
                        arrowSprite.setFrame(3);
                    }
                    arrowSprite.setPosition(zones[4][0] + offX, zones[4][1] + offY);
                    arrowSprite.paint(graphics);
                }
                if (scrollPos + visibleRows < App.rankingCount) {
                    if (GameCanvas.currentKey == -4) {
                        arrowSprite.setFrame(0);
                    } else {
                        arrowSprite.setFrame(2);
                    }
                    arrowSprite.setPosition(zones[5][0] + offX, zones[5][1] + offY);
                    arrowSprite.paint(graphics);
                }
            } else {
                // With no table, the dialog is chosen during paint and shown with showWithType on
                // menus[5]. In demo mode, a finished run with no entries gives list 9 unless
                // lastStatus is 402, and status 402 after a finished run gives list 8. Status 400,
                // or a finished run with no entries and no demo dialog, gives list 1.
                boolean dialogShown = false;
                if (App.demoActive) {
                    if (App.rankingCount < 1 && App.runFinished && SyncClient.lastStatus != 402) {
                        dialogShown = true;
                        listIndex = 9;
                        showWithType(menus[5], 4);
                    } else if (SyncClient.lastStatus == 402 && App.runFinished) {
                        dialogShown = true;
                        listIndex = 8;
                        showWithType(menus[5], 4);
                    }
                }
                if (SyncClient.lastStatus != 400 && (App.rankingCount >= 1 || !App.runFinished || dialogShown)) {
                    if (menuState == 1 && App.runFinished && !dialogShown) {
                        listIndex = 2;
                        showWithType(menus[5], 4);
                    }
                } else {
                    listIndex = 1;
                    showWithType(menus[5], 4);
                }
                // Meanwhile the box with menuItemLists[3], filled on entering the score menu, is
                // drawn centred on y 140; that slot must not be null here.
                int size = menuItemLists[3].size();
                int startY = 140 - ((size >> 1) << 4);
                drawBorder(graphics, 140 - ((size >> 1) << 4), 16 * (size + 1), 0, 0);
                for (int row = 0; row < size; row++) {
                    App.font.drawString(graphics, menuItemLists[3].elementAt(row).toString(), 14, startY + (row << 4), 0);
                }
            }
        }
        // Pause panel: black screen, framed panel and heading string 156. The arrows in zones 0
        // and 1 show when isPaged holds, with hasPrevPage and hasNextPage choosing which appear.
        if (screen == idPausePanel) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            App.fontheader.drawString(graphics, ResourceTable.getString(156), 120, 60, 1);
            if (arrowSprite != null && isPaged()) {
                arrowSprite.setTransform(Sprite.TRANS_ROT90);
                if (hasPrevPage()) {
                    if (GameCanvas.currentKey == -1) {
                        arrowSprite.setFrame(1);
                    } else {
                        arrowSprite.setFrame(3);
                    }
                    arrowSprite.setPosition(110, zones[0][3] - 19);
                    arrowSprite.paint(graphics);
                }
                if (hasNextPage()) {
                    if (GameCanvas.currentKey == -2) {
                        arrowSprite.setFrame(0);
                    } else {
                        arrowSprite.setFrame(2);
                    }
                    arrowSprite.setPosition(110, zones[1][3] - 19);
                    arrowSprite.paint(graphics);
                }
                arrowSprite.setTransform(Sprite.TRANS_NONE);
            }
        }
        // Name entry screen. The text field App.nameEntry is drawn last, over the panel.
        if (screen == idInfo) {
            if (ResourceTable.hasObject(7)) {
                graphics.drawImage(ResourceTable.getImage(7), 0, 0, 0);
            }
            // Heading string 181. A nonempty displayName adds string 196 and the name at y 100 and
            // 120, and onMenuChanged makes the panel taller for that case.
            App.fontheader.drawString(graphics, ResourceTable.getString(181), 120, 8, 1);
            if (SyncClient.displayName != null && !SyncClient.displayName.equals(new String(""))) {
                App.font.drawString(graphics, ResourceTable.getString(196), 120, 100, 1);
                App.font.drawString(graphics, SyncClient.displayName, 120, 120, 1);
            }
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            App.font.drawString(graphics, ResourceTable.getString(197), 120, 79, 1);
            App.nameEntry.paint(graphics);
        }
        // Title node: with loading false, it draws image 6 and five animated sprites at anchors 0
        // to 4; with loading true, only image 7. After 500 ms, frameIndexA and frameIndexB both
        // step from 0 to 1, so the fifth sprite shows frame 43.
        if (screen == idTitleBar) {
            if (!loading) {
                if (ResourceTable.hasObject(6)) {
                    graphics.drawImage(ResourceTable.getImage(6), 0, 0, 0);
                }
                for (int row = 0; row < 4; row++) {
                    animSprite1.setFrame(frameTable[row][frameIndexA] + animPhase);
                    animSprite1.setPosition(anchors[row][0], anchors[row][1]);
                    animSprite1.paint(graphics);
                }
                animSprite1.setFrame(frameSequence[frameIndexB]);
                animSprite1.setPosition(anchors[4][0], anchors[4][1]);
                animSprite1.paint(graphics);
                if (System.currentTimeMillis() - animTime > 500L) {
                    frameIndexA = frameIndexA < 1 ? (byte) (frameIndexA + 1) : 0;
                    frameIndexB = frameIndexB < 3 ? (byte) (frameIndexB + 1) : 0;
                    animTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastAnimTime > 2000L) {
                    animPhase = (byte) (animPhase == 2 ? 0 : 2);
                    lastAnimTime = System.currentTimeMillis();
                }
            } else {
                if (ResourceTable.hasObject(7)) {
                    graphics.drawImage(ResourceTable.getImage(7), 0, 0, 0);
                }
            }
            drawBorder(graphics, panelY, panelHeight, 0, 0);
            // Logo and shine, skipped on the message dialog and when image 46 or 47 is missing.
            // The clip keeps the shine within image 47 minus 10 pixels of width. The shine moves 5
            // pixels per paint; once past the width of image 46 it stops and records the time for
            // onTick's 3000 ms wait.
            if (!(current == menus[5] || !ResourceTable.hasObject(46) || !ResourceTable.hasObject(47))) {
                graphics.setClip(240 - (ResourceTable.getImage(47)).getWidth() >> 1, 10, (ResourceTable.getImage(47)).getWidth() - 10, (ResourceTable.getImage(47)).getHeight());
                graphics.drawImage(ResourceTable.getImage(47), 240 - (ResourceTable.getImage(47)).getWidth() >> 1, 10, 0);
                if (shineReady) {
                    graphics.drawImage(ResourceTable.getImage(48), (240 - (ResourceTable.getImage(46)).getWidth() >> 1) + shineOffset, 10, 0);
                    if ((shineOffset += 5) > (ResourceTable.getImage(46)).getWidth()) {
                        shineReady = false;
                        shineStartTime = System.currentTimeMillis();
                    }
                }
                // The clip is reset to the full 240 by 320 screen before the front logo image is
                // drawn.
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ResourceTable.getImage(46), 240 - (ResourceTable.getImage(46)).getWidth() >> 1, 10, 0);
            }
            if (arrowSprite != null && isPaged()) {
                arrowSprite.setTransform(Sprite.TRANS_ROT90);
                if (hasPrevPage()) {
                    if (GameCanvas.currentKey == -1) {
                        arrowSprite.setFrame(1);
                    } else {
                        arrowSprite.setFrame(3);
                    }
                    arrowSprite.setPosition(110, zones[0][3] - 19);
                    arrowSprite.paint(graphics);
                }
                if (hasNextPage()) {
                    if (GameCanvas.currentKey == -2) {
                        arrowSprite.setFrame(0);
                    } else {
                        arrowSprite.setFrame(2);
                    }
                    arrowSprite.setPosition(110, zones[1][3] - 19);
                    arrowSprite.paint(graphics);
                }
                arrowSprite.setTransform(Sprite.TRANS_NONE);
            }
        }
        // Loading screen: background, the title animation when both the image and the sprite
        // exist, the logo, then the bar.
        if (screen == idLoading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (ResourceTable.hasObject(6)) {
                graphics.drawImage(ResourceTable.getImage(6), 0, 0, 0);
                if (animSprite1 != null) {
                    for (int row = 0; row < 4; row++) {
                        animSprite1.setFrame(frameTable[row][frameIndexA] + animPhase);
                        animSprite1.setPosition(anchors[row][0], anchors[row][1]);
                        animSprite1.paint(graphics);
                    }
                    animSprite1.setFrame(frameSequence[frameIndexB]);
                    animSprite1.setPosition(anchors[4][0], anchors[4][1]);
                    animSprite1.paint(graphics);
                    if (System.currentTimeMillis() - animTime > 500L) {
                        frameIndexA = frameIndexA < 1 ? (byte) (frameIndexA + 1) : 0;
                        frameIndexB = frameIndexB < 3 ? (byte) (frameIndexB + 1) : 0;
                        animTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastAnimTime > 2000L) {
                        animPhase = (byte) (animPhase == 2 ? 0 : 2);
                        lastAnimTime = System.currentTimeMillis();
                    }
                }
            }
            if (ResourceTable.hasObject(46) && ResourceTable.hasObject(47)) {
                graphics.drawImage(ResourceTable.getImage(47), 240 - (ResourceTable.getImage(47)).getWidth() >> 1, 10, 0);
                graphics.drawImage(ResourceTable.getImage(46), 240 - (ResourceTable.getImage(46)).getWidth() >> 1, 10, 0);
            }
            int barTop;
            if (App.saveFlag != 0 && !titleHidden) {
                barTop = 320 - barOffset;
            } else {
                barTop = 240 - barOffset;
            }
            // Shifts bind looser than plus, so this is (barOffset + ((barTop - barOffset) << 10) /
            // barDivisor * tickCount) >> 10. With barTop 235, barOffset 5, divisor 10 and
            // tickCount 4, that is (5 + 23552 * 4) >> 10 = 92. Tiles are then drawn at y 290 from
            // x 5, every two tile widths, while x stays below 92.
            int barEnd = barOffset + ((barTop - barOffset) << 10) / barDivisor * tickCount >> 10;
            for (int bx = barOffset; bx < barEnd; bx += barImage.getWidth() << 1) {
                graphics.drawImage(barImage, bx, 290, 0);
            }
            if (++frameCounter == 5) {
                GameCanvas.startTask(pendingAction);
            }
        }
        // Focused pause row: rows 0, 1, 5 and 6 show fixed strings and set lastFocus to -1. Rows
        // 2, 3 and 4 show the sound, vibration and save mode texts with arrows and set lastFocus
        // to 0, 1 and 5.
        if (screen > pauseItemBase - 1 && screen < pauseItemBase + 7) {
            slotIdx = screen - pauseItemBase;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = 157;
                    lastFocus = -1L;
                    break;
                }
                case 1: {
                    value = 158;
                    lastFocus = -1L;
                    break;
                }
                case 2: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    lastFocus = 0L;
                    break;
                }
                case 3: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    lastFocus = 1L;
                    break;
                }
                case 4: {
                    value = saveModeTextIds[App.saveMode];
                    hasArrows = true;
                    lastFocus = 5L;
                    break;
                }
                case 5: {
                    value = 159;
                    lastFocus = -1L;
                    break;
                }
                case 6: {
                    value = 162;
                    lastFocus = -1L;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, true, value, false, -1);
            if (hasArrows) {
                arrowY = h - arrowSprite.getHeight() >> 1;
                if (GameCanvas.currentKey == -3) {
                    arrowSprite.setFrame(1);
                } else {
                    arrowSprite.setFrame(3);
                }
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                if (GameCanvas.currentKey == -4) {
                    arrowSprite.setFrame(0);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
        // Unfocused pause rows use the same texts with plain arrow frames.
        if (screen > pauseItemBase + 6 && screen < pauseItemBase + 14) {
            slotIdx = screen - pauseItemBase - 7;
            value = 0;
            hasArrows = false;
            switch (slotIdx) {
                case 0: {
                    value = 157;
                    break;
                }
                case 1: {
                    value = 158;
                    break;
                }
                case 2: {
                    value = soundOptionTextIds[App.soundOption];
                    hasArrows = true;
                    break;
                }
                case 3: {
                    value = vibrationOptionTextIds[App.vibrationOption];
                    hasArrows = true;
                    break;
                }
                case 4: {
                    value = saveModeTextIds[App.saveMode];
                    hasArrows = true;
                    break;
                }
                case 5: {
                    value = 159;
                    break;
                }
                case 6: {
                    value = 162;
                    break;
                }
            }
            drawItemWithIcon(graphics, 0, x, y, w, h, false, value, false, -1);
            if (hasArrows) {
                arrowY = h - arrowSprite.getHeight() >> 1;
                arrowSprite.setFrame(3);
                arrowSprite.setPosition(x, y + arrowY);
                arrowSprite.paint(graphics);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(x + w - arrowSprite.getWidth(), y + arrowY);
                arrowSprite.paint(graphics);
            }
        }
    }

    /**
     * Acts on a menu event: kind 0 for a chosen item, kind 3 mostly for a step back, and kind 2 on
     * a few screens; target is the menu and choice the item. An event with a choice other than -1
     * is first held for 400 ms so the focused item can blink, and then onTick calls this method
     * again with the same arguments.
     */
    public static void handleAction(int kind, Vector target, int choice) {
        // First call of a press: records it and returns. The replay arrives while pressStart is
        // still set and pressHeld is false, so it reaches the body.
        if (pressStart == -1L && choice != -1) {
            pressHeld = true;
            blinkOn = true;
            pressStart = System.currentTimeMillis();
            pressCode = kind;
            pressScreen = target;
            pressArg = choice;
            return;
        }
        // Any other event during the hold is dropped.
        if (pressHeld) {
            return;
        }
        // Kind 2 acts only on the tip, name entry, dialog and mode score screens.
        if (kind == 2) {
            if (target == menus[20]) {
                GameCanvas.nextScreenState = 5;
                exitFlag = true;
            }
            // Kind 2 on name entry does the same as accept below. A name that is empty after
            // trimming puts the previous newName back in the field. Otherwise the untrimmed text
            // becomes newName, and renamePending is set only when save data existed before.
            if (target == menus[15]) {
                String text = null;
                text = App.nameEntry.getText().trim();
                if (text.length() > 0) {
                    SyncClient.newName = App.nameEntry.getText();
                    App.nameEntry.clear();
                    if (!App.noSaveData) {
                        App.renamePending = true;
                    }
                    App.noSaveData = false;
                    show(menus[14]);
                } else {
                    App.nameEntry.clear();
                    if (SyncClient.newName != null) {
                        App.nameEntry.setText(SyncClient.newName);
                    } else {
                        App.nameEntry.setText("");
                    }
                }
            }
            // Kind 2 on the dialog runs the accept action for the current listIndex, except that
            // it has no case for list 10.
            if (target == menus[5]) {
                switch (listIndex) {
                    case 0: {
                        App.runFinished = false;
                        // runFinished is cleared before the thread starts. The idLeaderboard paint
                        // then shows its waiting branch until the flag is set again.
                        new Thread(App.app).start();
                        show(menus[16]);
                        App.askToConnect = false;
                        break;
                    }
                    case 1: 
                    case 2: {
                        show(menus[14]);
                        break;
                    }
                    case 5: {
                        App.resetProfile();
                        show(menus[3]);
                        break;
                    }
                    case 8: 
                    case 9: {
                        show(menus[21]);
                        break;
                    }
                }
            }
            if (target == menus[18]) {
                // Steps to the next mode, with 5 wrapping to 0.
                selectedRow = (byte) (selectedRow < 5 ? selectedRow + 1 : 0);
                long time = System.currentTimeMillis();
            }
        }
        // Kind 0 runs every target check below in turn, so each block must match only its own
        // menu.
        if (kind == 0) {
            if (target == menus[20]) {
                switch (choice) {
                    case 0: {
                        GameCanvas.nextScreenState = 5;
                        exitFlag = true;
                        break;
                    }
                    case 1: {
                        GameCanvas.nextScreenState = 5;
                        exitFlag = false;
                        break;
                    }
                }
            }
            // Ranking menu: resets scroll and ownScore. Choice 0 opens mode scores, 1 and 2 start
            // a ranking fetch with demoActive on or off, and 3 returns to the score menu. Choices
            // 1 and 2 set lastStatus 200, menuState -1 and listIndex 0, so the dialog's accept
            // starts the App.app thread.
            if (target == menus[21]) {
                scrollPos = 0;
                App.ownScore = 0;
                switch (choice) {
                    case 0: {
                        show(menus[18]);
                        break;
                    }
                    case 1: {
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        listIndex = 0;
                        App.demoActive = true;
                        // askToConnect is cleared when case 0 of menus[5] starts the thread.
                        // After that, this choice skips the menus[5] dialog and submits straight
                        // away.
                        if (App.askToConnect) {
                            show(menus[5]);
                            break;
                        }
                        // Runs the dialog's accept at once. The nested call gets past the press
                        // check because pressStart is still set from the replayed press.
                        handleAction(2, menus[5], 0);
                        break;
                    }
                    case 2: {
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        listIndex = 0;
                        App.demoActive = false;
                        if (App.askToConnect) {
                            show(menus[5]);
                            break;
                        }
                        handleAction(2, menus[5], 0);
                        break;
                    }
                    case 3: {
                        show(menus[14]);
                        break;
                    }
                }
            }
            // Leaderboard back: clears column 4 of zones 4 and 5, which onMenuChanged sets when
            // the leaderboard appears, then returns to rankings.
            if (target == menus[16]) {
                switch (choice) {
                    case 0: {
                        zones[4][4] = 0;
                        zones[5][4] = 0;
                        show(menus[21]);
                        break;
                    }
                }
            }
            // Dialog choice 0 by listIndex: 0 starts App.app on a new thread and opens the
            // leaderboard, 1 and 2 return to the score menu, 5 resets the profile, 8 and 9 return
            // to rankings, and 10 starts the game with exitRequested true. Choice 1 sends lists 0
            // to 4 to the score menu, and list 10 starts the game with exitRequested false.
            if (target == menus[5]) {
                if (choice == 0) {
                    switch (listIndex) {
                        case 0: {
                            App.runFinished = false;
                            new Thread(App.app).start();
                            show(menus[16]);
                            App.askToConnect = false;
                            break;
                        }
                        case 1: 
                        case 2: {
                            show(menus[14]);
                            break;
                        }
                        case 5: {
                            App.resetProfile();
                            show(menus[3]);
                            break;
                        }
                        case 8: 
                        case 9: {
                            show(menus[21]);
                            break;
                        }
                        case 10: {
                            GameCanvas.exitRequested = true;
                            startGame();
                            break;
                        }
                    }
                }
                if (choice == 1) {
                    switch (listIndex) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: {
                            show(menus[14]);
                            break;
                        }
                        case 5: {
                            show(menus[3]);
                            break;
                        }
                        case 8: 
                        case 9: {
                            show(menus[21]);
                            break;
                        }
                        case 10: {
                            GameCanvas.exitRequested = false;
                            startGame();
                            break;
                        }
                    }
                }
            }
            // Mode score back: clears zones 2 and 3, then returns to rankings, or to the score
            // menu when there is no leaderboard.
            if (target == menus[18]) {
                switch (choice) {
                    case 0: {
                        zones[2][4] = 0;
                        zones[3][4] = 0;
                        if (!App.leaderboardEnabled) {
                            show(menus[14]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                }
            }
            // Name entry: choice 0 commits the name as kind 2 does. Choice 1 empties the field and
            // returns to the main menu when there is no save data, else to the score menu.
            if (target == menus[15]) {
                switch (choice) {
                    case 0: {
                        String text = null;
                        text = App.nameEntry.getText().trim();
                        if (text.length() > 0) {
                            SyncClient.newName = App.nameEntry.getText();
                            App.nameEntry.clear();
                            if (!App.noSaveData) {
                                App.renamePending = true;
                            }
                            App.noSaveData = false;
                            show(menus[14]);
                            break;
                        }
                        App.nameEntry.clear();
                        if (SyncClient.newName != null) {
                            App.nameEntry.setText(SyncClient.newName);
                            break;
                        }
                        App.nameEntry.setText("");
                        break;
                    }
                    case 1: {
                        App.nameEntry.clear();
                        App.nameEntry.setText("");
                        try {
                            if (App.noSaveData && ResourceTable.hasObject(7)) {
                                ResourceTable.addFlag(7, 2);
                                ResourceTable.setFlag(6, 2);
                                ResourceTable.loadPending();
                            }
                        } catch (Exception ex) {}
                        if (App.noSaveData) {
                            loading = false;
                            show(menus[2]);
                            break;
                        }
                        show(menus[14]);
                        break;
                    }
                }
            }
            // Any kind 0 selection outside menus[10] clears openedFromPause. After that, back from help
            // or settings goes to the main menu instead of the pause menu.
            if (target != menus[10]) {
                openedFromPause = false;
            }
            // Language chosen: choices 0 to 6 set the language and reload the texts. savedState is
            // tested before it is updated, so the first pick goes on to the startup menu and later
            // picks go to settings; the choice is then saved with the profile.
            if (target == menus[0]) {
                if (choice > -1 && choice < 7) {
                    ResourceTable.setFirstValue(0, choice);
                    loadAssets();
                }
                if (App.savedState != -1) {
                    show(menus[3]);
                } else {
                    show(menus[1]);
                }
                if (choice > -1 && choice < 7) {
                    App.savedState = choice;
                    App.storeUserProfile();
                }
            }
            App.selectSound(target == menus[4]);
            // Startup row 2 opens the help panel. Zeroing lastPressTime makes onTick start its
            // 1000 ms wait on the next tick.
            if (target == menus[1]) {
                switch (choice) {
                    case 2: {
                        lastPressTime = 0L;
                        showWithType(menus[9], 0);
                        break;
                    }
                }
            }
            if (target == menus[6]) {
                switch (choice) {
                    case 0: {
                        show(menus[2]);
                        break;
                    }
                    case 1: {
                        App.quitApp();
                        break;
                    }
                }
            }
            // Help choices 0 to 5 load page 200 + choice into helpText and open the viewer. Choice
            // 6 clears the help text and goes back to the pause menu or the main menu, depending
            // on openedFromPause.
            if (target == menus[10]) {
                switch (choice) {
                    case 0: {
                        loadHelpText(0);
                        show(menus[11]);
                        break;
                    }
                    case 1: {
                        loadHelpText(1);
                        show(menus[11]);
                        break;
                    }
                    case 2: {
                        loadHelpText(2);
                        show(menus[11]);
                        break;
                    }
                    case 3: {
                        loadHelpText(3);
                        show(menus[11]);
                        break;
                    }
                    case 4: {
                        loadHelpText(4);
                        show(menus[11]);
                        break;
                    }
                    case 5: {
                        loadHelpText(5);
                        show(menus[11]);
                        break;
                    }
                    case 6: {
                        clearHelpText();
                        if (openedFromPause) {
                            show(menus[13]);
                            break;
                        }
                        show(menus[2]);
                        break;
                    }
                }
            }
            // Main menu: 0 modes, 1 details, 3 scores (name entry first when there is no save
            // data), 4 settings, 5 help, 6 tip, 10 exit confirmation. Items 7 to 9 set isEnterLib
            // and call App.billingStart or App.mscreen.show. Item 2 has no case.
            if (target == menus[2]) {
                switch (choice) {
                    case 0: {
                        showWithType(menus[4], 4);
                        break;
                    }
                    case 1: {
                        App.quitting = false;
                        showWithType(menus[17], 4);
                        break;
                    }
                    case 3: {
                        if (App.noSaveData) {
                            showWithType(menus[15], 4);
                            break;
                        }
                        showWithType(menus[14], 4);
                        break;
                    }
                    case 4: {
                        showWithType(menus[3], 4);
                        break;
                    }
                    case 5: {
                        showWithType(menus[10], 4);
                        break;
                    }
                    case 6: {
                        showWithType(menus[20], 4);
                        break;
                    }
                    case 7: {
                        App.isEnterLib = true;
                        App.billingStart();
                        break;
                    }
                    case 8: {
                        App.isEnterLib = true;
                        App.mscreen.show(2);
                        break;
                    }
                    case 9: {
                        App.isEnterLib = true;
                        App.mscreen.show(7);
                        break;
                    }
                    case 10: {
                        showWithType(menus[6], 4);
                        awaitingInput = false;
                        break;
                    }
                }
            }
            if (target == menus[14]) {
                scrollPos = 0;
                // Choices 3 to 7 set selectedRow and rankingSlot to choice - 2, and selectedChoice
                // to choice - 1. Choices 1 and 2 both use level 0 and differ only in rankingSection
                // and selectedChoice. Choice 1 leaves lastStatus and menuState as they were.
                App.ownScore = 0;
                switch (choice) {
                    // Fills the name field with the stored newName, or leaves it empty when there
                    // is none, before the name screen opens.
                    case 0: {
                        App.nameEntry.clear();
                        if (SyncClient.newName == null) {
                            App.nameEntry.setText("");
                        } else {
                            App.nameEntry.setText(SyncClient.newName);
                        }
                        show(menus[15]);
                        break;
                    }
                    case 1: {
                        selectedRow = 0;
                        App.rankingSlot = 0;
                        App.rankingSection = 0;
                        selectedChoice = 0;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 2: {
                        selectedRow = 0;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 0;
                        App.rankingSection = 1;
                        selectedChoice = 1;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 3: {
                        selectedRow = 1;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 1;
                        App.rankingSection = 0;
                        selectedChoice = 2;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 4: {
                        selectedRow = 2;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 2;
                        App.rankingSection = 0;
                        selectedChoice = 3;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 5: {
                        selectedRow = 3;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 3;
                        App.rankingSection = 0;
                        selectedChoice = 4;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 6: {
                        selectedRow = 4;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 4;
                        App.rankingSection = 0;
                        selectedChoice = 5;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    case 7: {
                        selectedRow = 5;
                        SyncClient.lastStatus = 200;
                        menuState = -1;
                        App.rankingSlot = 5;
                        App.rankingSection = 0;
                        selectedChoice = 6;
                        if (!App.leaderboardEnabled) {
                            show(menus[18]);
                            break;
                        }
                        show(menus[21]);
                        break;
                    }
                    // Choice 8 leaves for the main menu the same way as back: the score texts
                    // loaded on entry are set to null, and loading is cleared so the title
                    // animates again.
                    case 8: {
                        try {
                            ResourceTable.addFlag(7, 2);
                            ResourceTable.setFlag(6, 2);
                            ResourceTable.loadPending();
                        } catch (Exception ex) {}
                        menuItemLists[0] = null;
                        menuItemLists[1] = null;
                        menuItemLists[2] = null;
                        menuItemLists[3] = null;
                        menuItemLists[7] = null;
                        loading = false;
                        show(menus[2]);
                        break;
                    }
                }
            }
            // Mode start: each mode sets the canvas parameters, shows the loading screen and sets
            // pendingAction 1, which the loading paint passes to startTask on its fifth frame.
            // With gameModeFlag set, modes 1 to 5 open the tip screen instead.
            if (target == menus[4]) {
                switch (choice) {
                    case 0: {
                        GameCanvas.instance.coloredSky = true;
                        GameCanvas.instance.gradientSky = false;
                        GameCanvas.instance.startHue = 231;
                        GameCanvas.instance.timeLimit = 5;
                        GameCanvas.instance.levelNumber = 0;
                        GameCanvas.instance.scores[0] = 63;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 1: {
                        if (App.gameModeFlag) {
                            showWithType(menus[20], 4);
                            break;
                        }
                        GameCanvas.instance.coloredSky = true;
                        GameCanvas.instance.gradientSky = false;
                        GameCanvas.instance.startHue = 117;
                        GameCanvas.instance.timeLimit = 10;
                        GameCanvas.instance.levelNumber = 1;
                        GameCanvas.instance.scores[0] = 75;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 2: {
                        if (App.gameModeFlag) {
                            showWithType(menus[20], 4);
                            break;
                        }
                        GameCanvas.instance.coloredSky = false;
                        GameCanvas.instance.gradientSky = false;
                        GameCanvas.instance.startHue = 240;
                        GameCanvas.instance.timeLimit = 10;
                        GameCanvas.instance.levelNumber = 2;
                        GameCanvas.instance.scores[0] = 63;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 3: {
                        if (App.gameModeFlag) {
                            showWithType(menus[20], 4);
                            break;
                        }
                        GameCanvas.instance.coloredSky = true;
                        GameCanvas.instance.gradientSky = false;
                        GameCanvas.instance.startHue = 281;
                        GameCanvas.instance.timeLimit = 5;
                        GameCanvas.instance.levelNumber = 3;
                        GameCanvas.instance.scores[0] = 96;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 4: {
                        if (App.gameModeFlag) {
                            showWithType(menus[20], 4);
                            break;
                        }
                        GameCanvas.instance.coloredSky = true;
                        GameCanvas.instance.gradientSky = true;
                        GameCanvas.instance.startHue = 240;
                        GameCanvas.instance.timeLimit = 10;
                        GameCanvas.instance.levelNumber = 4;
                        GameCanvas.instance.scores[0] = 75;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 5: {
                        if (App.gameModeFlag) {
                            showWithType(menus[20], 4);
                            break;
                        }
                        GameCanvas.instance.coloredSky = true;
                        GameCanvas.instance.gradientSky = false;
                        GameCanvas.instance.startHue = 24;
                        GameCanvas.instance.timeLimit = 10;
                        GameCanvas.instance.levelNumber = 5;
                        GameCanvas.instance.scores[0] = 75;
                        GameCanvas.instance.scores[1] = 1000;
                        GameCanvas.instance.scores[2] = 2000;
                        GameCanvas.instance.scores[3] = 3000;
                        GameCanvas.instance.scores[4] = 6000;
                        show(menus[7]);
                        pendingAction = 1;
                        break;
                    }
                    case 6: {
                        show(menus[2]);
                        break;
                    }
                }
            }
            // Pause menu: 0 resumes the game, clearing the dialog texts and the paging zones and
            // setting nextScreenState 3. Choices 1, 5 and 6 open the confirm dialog with list 9, 4
            // or 6.
            if (target == menus[13]) {
                openedFromPause = true;
                switch (choice) {
                    case 0: {
                        zones[0][4] = 0;
                        zones[1][4] = 0;
                        zones[8][4] = 1;
                        menuItemLists[4] = null;
                        menuItemLists[6] = null;
                        menuItemLists[9] = null;
                        if (GameCanvas.gameScreen != null) {
                            GameCanvas.gameScreen.pauseRequested = false;
                            GameCanvas.gameScreen.justResumed = true;
                        }
                        GameCanvas.nextScreenState = 3;
                        closeMenus();
                        break;
                    }
                    case 1: {
                        listIndex = 9;
                        showWithType(menus[19], 0);
                        break;
                    }
                    case 5: {
                        listIndex = 4;
                        showWithType(menus[19], 0);
                        break;
                    }
                    case 6: {
                        listIndex = 6;
                        showWithType(menus[19], 0);
                        break;
                    }
                }
            }
            // Confirm dialog: 0 returns to the pause menu. Choice 1 acts on listIndex: 4 loads
            // with pendingAction 2 and levelIndex 2, 6 quits, and 9 restarts the level and resumes
            // the same way as pause choice 0.
            if (target == menus[19]) {
                switch (choice) {
                    case 0: {
                        showWithType(menus[13], 0);
                        break;
                    }
                    case 1: {
                        if (listIndex == 4) {
                            show(menus[7]);
                            pendingAction = 2;
                            GameCanvas.levelIndex = 2;
                            break;
                        }
                        if (listIndex == 6) {
                            App.quitApp();
                            break;
                        }
                        if (listIndex == 9) {
                            if (GameCanvas.gameScreen != null) {
                                GameCanvas.gameScreen.pauseRequested = false;
                                GameCanvas.gameScreen.justResumed = true;
                            }
                            if (GameCanvas.gameScreen != null) {
                                GameCanvas.gameScreen.restartLevel();
                            }
                            zones[0][4] = 0;
                            zones[1][4] = 0;
                            zones[8][4] = 1;
                            GameCanvas.nextScreenState = 3;
                            closeMenus();
                            break;
                        }
                    }
                }
            }
            // Settings: 3 opens languages, 4 opens the dialog with list 5, whose accept resets the
            // profile, and 6 returns to the main menu.
            if (target == menus[3]) {
                switch (choice) {
                    case 3: {
                        show(menus[0]);
                        break;
                    }
                    case 4: {
                        listIndex = 5;
                        show(menus[5]);
                        break;
                    }
                    case 6: {
                        show(menus[2]);
                        break;
                    }
                }
            }
            // Details closed: updates the flags of the detail strings and images, drops both
            // sprites, then goes to the mode list when finishGame has set quitting, else to the
            // main menu.
            if (target == menus[17]) {
                try {
                    ResourceTable.addFlags(new int[]{218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230}, 1);
                    ResourceTable.addFlag(7, 2);
                    ResourceTable.setFlag(6, 2);
                    ResourceTable.loadPending();
                    loading = false;
                } catch (Exception ex) {}
                // Both sprites are set to null, so the next visit to details builds them again in
                // onMenuChanged.
                frameSprite = null;
                checkSprite = null;
                if (App.quitting) {
                    showWithType(menus[4], 4);
                } else {
                    showWithType(menus[2], 4);
                }
            }
            // Viewer back: clears zones 6 and 7 so the scroll keys stop, but keeps helpText until
            // the help menu is left.
            if (target == menus[11]) {
                switch (choice) {
                    case 0: {
                        zones[6][4] = 0;
                        zones[7][4] = 0;
                        show(menus[10]);
                        break;
                    }
                }
            }
        }
        // Kind 3: the tip screen leaves with exitFlag false, the main menu opens the exit
        // confirmation, and the other screens return to the screen above them.
        if (kind == 3) {
            if (target == menus[20]) {
                GameCanvas.nextScreenState = 5;
                exitFlag = false;
            }
            if (target == menus[6]) {
                show(menus[2]);
            }
            if (target == menus[2]) {
                showWithType(menus[6], 4);
            }
            if (target == menus[4]) {
                show(menus[2]);
            }
            if (target == menus[10]) {
                clearHelpText();
                if (openedFromPause) {
                    show(menus[13]);
                } else {
                    show(menus[2]);
                }
            }
            if (target == menus[11]) {
                show(menus[10]);
            }
            // Settings back also drops the text in slot 5, which onMenuChanged builds again when
            // settings is entered.
            if (target == menus[3]) {
                menuItemLists[5] = null;
                if (openedFromPause) {
                    show(menus[13]);
                } else {
                    show(menus[2]);
                }
            }
            // Back from languages works only once a language has been saved, which matches the
            // back item that onMenuChanged enables.
            if (target == menus[0] && App.savedState != -1) {
                show(menus[3]);
            }
            // Same steps as the details choice above, except that loading is cleared before the
            // table update.
            if (target == menus[17]) {
                loading = false;
                try {
                    ResourceTable.addFlags(new int[]{218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230}, 1);
                    ResourceTable.addFlag(7, 2);
                    ResourceTable.setFlag(6, 2);
                    ResourceTable.loadPending();
                } catch (Exception ex) {}
                frameSprite = null;
                checkSprite = null;
                if (App.quitting) {
                    showWithType(menus[4], 4);
                } else {
                    showWithType(menus[2], 4);
                }
            }
            // Score menu back takes the same steps as its choice 8.
            if (target == menus[14]) {
                loading = false;
                try {
                    ResourceTable.addFlag(7, 2);
                    ResourceTable.setFlag(6, 2);
                    ResourceTable.loadPending();
                } catch (Exception ex) {}
                menuItemLists[0] = null;
                menuItemLists[1] = null;
                menuItemLists[2] = null;
                menuItemLists[3] = null;
                menuItemLists[7] = null;
                loading = false;
                show(menus[2]);
            }
            // Rankings back leads to the score menu, and leaderboard back to rankings.
            if (target == menus[21]) {
                show(menus[14]);
            }
            if (target == menus[16]) {
                show(menus[21]);
            }
            // Dialog back: lists 0 to 4, 8 and 9 go to rankings and list 5 to settings; other
            // lists leave the screen unchanged.
            if (target == menus[5]) {
                switch (listIndex) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: {
                        show(menus[21]);
                        break;
                    }
                    case 5: {
                        show(menus[3]);
                        break;
                    }
                    case 8: 
                    case 9: {
                        show(menus[21]);
                        break;
                    }
                }
            }
            // Mode score back drops digitSprite, which onMenuChanged creates again on the next
            // visit.
            if (target == menus[18]) {
                digitSprite = null;
                if (!App.leaderboardEnabled) {
                    show(menus[14]);
                } else {
                    show(menus[21]);
                }
            }
            // Name entry back does the same as its choice 1 and returns early in the main menu
            // case.
            if (target == menus[15]) {
                App.nameEntry.clear();
                App.nameEntry.setText("");
                try {
                    if (App.noSaveData && ResourceTable.hasObject(7)) {
                        ResourceTable.addFlag(7, 2);
                        ResourceTable.setFlag(6, 2);
                        ResourceTable.loadPending();
                    }
                } catch (Exception ex) {}
                if (App.noSaveData) {
                    loading = false;
                    show(menus[2]);
                    return;
                }
                show(menus[14]);
            }
        }
    }

    /**
     * Opens the pause menu on its first row. current is cleared first and animating is turned off
     * afterwards.
     */
    public static void showPauseMenu() {
        current = null;
        setSelectedId(menus[13], 0);
        showWithType(menus[13], 0);
        animating = false;
    }

    /**
     * Leaves the pause menu for the game; the next showPauseMenu builds the pause menu whole.
     */
    static void closeMenus() {
        restorePageItems();
        current = null;
    }

    static void openStartMenu() {
        showWithType(menus[2], 4);
    }

    /**
     * Ends a game: sets quitting, so closing the details screen later goes to the mode list, and
     * stores the profile. It then shows the loading screen with pendingAction 2 and levelIndex 4.
     */
    public static void finishGame() {
        App.quitting = true;
        App.stopSound();
        current = null;
        App.storeUserProfile();
        showWithType(menus[7], 0);
        pendingAction = 2;
        GameCanvas.levelIndex = 4;
        animating = false;
    }

    /**
     * Starts a game through the loading screen with pendingAction 2 and levelIndex 2, and updates
     * the flag of image 109 when it is loaded.
     */
    public static void startGame() {
        current = null;
        showWithType(menus[7], 0);
        if (ResourceTable.hasObject(109)) {
            ResourceTable.addFlag(109, 2);
        }
        pendingAction = 2;
        GameCanvas.levelIndex = 2;
        animating = false;
    }

    /**
     * Called each tick with the current menu: replays a held press after 400 ms, rearms the logo
     * shine after 3000 ms, runs the splash timers and repeats the scroll and page keys.
     */
    public static void onTick(Vector target) {
        // Nothing exists to act on before prepareFade has run.
        if (menus == null) {
            return;
        }
        // pressStart is reset only after the replay, so neither the call nor any nested call is
        // recorded again as a new press.
        if (pressHeld && System.currentTimeMillis() - pressStart > 400L) {
            pressHeld = false;
            blinkOn = true;
            handleAction(pressCode, pressScreen, pressArg);
            pressStart = -1L;
        }
        if (!shineReady && System.currentTimeMillis() - shineStartTime > 3000L) {
            shineReady = true;
            if (ResourceTable.hasObject(48)) {
                shineOffset = -(ResourceTable.getImage(48)).getWidth();
            }
        }
        // Splash: the first tick stores the clock, and after 1500 ms the loading screen starts
        // task 0. titleHidden makes the bar end at 235 whatever saveFlag is.
        if (target == menus[8]) {
            if (lastPressTime == 0L) {
                lastPressTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastPressTime > 1500L) {
                titleHidden = true;
                pendingAction = 0;
                showWithType(menus[7], 0);
                lastPressTime = 0L;
            }
            return;
        }
        if (target == menus[9]) {
            if (lastPressTime == 0L) {
                lastPressTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastPressTime > 1000L) {
                showWithType(menus[2], 4);
                lastPressTime = 0L;
            }
            return;
        }
        // In the help viewer, the scroll keys of zones 6 and 7 act on every tick while they are
        // held.
        if (isSpecialMenuOpen()) {
            if (GameCanvas.currentKey == zones[6][5]) {
                handleKey(zones[6][5], zones[6][6]);
            }
            if (GameCanvas.currentKey == zones[7][5]) {
                handleKey(zones[7][5], zones[7][6]);
            }
        }
        // The page keys of zones 0 and 1 act at most once per 500 ms; the clock is stored even
        // when no key matches.
        if (isPaged() && System.currentTimeMillis() - lastPressTime > 500L) {
            if (GameCanvas.currentKey == zones[0][5]) {
                handleKey(zones[0][5], zones[0][6]);
            }
            if (GameCanvas.currentKey == zones[1][5]) {
                handleKey(zones[1][5], zones[1][6]);
            }
            lastPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Prepares the screen about to appear, next: resets the key and lastFocus, loads its texts and
     * images, and sets panelY and panelHeight for drawBorder.
     */
    public static void onMenuChanged() {
        // None of the -1 to -4 key checks in paintScreen match this value, so every arrow starts
        // in its plain frame.
        GameCanvas.currentKey = 16777215;
        lastFocus = -1L;
        // Tip screen: stops sound, loads image 109 if it is absent, and wraps string 213 into slot
        // 10, which listIndex 10 selects for the idTip paint.
        if (next == menus[20]) {
            App.stopSound();
            if (!ResourceTable.hasObject(109)) {
                ResourceTable.setFlag(109, 2);
                try {
                    ResourceTable.loadPending();
                } catch (Exception ex) {}
            }
            listIndex = 10;
            menuItemLists[10] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(213), 220);
            pendingQuit = false;
        }
        if (next == menus[21]) {
            // For most menus panelHeight is 40 pixels per enabled item. It goes to drawBorder as the
            // inner height, so the frame grows with the list. Four enabled items from y 120 reach
            // down to y 280.
            panelY = 120;
            panelHeight = countEnabled(menus[21]) * 40;
        }
        // Startup: updates the flags of images 49 and 50 used by the splash screens, wraps string
        // 129 into slot 8, and places the panel at y 160.
        if (next == menus[1]) {
            if (ResourceTable.hasObject(49)) {
                try {
                    ResourceTable.addFlag(49, 2);
                    ResourceTable.addFlag(50, 2);
                    ResourceTable.loadPending();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            menuItemLists[8] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(129), 220);
            panelY = 160;
            panelHeight = countEnabled(menus[1]) * 40;
        }
        // Main menu: updates the flag of image 51, the help panel image, and fills slot 10 again.
        if (next == menus[2]) {
            if (ResourceTable.hasObject(51)) {
                try {
                    ResourceTable.addFlag(51, 2);
                    ResourceTable.loadPending();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            menuItemLists[10] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(213), 220);
            panelY = 120;
            panelHeight = countEnabled(menus[2]) * 40;
        }
        if (next == menus[0]) {
            // The back item of the language menu, at index languageCount, is enabled only once a
            // language has been saved.
            setItemEnabled(menus[0], languageCount, App.savedState != -1);
            panelY = 120;
            panelHeight = countEnabled(menus[0]) * 40;
        }
        // Settings: string 239 is loaded just long enough to wrap it into slot 5. Row 2 is
        // disabled again and the selection moved to the first enabled row before the panel is
        // sized.
        if (next == menus[3]) {
            try {
                ResourceTable.setFlags(new int[]{239}, 1);
                ResourceTable.loadPending();
                menuItemLists[5] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(239), 220);
                ResourceTable.addFlags(new int[]{239}, 1);
                ResourceTable.loadPending();
            } catch (Exception ex) {
            }
            setItemEnabled(menus[3], 2, false);
            selectFirstActive(menus[3]);
            panelY = 120;
            panelHeight = countEnabled(menus[3]) * 40;
        }
        if (next == menus[4]) {
            panelY = 120;
            panelHeight = countEnabled(menus[4]) * 40;
        }
        // The exit confirmation and the pause dialog fill the same slots 4, 6 and 9; pause choice
        // 0 sets them back to null.
        if (next == menus[6]) {
            menuItemLists[4] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(209), 220);
            menuItemLists[6] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(175), 220);
            menuItemLists[9] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(240), 220);
            panelY = 200;
            panelHeight = countEnabled(menus[6]) * 40;
        }
        // Score menu: sets loading so the title draws image 7, wraps seven strings into slots 0 to
        // 3 and 7 to 9, then updates their flags again.
        if (next == menus[14]) {
            loading = true;
            try {
                ResourceTable.setFlags(new int[]{198, 199, 237, 238, 206, 235, 236}, 1);
                ResourceTable.addFlag(6, 2);
                if (!ResourceTable.hasObject(7)) {
                    ResourceTable.setFlag(7, 2);
                }
                ResourceTable.loadPending();
                menuItemLists[0] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(198), 220);
                menuItemLists[1] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(199), 220);
                menuItemLists[2] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(237), 220);
                menuItemLists[3] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(238), 220);
                menuItemLists[7] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(206), 220);
                menuItemLists[8] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(235), 220);
                menuItemLists[9] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(236), 220);
                ResourceTable.addFlags(new int[]{198, 199, 237, 238, 206, 235, 236}, 1);
                ResourceTable.loadPending();
            } catch (Exception ex) {
            }
            panelY = 120;
            panelHeight = countEnabled(menus[14]) * 40;
        }
        if (next == menus[10]) {
            panelY = 120;
            panelHeight = countEnabled(menus[10]) * 40;
        }
        // Name entry: the panel starts at y 40 and is 175 high when a displayName is drawn above
        // the field; otherwise it starts at y 69 and is 135 high.
        if (next == menus[15]) {
            loading = true;
            try {
                ResourceTable.addFlag(6, 2);
                if (!ResourceTable.hasObject(7)) {
                    ResourceTable.setFlag(7, 2);
                }
                ResourceTable.loadPending();
            } catch (Exception ex) {
            }
            if (SyncClient.displayName != null && !SyncClient.displayName.equals(new String(""))) {
                panelY = 40;
                panelHeight = 175;
            } else {
                panelY = 69;
                panelHeight = 135;
            }
        }
        // Leaderboard: turns on column 4 of zones 4 and 5 for its scroll arrows.
        if (next == menus[16]) {
            try {
                ResourceTable.addFlag(6, 2);
                ResourceTable.setFlag(7, 2);
                ResourceTable.loadPending();
            } catch (Exception ex) {
            }
            zones[4][4] = 1;
            zones[5][4] = 1;
        }
        // Details: loads both sprites only when neither exists; closing the screen sets both to
        // null.
        if (next == menus[17]) {
            panelY = 62;
            panelHeight = 167;
            if (frameSprite == null && checkSprite == null) {
                loading = true;
                try {
                    ResourceTable.setFlags(new int[]{218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230}, 1);
                    ResourceTable.addFlag(6, 2);
                    ResourceTable.setFlag(7, 2);
                    ResourceTable.setFlag(19, 2);
                    ResourceTable.setFlag(18, 2);
                    ResourceTable.loadPending();
                    frameSprite = new Sprite(ResourceTable.getImage(19), 37, 37);
                    checkSprite = new Sprite(ResourceTable.getImage(18), 55, 56);
                    ResourceTable.addFlag(19, 2);
                    ResourceTable.addFlag(18, 2);
                    ResourceTable.loadPending();
                } catch (Exception ex) {
                }
            }
        }
        if (next == menus[18]) {
            try {
                ResourceTable.setFlag(42, 2);
                ResourceTable.loadPending();
                // Digit sprite for the score shown by idModeScore. Back from menus[18] nulls it
                // again.
                digitSprite = new Sprite(ResourceTable.getImage(42), 8, 13);
                ResourceTable.addFlag(42, 2);
                ResourceTable.loadPending();
            } catch (Exception ex) {
            }
            panelY = 120;
            panelHeight = 80;
            zones[2][4] = 1;
            zones[3][4] = 1;
        }
        // Pause menu: turns paging zones 0 and 1 on and zone 8 off; resuming reverses this.
        if (next == menus[13]) {
            zones[0][4] = 1;
            zones[1][4] = 1;
            zones[8][4] = 0;
            panelY = 120;
            panelHeight = countEnabled(menus[13]) * 40;
        }
        if (next == menus[19]) {
            menuItemLists[4] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(209), 220);
            menuItemLists[6] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(175), 220);
            menuItemLists[9] = SpriteDrawer.wrapText(App.font, ResourceTable.getString(240), 220);
            panelY = 200;
            panelHeight = countEnabled(menus[19]) * 40;
        }
        // Loading screen: restarts the bar and the five-paint countdown to startTask.
        if (next == menus[7]) {
            frameCounter = 0;
            tickCount = 0;
        }
        // Dialog: the panel is sized to the list at listIndex, matching the idScoreHeader layout.
        // Five lines give panelY 108 and a height of 96.
        if (next == menus[5]) {
            int size = menuItemLists[listIndex].size();
            panelY = 140 - ((size >> 1) << 4);
            panelHeight = 16 * (size + 1);
        }
    }

    /**
     * Loads help page which, from 0 to 5, into helpText and measures its height. Page 5 has its
     * "#MIDlet-Version#" marker replaced by "v" and App.appVersion, and page 1 uses string 247
     * when there is no leaderboard. Failures are printed, and scroll zones 6 and 7 are switched on
     * either way.
     */
    private static void loadHelpText(int which) {
        try {
            ResourceTable.setFlags(new int[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20}, 2);
            if (helpText == null) {
                ResourceTable.setFlags(new int[]{200, 201, 202, 205, 203, 204, 247}, 1);
            }
            ResourceTable.loadPending();
            // This page must contain the marker; otherwise substring gets -1 and throws.
            if (which == 5) {
                String raw = ResourceTable.getString(which + 200);
                String text = new StringBuffer().append(raw.substring(0, raw.indexOf("#MIDlet-Version#"))).append("v").append(App.appVersion).append(raw.substring(raw.indexOf("#MIDlet-Version#") + "#MIDlet-Version#".length())).toString();
                helpText = SpriteDrawer.wrapText(App.font, text, 220);
            } else if (!App.leaderboardEnabled && which == 1) {
                helpText = SpriteDrawer.wrapText(App.font1, ResourceTable.getString(247), 220);
            } else {
                helpText = SpriteDrawer.wrapText(App.font1, ResourceTable.getString(which + 200), 220);
            }
            scrollOffset = 0;
            helpTextHeight = 0;
            int spare = 0;
            // The height adds up exactly like the idHelpViewer paint: 20 pixels per text line and the
            // image height per "#image:" line. The two must stay in step, or the down arrow's
            // limit of helpTextHeight - 215 drifts.
            for (int line = 0; line < helpText.size(); line++) {
                if (helpText.elementAt(line).toString().startsWith("#image:")) {
                    int imageIdx = Integer.parseInt(helpText.elementAt(line).toString().substring(7)) - 1;
                    helpTextHeight += (ResourceTable.getImage(imageIdx + 88)).getHeight();
                } else {
                    helpTextHeight += 20;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        zones[6][4] = 1;
        zones[7][4] = 1;
    }

    /**
     * Updates the flags of the help images and strings, empties and drops helpText, and turns off
     * scroll zones 6 and 7, which are cleared even when something in the try block throws.
     */
    private static void clearHelpText() {
        try {
            ResourceTable.addFlags(new int[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 20}, 2);
            ResourceTable.addFlags(new int[]{200, 201, 202, 205, 203, 204, 247}, 1);
            helpText.removeAllElements();
            helpText = null;
            ResourceTable.loadPending();
        } catch (Exception ex) {
        }
        zones[6][4] = 0;
        zones[7][4] = 0;
    }

    // Draws the framed panel from its corner, edge and side tiles.
    private static void drawBorder(Graphics graphics, int yTop, int innerHeight, int spareX, int spareY) {
        // innerHeight is a height, not a coordinate. The bottom edge lands at yTop +
        // innerHeight whatever the corner tile height is. For example, 120 and 160 put the top edge at
        // 120 minus the corner height and the bottom edge at 280.
        int topY = yTop - (ResourceTable.getImage(15)).getHeight();
        int frameHeight = innerHeight + (ResourceTable.getImage(15)).getHeight();
        graphics.drawImage(ResourceTable.getImage(15), 0, topY, 0);
        graphics.drawImage(ResourceTable.getImage(17), 240 - (ResourceTable.getImage(17)).getWidth(), topY, 0);
        int leftEdge = (ResourceTable.getImage(15)).getWidth();
        int rightStart = 240 - (ResourceTable.getImage(17)).getWidth();
        int bottomEdge = topY + frameHeight;
        // Image 12 tiles the top and bottom edges one pixel step at a time, image 13 tiles the
        // sides from below the top corner down to bottomEdge, and images 14 and 16 close the
        // bottom corners.
        for (int col = leftEdge; col < rightStart; col++) {
            graphics.drawImage(ResourceTable.getImage(12), col, topY, 0);
            graphics.drawImage(ResourceTable.getImage(12), col, bottomEdge, 0);
        }
        int rightEdge = 240 - (ResourceTable.getImage(13)).getWidth();
        for (int row = topY + (ResourceTable.getImage(15)).getHeight(); row < bottomEdge; row++) {
            graphics.drawImage(ResourceTable.getImage(13), 0, row, 0);
            graphics.drawImage(ResourceTable.getImage(13), rightEdge, row, 0);
        }
        graphics.drawImage(ResourceTable.getImage(14), 0, bottomEdge, 0);
        graphics.drawImage(ResourceTable.getImage(16), 240 - (ResourceTable.getImage(16)).getWidth(), bottomEdge, 0);
    }

    /**
     * True only while the help viewer is the current menu; onTick then repeats its scroll keys.
     */
    static boolean isSpecialMenuOpen() {
        if (current == menus[11]) {
            return true;
        }
        return false;
    }

    /**
     * Rows that paintScreen draws with left and right arrows: startup row 0, settings rows 0, 1, 2
     * and 5, and pause rows 2 to 4. Startup row 1 has arrows too, but buildAllMenus disables it.
     */
    static boolean isSelectableRow(int row) {
        boolean selectable = false;
        if (current == menus[1] && row == 0) {
            selectable = true;
        }
        if (current == menus[3] && (row == 0 || row == 1 || row == 2 || row == 5)) {
            selectable = true;
        }
        if (current == menus[13] && (row == 2 || row == 3 || row == 4)) {
            selectable = true;
        }
        return selectable;
    }

    /**
     * Disables the item at each language index whose code does not occur in owned; a null owned
     * leaves every item as it is. If owned holds only the code at index 2, every other language
     * item is turned off.
     */
    private static void markOwnedItems(Vector items, String owned) {
        if (owned != null) {
            for (int idx = 0; idx < languageCodes.length; idx++) {
                if (owned.indexOf(languageCodes[idx]) == -1) {
                    setItemEnabled(items, idx, false);
                }
            }
        }
    }

    /**
     * Updates the flags of images 6 and 46 and drops animSprite1, so startAnimation must run
     * before the title paints again with loading false.
     */
    static void stopAnimation() {
        try {
            ResourceTable.addFlags(new int[]{6, 46}, 2);
            ResourceTable.loadPending();
        } catch (Exception ex) {};
        tickCount++;
        animSprite1 = null;
    }

    /**
     * Reloads images 6, 46 and 30 and builds animSprite1 again from image 30, which the title
     * paint needs.
     */
    static void startAnimation() {
        try {
            ResourceTable.setFlags(new int[]{6, 46, 30}, 2);
            ResourceTable.loadPending();
            animSprite1 = new Sprite(ResourceTable.getImage(30), 16, 16);
            ResourceTable.addFlag(30, 2);
            ResourceTable.loadPending();
        } catch (Exception ex) {};
        tickCount++;
    }
}
