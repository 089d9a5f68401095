/*
 * Drives the menus with simulated picks, keys and touches, starting each test from the main menu
 * reached through Emu.startAtMainMenu. Results are checked by screen number and by fields of App,
 * MenuScreen, SyncClient and GameCanvas read by name. Several tests start the emulator again with
 * start(false) to show that settings, scores and the chosen language survive a restart. The two
 * static-level tests call MenuScreen methods directly on the loaded menu trees instead of going
 * through screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu jobs, each from a first start that picks English and continues to the main menu. */
public class MenuTest {
    private Emu emu;

    @Before
    public void toMainMenu() throws Exception {
        emu = Emu.startAtMainMenu();
    }

    @After
    public void quit() throws Exception {
        emu.stop();
    }

    @Test
    public void laterStartsOpenTheStartupMenuWithTheSavedProfile() throws Exception {
        // Score 70 is set in the sixth slot before the stop; after start(false) the test expects
        // the startup menu (screen 1), savedState 0 and the 70 read back.
        emu.set("App", "profileScores", new int[] {5, 0, 0, 0, 0, 70});
        emu.stop();
        emu = Emu.start(false);
        assertTrue(emu.waitScreen(1));
        assertEquals(0, emu.get("App", "savedState"));
        assertEquals(70, ((int[]) emu.get("App", "profileScores"))[5]);
        // Row 2 of the startup menu passes through the help splash (screen 9) to the main menu
        // (screen 2).
        emu.pick(2);
        assertTrue("help splash", emu.waitScreen(9));
        assertTrue(emu.waitScreen(2));
    }

    @Test
    public void languageChosenInSettingsSwitchesTextsAndIsKept() throws Exception {
        // Text number 135 is read before and after the switch; a different string shows that the
        // text table changed.
        String english = emu.text(135);
        emu.pick(4);
        assertTrue(emu.waitScreen(3));
        // Settings row 3 opens the language menu (screen 0); its row 1 picks a second language,
        // returns to settings and leaves savedState at 1.
        emu.pick(3);
        assertTrue(emu.waitScreen(0));
        emu.pick(1);
        assertTrue(emu.waitScreen(3));
        assertEquals(1, emu.get("App", "savedState"));
        String french = emu.text(135);
        assertNotEquals(english, french);
        // After a cold restart, text 135 must still read as it did after the switch, so the choice
        // was stored.
        emu.stop();
        emu = Emu.start(false);
        assertTrue(emu.waitScreen(1));
        assertEquals(french, emu.text(135));
    }

    @Test
    public void languagePackDisablesTheLanguagesItLacks() {
        Vector<?> menu = (Vector<?>) ((Object[]) emu.get("MenuScreen", "menus"))[0];
        // menus[0] is the language menu's tree; with the pack list "en,de", items 0 and 3 are
        // expected to be enabled and items 1 and 6 disabled.
        emu.call("MenuScreen", "markOwnedItems", menu, "en,de");
        assertTrue(enabled(menu, 0));
        assertTrue(enabled(menu, 3));
        assertFalse(enabled(menu, 1));
        assertFalse(enabled(menu, 6));
    }

    /**
     * Element 1 of a menu holds its items; an item's element 0 is an int array where info[0] == 2
     * with info[1] equal to the id selects it, and bit 0 of info[2] is its enabled flag. An id
     * that is not found counts as disabled.
     */
    private static boolean enabled(Vector<?> menu, int id) {
        for (Object item : (Vector<?>) menu.elementAt(1)) {
            int[] info = (int[]) ((Vector<?>) item).elementAt(0);
            if (info[0] == 2 && info[1] == id) {
                return (info[2] & 1) != 0;
            }
        }
        return false;
    }

