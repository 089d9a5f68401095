/*
 * Drives whole games in the headless emulator through reflection: each test starts from a fresh
 * profile at the mode menu (menus[4]), and play picks a mode row, waits for GameCanvas.screenState
 * 3 and returns the GameScreen. Tests then press key codes, touch the screen or write fields of
 * the screen, its SnakeGame or App to force an outcome, and read back played, result and the
 * App.profileScores and profileBytes arrays. The After step quits through App.quitApp, which
 * saves, so a later Emu.start(false) can check what was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game jobs: a game started from the mode menu through GameCanvas task 1, played by keys. */
public class GameTest {
    private Emu emu;

    @Before
    public void toModeMenu() throws Exception {
        emu = Emu.startAtMainMenu();
        emu.pick(0);
        assertTrue(emu.waitScreen(4));
    }

    @After
    public void quit() throws Exception {
        emu.stop();
    }

    /**
     * The mode row id equals the level number, which the check on GameScreen.levelNumber confirms.
     */
    private Object play(int mode) throws Exception {
        emu.pick(mode);
        assertTrue(emu.waitFor(() -> Integer.valueOf(3).equals(emu.get("GameCanvas", "screenState")), 15000));
        assertEquals(mode, emu.get("GameScreen", "levelNumber"));
        return emu.get("GameCanvas", "gameScreen");
    }

    private Object game(Object screen) {
        return emu.get(screen, "game");
    }

    private long played(Object screen) {
        return (Long) emu.get(screen, "played");
    }

    @Test
    public void keysSteerThePlayerWhoEatsPellets() throws Exception {
        Object screen = play(0);
        Object game = game(screen);
        Object player = emu.get(game, "player");
        int x = (Integer) emu.get(player, "x");
        // Key 52 steers left; the player must move more than one 8-pixel tile, and pellets must
        // raise the score.
        emu.key(52);
        assertTrue("the player moves left", emu.waitFor(() -> (Integer) emu.get(player, "x") < x - 8, 3000));
        assertTrue("pellets score", emu.waitFor(() -> (Long) emu.get(game, "score") > 0, 5000));
        emu.key(54);
        int left = (Integer) emu.get(player, "x");
        assertTrue("and turns back", emu.waitFor(() -> (Integer) emu.get(player, "x") > left + 8, 3000));
    }

    @Test
    public void pauseResumesWithoutATimeJumpRestartsAndQuits() throws Exception {
        Object screen = play(0);
        Thread.sleep(1000);
        emu.key(53);
        assertTrue(emu.waitScreen(13));
        // paint2 resets lastFrame on resume, so the 1.5 s spent in the pause menu must not reach
        // played; under 1000 ms of growth shows it did not.
        long paused = played(screen);
        Thread.sleep(1500);
        emu.pick(0);
        assertTrue(emu.waitFor(() -> Integer.valueOf(3).equals(emu.get("GameCanvas", "screenState")), 5000));
        Thread.sleep(300);
        assertTrue("no time passes in the pause menu", played(screen) < paused + 1000);

        Object before = game(screen);
        // Falls inside the two pause bars drawn at x 216 to 228, y 294 to 308.
        emu.touch(220, 300);
        assertTrue("touch zone 8 pauses", emu.waitScreen(13));
        emu.pick(1);
        assertTrue(emu.waitScreen(19));
        emu.pick(1);
        assertTrue(emu.waitFor(() -> Integer.valueOf(3).equals(emu.get("GameCanvas", "screenState")), 5000));
        assertNotSame("restart begins a new game", before, game(screen));
        // startLevel sets played back to 0, so a fresh game shows far less than the time already
        // spent.
        assertTrue(played(screen) < 1500);
        assertEquals("restart leaves the menus as resume does", -1, emu.screen());
        short[][] zones = (short[][]) emu.get("Config", "zones");
        assertEquals(0, zones[0][4] + zones[1][4]);
        assertEquals(1, zones[8][4]);

        // Calling pauseApp acts as a phone interruption; rows 5 and then 1 lead back to the main
        // menu (menus[2]).
        emu.call(emu.get("App", "app"), "pauseApp");
        assertTrue("an interruption pauses", emu.waitScreen(13));
        emu.pick(5);
        assertTrue(emu.waitScreen(19));
        emu.pick(1);
        assertTrue(emu.waitScreen(2));
    }

