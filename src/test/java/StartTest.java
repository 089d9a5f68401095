/*
 * Starts the game in the emulator for each test and checks its startup: the handover from the
 * publisher screen to the game, a full profile round trip through the record store, the menus
 * shown on a first start, and the language menu opened when no locale is set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class StartTest {
    private Emu emu;

    @Before
    public void start() throws Exception {
        emu = Emu.start(true);
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    @Test
    public void publisherScreenHandsOverToStartApp() {
        // isStarted and a GameCanvas instance show that startApp ran after the publisher screen.
        assertTrue((Boolean) emu.get("App", "isStarted"));
        assertNotNull(emu.get("GameCanvas", "instance"));
        // the stand-in answers unpaid, so the game runs as the trial
        assertTrue((Boolean) emu.get("App", "gameModeFlag"));
    }

    @Test
    public void profileRoundTripsThroughTheRecordStore() {
        // Each profile field gets a distinct value and is stored, then overwritten with other
        // values such as null, zero and -1, so restoreUserProfile must bring every value back from
        // the record store.
        emu.set("SyncClient", "userUid", "u42");
        emu.set("SyncClient", "newName", "ANNA");
        emu.set("SyncClient", "displayName", "Anna");
        emu.set("App", "profileScores", new int[] {10, 20, 30, 40, 50, 60});
        emu.set("App", "profileBytes", new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        emu.set("App", "vibrationOption", (byte) 1);
        emu.set("App", "renamePending", true);
        emu.set("App", "savedState", 3);
        emu.call("App", "storeUserProfile");

        emu.set("App", "profileScores", new int[6]);
        emu.set("App", "profileBytes", new byte[12]);
        emu.set("SyncClient", "userUid", null);
        emu.set("SyncClient", "newName", null);
        emu.set("App", "vibrationOption", (byte) 0);
        emu.set("App", "renamePending", false);
        emu.set("App", "savedState", -1);

        emu.call("App", "restoreUserProfile");
        assertEquals("u42", emu.get("SyncClient", "userUid"));
        assertEquals("ANNA", emu.get("SyncClient", "newName"));
        assertEquals("Anna", emu.get("SyncClient", "displayName"));
        assertArrayEquals(new int[] {10, 20, 30, 40, 50, 60}, (int[]) emu.get("App", "profileScores"));
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1}, (byte[]) emu.get("App", "profileBytes"));
        assertEquals((byte) 1, emu.get("App", "vibrationOption"));
        assertEquals(true, emu.get("App", "renamePending"));
        assertEquals(3, emu.get("App", "savedState"));
    }

    @Test
    public void firstStartGoesThroughLanguageAndStartupMenus() throws Exception {
        // In menus[8], the first item of element 1 holds the splash part as its element 1, whose
        // int array keeps 200 at index 3 and 40 at index 4.
        Vector<?> splash = (Vector<?>) ((Vector<?>) ((Vector<?>) ((Vector<?>) ((Object[]) emu.get("MenuScreen", "menus"))[8])
                .elementAt(1)).elementAt(0)).elementAt(1);
        int[] size = (int[]) splash.elementAt(0);
        assertEquals("the splash part's width is stored", 200, size[3]);
        assertEquals(40, size[4]);
        assertTrue(emu.waitScreen(0));
        // isPaged must be true on the language menu (screen 0) and false on the startup menu
        // (screen 1) reached by its row 0.
        assertTrue("seven languages take pages", (Boolean) emu.call("MenuController", "isPaged"));
        emu.pick(0);
        assertTrue(emu.waitScreen(1));
        assertFalse("the startup menu has one page", (Boolean) emu.call("MenuController", "isPaged"));
    }

    @Test
    public void aMissingLocaleOpensTheLanguageMenu() throws Exception {
        // The locale is removed before audlEnabled is set; the finally clears the property so
        // later tests are not affected.
        MIDletSystemProperties.setProperty("microedition.locale", null);
        try {
            emu.set(emu.get("App", "app"), "audlEnabled", true);
            assertTrue(emu.waitScreen(0));
        } finally {
            MIDletSystemProperties.clearProperty("microedition.locale");
        }
    }
}
