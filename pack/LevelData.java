import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Level, item and maze records of the resource pack (ids 274-437), made from the ASCII mazes
 * below. PackMaker calls records() once; ids not put here stay zero-length.
 *
 * <p>The model (SnakeGame) works on a 57 x 29 grid of half tiles: tile centres are the even
 * cells, the cell between two tile centres is the corridor joining them. The left half is cells
 * 0-28 (15 tile columns), the right half cells 29-56 (14 tile columns). A maze design below is
 * drawn as a left half, one character per tile, 15 x 15:
 * <pre>
 *   '#' wall            '.' corridor with a pellet   'o' corridor with a power pill
 *   ' ' empty corridor  'H' the actors' house         '-' the house door
 * </pre>
 * Two walkable tiles side by side are joined. The border is wall except the tunnel: a row open at
 * column 0 and column 56, which the model wraps. Design k is left maze k, and its mirror image
 * about the door column is right maze k.
 *
 * <p>Records (ResourceReader): walls 412+k left / 425+k right and paths 386+k / 399+k, maze id k
 * 0-12; item sets 279+r, r 1-106 (left maze k uses r = 1+k, right maze k r = 14+k); level lists
 * 274+mode, in the formats ResourceReader reads.
 */
public final class LevelData {

    /*
     * Rules every design keeps (validate() checks them on every left/right pair):
     * - tile columns 12-14 (cells 24-28) are the same in all designs: the house (tiles 12-16 x 6-8,
     *   door at tile (14,6)), the ring round it (rows 5 and 9, columns 11 and 17), the passage
     *   (14,3)-(14,5) above the door, and rows 3 and 11 crossing the middle ((28,22) is the start);
     * - no items in tile columns 12-16 (cells 23-33): a half swapped in later would lose them (the
     *   item sweep never copies those columns back) and could never be cleared; none on the bonus
     *   cells (22,14), (34,14) or the start;
     * - corridors one tile wide (no open 2 x 2 block), no dead ends, everything reachable;
     * - every actor waypoint walkable; row 7 is the tunnel, straight for two tiles at each edge;
     *   rows 0 and 28 closed (see validate()).
     */
    private static final String[][] DESIGNS = {
        {   // 0: "grid"
            "###############",
            "#.........o.###",
            "#o#.#.###.#.###",
            "#...#.......   ",
            "#.#.#.###.#.## ",
            "#...........   ",
            "#####.#.#.#.HH-",
            " .......... HHH",
            "#####.#.#.#.HHH",
            "#...........   ",
            "#.#.#.###.#.###",
            "#...#.......   ",
            "#o#.#.###.#.###",
            "#.........o.###",
            "###############",
        },
        {   // 1: "ladders"
            "###############",
            "#.......#.o.###",
            "#o#.#.#.#.#.###",
            "#.#...#.....   ",
            "#.#.#.###.#.## ",
            "#...#.......   ",
            "###.#.#.#.#.HH-",
            " .......... HHH",
            "###.#.#.###.HHH",
            "#...........   ",
            "#.###.#.#.#.###",
            "#.....#.....   ",
            "#o#.###.#.#.###",
            "#.....o.....###",
            "###############",
        },
        {   // 2: "blocks"
            "###############",
            "#o.......o..###",
            "#.#.#.#####.###",
            "#.#.........   ",
            "#.#.#.###.#.## ",
            "#...#.......   ",
            "###.#.#.#.#.HH-",
            " .......... HHH",
            "#####.#.#.#.HHH",
            "#...........   ",
            "#.#.#.#.###.###",
            "#.#.........   ",
            "#.###.#.#.#.###",
            "#o......#o..###",
            "###############",
        },
    };

    /**
     * Per mode 0-5: the left designs, then the right designs, in play order. The first pair is the
     * start; eating a bonus loads the next entry of the half that was cleared, wrapping around.
     */
    private static final int[][][] LEVEL_LISTS = {
        { { 0, 1, 2 }, { 0, 1, 2 } },
        { { 1, 2, 0 }, { 1, 2, 0 } },
        { { 2, 0, 1 }, { 2, 0, 1 } },
        { { 0, 2, 1 }, { 1, 0, 2 } },
        { { 1, 0, 2 }, { 2, 1, 0 } },
        { { 2, 1, 0 }, { 0, 2, 1 } },
    };

