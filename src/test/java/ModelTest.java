/*
 * Checks the maze game's rules on a GameScreen built directly from the resource pack and advanced
 * in 40 ms frames. newGame sets the scores, time limit, start hue and mode, then calls startLevel
 * and keeps the resulting game. run advances the viewport's timers and calls step, and runUntil
 * repeats run until a condition holds. Helpers read the player's tile and wall bits from 57-wide
 * maps, steer through pendingMask, and put items or actors where the player will meet them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The model's rules, on games that GameScreen.startLevel sets up from the resource pack and that
 * run in GameScreen's own steps, frame by frame.
 */
public class ModelTest {
    private Emu emu;
    private Object screen;
    private Object game;

    @Before
    public void start() throws Exception {
        emu = Emu.start(true);
        assertTrue(emu.waitScreen(0));
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private void newGame(int mode, int minutes) throws Exception {
        // A new GameScreen is made for every game; levelNumber is set on the class rather than the
        // instance and picks the mode.
        screen = emu.type("GameScreen").getDeclaredConstructor().newInstance();
        emu.set(screen, "scores", new int[] {63, 1000, 2000, 3000, 6000});
        emu.set(screen, "timeLimit", (byte) minutes);
        emu.set(screen, "startHue", (short) 231);
        emu.set("GameScreen", "levelNumber", mode);
        emu.call(screen, "startLevel");
        game = emu.get(screen, "game");
    }

    /** Runs the model for the given time as paint2 does, in 40 ms steps. */
    private void run(int millis) {
        // lastTimer takes the old gameTimer before gameTimer moves on by the same 40 ms passed to
        // step. A remainder still takes a whole step: run(50) takes two steps.
        Object view = emu.get(game, "viewport");
        for (int t = 0; t < millis; t += 40) {
            emu.set(view, "lastTimer", emu.get(view, "gameTimer"));
            emu.set(view, "gameTimer", (Long) emu.get(view, "gameTimer") + 40);
            emu.call(screen, "step", 40);
        }
    }

    /** Runs steps until the condition holds, for at most the given time; returns the condition. */
    private boolean runUntil(java.util.function.BooleanSupplier condition, int millis) {
        // The condition is checked before each 40 ms step, so it can hold without any step;
        // run(2000), for instance, allows at most 50 steps.
        for (int t = 0; t < millis && !condition.getAsBoolean(); t += 40) {
            run(40);
        }
        return condition.getAsBoolean();
    }

    private Object movement() {
        return emu.get(game, "movement");
    }

    private int walls() {
        // One byte per tile, where a set bit means that side is open: bit 1 is the left side, and
        // pendingMask uses the same bits.
        return ((byte[]) emu.get(game, "wallMap"))[tile()];
    }

    private int tile() {
        // Tiles are numbered row by row over rows 57 tiles wide: tile (26, 22) is 22 * 57 + 26 =
        // 1280.
        return (Integer) emu.get(movement(), "tileY") * 57 + (Integer) emu.get(movement(), "tileX");
    }

    private void steer(int mask) {
        emu.set(screen, "pendingMask", mask);
        run(40);
    }

    /** Puts an item (1 pellet, 2 pill, 3 bonus) on the tile left of the start, where the player runs first. */
    private void putAheadOfStart(int item) {
        ((byte[]) emu.get(game, "itemMap"))[22 * 57 + 26] |= item;
    }

    private long score() {
        return (Long) emu.get(game, "score");
    }

    @Test
    public void thePlayerStopsAtWallsAndTurnsWhereTheMazeIsOpen() throws Exception {
        newGame(0, 5);
        // Five minutes give a timer of 300000 ms, while ten give one less, 599999.
        assertEquals(5 * 60000L, emu.get(game, "levelTimer"));
        Object movement = movement();
        run(40);
        assertFalse("the player sets off to the left", (Boolean) emu.get(movement, "stopped"));
        assertTrue(runUntil(() -> (Boolean) emu.get(movement, "stopped"), 8000));
        assertEquals("stopped by the wall on the left", 0, walls() & 1);
        steer(1);
        assertTrue("a closed side is refused", (Boolean) emu.get(movement, "stopped"));
        // Bit 8 is chosen if open, else bit 2; the direction then equals the bit's index: 8 gives
        // 3 and 2 gives 1.
        int open = walls() & 10;
        int mask = (open & 8) != 0 ? 8 : 2;
        steer(mask);
        assertFalse((Boolean) emu.get(movement, "stopped"));
        int direction = (Integer) emu.get(movement, "direction");
        assertEquals(mask == 8 ? 3 : 1, direction);
        // a sideways request is taken at the next tile open on that side
        int side = (walls() & 1) != 0 ? 1 : 4;
        steer(side);
        assertTrue(runUntil(() -> !emu.get(movement, "direction").equals(direction), 6000));
        assertEquals(side == 1 ? 0 : 2, emu.get(movement, "direction"));
        assertNotEquals(0, walls() & side);

        newGame(0, 10);
        assertEquals(10 * 60000L - 1, emu.get(game, "levelTimer"));
    }

    @Test
    public void pelletsPillsAndBonusesScoreAndTheBonusSwapsAHalf() throws Exception {
        newGame(0, 5);
        putAheadOfStart(1);
        // Only the pellet placed ahead of the start is expected to score within 2 s, for exactly
        // 10.
        assertTrue(runUntil(() -> score() > 0, 2000));
        assertEquals("a pellet is worth 10", 10L, score());
        newGame(0, 5);
        putAheadOfStart(2);
        assertTrue(runUntil(() -> (Boolean) emu.get(game, "frightened"), 2000));
        assertTrue("a pill is worth 100", score() >= 100);
        Object[] actors = (Object[]) emu.get(game, "monster");
        for (Object actor : actors) {
            assertEquals("every actor is frightened", 2, emu.get(actor, "state"));
        }

        newGame(0, 5);
        // With both left counts at zero the left half counts as cleared, and tile (34, 14) is
        // expected to get item bits 3, the bonus.
        emu.set(game, "leftPelletCount", 0);
        emu.set(game, "leftPowerPillCount", 0);
        assertTrue("a cleared left half puts the bonus on the right",
                runUntil(() -> (((byte[]) emu.get(game, "itemMap"))[14 * 57 + 34] & 3) == 3, 2000));

        newGame(0, 5);
        int rightMaze = (Integer) emu.get(game, "rightMazeId");
        // With leftBonusState 1, eating the placed bonus starts a scroll with direction 2 and a
        // different right maze; scrollDirection goes back to 0 within 3 s.
        emu.set(game, "leftBonusState", 1);
        putAheadOfStart(3);
        assertTrue(runUntil(() -> !emu.get(game, "scrollDirection").equals(0), 2000));
        assertEquals("the first bonus is worth 1000", 1000L, emu.get(game, "lastBonusValue"));
        assertEquals("eating the left bonus sweeps in a new right half", 2, emu.get(game, "scrollDirection"));
        assertNotEquals(rightMaze, emu.get(game, "rightMazeId"));
        assertTrue(runUntil(() -> emu.get(game, "scrollDirection").equals(0), 3000));
    }

    @Test
    public void aFrightenedActorIsEatenAndACatchCostsALifeAndResetsTheActors() throws Exception {
        newGame(0, 5);
        putAheadOfStart(2);
        assertTrue(runUntil(() -> (Boolean) emu.get(game, "frightened"), 2000));
        Object[] actors = (Object[]) emu.get(game, "monster");
        Object[] cursors = (Object[]) emu.get(game, "monsterCursor");
        // Actor 0, frightened, is put on the player: it becomes state 3, is worth 400, and
        // pauseReason 2 ends within 2 s.
        meet(actors[0], cursors[0]);
        assertEquals("eaten", 3, emu.get(actors[0], "state"));
        assertEquals(400L, emu.get(game, "lastGhostValue"));
        assertEquals(2, emu.get(game, "pauseReason"));
        run(2000);
        assertEquals(0, emu.get(game, "pauseReason"));

        newGame(0, 5);
        // After 400 ms, actor 1 is forced into state 1 on the player's heading; meeting it sets
        // pauseReason 1, leaves 2 lives, and after 4.5 s play resumes with actor 0 back at tile
        // (28, 13).
        run(400);
        actors = (Object[]) emu.get(game, "monster");
        cursors = (Object[]) emu.get(game, "monsterCursor");
        emu.set(actors[1], "state", 1);
        emu.set(actors[1], "direction", emu.get(movement(), "direction"));
        meet(actors[1], cursors[1]);
        assertEquals(1, emu.get(game, "pauseReason"));
        assertEquals("a life is lost", 2, emu.get(movement(), "lives"));
        run(4500);
        assertEquals(0, emu.get(game, "pauseReason"));
        assertEquals("the actors start again from the house", 28, emu.get(actors[0], "tileX"));
        assertEquals(13, emu.get(actors[0], "tileY"));
    }

    /** The half swap starts from the moving player's step: a stopped player is sent on. */
    private void keepMoving() {
        if ((Boolean) emu.get(movement(), "stopped")) {
            // The lowest open side is taken: wall bits 1010 give mask 2.
            steer(Integer.lowestOneBit(walls() & 15));
        }
    }

    /** Moves an actor onto the player, then runs one step. */
    private void meet(Object actor, Object cursor) {
        Object player = emu.get(game, "player");
        // Tile and cursor are both moved: the cursor's x, y, startX, startY, prevX and prevY all
        // take the player's x and y, and startTime takes the current gameTimer, so the one step
        // that follows finds the actor on the player.
        emu.set(actor, "tileX", emu.get(movement(), "tileX"));
        emu.set(actor, "tileY", emu.get(movement(), "tileY"));
        for (String axis : new String[] {"x", "y"}) {
            Object at = emu.get(player, axis);
            emu.set(cursor, axis, at);
            emu.set(cursor, "start" + axis.toUpperCase(), at);
            emu.set(cursor, "prev" + axis.toUpperCase(), at);
        }
        emu.set(cursor, "startTime", emu.get(emu.get(game, "viewport"), "gameTimer"));
        run(40);
    }

    @Test
    public void halfSwapsFollowTheLevelListAndTheListWraps() throws Exception {
        newGame(2, 5);
        // levelData holds 7 bytes per record, byte 3 being the maze id. Each of 2 * count + 2
        // swaps clears leftBonusState and keeps the player moving until a scroll starts. The new
        // right maze must come from the record at the index read before the swap, and the index
        // must stay in [count, 2 * count): with count 4, ten swaps keep it between 4 and 7,
        // wrapping twice.
        int count = (Integer) emu.get(emu.get(game, "resources"), "levelCount");
        byte[] levels = (byte[]) emu.get(game, "levelData");
        for (int swap = 0; swap < 2 * count + 2; swap++) {
            int index = (Integer) emu.get(game, "rightLevelIndex");
            emu.set(game, "leftBonusState", 0);
            for (int t = 0; t < 2000 && emu.get(game, "scrollDirection").equals(0); t += 40) {
                keepMoving();
                run(40);
            }
            assertEquals(2, emu.get(game, "scrollDirection"));
            assertEquals("swap " + swap, (int) levels[7 * index + 3], emu.get(game, "rightMazeId"));
            int next = (Integer) emu.get(game, "rightLevelIndex");
            assertTrue("the list wraps within the right half's records", next >= count && next < 2 * count);
            assertTrue(runUntil(() -> emu.get(game, "scrollDirection").equals(0), 3000));
        }
    }
}