    @Test
    public void soundOffKeepsTheGameSilentUntilThePauseMenuTurnsItOn() throws Exception {
        play(0);
        Thread.sleep(1000);
        assertNull("a new profile has sound off: the game starts no player", emu.get("App", "currentPlayer"));
        emu.key(53);
        assertTrue(emu.waitScreen(13));
        emu.right(2);
        emu.pick(0);
        assertTrue("sound low: the music starts on resume", emu.waitFor(() -> Integer.valueOf(0).equals(emu.get("App", "currentSoundId")), 3000));
    }

    @Test
    public void timeUpKeepsTheBestScoreAndTrophies() throws Exception {
        Object screen = play(0);
        Object game = game(screen);
        emu.set(game, "score", 2500L);
        // The level is 50 ms from its end, so the next 40 ms steps end it by time (result 1) with
        // the forced score of 2500.
        emu.set(screen, "played", (Long) emu.get(game, "levelTimer") - 50);
        assertTrue(emu.waitFor(() -> Integer.valueOf(1).equals(emu.get(screen, "result")), 3000));
        assertNotNull("the box says time up", emu.call("ResourceTable", "getString", 207));
        assertTrue("the game returns to the mode menu", emu.waitScreen(4));
        assertTrue(((int[]) emu.get("App", "profileScores"))[0] >= 2500);
        byte[] trophies = (byte[]) emu.get("App", "profileBytes");
        // record sets trophy i for each score step scores[i+1] the score reaches: 2500 meets the
        // first two steps but not the third.
        assertEquals(1, trophies[0]);
        assertEquals(1, trophies[1]);
        assertEquals(0, trophies[2]);
        // Byte 4 + levelNumber is set only when the game ended by time.
        assertEquals("mode 0 played to the end", 1, trophies[4]);
        emu.stop();
        // Without deleting the record stores, the saved best score must come back after a restart.
        emu = Emu.start(false);
        assertTrue(emu.waitScreen(1));
        assertTrue(((int[]) emu.get("App", "profileScores"))[0] >= 2500);
    }

    @Test
    public void noLifeLeftEndsTheGame() throws Exception {
        Object screen = play(0);
        Object movement = emu.get(game(screen), "movement");
        // Negative lives end the game with result 2 once no pause is running.
        emu.set(movement, "lives", -1);
        assertTrue(emu.waitFor(() -> Integer.valueOf(2).equals(emu.get(screen, "result")), 3000));
        assertNotNull("the box says game over", emu.call("ResourceTable", "getString", 208));
        assertEquals("no survival trophy", 0, ((byte[]) emu.get("App", "profileBytes"))[4]);
        assertTrue(emu.waitScreen(4));
    }

    @Test
    public void trialGameStopsAfterDemoTimeAtTheBuyPrompt() throws Exception {
        // The trial's play limit becomes 2500 ms; the 2.5 s spent in the pause menu is pushed out
        // of App.startTime on resume, so the buy prompt (menus[20]) comes only after about 2 s
        // more of counted play.
        emu.set("App", "idleTimeout", 2500);
        Object screen = play(0);
        Thread.sleep(500);
        emu.key(53);
        assertTrue(emu.waitScreen(13));
        Thread.sleep(2500);
        emu.pick(0);
        assertTrue("pauses do not count", emu.waitFor(() -> Integer.valueOf(3).equals(emu.get("GameCanvas", "screenState")), 3000));
        assertTrue(emu.waitScreen(20));
        assertTrue(played(screen) >= 2000);
    }

    @Test
    public void paidGameOpensEveryMode() throws Exception {
        // The tests' own switch: the publisher stand-in answers paid from here on.
        emu.set(emu.get("App", "app"), "gameMode", 1);
        // With the trial flag off, paint2 never takes the demo-time branch, so mode 3 is still
        // running after 3 s.
        emu.call(emu.get("App", "app"), "resumeToMIDlet");
        assertFalse((Boolean) emu.get("App", "gameModeFlag"));
        assertTrue(emu.waitScreen(2));
        emu.pick(0);
        assertTrue(emu.waitScreen(4));
        play(3);
        Thread.sleep(3000);
        assertEquals("no trial stop", 3, emu.get("GameCanvas", "screenState"));
    }
}