    private static final int COLS = 57, ROWS = 29, LEFT = 29, RIGHT = 28, TILES_WIDE = 29, TILES_HIGH = 15;
    private static final int LEFT_ITEMS = 1, RIGHT_ITEMS = 14;
    private static final int LEVELS = 274, ITEMS = 279, LEFT_PATHS = 386, RIGHT_PATHS = 399, LEFT_WALLS = 412,
            RIGHT_WALLS = 425;
    private static final int PILLS_PER_HALF = 4;

    /** Fixed cells of SnakeGame: player start and the cell left of it, bonus cells, door node. */
    private static final int[][] FIXED = { { 28, 22 }, { 27, 22 }, { 22, 14 }, { 34, 14 }, { 28, 10 } };
    /** (x, y) of every row of SnakeGame.monsterWaypoints (presets 0-5); each must be walkable. */
    private static final int[][] WAYPOINTS = { { 46, 8 }, { 10, 8 }, { 46, 22 }, { 10, 16 }, { 46, 9 }, { 36, 6 }, { 22, 8 },
            { 26, 10 }, { 28, 8 }, { 24, 6 }, { 22, 12 }, { 10, 21 }, { 46, 22 }, { 14, 16 }, { 54, 8 }, { 6, 4 }, { 42, 18 },
            { 14, 12 }, { 50, 8 }, { 10, 4 }, { 46, 12 }, { 26, 18 }, { 36, 6 }, { 24, 6 }, { 22, 8 }, { 20, 10 }, { 18, 8 },
            { 20, 6 }, { 22, 8 }, { 10, 12 }, { 36, 18 }, { 44, 18 }, { 21, 18 }, { 4, 18 }, { 34, 2 }, { 38, 18 }, { 50, 14 },
            { 22, 8 }, { 6, 14 }, { 38, 12 }, { 50, 14 }, { 22, 12 }, { 6, 14 } };

    public static void records(Map<Integer, byte[]> out) {
        int designs = DESIGNS.length;
        check(designs >= 2 && designs <= 13, "2 to 13 designs (maze ids 0-12)");
        char[][][] tiles = new char[designs][][];
        for (int d = 0; d < designs; d++) {
            tiles[d] = parse(d);
        }
        // Every pair of halves must fit together: build each combination and check it whole. The
        // records of a half must not depend on the other half.
        Maze[] lefts = new Maze[designs], rights = new Maze[designs];
        for (int a = 0; a < designs; a++) {
            for (int b = 0; b < designs; b++) {
                Maze maze = new Maze(tiles[a], tiles[b], "left " + a + " + right " + b);
                maze.validate();
                if (lefts[a] == null) {
                    lefts[a] = maze;
                }
                if (rights[b] == null) {
                    rights[b] = maze;
                }
                check(Arrays.equals(maze.walls(true), lefts[a].walls(true)) && Arrays.equals(maze.paths(true), lefts[a].paths(true))
                        && Arrays.equals(maze.walls(false), rights[b].walls(false)) && Arrays.equals(maze.paths(false), rights[b].paths(false)),
                        maze.name + ": a half's records depend on the other half (designs differ next to the door column)");
            }
        }
        for (int k = 0; k < designs; k++) {
            out.put(LEFT_WALLS + k, lefts[k].walls(true));
            out.put(LEFT_PATHS + k, lefts[k].paths(true));
            out.put(ITEMS + LEFT_ITEMS + k, lefts[k].items(true));
            out.put(RIGHT_WALLS + k, rights[k].walls(false));
            out.put(RIGHT_PATHS + k, rights[k].paths(false));
            out.put(ITEMS + RIGHT_ITEMS + k, rights[k].items(false));
        }
        check(LEVEL_LISTS.length == 6, "one level list per mode");
        for (int mode = 0; mode < 6; mode++) {
            int[] left = LEVEL_LISTS[mode][0], right = LEVEL_LISTS[mode][1];
            check(left.length == right.length && left.length >= 2, "mode " + mode + ": two lists of equal length >= 2");
            int n = left.length;
            byte[] record = new byte[4 + 8 * n];
            record[0] = (byte) n;
            record[1] = (byte) (n >> 8);
            record[2] = (byte) (n >> 16);
            record[3] = (byte) (n >> 24);
            for (int i = 0; i < n; i++) {
                check(left[i] >= 0 && left[i] < designs && right[i] >= 0 && right[i] < designs, "mode " + mode + ": no such design");
                // Big-endian int: byte 3 (top) maze id, byte 2 items id; bytes 1 and 0 unused.
                record[4 + 4 * i] = (byte) left[i];
                record[5 + 4 * i] = (byte) (LEFT_ITEMS + left[i]);
                record[4 + 4 * (n + i)] = (byte) right[i];
                record[5 + 4 * (n + i)] = (byte) (RIGHT_ITEMS + right[i]);
            }
            out.put(LEVELS + mode, record);
        }
    }