    @Test
    public void settingsSoundAndVibrationAreSavedAndPlayed() throws Exception {
        emu.pick(4);
        assertTrue(emu.waitScreen(3));
        // right(0) changes the sound option on settings row 0; each sound stream is reset and must
        // then parse as a MIDI sequence.
        emu.right(0);
        assertNotEquals((byte) 0, emu.get("App", "soundOption"));
        for (Object stream : (Object[]) emu.get("App", "soundStreams")) {
            ((java.io.InputStream) stream).reset();
            assertNotNull(javax.sound.midi.MidiSystem.getSequence((java.io.InputStream) stream));
        }
        byte vibration = (Byte) emu.get("App", "vibrationOption");
        emu.right(1);
        assertNotEquals(vibration, emu.get("App", "vibrationOption"));
        // The app's isVibration answer must be true exactly when vibrationOption is 1 after the
        // toggle.
        assertEquals(emu.get("App", "vibrationOption").equals((byte) 1), emu.call(emu.get("App", "app"), "isVibration"));
    }

    @Test
    public void resetScoresAsksFirstAndClearsOnlyOnYes() throws Exception {
        emu.set("App", "profileScores", new int[] {1, 2, 3, 4, 5, 6});
        emu.set("App", "profileBytes", new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        emu.pick(4);
        assertTrue(emu.waitScreen(3));
        // Settings row 4 asks on screen 5: row 1 declines and leaves the scores alone, row 0
        // accepts and zeroes all six scores and all twelve profile bytes.
        emu.pick(4);
        assertTrue(emu.waitScreen(5));
        emu.pick(1);
        assertTrue(emu.waitScreen(3));
        assertEquals(6, ((int[]) emu.get("App", "profileScores"))[5]);
        emu.pick(4);
        assertTrue(emu.waitScreen(5));
        emu.pick(0);
        assertTrue(emu.waitScreen(3));
        assertArrayEquals(new int[6], (int[]) emu.get("App", "profileScores"));
        assertArrayEquals(new byte[12], (byte[]) emu.get("App", "profileBytes"));
    }

    @Test
    public void helpSectionsScrollAndTheLastShowsTheVersion() throws Exception {
        emu.pick(5);
        assertTrue(emu.waitScreen(10));
        emu.pick(0);
        assertTrue(emu.waitScreen(11));
        // A help text taller than 215 lets key 56 raise scrollOffset; key -11 returns to the
        // section list (screen 10), and section 5 is expected to show the version string.
        assertTrue((Integer) emu.get("MenuScreen", "helpTextHeight") > 215);
        emu.key(56);
        assertTrue((Integer) emu.get("MenuScreen", "scrollOffset") > 0);
        emu.key(-11);
        assertTrue(emu.waitScreen(10));
        emu.pick(5);
        assertTrue(emu.waitScreen(11));
        assertTrue(emu.get("MenuScreen", "helpText").toString().contains("v1.0.0"));
    }

    @Test
    public void trialOpensTheBuyPromptForLockedModes() throws Exception {
        // In the trial, modes 1 and 3 of the mode menu (screen 4) open screen 20; back returns to
        // the mode menu, accept returns to the main menu and gameModeFlag stays true.
        emu.pick(0);
        assertTrue(emu.waitScreen(4));
        emu.pick(1);
        assertTrue(emu.waitScreen(20));
        emu.pick(1);
        assertTrue("back goes to the mode menu", emu.waitScreen(4));
        emu.pick(3);
        assertTrue(emu.waitScreen(20));
        emu.pick(0);
        assertTrue("accept buys nothing and returns to the main menu", emu.waitScreen(2));
        assertTrue((Boolean) emu.get("App", "gameModeFlag"));
    }

    @Test
    public void buyAndPublisherRowsReturnFromTheStandIn() throws Exception {
        // Main rows 7 to 9 hand control to the publisher library, which returns at once here: the
        // screen stays 2 and isEnterLib is set, then cleared before the next row.
        for (int row = 7; row <= 9; row++) {
            emu.pick(row);
            assertEquals(2, emu.screen());
            assertTrue((Boolean) emu.get("App", "isEnterLib"));
            emu.set("App", "isEnterLib", false);
        }
    }

    @Test
    public void trophyGridMovesWithKeysAndTouch() throws Exception {
        emu.pick(1);
        assertTrue(emu.waitScreen(17));
        // Key 54 moves from slot 0 to 1 and key 56 from 1 to 5, so a grid row holds four slots.
        // The touch falls 20 px inside the cell at column 2, row 2 of 57 px cells from (6, 60),
        // which gives slot 2 * 4 + 2 = 10.
        emu.key(54);
        assertEquals((byte) 1, emu.get("MenuScreen", "selectedSlot"));
        emu.key(56);
        assertEquals((byte) 5, emu.get("MenuScreen", "selectedSlot"));
        emu.touch(6 + 57 * 2 + 20, 60 + 57 * 2 + 20);
        assertEquals((byte) 10, emu.get("MenuScreen", "selectedSlot"));
    }

    @Test
    public void nameEntryRefusesAnEmptyNameAndKeepsAName() throws Exception {
        // With no name set, main row 3 asks for one on screen 15. An emptied field is refused, so
        // the screen stays and newName stays null; after keys 50, 54, 50, 50 the typed text is
        // accepted as newName and screen 14 opens.
        emu.pick(3);
        assertTrue("without a name the scores menu asks for one", emu.waitScreen(15));
        Object field = emu.get("App", "nameEntry");
        emu.call(field, "clear");
        emu.pick(0);
        assertEquals(15, emu.screen());
        assertNull(emu.get("SyncClient", "newName"));
        emu.keys(50, 54, 50, 50);
        String typed = (String) emu.call(field, "getText");
        assertFalse(typed.trim().isEmpty());
        emu.pick(0);
        assertTrue(emu.waitScreen(14));
        assertEquals(typed, emu.get("SyncClient", "newName"));
    }

    @Test
    public void localScoresCycleTheSixModes() throws Exception {
        emu.toRanking("ANNA");
        emu.pick(0);
        assertTrue(emu.waitScreen(18));
        assertEquals((byte) 0, emu.get("MenuScreen", "selectedRow"));
        // On the local scores (screen 18), key 52 from row 0 wraps round to row 5, and two presses
        // of key 54 go 5 to 0 to 1, covering six modes.
        emu.key(52);
        assertEquals((byte) 5, emu.get("MenuScreen", "selectedRow"));
        emu.key(54);
        emu.key(54);
        assertEquals((byte) 1, emu.get("MenuScreen", "selectedRow"));
    }

    @Test
    public void exitAsksThenSavesAndQuits() throws Exception {
        // Main row 10 asks on screen 6, and row 1 sets GameCanvas.quit; the 900 in the fourth slot
        // must be read back after the new start, so quitting saves the profile.
        emu.set("App", "profileScores", new int[] {0, 0, 0, 900, 0, 0});
        emu.pick(10);
        assertTrue(emu.waitScreen(6));
        emu.pick(1);
        assertTrue(emu.waitFor(() -> (Boolean) emu.get("GameCanvas", "quit"), 5000));
        emu = Emu.start(false);
        assertTrue(emu.waitScreen(1));
        assertEquals(900, ((int[]) emu.get("App", "profileScores"))[3]);
    }

    @Test
    public void arrowZonesPageTheMenu() throws Exception {
        // A negative rowY means the row is off screen; touches at y 300 page down until row 10
        // shows, at most 8 times, then touches at y 90 page back until row 0 shows.
        assertTrue(emu.rowY(10) < 0);
        for (int i = 0; i < 8 && emu.rowY(10) < 0; i++) {
            emu.touch(120, 300);
        }
        assertTrue(emu.rowY(10) > 0);
        assertTrue(emu.rowY(0) < 0);
        for (int i = 0; i < 8 && emu.rowY(0) < 0; i++) {
            emu.touch(120, 90);
        }
        assertTrue(emu.rowY(0) > 0);
    }
}