    /** Design d as 29 x 15 tile characters [row][col]: the art, then its mirror for columns 15-28. */
    private static char[][] parse(int d) {
        String[] art = DESIGNS[d];
        check(art.length == TILES_HIGH, "design " + d + ": 15 rows");
        char[][] tiles = new char[TILES_HIGH][TILES_WIDE];
        for (int row = 0; row < TILES_HIGH; row++) {
            check(art[row].length() == 15, "design " + d + " row " + row + ": 15 characters");
            for (int col = 0; col < 15; col++) {
                char c = art[row].charAt(col);
                check("#.o H-".indexOf(c) >= 0, "design " + d + " row " + row + ": unknown character '" + c + "'");
                tiles[row][col] = c;
                tiles[row][28 - col] = c;
            }
        }
        return tiles;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("LevelData: " + message);
        }
    }

    /** One combination: tile columns 0-14 from a left design, 15-28 from a right design's mirror. */
    private static final class Maze {
        final String name;
        final char[][] tiles = new char[TILES_HIGH][TILES_WIDE];
        /** Per cell: walkable, and open sides 1 << dir (0 left, 1 down, 2 right, 3 up). */
        final boolean[] walkable = new boolean[COLS * ROWS];
        final int[] open = new int[COLS * ROWS];

        Maze(char[][] left, char[][] right, String name) {
            this.name = name;
            for (int row = 0; row < TILES_HIGH; row++) {
                for (int col = 0; col < TILES_WIDE; col++) {
                    tiles[row][col] = col < 15 ? left[row][col] : right[row][col];
                }
            }
            for (int y = 0; y < ROWS; y++) {
                for (int x = 0; x < COLS; x++) {
                    boolean w;
                    if (x % 2 == 0 && y % 2 == 0) {
                        w = tile(x / 2, y / 2);
                    } else if (y % 2 == 0) {
                        w = tile(x / 2, y / 2) && tile(x / 2 + 1, y / 2);
                    } else if (x % 2 == 0) {
                        w = tile(x / 2, y / 2) && tile(x / 2, y / 2 + 1);
                    } else {
                        w = false;
                    }
                    walkable[y * COLS + x] = w;
                }
            }
            for (int y = 0; y < ROWS; y++) {
                for (int x = 0; x < COLS; x++) {
                    if (walkable[y * COLS + x]) {
                        // The model wraps at the edges: column 0 <-> 56, row 0 <-> 28.
                        int bits = 0;
                        bits |= walk((x + COLS - 1) % COLS, y) ? 1 : 0;
                        bits |= walk(x, (y + 1) % ROWS) ? 2 : 0;
                        bits |= walk((x + 1) % COLS, y) ? 4 : 0;
                        bits |= walk(x, (y + ROWS - 1) % ROWS) ? 8 : 0;
                        open[y * COLS + x] = bits;
                    }
                }
            }
        }

        private boolean tile(int col, int row) {
            char c = tiles[row][col];
            return c == '.' || c == 'o' || c == ' ' || c == '-';
        }

        boolean walk(int x, int y) {
            return walkable[y * COLS + x];
        }

        private static boolean border(int x, int y) {
            return x == 0 || x == COLS - 1 || y == 0 || y == ROWS - 1;
        }

        /**
         * Walls record: a node (junction, corner or dead end on a tile centre) holds its open
         * sides; straight corridors hold 0 and get their sides from the paths record.
         */
        byte[] walls(boolean left) {
            int first = left ? 0 : LEFT, width = left ? LEFT : RIGHT;
            byte[] data = new byte[width * ROWS];
            for (int y = 0; y < ROWS; y++) {
                for (int x = first; x < first + width; x++) {
                    int bits = open[y * COLS + x];
                    // SnakeGame writes the house (rows 12-16, cells 24-33) itself.
                    boolean house = y >= 12 && y <= 16 && x >= 24 && x <= 33;
                    if (walk(x, y) && !border(x, y) && !house && x % 2 == 0 && y % 2 == 0 && bits != 5 && bits != 10) {
                        data[y * width + x - first] = (byte) bits;
                    }
                }
            }
            return data;
        }

        /** Paths record: 0 walkable, 2 walkable wrap cell on the border, 1 wall. */
        byte[] paths(boolean left) {
            int first = left ? 0 : LEFT, width = left ? LEFT : RIGHT;
            byte[] data = new byte[width * ROWS];
            for (int y = 0; y < ROWS; y++) {
                for (int x = first; x < first + width; x++) {
                    data[y * width + x - first] = (byte) (!walk(x, y) ? 1 : border(x, y) ? 2 : 0);
                }
            }
            return data;
        }

        /** Items record: u8 n, n (col,row) pellets; u16 LE m, m (col,row) pills; right cols as 56 - col. */
        byte[] items(boolean left) {
            List<int[]> pellets = new ArrayList<>(), pills = new ArrayList<>();
            for (int row = 0; row < TILES_HIGH; row++) {
                for (int col = left ? 0 : 15; col < (left ? 15 : TILES_WIDE); col++) {
                    char c = tiles[row][col];
                    int x = 2 * col, y = 2 * row;
                    if (c == '.' || c == 'o') {
                        (c == '.' ? pellets : pills).add(new int[] { left ? x : COLS - 1 - x, y });
                    }
                }
            }
            byte[] data = new byte[3 + 2 * pellets.size() + 2 * pills.size()];
            int pos = 0;
            data[pos++] = (byte) pellets.size();
            for (int[] p : pellets) {
                data[pos++] = (byte) p[0];
                data[pos++] = (byte) p[1];
            }
            data[pos++] = (byte) pills.size();
            data[pos++] = (byte) (pills.size() >> 8);
            for (int[] p : pills) {
                data[pos++] = (byte) p[0];
                data[pos++] = (byte) p[1];
            }
            return data;
        }

        /** The fixed geometry SnakeGame builds on. */
        void validate() {
            for (int row = 0; row < TILES_HIGH; row++) {
                for (int col = 0; col < TILES_WIDE; col++) {
                    char c = tiles[row][col];
                    boolean house = row >= 6 && row <= 8 && col >= 12 && col <= 16;
                    boolean door = row == 6 && col == 14;
                    check((c == 'H') == (house && !door) && (c == '-') == door, name + ": house tiles 12-16 x 6-8, door at tile (14,6)");
                    // Items in cells 23-33 are lost when a half is swapped in (the sweep never
                    // copies them and the swap drops column 28), so that half could not be cleared.
                    boolean item = c == '.' || c == 'o';
                    check(!item || (col <= 11 || col >= 17) && !border(2 * col, 2 * row), name + ": item at tile (" + col + "," + row
                            + ") (no items in cells 23-33 or on the border)");
                    if (col < 14 && row < 14) {
                        check(!(tile(col, row) && tile(col + 1, row) && tile(col, row + 1) && tile(col + 1, row + 1)),
                                name + ": open 2x2 block at tile (" + col + "," + row + ")");
                    }
                }
            }
            for (int[] cell : FIXED) {
                check(walk(cell[0], cell[1]), name + ": fixed cell (" + cell[0] + "," + cell[1] + ") must be walkable");
            }
            check(open[10 * COLS + 28] == 15, name + ": (28,10) must open on all four sides");
            check(tiles[7][11] == ' ' && tiles[7][17] == ' ' && tiles[11][14] == ' ', name + ": no items on the bonus cells or the start");
            for (int x = 22; x <= 34; x++) {
                check(walk(x, 10) && walk(x, 18), name + ": the ring rows 10 and 18 run from column 22 to 34");
            }
            for (int y = 10; y <= 18; y++) {
                check(walk(22, y) && walk(34, y), name + ": the ring columns 22 and 34 run from row 10 to 18");
            }
            for (int[] w : WAYPOINTS) {
                check(walk(w[0], w[1]), name + ": waypoint (" + w[0] + "," + w[1] + ") must be walkable");
            }
            // Wraps. A tunnel row opens both edge columns and runs straight for two tiles from
            // each edge: an actor that passes the edge and turns in the same frame would be thrown
            // off the grid. Rows 0 and 28 stay closed: an actor stepping more than 8 px a frame
            // skips row 28, misses SnakeGame's vertical wrap and runs off the grid.
            for (int y = 0; y < ROWS; y++) {
                check(walk(0, y) == walk(COLS - 1, y), name + ": row " + y + " opens one edge only");
                check(!walk(0, y) || y % 2 == 0 && y > 0 && y < ROWS - 1, name + ": tunnel row " + y);
                for (int x = 0; walk(0, y) && x <= 5; x++) {
                    check(open[y * COLS + x] == 5 && open[y * COLS + COLS - 1 - x] == 5, name + ": tunnel row " + y
                            + " must run straight for two tiles from each edge");
                }
            }
            for (int x = 0; x < COLS; x++) {
                check(!walk(x, 0) && !walk(x, ROWS - 1), name + ": rows 0 and 28 must be wall");
            }
            // Every tile of the maze is a corridor or a junction: no dead ends (the door is the
            // one way into the house), and all of it is reachable from the player's start.
            for (int y = 0; y < ROWS; y += 2) {
                for (int x = 0; x < COLS; x += 2) {
                    if (walk(x, y) && !(x == 28 && y == 12)) {
                        check(Integer.bitCount(open[y * COLS + x]) >= 2, name + ": dead end at (" + x + "," + y + ")");
                    }
                }
            }
            boolean[] seen = new boolean[COLS * ROWS];
            int[] queue = new int[COLS * ROWS];
            int head = 0, tail = 0;
            queue[tail++] = 22 * COLS + 28;
            seen[22 * COLS + 28] = true;
            int[] dx = { -1, 0, 1, 0 }, dy = { 0, 1, 0, -1 };
            while (head < tail) {
                int cell = queue[head++];
                for (int dir = 0; dir < 4; dir++) {
                    if ((open[cell] & 1 << dir) != 0) {
                        int x = (cell % COLS + dx[dir] + COLS) % COLS, y = (cell / COLS + dy[dir] + ROWS) % ROWS;
                        int next = y * COLS + x;
                        check(walkable[next] && (open[next] & 1 << (dir ^ 2)) != 0, name + ": one-way side at " + cell);
                        if (!seen[next]) {
                            seen[next] = true;
                            queue[tail++] = next;
                        }
                    }
                }
            }
            for (int cell = 0; cell < COLS * ROWS; cell++) {
                check(!walkable[cell] || seen[cell], name + ": (" + cell % COLS + "," + cell / COLS + ") not reachable from the start");
            }
            for (boolean left : new boolean[] { true, false }) {
                int pellets = 0, pills = 0;
                for (int row = 0; row < TILES_HIGH; row++) {
                    for (int col = left ? 0 : 15; col < (left ? 15 : TILES_WIDE); col++) {
                        pellets += tiles[row][col] == '.' ? 1 : 0;
                        pills += tiles[row][col] == 'o' ? 1 : 0;
                    }
                }
                check(pills == PILLS_PER_HALF, name + ": " + PILLS_PER_HALF + " pills per half");
                check(pellets >= 1 && pellets <= 255, name + ": 1 to 255 pellets per half (u8 count)");
            }
        }
    }
}
