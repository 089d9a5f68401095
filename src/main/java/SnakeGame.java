/**
 * Runs a maze chase game on a 57-column by 29-row tile grid, with wall openings, items and search
 * distances kept in flat arrays indexed row * 57 + col. reset leaves wallMap, itemMap and
 * wayPoints null, so buildMaze must run before any movement code reads them. startLevel and
 * setupView then place the monsters and the player. Each update with a null input is one frame: it
 * recomputes the player's speed, moves the player through movePlayer and the four monsters through
 * updateActorState, and advances the view and mode timers; an input of type 1 queues or applies a
 * turn instead. Every mover's pixel position is speed times the milliseconds since a stored start
 * time, counted from a stored start point, so any change of speed, direction or pause rebases
 * those values through syncPlayer, syncMonster or resume. Clearing one half places a bonus on the
 * other; eating that bonus rebuilds the cleared half, and updateScroll reveals its items column by
 * column from a backup map.
 */
public final class SnakeGame {

	/**
	 * Cap on the player's speed as a multiple of initialSpeed in units of 1/65535; update clamps
	 * its result to initialSpeed * baseSpeed / 65535, so the starting 145000 allows about 2.2
	 * times the initial speed. startLevel overwrites it with a preset.
	 */
	private int baseSpeed = 145000;
	/**
	 * Speed caps picked by the preset passed to startLevel; the six entries line up with the six
	 * rows of releaseDelays and the preset values 0 to 5 in monsterPaths.
	 */
	private int[] speedPresets = { 91753, 72094, 85200, 72094, 85200, 85200 };
	/**
	 * Mask for the low byte of each distances entry: a zero low byte marks a path cell not yet
	 * labelled by the current search, and wall cells hold exactly 255, so they always look already
	 * visited.
	 */
	private short blockMask;
	/**
	 * Breadth-first distance of each of the 1653 cells (57 by 29), restored from orgDistances at
	 * the start of every computeDistances call.
	 */
	private short[] distances = new short[1653];
	/**
	 * Template written by buildMaze: wall cells hold blockMask (255) and path cells blockMask ^
	 * 0xffff, which is 0xff00 as a short, so labelled path distances stay negative and compare
	 * below every wall cell.
	 */
	private short[] orgDistances = new short[1653];
	/**
	 * FIFO of cell indexes for the search; a cell is labelled when queued and never queued again,
	 * so 1653 slots are enough.
	 */
	private short[] distanceQueue = new short[1653];
	private short queueRemoveIndex;
	private short queueAddIndex;
	/**
	 * Columns where vertical movement gets slowFactors[0] for the player and where monsters wrap
	 * between row 0 and row 28.
	 */
	private int portalA;
	private int portalB;
	/**
	 * Number of rows whose column 0 is walkable; openRows, openRowStart and openRowEnd each get
	 * exactly this many entries in buildMaze.
	 */
	private int openRowCount;
	int[] openRows;
	/**
	 * Per open row, the last column of the unbroken walkable run from column 0; openRowEnd holds
	 * the first column of the run that ends at column 56. A player at or beyond either bound
	 * moving horizontally gets slowFactors[0].
	 */
	int[] openRowStart;
	int[] openRowEnd;
	/**
	 * Number of tiles a chasing monster may run straight before its junction choice falls back to
	 * the default turn instead of the distance search.
	 */
	private long idleLimit;
	/**
	 * A tile is gridSize / 2 pixels wide: its centre is tile * gridSize >> 1 and a pixel maps back
	 * through (p + (gridSize + 1 >> 1) << 1) / gridSize - 1, so with 16 a tile covers the eight
	 * pixels starting at its centre and pixel 20 falls in tile 2.
	 */
	private byte gridSize;
	/**
	 * Openings per cell: bit 1 left, 2 down, 4 right, 8 up, so direction d is open when (walls & 1
	 * << d) != 0. Bit 0x40 marks the cells where monsters make junction choices and from which
	 * wayPoints are taken.
	 */
	byte[] wallMap;
	/**
	 * Contents per cell: 0x40 marks a walkable cell, and the value masked with 0xbf is the item
	 * code, 1 pellet, 2 power pill, 3 bonus; eating an item leaves only 0x40.
	 */
	byte[] itemMap;
	/**
	 * The item map in play just before a half is rebuilt; its item codes are copied onto the new
	 * map so the rebuilt half keeps showing old items until its columns are revealed.
	 */
	byte[] savedItemMap;
	/**
	 * Copy of the freshly rebuilt map holding the new half's items; restoreColumns copies from it
	 * during the sweep.
	 */
	byte[] backupItemMap;
	/**
	 * Cells on even rows and even columns that carry 0x40 in wallMap, in row order; snapToPath
	 * falls back to wayPoints[nearestWayPoint].
	 */
	Pair[] wayPoints;
	ImageResource leftItems = new ImageResource();
	ImageResource rightItems = new ImageResource();
	private int wayPointCount;
	private int nearestWayPoint;
	/**
	 * Level table read seven bytes per entry; bytes 3 and 4 of an entry give the maze id and item
	 * id for a rebuilt half.
	 */
	byte[] levelData;
	int leftMazeId;
	int rightMazeId;
	int leftItemsId;
	int rightItemsId;
	int leftPelletCount;
	int rightPelletCount;
	int leftPowerPillCount;
	int rightPowerPillCount;
	/**
	 * 255 means no bonus pending on that half, 1 means the bonus has been placed there, and eating
	 * it drops the value to 0, which makes movePlayer rebuild the opposite half.
	 */
	private int leftBonusState;
	private int rightBonusState;
	/**
	 * 0 while nothing is being revealed; 1 while the left half is revealed, the sweep falling from
	 * column 34 and restoring once at or below column 23; 2 while the right half is revealed, the
	 * sweep rising from column 24 and restoring once at or above 33.
	 */
	int scrollDirection;
	/**
	 * Sweep position in pixels, moved by scrollSpeed pixels per second; scrollColumn is (scrollPos
	 * << 1) / gridSize, and the prev pair keeps last call's values so the columns passed in
	 * between can be restored.
	 */
	private int scrollPos;
	private int prevScrollPos;
	private int scrollColumn;
	private int prevScrollColumn;
	private int scrollSpeed;
	ObjectState viewport = new ObjectState();
	/**
	 * Pixel state of the player: position, previous position, start point and start time of the
	 * current straight run, screen position and animation timing.
	 */
	Cursor player = new Cursor();
	/**
	 * Tile position, direction, speeds, lives and the queued turn of the player.
	 */
	TileState movement = new TileState();
	private int monsterCount;
	/**
	 * Pixel state per monster, paired by index with monster.
	 */
	Cursor[] monsterCursor = new Cursor[4];
	/**
	 * Tile, state, timers and scripted path per monster; state 0 waits in the house, 1 roams, 2 is
	 * set when a power pill is eaten, and 3 follows being caught in state 2 and heads for (28,10)
	 * and back inside.
	 */
	ActorState[] monster = new ActorState[4];
	int reverseMovement;
	/**
	 * Deaths since the last extra life; each one, up to eight, multiplies the computed speed by
	 * deathSlowFactor.
	 */
	private int deathsSinceBonus;
	private long gameTimer;
	/**
	 * Milliseconds of play, clamped to levelTimer; it selects the scoreHistory slot and the number
	 * of minuteSpeedFactor steps.
	 */
	private long playTime;
	/**
	 * Limit for playTime in milliseconds.
	 */
	long levelTimer;
	/**
	 * Game time at which the player side was paused, or 0 when not paused; monsterPauseStart is
	 * the monster-side counterpart.
	 */
	private long pauseStart;
	private long monsterPauseStart;
	/**
	 * Global fright flag with its elapsed and total time; each monster also gets its own copy when
	 * a power pill is eaten.
	 */
	boolean frightened;
	long frightElapsed;
	long frightDuration;
	/**
	 * Fright length given by a new power pill; update derives it from the score level each tick.
	 */
	private long frightBaseDuration;
	/**
	 * Lengths and running times of the two monster modes; at each switch the overrun of one
	 * carries into the other.
	 */
	private long chaseDuration;
	private long chaseElapsed;
	private long scatterDuration;
	private long scatterElapsed;
	/**
	 * 1 aims roaming monsters at tiles derived from the player, 2 at their current waypoints.
	 */
	private int monsterMode;
	/**
	 * Positions in bonusValues for bonuses eaten on column 22 and on any other column; each stops
	 * at the last entry, 21.
	 */
	private int leftBonusIndex;
	private int rightBonusIndex;
	private boolean frameFlag;
	private boolean paused;
	private boolean monstersPaused;
	/**
	 * A pause ends in update once pauseTicks, counted by tickPause, exceeds pauseFrames;
	 * pauseReason 1 follows a death and 2 a caught monster.
	 */
	private int pauseFrames;
	int pauseTicks;
	int pauseReason;
	/**
	 * Running total and its parts by source; extraLifeScore is drained by 20000 for each extra
	 * life.
	 */
	long score;
	private long pelletScore;
	private long powerPillScore;
	private long bonusScore;
	private long ghostScore;
	/**
	 * Points for the next pellet, power pill, bonus and caught monster.
	 */
	private long pelletValue;
	private long powerPillValue;
	long lastBonusValue;
	private long ghostValue;
	/**
	 * Pellets eaten at each pellet level; when the count at the current level equals its
	 * threshold, the next pellet raises the level and pelletValue by 10.
	 */
	long[] pelletCounts = new long[5];
	long[] pelletThresholds = new long[4];
	private int pelletLevel;
	private byte ghostsEaten;
	long lastGhostValue;
	/**
	 * Up to eight popups of {column, row, value}; 127 in all three slots marks a cleared entry,
	 * and new entries are written at popupCount - 1 after shifting older ones toward index 0.
	 */
	byte[][] scorePopups = new byte[8][3];
	private int popupCount;
	/**
	 * Three slots per historyInterval of play: pellet and power-pill points, bonus points,
	 * caught-monster points.
	 */
	long[] scoreHistory;
	private long historyInterval;
	private long extraLifeScore;
	/**
	 * Highest speed used by any mover during the current tick; cleared at the start of each
	 * unpaused tick.
	 */
	long maxObservedSpeed;
	/**
	 * When true, resume does not add the pause length to playTime; pauseGame sets it false.
	 */
	private boolean timerStopped;
	int leftLevelIndex;
	private int leftLevelCount;
	int rightLevelIndex;
	private int rightLevelCount;
	/**
	 * Hit distance in pixels; checkCollisions compares its square with the squared pixel distance.
	 */
	int collisionRadius;
	ResourceReader resources = new ResourceReader();
	int pendingEvent;
	/**
	 * Preset last passed to startLevel; update uses it to rescale release delays whenever the
	 * speed changes.
	 */
	private int speedPresetIndex;
	/**
	 * Speed multipliers indexed by score / 20000, capped at index 24; 65535 means a factor of one,
	 * so 79298 from 40000 points gives about 1.21.
	 */
	private int[] scoreSpeedFactors = { 65535, 72089, 79298, 87227, 95943, 102694, 109882, 117574, 125804, 134611, 139983, 145582,
			151405, 157462, 163760, 167035, 170376, 173784, 177259, 180804, 182612, 184439, 186283, 188146, 190027 };
	/**
	 * Multipliers indexed by pelletLevel, on the same 65535 scale.
	 */
	private int[] pelletSpeedFactors = { 65535, 68222, 71237, 74382, 77987 };
	/**
	 * Monster speed as a share of the player's speed: [0] roaming and walking out of the house,
	 * [1] frightened, [2] returning, [3] climbing out through the door.
	 */
	private int[] monsterSpeedFactors = { 58327, 19661, 104856, 25000 };
	/**
	 * Points for successive bonuses on each side, one index per side.
	 */
	private int[] bonusValues = { 1000, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 2600, 4000, 4200, 4400, 4600, 4800, 5000, 5200,
			5400, 5600, 5800, 6000, 6200, 7650 };
	/**
	 * Player speed factors: [0] on portal columns vertically and at open-row edges horizontally,
	 * [1] while frightened is set, [2] near the last corner or the queued turn; all exceed 65535,
	 * so each one raises the speed.
	 */
	private int[] slowFactors = { 72089, 72089, 68812 };
	/**
	 * Per preset, the milliseconds each of the four monsters waits in the house before leaving.
	 */
	private int[][] releaseDelays = { { 1900, 2500, 4100, 5700 }, { 1400, 2100, 3100, 4350 }, { 1900, 2700, 4000, 5550 },
			{ 900, 1700, 2500, 3450 }, { 1600, 2400, 3300, 4450 }, { 1500, 2200, 3300, 4450 } };
	/**
	 * The current preset's release delays, rescaled by update whenever the player's speed changes.
	 */
	private int[] currentReleaseDelays = { 1900, 2500, 4100, 5700 };
	/**
	 * Rows of {preset, monster, direction}, grouped by preset and then by monster in order, ending
	 * with a -1 row; startLevel copies each monster's run of directions into its path.
	 */
	private int[][] monsterPaths = { { 0, 0, 2 }, { 0, 1, 3 }, { 0, 2, 2 }, { 0, 3, 0 }, { 1, 0, 2 }, { 1, 0, 1 }, { 1, 1, 3 }, { 1, 1, 2 },
			{ 1, 1, 3 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 1, 0 }, { 1, 2, 2 }, { 1, 3, 0 }, { 2, 0, 2 }, { 2, 1, 3 }, { 2, 2, 2 },
			{ 2, 3, 0 }, { 3, 0, 2 }, { 3, 1, 3 }, { 3, 2, 2 }, { 3, 3, 0 }, { 4, 0, 2 }, { 4, 1, 3 }, { 4, 1, 1 }, { 4, 1, 0 },
			{ 4, 1, 3 }, { 4, 1, 2 }, { 4, 1, 1 }, { 4, 1, 0 }, { 4, 2, 2 }, { 4, 2, 2 }, { 4, 3, 0 }, { 4, 3, 0 }, { 5, 0, 2 },
			{ 5, 0, 3 }, { 5, 0, 2 }, { 5, 1, 3 }, { 5, 1, 0 }, { 5, 2, 2 }, { 5, 2, 2 }, { 5, 3, 0 }, { 5, 3, 0 }, { -1, -1, -1 } };
	/**
	 * Parallel to monsterPaths row for row, as {preset, monster, x, y}: the waypoint tile for each
	 * path step.
	 */
	private int[][] monsterWaypoints = { { 0, 0, 46, 8 }, { 0, 1, 10, 8 }, { 0, 2, 46, 22 }, { 0, 3, 10, 16 }, { 1, 0, 46, 9 }, { 1, 0, 36, 6 },
			{ 1, 1, 22, 8 }, { 1, 1, 26, 10 }, { 1, 1, 28, 8 }, { 1, 1, 24, 6 }, { 1, 1, 22, 12 }, { 1, 1, 10, 21 }, { 1, 2, 46, 22 },
			{ 1, 3, 14, 16 }, { 2, 0, 54, 8 }, { 2, 1, 6, 4 }, { 2, 2, 42, 18 }, { 2, 3, 14, 12 }, { 3, 0, 50, 8 }, { 3, 1, 10, 4 },
			{ 3, 2, 46, 12 }, { 3, 3, 26, 18 }, { 4, 0, 36, 6 }, { 4, 1, 24, 6 }, { 4, 1, 22, 8 }, { 4, 1, 20, 10 }, { 4, 1, 18, 8 },
			{ 4, 1, 20, 6 }, { 4, 1, 22, 8 }, { 4, 1, 10, 12 }, { 4, 2, 36, 18 }, { 4, 2, 44, 18 }, { 4, 3, 21, 18 }, { 4, 3, 4, 18 },
			{ 5, 0, 34, 2 }, { 5, 0, 38, 18 }, { 5, 0, 50, 14 }, { 5, 1, 22, 8 }, { 5, 1, 6, 14 }, { 5, 2, 38, 12 }, { 5, 2, 50, 14 },
			{ 5, 3, 22, 12 }, { 5, 3, 6, 14 }, { -1, -1, -1, -1 } };
	/**
	 * Per-death speed factor, about 0.97; minuteSpeedFactor below, about 1.03, applies once per
	 * full minute of play.
	 */
	private long deathSlowFactor = 63569L;
	private long minuteSpeedFactor = 67501L;

	/**
	 * The difficulty becomes the player's initial speed through reset.
	 */
	public SnakeGame(long difficulty) {
		this.reset(difficulty);
	}

	/**
	 * Returns every field to new-game values; maps and open-row arrays become null, and the four
	 * monsters and their cursors are replaced by new objects.
	 */
	public final void reset(long difficulty) {
		this.blockMask = 255;
		this.pendingEvent = 0;

		monster[0] = new ActorState();
		monster[1] = new ActorState();
		monster[2] = new ActorState();
		monster[3] = new ActorState();

		monsterCursor[0] = new Cursor();
		monsterCursor[1] = new Cursor();
		monsterCursor[2] = new Cursor();
		monsterCursor[3] = new Cursor();

		this.portalA = 22;
		this.portalB = 34;
		this.itemMap = null;
		this.wallMap = null;
		this.wayPoints = null;
		this.backupItemMap = null;
		this.savedItemMap = null;
		this.gridSize = 16;
		this.scrollSpeed = 250;
		this.openRows = null;
		this.openRowStart = null;
		this.openRowEnd = null;

		// Wall-clock milliseconds become the shared game time that every movement formula reads
		// from the viewport.
		gameTimer = System.currentTimeMillis();
		viewport.gameTimer = gameTimer;
		viewport.frameCount = 0L;
		viewport.deathPhase = 1;
		viewport.fc = 1;
		movement.tileX = 28;
		movement.tileY = 22;
		movement.direction = 2;
		// The difficulty is cast to a byte and becomes both the current and the initial speed in
		// pixels per second, which update scales every tick.
		movement.speed = (byte) difficulty;
		movement.initialSpeed = movement.speed;
		// Starts stopped facing direction 2 with nothing queued; movePlayer sets off once the game
		// time reaches movement.startTime.
		movement.stopped = true;
		movement.lives = 3;
		movement.nextDirection = -1;
		movement.cornerX = 0;
		movement.cornerY = 0;
		movement.queuedTurnX = 0;
		movement.queuedTurnY = 0;

		this.monsterCount = 4;
		this.pauseReason = 0;
		this.deathsSinceBonus = 0;
		this.reverseMovement = 0;
		this.score = 0L;
		this.pelletScore = 0L;
		this.powerPillScore = 0L;
		this.bonusScore = 0L;
		this.ghostScore = 0L;
		this.pelletValue = 10L;
		this.powerPillValue = 100L;
		this.lastBonusValue = 500L;
		this.ghostsEaten = 0;
		this.extraLifeScore = 0L;
		pelletCounts[0] = 0L;
		pelletCounts[1] = 0L;
		pelletCounts[2] = 0L;
		pelletCounts[3] = 0L;
		pelletCounts[4] = 0L;
		// Pellet-level thresholds: 60 pellets at level 0, then 80, 100 and 120.
		pelletThresholds[0] = 60L;
		pelletThresholds[1] = 80L;
		pelletThresholds[2] = 100L;
		pelletThresholds[3] = 120L;
		this.pelletLevel = 0;
		this.playTime = 0L;
		this.levelTimer = 600000L;
		this.historyInterval = 15000L;
		this.chaseDuration = 20000L;
		this.chaseElapsed = 0L;
		this.scatterDuration = 7000L;
		this.scatterElapsed = 0L;
		this.frightened = false;
		this.frightBaseDuration = 10000L;
		// 600000 / 15000 gives 40 intervals of three slots, plus one, so 121 entries.
		this.scoreHistory = new long[(int) (levelTimer / historyInterval) * 3 + 1];
		// With the limit one below 600000, a clamped playTime of 599999 still indexes 39 * 3 + 2 =
		// 119, inside the array.
		this.levelTimer -= 1L;
		this.popupCount = 0;
		// A value of 127 marks each popup slot as empty.
		for (int i = 0; i < 8; i++) {
			scorePopups[i][2] = 127;
		}
		this.levelData = null;
		this.idleLimit = 30L;
		this.rightBonusIndex = 0;
		this.leftBonusIndex = 0;
		this.scrollDirection = 0;
	}

	/**
	 * Converts minutes to milliseconds; above nine minutes one millisecond is taken off, so 10
	 * minutes gives 599999.
	 */
	final void setTimeLimit(int minutes) {
		this.levelTimer = minutes * 60000;
		if (minutes > 9) {
			levelTimer--;
		}
	}

	// Restores the item columns [from, to) of every row from the backup map.
	private void restoreColumns(int from, int to) {
		// An empty range copies nothing.
		if (from != to) {
			int index = from;
			for (int row = 0; row < 29; row++) {
				for (int col = from; col < to; col++) {
					itemMap[index] = backupItemMap[index];
					index++;
				}
				// Skips the rest of the row and the columns before from on the next: with from 10
				// and to 13, row 0 ends at index 13, and adding 54 reaches 67, column 10 of row 1.
				index += 57 - (to - from);
			}
		}
	}

	/**
	 * Counts frames only while a pause reason is set; update compares the count with pauseFrames.
	 */
	final void tickPause() {
		if (this.pauseReason != 0) {
			this.pauseTicks++;
		}
	}

	/**
	 * Advances the player's animation by elapsed milliseconds; subtracting the frame time instead
	 * of zeroing keeps leftover time, so the rate does not drift.
	 */
	final void animations(int timeElapsed) {
		player.elapsedBetweenAnimationFrames += timeElapsed;
		if (player.elapsedBetweenAnimationFrames >= player.timeBetweenAnimationFrames) {
			byte[] frames = { 0, 1, 2, 1, 0 };
			player.animIndex++;
			// Wrapping at 4 gives the cycle 0, 1, 2, 1, and the fifth table entry is never read.
			if (player.animIndex == 4) {
				player.animIndex = 0;
			}
			player.frame = frames[player.animIndex];
			viewport.frameCount += 1L;
			player.elapsedBetweenAnimationFrames -= player.timeBetweenAnimationFrames;
			// While the player stands still, each animation step opens a popup slot, shifting out
			// the oldest when all eight are used, and clears that slot unless it already points at
			// the player's tile.
			if (movement.stopped) {
				if (popupCount < 8) {
					popupCount++;
				} else {
					for (int i = 0; i < 7; i++) {
						for (int j = 0; j < 3; j++) {
							scorePopups[i][j] = scorePopups[i + 1][j];
						}
					}
				}
				if (scorePopups[popupCount - 1][0] != movement.tileX || scorePopups[popupCount - 1][1] != movement.tileY) {
					for (int j = 0; j < 3; j++) {
						scorePopups[popupCount - 1][j] = 127;
					}
				}
			}
		}
	}

	/**
	 * Aims each monster at the first waypoint pair of its path; called after startLevel, after a
	 * death and after a half is rebuilt.
	 */
	private void resetWaypointTargets() {
		monster[0].waypointX = monster[0].waypoints[0];
		monster[0].waypointY = monster[0].waypoints[1];
		monster[1].waypointX = monster[1].waypoints[0];
		monster[1].waypointY = monster[1].waypoints[1];
		monster[2].waypointX = monster[2].waypoints[0];
		monster[2].waypointY = monster[2].waypoints[1];
		monster[3].waypointX = monster[3].waypoints[0];
		monster[3].waypointY = monster[3].waypoints[1];
	}

	/**
	 * Freezes player and monsters from the same moment; clearing timerStopped makes resume count
	 * the pause toward playTime.
	 */
	private void pauseGame(boolean b) {
		timerStopped = false;
		pauseStart = monsterPauseStart = viewport.gameTimer;
		paused = true;
		monstersPaused = true;
	}

	final void resume(boolean monsters) {
		// Runs on every call while pauseStart is set; update calls resume(true) before
		// resume(false), and only the false call clears pauseStart.
		if (pauseStart != 0L) {
			viewport.lastTimer += viewport.gameTimer - pauseStart;
			if (!timerStopped) {
				playTime += viewport.gameTimer - pauseStart;
			}
		}
		// Moving the player's start times forward by the pause length makes the next move continue
		// from where the player was frozen.
		if (!monsters) {
			player.startTime += viewport.gameTimer - pauseStart;
			player.pauseAdjustedTime += viewport.gameTimer - pauseStart;
			pauseStart = 0L;
			paused = false;
		}
		// Monsters shift by the time since monsterPauseStart, which pauseGame set equal to
		// pauseStart.
		if (monsters) {
			for (int i = 0; i < monsterCount; i++) {
				monsterCursor[i].startTime += viewport.gameTimer - monsterPauseStart;
				monsterCursor[i].pauseAdjustedTime += viewport.gameTimer - monsterPauseStart;
			}
			monsterPauseStart = 0L;
			monstersPaused = false;
		}
	}

	/**
	 * Loads a preset's speed cap, release delays and scripted paths and places the four monsters;
	 * the scans assume the preset has runs for four monsters in a row, ended by a different preset
	 * or the -1 row.
	 */
	final void startLevel(int preset) {
		baseSpeed = speedPresets[preset];
		speedPresetIndex = preset;
		int start;
		// First row of this preset; preset 1 starts at row 4.
		for (start = 0; monsterPaths[start][0] != preset; start++) {
		}
		int end;
		// end - start is the first monster's step count: for preset 1, rows 4 and 5, so two steps.
		for (end = start; monsterPaths[end][0] == preset && monsterPaths[end][1] == monsterPaths[start][1]; end++) {
		}
		currentReleaseDelays[0] = releaseDelays[preset][0];
		// The run length goes in as the last argument, and the loop below fills exactly that many
		// directions and waypoint pairs.
		monster[0].reset(28, 13, 0, 1, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[0], 40, 45, 20, viewport.gameTimer, monsterCursor[0], end - start);
		int step = 0;
		monster[0].direction = 1;
		int row = start;
		while (monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start][1]) {
			monster[0].path[step] = monsterPaths[row][2];
			// Waypoints are stored as x, y pairs, so step n uses slots 2n and 2n + 1.
			monster[0].waypoints[step * 2] = monsterWaypoints[row][2];
			monster[0].waypoints[step * 2 + 1] = monsterWaypoints[row][3];
			row++;
			step++;
		}
		// Each monster's run begins where the previous one ended; for preset 1 the second run is
		// six rows long.
		int start1 = row;
		for (; monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start1][1]; row++) {
		}
		currentReleaseDelays[1] = releaseDelays[preset][1];
		monster[1].reset(28, 15, 0, 1, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[1], 40, 45, 20, viewport.gameTimer, monsterCursor[1], row - start1);
		step = 0;
		monster[1].direction = 3;
		row = start1;
		while (monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start1][1]) {
			monster[1].path[step] = monsterPaths[row][2];
			monster[1].waypoints[step * 2] = monsterWaypoints[row][2];
			monster[1].waypoints[step * 2 + 1] = monsterWaypoints[row][3];
			row++;
			step++;
		}
		int start2 = row;
		for (; monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start2][1]; row++) {
		}
		currentReleaseDelays[2] = releaseDelays[preset][2];
		monster[2].reset(26, 14, 0, 3, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[2], 40, 45, 20, viewport.gameTimer, monsterCursor[2], row - start2);
		step = 0;
		monster[2].direction = 3;
		row = start2;
		while (monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start2][1]) {
			monster[2].path[step] = monsterPaths[row][2];
			monster[2].waypoints[step * 2] = monsterWaypoints[row][2];
			monster[2].waypoints[step * 2 + 1] = monsterWaypoints[row][3];
			row++;
			step++;
		}
		int start3 = row;
		for (; monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start3][1]; row++) {
		}
		currentReleaseDelays[3] = releaseDelays[preset][3];
		monster[3].reset(30, 14, 0, 3, 20000L, 0L, 10000L, 0L, true, currentReleaseDelays[3], 40, 45, 20, viewport.gameTimer, monsterCursor[3], row - start3);
		step = 0;
		monster[3].direction = 3;
		row = start3;
		while (monsterPaths[row][0] == preset && monsterPaths[row][1] == monsterPaths[start3][1]) {
			monster[3].path[step] = monsterPaths[row][2];
			monster[3].waypoints[step * 2] = monsterWaypoints[row][2];
			monster[3].waypoints[step * 2 + 1] = monsterWaypoints[row][3];
			row++;
			step++;
		}
		// Screen position is the pixel position minus the view's scroll.
		for (int i = 0; i < monsterCount; i++) {
			monsterCursor[i].screenX = monsterCursor[i].x - viewport.scrollX;
			monsterCursor[i].screenY = monsterCursor[i].y - viewport.scrollY;
		}
		resetWaypointTargets();
		// Levels begin in mode 2, heading for the waypoints.
		monsterMode = 2;
	}

	/**
	 * Sizes the window from fixed pixel sizes: with gridSize 16, 230 / 16 gives 14 visible
	 * columns, 310 / 16 is capped at 15 rows, offsetX is (240 - 224) / 2 = 8, offsetY (320 - 240)
	 * / 2 = 40, scrollX (29 - 14 - 1) * 16 >> 1 = 112 and scrollY 0.
	 */
	final void setupView(int width, int height) {
		int cols = 230 / gridSize;
		int rows = 310 / gridSize;
		viewport.visibleCols = cols < 29 ? cols : 29;
		viewport.visibleRows = rows < 15 ? rows : 15;
		viewport.offsetX = (240 - viewport.visibleCols * gridSize) / 2;
		if (15 > viewport.visibleRows) {
			viewport.offsetY = 15;
		} else {
			viewport.offsetY = (320 - viewport.visibleRows * gridSize) / 2;
		}
		if (viewport.visibleCols != 29) {
			viewport.scrollX = (29 - viewport.visibleCols - 1) * gridSize >> 1;
		} else {
			viewport.scrollX = 0;
		}
		// When fewer than 15 rows fit, the vertical scroll follows the player's row.
		if (viewport.visibleRows != 15) {
			viewport.scrollY = (movement.tileY - viewport.visibleRows - 1) * gridSize >> 1;
		} else {
			viewport.scrollY = 0;
		}
		viewport.turnHoldTime = 0L;
		player.screenX = player.x - viewport.scrollX;
		player.screenY = player.y - viewport.scrollY;
		// Player starts on its tile's centre: after reset, (28, 22) gives pixels (224, 176) with
		// gridSize 16.
		player.x = gridSize * movement.tileX >> 1;
		player.y = gridSize * movement.tileY >> 1;
		player.prevX = player.x;
		player.prevY = player.y;
		player.startX = player.x;
		player.startY = player.y;
		player.frame = 0;
		// Both start times equal now; movePlayer's stopped branch compares them to decide when to
		// set off.
		player.startTime = viewport.gameTimer;
		movement.startTime = viewport.gameTimer;
	}

	/**
	 * Builds wallMap and itemMap from the left and right resources, then derives open rows,
	 * wayPoints, the house room and the search template; the two flags choose which half gets
	 * items from leftItems and rightItems.
	 */
	final void buildMaze(boolean placeLeftItems, boolean placeRightItems) {
		if (wallMap != null) {
			wallMap = null;
		}
		// 57 columns: 29 from the left resource, then 28 from the right at offset 29.
		wallMap = new byte[1653];
		itemMap = null;
		itemMap = new byte[1653];
		byte[] leftWalls = ResourceReader.loadWalls(leftMazeId, true);
		byte[] rightWalls = ResourceReader.loadWalls(rightMazeId, false);
		for (int row = 0; row < 29; row++) {
			for (int col = 0; col < 29; col++) {
				// Cells in rows 12 to 16 next to the seam (left columns 24 on, right columns 0 to
				// 4) are not flagged 0x40, so they never become junctions or waypoints.
				boolean inHouse = false;
				if (row >= 12 && row <= 16 && col >= 24) {
					inHouse = true;
				}
				wallMap[row * 57 + col] = (byte) (leftWalls[row * 29 + col] != 0 && !inHouse ? leftWalls[row * 29 + col] | 0x40
						: leftWalls[row * 29 + col]);
			}
			for (int col = 0; col < 28; col++) {
				boolean inHouse = false;
				if (row >= 12 && row <= 16 && col <= 4) {
					inHouse = true;
				}
				wallMap[row * 57 + 29 + col] = (byte) (rightWalls[row * 28 + col] != 0 && !inHouse ? rightWalls[row * 28 + col] | 0x40
						: rightWalls[row * 28 + col]);
			}
		}
		byte[] leftPaths = ResourceReader.loadPaths(leftMazeId, true);
		byte[] rightPaths = ResourceReader.loadPaths(rightMazeId, false);
		for (int row = 0; row < 29; row++) {
			for (int col = 0; col < 29; col++) {
				// Path values 0 and 2 mark walkable cells; any other value leaves the cell empty.
				switch (leftPaths[row * 29 + col]) {
				case 0:
					itemMap[row * 57 + col] = 64;
					// A walkable cell without 0x40 gets straight corridor openings: left-right (5)
					// unless the cell to its left holds path value 1, then up-down (0xa).
					if ((wallMap[row * 57 + col] & 0x40) == 0) {
						if (leftPaths[row * 29 + col - 1] != 1) {
							wallMap[row * 57 + col] |= 5;
							break;
						}
						wallMap[row * 57 + col] |= 0xa;
					}
					break;
				// Value 2 opens left-right at column 0 and up-down elsewhere.
				case 2:
					itemMap[row * 57 + col] = 64;
					if (col == 0) {
						wallMap[row * 57 + col] |= 5;
						break;
					}
					wallMap[row * 57 + col] |= 0xa;
					break;
				default:
					break;
				}
			}
			for (int col = 0; col < 28; col++) {
				switch (rightPaths[row * 28 + col]) {
				case 0:
					// Same rules as the left half, but the neighbour checked is col + 1 and the
					// edge is column 27, global column 56.
					itemMap[row * 57 + 29 + col] = 64;
					if ((wallMap[row * 57 + 29 + col] & 0x40) == 0) {
						if (rightPaths[row * 28 + col + 1] != 1) {
							wallMap[row * 57 + 29 + col] |= 5;
							break;
						}
						wallMap[row * 57 + 29 + col] |= 0xa;
					}
					break;
				case 2:
					itemMap[row * 57 + 29 + col] = 64;
					if (col == 27) {
						wallMap[row * 57 + 29 + col] |= 5;
						break;
					}
					wallMap[row * 57 + 29 + col] |= 0xa;
					break;
				default:
					break;
				}
			}
		}
		// A row counts as open when its column 0 is walkable.
		this.openRowCount = 0;
		for (int row = 0; row < 29; row++) {
			if ((itemMap[row * 57] & 0x40) != 0) {
				openRowCount++;
			}
		}
		this.openRows = null;
		this.openRows = new int[openRowCount];
		this.openRowStart = null;
		this.openRowStart = new int[openRowCount];
		this.openRowEnd = null;
		this.openRowEnd = new int[openRowCount];
		int openIndex = 0;
		for (int row = 0; row < 29; row++) {
			if ((itemMap[row * 57] & 0x40) != 0) {
				openRows[openIndex] = row;
				openIndex++;
			}
		}
		// Anything thrown while building waypoints and open-row bounds is printed, and item
		// placement below still runs.
		try {
			wayPointCount = 0;
			for (int row = 0; row < 29; row += 2) {
				for (int col = 0; col < 57; col += 2) {
					if ((wallMap[row * 57 + col] & 0x40) != 0) {
						wayPointCount++;
					}
				}
			}
			this.wayPoints = new Pair[wayPointCount];
			int index = 0;
			int count = 0;
			for (int row = 0; row < 29; row += 2) {
				for (int col = 0; col < 57; col += 2) {
					if ((wallMap[index] & 0x40) != 0) {
						this.wayPoints[count] = new Pair();
						this.wayPoints[count].first = col;
						this.wayPoints[count].second = row;
						count++;
					}
					// 29 columns of step 2 advance index by 58; adding 56 lands on the start of
					// row + 2, since 2 * 57 = 114.
					index += 2;
				}
				index += 56;
			}
			// walls of the monster house
			for (int row = 13; row <= 15; row++) {
				for (int col = 24; col <= 32; col++) {
					// All four sides open, then closed on the box edges: row 13 loses up, row 15
					// down, column 24 left, column 32 right, leaving an enclosed room of rows
					// 13-15 and columns 24-32.
					byte walls = 15;
					if (row == 13) {
						walls = 7;
					}
					if (row == 15) {
						walls &= 0xd;
					}
					if (col == 24) {
						walls &= 0xe;
					}
					if (col == 32) {
						walls &= 0xb;
					}
					wallMap[row * 57 + col] = walls;
					itemMap[row * 57 + col] = 64;
				}
			}
			// passage above the house door
			wallMap[712] = 10;
			// Index 712 is row 12, column 28 and 655 is row 11, column 28; both open up and down,
			// and row 13 of column 28 gains its up opening, linking the room to the corridor.
			itemMap[712] = 64;
			wallMap[655] = 10;
			itemMap[655] = 64;
			wallMap[769] |= 8;
			// Picks the waypoint nearest the top-left corner by squared distance; the largest
			// possible, 56² + 28² = 3920, is below 4090, so the first waypoint always beats the
			// start value.
			int best = 4090;
			for (int i = 0; i < wayPointCount; i++) {
				int dist = wayPoints[i].first * wayPoints[i].first + wayPoints[i].second * wayPoints[i].second;
				if (dist < best) {
					best = dist;
					this.nearestWayPoint = i;
				}
			}
			for (int i = 0; i < openRowCount; i++) {
				openRowStart[i] = 0;
				// Walks right from column 0 while cells are walkable, then steps back one: the
				// last column of the left-edge run.
				while (openRowStart[i] <= 28 && itemMap[openRows[i] * 57 + openRowStart[i]] != 0) {
					openRowStart[i]++;
				}
				openRowStart[i]--;
				openRowEnd[i] = 56;
				// Same from column 56 leftward, then one forward: the first column of the
				// right-edge run.
				while (openRowEnd[i] >= 28 && itemMap[openRows[i] * 57 + openRowEnd[i]] != 0) {
					openRowEnd[i]--;
				}
				openRowEnd[i]++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (placeLeftItems) {
			int index = 0;
			// pellets and powerPills hold column, row pairs.
			for (int n = 0; n < leftItems.pelletCount; n++) {
				byte col = leftItems.pellets[index++];
				byte row = leftItems.pellets[index++];
				itemMap[row * 57 + col] |= 1;
			}
			int pillIndex = 0;
			for (int n = 0; n < leftItems.powerPillCount; n++) {
				byte col = leftItems.powerPills[pillIndex++];
				byte row = leftItems.powerPills[pillIndex++];
				itemMap[row * 57 + col] |= 2;
			}
			// Counts restart at the resource totals, and 255 means no bonus pending for this half.
			leftPelletCount = leftItems.pelletCount;
			leftPowerPillCount = leftItems.powerPillCount;
			leftBonusState = 255;
		}
		if (placeRightItems) {
			int index = 0;
			for (int n = 0; n < rightItems.pelletCount; n++) {
				// Right items are stored mirrored, so stored column c lands on column 56 - c.
				int col = 56 - rightItems.pellets[index++];
				byte row = rightItems.pellets[index++];
				itemMap[row * 57 + col] |= 1;
			}
			int pillIndex = 0;
			for (int n = 0; n < rightItems.powerPillCount; n++) {
				int col = 56 - rightItems.powerPills[pillIndex++];
				byte row = rightItems.powerPills[pillIndex++];
				itemMap[row * 57 + col] |= 2;
			}
			rightPelletCount = rightItems.pelletCount;
			rightPowerPillCount = rightItems.powerPillCount;
			rightBonusState = 255;
		}
		// Fresh search template for the new layout.
		for (int i = 0; i < 1653; i++) {
			if ((itemMap[i] & 0x40) == 0) {
				distances[i] = blockMask;
				orgDistances[i] = blockMask;
			} else {
				distances[i] = (short) (blockMask ^ 0xffff);
				orgDistances[i] = (short) (blockMask ^ 0xffff);
			}
		}
	}

	// Breadth-first fill of path distances from the start cell, stopping one step after the stop cell.
	private void computeDistances(int startX, int startY, int stopX, int stopY) {
		// Restoring the template clears every label from the previous search.
		System.arraycopy(orgDistances, 0, distances, 0, distances.length);
		boolean reached = false;
		boolean searching = true;
		int stop = stopY * 57 + stopX;
		// The start cell gets distance 1.
		distances[startY * 57 + startX] |= 1;
		distanceQueue[0] = (short) (startY * 57 + startX);
		queueRemoveIndex = 0;
		queueAddIndex = 1;
		// The loop ends when the queue empties or one cell after the stop cell has been processed;
		// by then every cell up to the stop cell's distance, and the stop cell's neighbours, carry
		// labels.
		while (queueRemoveIndex < queueAddIndex && searching) {
			short cell = distanceQueue[queueRemoveIndex++];
			// Labelled path cells hold 0xff00 | d, so adding one and OR-ing into an unlabelled
			// 0xff00 cell stores 0xff00 | (d + 1).
			short next = (short) (distances[cell] + 1);
			boolean wasReached = reached;
			reached = stop == cell;
			// Column 0 wraps to column 56 of the same row.
			if ((wallMap[cell] & 1) != 0) {
				int neighbour = cell - 1;
				if (cell % 57 == 0) {
					neighbour += 57;
				}
				if ((distances[neighbour] & blockMask) == 0) {
					distances[neighbour] |= next;
					distanceQueue[queueAddIndex++] = (short) neighbour;
				}
			}
			// Column 56 wraps to column 0 of the same row.
			if ((wallMap[cell] & 4) != 0) {
				int neighbour = cell + 1;
				if (cell % 57 == 56) {
					neighbour -= 57;
				}
				if ((distances[neighbour] & blockMask) == 0) {
					distances[neighbour] |= next;
					distanceQueue[queueAddIndex++] = (short) neighbour;
				}
			}
			// Top-row cells wrap to the bottom row by adding 1653.
			if ((wallMap[cell] & 8) != 0) {
				int neighbour = cell - 57;
				if (cell < 58) {
					neighbour += 1653;
				}
				if ((distances[neighbour] & blockMask) == 0) {
					distances[neighbour] |= next;
					distanceQueue[queueAddIndex++] = (short) neighbour;
				}
			}
			// Bottom-row cells wrap to the top row by subtracting 1653.
			if ((wallMap[cell] & 2) != 0) {
				int neighbour = cell + 57;
				if (cell > 1596) {
					neighbour -= 1653;
				}
				if ((distances[neighbour] & blockMask) == 0) {
					distances[neighbour] |= next;
					distanceQueue[queueAddIndex++] = (short) neighbour;
				}
			}
			if (wasReached) {
				searching = false;
			}
		}
	}

	/**
	 * One frame of player movement: position is the start point plus speed times milliseconds
	 * since player.startTime; each tile-centre crossing eats items, and the method then handles
	 * queued turns, the door at (28,10), stopping at walls, edge wraps and snapping back onto the
	 * path.
	 */
	private void movePlayer() {
		if (paused) {
			return;
		}
		// Openings of the tile the move started on, used below for the queued turn and for
		// stopping.
		byte walls = wallMap[movement.tileY * 57 + movement.tileX];
		// Only down and right advance the tile, because a tile's pixels start at its centre:
		// moving left or up, the next centre reached is the current tile's own.
		int aheadX = movement.tileX;
		int aheadY = movement.tileY;
		switch (movement.direction) {
		case 1:
			aheadY++;
			break;
		case 2:
			aheadX++;
			break;
		default:
			break;
		}
		// Tile 57 becomes -1 and is then clamped to 0; rows wrap the same way with 30.
		if (aheadX > 56) {
			aheadX -= 58;
		}
		if (aheadX < 0) {
			aheadX = 0;
		}
		if (aheadY > 28) {
			aheadY -= 30;
		}
		if (aheadY < 0) {
			aheadY = 0;
		}
		int newX = player.prevX;
		int newY = player.prevY;
		// While stopped, a queued direction that differs from the current one adds to the hold
		// time and records whether it equals direction + 1, wrapping 3 to 0.
		if (movement.stopped) {
			if (movement.direction != movement.nextDirection && movement.nextDirection != -1) {
				viewport.turnHoldTime += viewport.gameTimer - viewport.lastTimer;
				int clockwise = movement.direction == 3 ? 0 : movement.direction + 1;
				viewport.turnClockwise = movement.nextDirection == clockwise;
			}
			// True after setupView, which set both start times together; each stopped frame below
			// moves player.startTime to now, after which this fails until movement.startTime is
			// set again.
			if (viewport.gameTimer - movement.startTime >= 0L && player.startTime - movement.startTime <= 0L) {
				movement.direction = 0;
				movement.stopped = false;
			}
			// Rebasing on each stopped frame keeps the computed distance at zero, so moving
			// resumes from this exact point.
			player.startX = newX;
			player.startY = newY;
			player.startTime = viewport.gameTimer;
			checkCollisions();
			return;
		}
		movement.stopped = false;
		// Each applicable factor multiplies in turn: speed 100 moving vertically on column 22
		// becomes 100 * 72089 / 65535 = 110.
		int speed = movement.speed;
		if ((movement.tileX == portalA || movement.tileX == portalB) && (movement.direction == 1 || movement.direction == 3)) {
			speed = speed * slowFactors[0] / 65535;
		}
		boolean inOpenRow = false;
		int openRow = 0;
		for (int i = 0; i < openRowCount; i++) {
			if (openRows[i] == movement.tileY) {
				inOpenRow = true;
				openRow = i;
				break;
			}
		}
		if (inOpenRow && (movement.tileX <= openRowStart[openRow] || movement.tileX >= openRowEnd[openRow]) && (movement.direction == 0 || movement.direction == 2)) {
			speed = speed * slowFactors[0] / 65535;
		}
		if (frightened) {
			speed = speed * slowFactors[1] / 65535;
		}
		// The corner stays set until the player is more than gridSize pixels (Manhattan) from its
		// centre, then it is cleared.
		if (movement.cornerX != 0 && movement.cornerY != 0) {
			int cornerPixelX = movement.cornerX * gridSize >> 1;
			int cornerPixelY = movement.cornerY * gridSize >> 1;
			int dist = (player.x > cornerPixelX ? player.x - cornerPixelX : cornerPixelX - player.x)
					+ (player.y > cornerPixelY ? player.y - cornerPixelY : cornerPixelY - player.y);
			if (dist <= gridSize) {
				speed = speed * slowFactors[2] / 65535;
			} else {
				movement.cornerX = 0;
				movement.cornerY = 0;
			}
		}
		// queuedTurn is the tile ahead where update found the requested turn possible.
		if (movement.queuedTurnX != 0 && movement.queuedTurnY != 0) {
			int turnPixelX = movement.queuedTurnX * gridSize >> 1;
			int turnPixelY = movement.queuedTurnY * gridSize >> 1;
			int dist = (player.x > turnPixelX ? player.x - turnPixelX : turnPixelX - player.x)
					+ (player.y > turnPixelY ? player.y - turnPixelY : turnPixelY - player.y);
			if (dist <= gridSize) {
				speed = speed * slowFactors[2] / 65535;
			}
		}
		// Distance is recomputed from startTime each frame, so a new speed without rebasing would
		// rescale all movement since the last rebase and make the player jump.
		if (movement.currentSpeed != speed) {
			syncPlayer();
		}
		movement.currentSpeed = speed;
		if (speed > maxObservedSpeed) {
			maxObservedSpeed = speed;
		}
		// Pixels per second times milliseconds: speed 80 for 250 ms gives 20 pixels.
		int moved = (int) (speed * (viewport.gameTimer - player.startTime) / 1000L);
		switch (movement.direction) {
		case 0:
			newX = player.startX - moved;
			break;
		case 1:
			newY = player.startY + moved;
			break;
		case 2:
			newX = player.startX + moved;
			break;
		case 3:
			newY = player.startY - moved;
			break;
		default:
			break;
		}
		int tileCenterX = movement.tileX * gridSize >> 1;
		int tileCenterY = movement.tileY * gridSize >> 1;
		// Crossing the current tile's centre in the travel direction; this is where items are
		// eaten.
		if (movement.direction == 0 && newX <= movement.tileX * gridSize + 1 >> 1 || movement.direction == 1 && newY >= movement.tileY * gridSize >> 1
				|| movement.direction == 2 && newX >= movement.tileX * gridSize >> 1 || movement.direction == 3 && newY <= movement.tileY * gridSize + 1 >> 1) {
			int extraX = 0;
			int extraY = 0;
			// Down and right also eat the tile ahead, unless a turn is queued at this tile or the
			// one before it; left and up take a second tile only at the wrap edge.
			int tiles = 1;
			switch (movement.direction) {
			case 0:
				// Past pixel 0 from column 1 with the full width visible, column 0 is eaten as
				// well.
				if (newX <= 0 && movement.tileX == 1 && viewport.visibleCols == 29 && !movement.stopped) {
					extraX = 0;
					extraY = (byte) movement.tileY;
					tiles = 2;
				}
				break;
			case 1:
				extraY = movement.tileY + 1;
				extraX = movement.tileX;
				if (extraY > 28) {
					extraY = 0;
				}
				tiles = 2;
				if (movement.tileY != movement.queuedTurnY + 1 && movement.tileY != movement.queuedTurnY || movement.nextDirection == -1) {
					break;
				}
				tiles = 1;
				break;
			case 2:
				extraX = movement.tileX + 1;
				extraY = movement.tileY;
				if (extraX > 56) {
					extraX = 0;
				}
				tiles = 2;
				if (movement.tileX != movement.queuedTurnX + 1 && movement.tileX != movement.queuedTurnX || movement.nextDirection == -1) {
					break;
				}
				tiles = 1;
				break;
			case 3:
				if (newY <= 0 && movement.tileY == 1 && viewport.visibleRows == 15 && !movement.stopped) {
					extraY = 0;
					extraX = (byte) movement.tileX;
					tiles = 2;
				}
				break;
			default:
				break;
			}
			for (int t = 0; t < tiles; t++) {
				byte popupValue = 0;
				int col = t == 0 ? (byte) movement.tileX : extraX;
				int row = t == 0 ? (byte) movement.tileY : extraY;
				byte item;
				// Masking with 0xbf drops the walkable flag and leaves the item code.
				if ((item = (byte) (itemMap[row * 57 + col] & 0xbf)) != 0) {
					switch (item) {
					case 1:
						// The level rises before this pellet is counted: after 60 pellets at level
						// 0 the 61st raises the level to 1 and is worth 20.
						if (pelletLevel < 4 && pelletCounts[pelletLevel] == pelletThresholds[pelletLevel]) {
							pelletLevel++;
							pelletValue += 10L;
						}
						// Columns 29 and up belong to the right half.
						if (col >= 29) {
							rightPelletCount--;
						} else {
							leftPelletCount--;
						}
						itemMap[row * 57 + col] &= 0x40;
						popupValue = (byte) pelletValue;
						score += pelletValue;
						extraLifeScore += pelletValue;
						pelletScore += pelletValue;
						pelletCounts[pelletLevel] += 1L;
						// Slot 0 of the current interval: 47 seconds of play gives 47000 / 15000 =
						// 3, index 9.
						scoreHistory[(int) (playTime / historyInterval) * 3] += pelletValue;
						break;
					case 2:
						if (col >= 29) {
							rightPowerPillCount--;
						} else {
							leftPowerPillCount--;
						}
						itemMap[row * 57 + col] &= 0x40;
						score += powerPillValue;
						extraLifeScore += powerPillValue;
						powerPillScore += powerPillValue;
						scoreHistory[(int) (playTime / historyInterval) * 3] += powerPillValue;
						// A fresh fright lasts frightBaseDuration; during a fright the total is
						// stretched so the remaining time is the base again: elapsed 4000 with
						// base 10000 gives 14000.
						if (!frightened) {
							frightDuration = frightBaseDuration;
							frightElapsed = 0L;
						} else {
							frightDuration = frightBaseDuration + frightElapsed;
						}
						for (int m = 0; m < monsterCount; m++) {
							// Monsters already returning are left alone.
							if (monster[m].state != 3) {
								// For a monster still inside its release and exit window, exitTime
								// becomes the time already spent plus the horizontal distance to
								// column 28's centre at this frame's player speed times
								// slowFactors[1] / 65535.
								if (monster[m].state != 2 && viewport.gameTimer - monster[m].stateStartTime <= monster[m].releaseDelay + monster[m].exitTime) {
									int doorX = 28 * gridSize >> 1;
									int dist = doorX > monsterCursor[m].x ? doorX - monsterCursor[m].x : monsterCursor[m].x - doorX;
									monster[m].exitTime = viewport.gameTimer - monster[m].stateStartTime
											+ (0 + dist) * 1000 / (speed * slowFactors[1] / 65535);
								}
								// Past that window, a monster not already in state 2 reverses (d ^
								// 2 swaps 0 with 2 and 1 with 3) and snaps to its tile centre,
								// unless it is at (28, 24 or 25) heading up.
								if (viewport.gameTimer - monster[m].stateStartTime > monster[m].releaseDelay + monster[m].exitTime && (monster[m].tileX != 28
										|| monster[m].tileY != 24 && monster[m].tileY != 25 || monster[m].direction != 3)
										&& monster[m].state != 2) {
									monster[m].direction ^= 2;
									syncMonster(m, true);
								}
								// Each monster takes the shared fright timers, so its own expiry
								// in update matches the global one.
								monster[m].state = 2;
								monster[m].frightDuration = frightDuration;
								monster[m].frightElapsed = frightElapsed;
								monsterCursor[m].frame = 0;
								monsterCursor[m].animIndex = 0;
							}
						}
						frightened = true;
						break;
					case 3:
						if (col >= 29) {
							rightBonusState--;
						} else {
							leftBonusState--;
						}
						itemMap[row * 57 + col] &= 0x40;
						// Column 22 is the left bonus cell; a bonus on any other column uses the
						// right index.
						if (col == 22) {
							lastBonusValue = bonusValues[leftBonusIndex];
							if (leftBonusIndex < 21) {
								leftBonusIndex++;
							} else {
								leftBonusIndex = 21;
							}
						} else {
							lastBonusValue = bonusValues[rightBonusIndex];
							if (rightBonusIndex < 21) {
								rightBonusIndex++;
							} else {
								rightBonusIndex = 21;
							}
						}
						score += lastBonusValue;
						extraLifeScore += lastBonusValue;
						bonusScore += lastBonusValue;
						scoreHistory[(int) (playTime / historyInterval) * 3 + 1] += lastBonusValue;
						break;
					default:
						break;
					}
				}
				// Popups are recorded only for the last tile handled this frame, and only a pellet
				// sets a popup value.
				if (t == tiles - 1) {
					if (popupCount < 8) {
						popupCount++;
					}
					// A pellet shifts entries toward index 0 and writes {col, row, value} at
					// popupCount - 1.
					if (popupValue > 0) {
						for (int i = 0; i < 7; i++) {
							for (int j = 0; j < 3; j++) {
								scorePopups[i][j] = scorePopups[i + 1][j];
							}
						}
						scorePopups[popupCount - 1][0] = (byte) col;
						scorePopups[popupCount - 1][1] = (byte) row;
						scorePopups[popupCount - 1][2] = popupValue;
					} else if (popupCount > 0 && (scorePopups[popupCount - 1][0] != col || scorePopups[popupCount - 1][1] != row)) {
						for (int i = 0; i < 7; i++) {
							for (int j = 0; j < 3; j++) {
								scorePopups[i][j] = scorePopups[i + 1][j];
							}
						}
						for (int j = 0; j < 3; j++) {
							scorePopups[popupCount - 1][j] = 127;
						}
					}
				}
			}
			// a cleared half places the bonus item on the other half
			if (leftPelletCount + leftPowerPillCount <= 0 && rightBonusState == 255) {
				// Index 832 is row 14, column 34 on the right half; OR-ing 3 keeps the walkable
				// flag. State 1 lets updateScroll re-add it, and eating it drops the state to 0.
				itemMap[832] |= 3;
				rightBonusState = 1;
				leftPelletCount = 0;
				leftPowerPillCount = 0;
			}
			if (rightPelletCount + rightPowerPillCount <= 0 && leftBonusState == 255) {
				// Index 820 is row 14, column 22 on the left half.
				itemMap[820] |= 3;
				leftBonusState = 1;
				rightPelletCount = 0;
				rightPowerPillCount = 0;
			}
			// Eating the left bonus rebuilds the right half; if the left half is still being
			// revealed, its remaining columns are restored at once first.
			if (leftBonusState == 0 && scrollDirection != 2) {
				if (scrollDirection == 1) {
					restoreColumns(0, prevScrollColumn);
				}
				leftBonusState = 255;
				scrollDirection = 2;
				// Sweep starts at (16 * 24 + 1) >> 1 = 192 pixels with gridSize 16 and rises.
				prevScrollPos = scrollPos = gridSize * 24 + 1 >> 1;
				scrollColumn = 23;
				prevScrollColumn = 23;
				// Next right maze from the level table; when the count reaches levelCount the
				// index is set to levelCount, while the left side's index returns to 0.
				rightMazeId = levelData[7 * rightLevelIndex + 3];
				rightItemsId = levelData[7 * rightLevelIndex + 4];
				rightLevelIndex++;
				rightLevelCount++;
				if (rightLevelCount == resources.levelCount) {
					rightLevelIndex = resources.levelCount;
					rightLevelCount = 0;
				}
				// Keeps the current map so the items in play survive the rebuild.
				savedItemMap = itemMap;
				ResourceReader.loadItems(rightItemsId, 29, 15, rightItems);
				rightPelletCount = rightItems.pelletCount;
				rightPowerPillCount = rightItems.powerPillCount;
				// The rebuild places only the new right items, and the copy below becomes the
				// reveal source.
				buildMaze(false, true);
				backupItemMap = new byte[1653];
				System.arraycopy(itemMap, 0, backupItemMap, 0, 1653);
				// Right columns keep the new path flags but show the old items (low nibble
				// cleared, old item code added); left columns 0 to 27 get their old cells back
				// whole.
				for (int row = 0; row < 29; row++) {
					for (int col = 29; col < 57; col++) {
						itemMap[row * 57 + col] &= 0xf0;
						itemMap[row * 57 + col] |= savedItemMap[row * 57 + col] & 0xbf;
					}
					for (int col = 0; col < 28; col++) {
						itemMap[row * 57 + col] = savedItemMap[row * 57 + col];
					}
				}
				// Waypoint targets restart because the maze has changed.
				resetWaypointTargets();
			}
			// Mirror case: eating the right bonus rebuilds the left half, with the sweep falling
			// from (16 * 34 + 1) >> 1 = 272 pixels.
			if (rightBonusState == 0 && scrollDirection != 1) {
				if (scrollDirection == 2) {
					restoreColumns(prevScrollColumn, 57);
				}
				rightBonusState = 255;
				scrollDirection = 1;
				prevScrollPos = scrollPos = gridSize * 34 + 1 >> 1;
				scrollColumn = 33;
				prevScrollColumn = 33;
				leftMazeId = levelData[7 * leftLevelIndex + 3];
				leftItemsId = levelData[7 * leftLevelIndex + 4];
				leftLevelIndex++;
				leftLevelCount++;
				if (leftLevelCount == resources.levelCount) {
					leftLevelIndex = leftLevelCount = 0;
				}
				savedItemMap = itemMap;
				ResourceReader.loadItems(leftItemsId, 29, 15, leftItems);
				leftPelletCount = leftItems.pelletCount;
				leftPowerPillCount = leftItems.powerPillCount;
				buildMaze(true, false);
				backupItemMap = null;
				backupItemMap = new byte[1653];
				System.arraycopy(itemMap, 0, backupItemMap, 0, 1653);
				// Left columns 0 to 27 keep new path flags with old items, and right columns 29 to
				// 56 are restored whole.
				for (int row = 0; row < 29; row++) {
					for (int col = 0; col < 28; col++) {
						itemMap[row * 57 + col] &= 0xf0;
						itemMap[row * 57 + col] |= savedItemMap[row * 57 + col] & 0xbf;
					}
					for (int col = 29; col < 57; col++) {
						itemMap[row * 57 + col] = savedItemMap[row * 57 + col];
					}
				}
				resetWaypointTargets();
			}
		}
		// Collisions are tested on every moving frame, after items are eaten.
		checkCollisions();
		// With a narrow view the world repeats every 29 * gridSize pixels, which is 58 tiles;
		// startX shifts with newX so the next frame's computation agrees.
		if (viewport.visibleCols < 29) {
			while (newX < 0) {
				newX += 29 * gridSize;
				player.startX += 29 * gridSize;
			}
			while (newX > 29 * gridSize) {
				newX -= 29 * gridSize;
				player.startX -= 29 * gridSize;
			}
		}
		if (viewport.visibleRows < 15) {
			while (newY < 0) {
				newY += 15 * gridSize;
				player.startY += 15 * gridSize;
			}
			while (newY > 15 * gridSize) {
				newY -= 15 * gridSize;
				player.startY -= 15 * gridSize;
			}
		}
		if (movement.nextDirection != -1) {
			// The queued direction is open at the tile the move started on.
			if ((walls & 1 << movement.nextDirection) != 0) {
				boolean reached = false;
				// overshoot is how far past the tile centre this frame carried the player.
				int overshoot = 0;
				switch (movement.direction) {
				case 0:
					reached = newX <= tileCenterX;
					overshoot = tileCenterX - newX;
					break;
				case 1:
					reached = newY >= tileCenterY;
					overshoot = newY - tileCenterY;
					break;
				case 2:
					reached = newX >= tileCenterX;
					overshoot = newX - tileCenterX;
					break;
				case 3:
					reached = newY <= tileCenterY;
					overshoot = tileCenterY - newY;
					break;
				default:
					break;
				}
				// No turn is taken on column 28 at or above row 10 while heading down.
				if (movement.tileX == 28 && movement.tileY <= 10 && movement.direction == 1) {
					reached = false;
					viewport.turnHoldTime = 0L;
				}
				// Turn taken: direction and corner (the ahead tile, used for the corner speed
				// factor) are set, the player sits on the tile centre, timing is rebased and the
				// rest of the frame is skipped.
				if (reached) {
					movement.direction = movement.nextDirection;
					movement.nextDirection = -1;
					movement.cornerX = aheadX;
					movement.cornerY = aheadY;
					movement.queuedTurnX = 0;
					movement.queuedTurnY = 0;
					int[] position = new int[3];
					position[0] = movement.direction;
					position[1] = movement.tileX;
					position[2] = movement.tileY;
					snapToPath(position, true);
					movement.direction = position[0];
					movement.tileX = position[1];
					movement.tileY = position[2];
					player.x = tileCenterX;
					player.y = tileCenterY;
					// Having already passed the centre, a turn left or up starts in the previous
					// tile, with -1 wrapping to 56 or 28.
					if (overshoot > 0) {
						switch (movement.direction) {
						case 0:
							movement.tileX--;
							if (movement.tileX == -1) {
								movement.tileX = 56;
							}
							break;
						case 3:
							movement.tileY--;
							if (movement.tileY == -1) {
								movement.tileY = 28;
							}
							break;
						default:
							break;
						}
					}
					player.screenX = tileCenterX - viewport.scrollX;
					player.screenY = tileCenterY - viewport.scrollY;
					player.prevX = tileCenterX;
					player.prevY = tileCenterY;
					player.startX = tileCenterX;
					player.startY = tileCenterY;
					player.prevTileX = movement.tileX;
					player.prevTileY = movement.tileY;
					player.startTime = viewport.gameTimer;
					viewport.turnHoldTime = 0L;
					return;
				}
			} else {
				// The queued direction is closed here: hold time grows and turnClockwise records
				// whether the request equals direction + 1, wrapping 3 to 0.
				viewport.turnHoldTime += viewport.gameTimer - viewport.lastTimer;
				int clockwise = movement.direction == 3 ? 0 : movement.direction + 1;
				viewport.turnClockwise = movement.nextDirection == clockwise;
			}
		}
		// At the door tile (28,10) the down opening is removed when down is requested, or when
		// heading down with nothing queued.
		if (movement.tileX == 28 && movement.tileY == 10 && (movement.nextDirection == 1 || movement.direction == 1 && movement.nextDirection == -1)) {
			walls &= 0xd;
		}
		// Reaching row 10's centre down column 28 holds the player on that row; a queued left or
		// right turns the distance past the centre into horizontal movement, and with nothing
		// queued all openings are dropped and the player stays on the centre.
		if (movement.tileX == 28 && movement.tileY <= 10 && movement.direction == 1 && newY >= 10 * gridSize >> 1) {
			movement.tileY = 10;
			int doorY = movement.tileY * gridSize >> 1;
			int doorX = movement.tileX * gridSize >> 1;
			player.y = doorY;
			if (movement.nextDirection == 0) {
				newX = doorX - (newY - doorY);
			}
			if (movement.nextDirection == 2) {
				newX = doorX + (newY - doorY);
			}
			if (movement.nextDirection == -1) {
				walls = 0;
				newY = doorY;
			}
		}
		// Way ahead closed: if this frame crossed the tile centre, the player is clamped to it and
		// stops.
		if ((walls & 1 << movement.direction) == 0 || movement.tileX == 28 && movement.tileY == 10 && movement.nextDirection == 1) {
			switch (movement.direction) {
			case 0:
				tileCenterX = movement.tileX * gridSize >> 1;
				if (player.prevX >= tileCenterX && newX <= tileCenterX && (walls & 1 << movement.direction) == 0) {
					newX = tileCenterX;
					movement.stopped = true;
				}
				break;
			case 1:
				tileCenterY = movement.tileY * gridSize >> 1;
				if (player.prevY <= tileCenterY && newY >= tileCenterY && (walls & 1 << movement.direction) == 0) {
					newY = tileCenterY;
					movement.stopped = true;
				}
				break;
			case 2:
				tileCenterX = movement.tileX * gridSize >> 1;
				if (player.prevX <= tileCenterX && newX >= tileCenterX && (walls & 1 << movement.direction) == 0) {
					newX = tileCenterX;
					movement.stopped = true;
				}
				break;
			case 3:
				tileCenterY = movement.tileY * gridSize >> 1;
				if (player.prevY >= tileCenterY && newY <= tileCenterY && (walls & 1 << movement.direction) == 0) {
					newY = tileCenterY;
					movement.stopped = true;
				}
				break;
			default:
				break;
			}
		}
		// Edge wraps when the full width or height is visible: past the left edge the player moves
		// to 28 * gridSize, column 56; past the bottom to row 0; timing is rebased at the new
		// spot.
		switch (movement.direction) {
		case 0:
			if (newX <= 0 && viewport.visibleCols == 29 && !movement.stopped) {
				newX = 28 * gridSize;
				player.x = newX;
				player.startX = newX;
				player.startTime = viewport.gameTimer;
			}
			break;
		case 1:
			if (newY >= (viewport.visibleRows - 1) * gridSize && viewport.visibleRows == 15 && !movement.stopped) {
				newY = 0;
				player.y = 0;
				player.startY = 0;
				player.startTime = viewport.gameTimer;
			}
			break;
		case 2:
			if (newX >= (viewport.visibleCols - 1) * gridSize && viewport.visibleCols == 29 && !movement.stopped) {
				newX = 0;
				player.x = 0;
				player.startX = 0;
				player.startTime = viewport.gameTimer;
			}
			break;
		case 3:
			if (newY <= 0 && viewport.visibleRows == 15 && !movement.stopped) {
				newY = 14 * gridSize;
				player.y = newY;
				player.startY = newY;
				player.startTime = viewport.gameTimer;
			}
			break;
		default:
			break;
		}
		// prev keeps last frame's position so the next frame can detect a centre crossing; when
		// stopped both are equal.
		player.prevX = player.x;
		player.prevY = player.y;
		player.x = newX;
		player.y = newY;
		if (movement.stopped) {
			player.prevX = newX;
			player.prevY = newY;
		}
		player.prevTileX = movement.tileX;
		player.prevTileY = movement.tileY;
		// Pixel to tile, with the same 58-column and 30-row wrap and clamp.
		movement.tileX = (player.x + (gridSize + 1 >> 1) << 1) / gridSize - 1;
		if (movement.tileX > 56) {
			movement.tileX -= 58;
		}
		if (movement.tileX < 0) {
			movement.tileX = 0;
		}
		movement.tileY = (player.y + (gridSize + 1 >> 1) << 1) / gridSize - 1;
		if (movement.tileY > 28) {
			movement.tileY -= 30;
		}
		if (movement.tileY < 0) {
			movement.tileY = 0;
		}
		// snapToPath works on an array so it can change the direction and both tile coordinates.
		int[] position = new int[3];
		position[0] = movement.direction;
		position[1] = movement.tileX;
		position[2] = movement.tileY;
		boolean onPath = snapToPath(position, true);
		movement.direction = position[0];
		movement.tileX = position[1];
		movement.tileY = position[2];
		// Off the path: the player is put on the corrected tile's centre and timing restarts; at
		// the door tile it also faces down and stops.
		if (!onPath) {
			tileCenterX = movement.tileX * gridSize >> 1;
			tileCenterY = movement.tileY * gridSize >> 1;
			player.x = tileCenterX;
			player.y = tileCenterY;
			player.prevX = tileCenterX;
			player.prevY = tileCenterY;
			player.startX = tileCenterX;
			player.startY = tileCenterY;
			player.startTime = viewport.gameTimer;
			if (movement.tileX == 28 && movement.tileY == 10) {
				movement.direction = 1;
				movement.stopped = true;
			}
		}
		// Screen position comes from tileCenterX and tileCenterY, which hold the starting tile's
		// centre unless reassigned above.
		player.screenX = tileCenterX - viewport.scrollX;
		player.screenY = tileCenterY - viewport.scrollY;
	}

	/**
	 * One frame for monster index: releases it from the house when due, moves it by speed times
	 * elapsed time capped by maxStep, wraps it through edges, walks the exit path, chooses a
	 * direction at junctions by scripted path, distance search or random pick, then snaps it to
	 * the path and settles blocked directions.
	 */
	private void updateActorState(int index) {
		try {
			ActorState actor = monster[index];
			Cursor cursor = monsterCursor[index];
			int speed = 0;
			int newX = cursor.prevX;
			int newY = cursor.prevY;
			byte walls = wallMap[actor.tileY * 57 + actor.tileX];
			// leave the house once the release delay has passed
			if (actor.state == 0 && viewport.gameTimer - actor.stateStartTime > actor.releaseDelay) {
				// exitTime is the Manhattan pixel distance to the centre of (28,12) at roaming
				// speed: 32 pixels with player speed 100 gives 32 * 1000 / 89 = 359 ms.
				actor.state = 1;
				actor.chaseTime = 0L;
				int doorX = 28 * gridSize >> 1;
				int doorY = 12 * gridSize >> 1;
				int distX = doorX > cursor.x ? doorX - cursor.x : cursor.x - doorX;
				int distY = doorY > cursor.y ? doorY - cursor.y : cursor.y - doorY;
				actor.exitTime = (distX + distY) * 1000 / (movement.speed * monsterSpeedFactors[0] / 65535);
				// climbTime covers three quarters of gridSize pixels, 12 with gridSize 16, at
				// climbing speed.
				actor.climbTime = gridSize * 3 * 1000 / (4 * (movement.speed * monsterSpeedFactors[3] / 65535));
				// Right if the door column lies to the right, up if aligned, otherwise left.
				actor.direction = doorX > cursor.x ? 2 : doorX == cursor.x ? 3 : 0;
				syncMonster(index, false);
			}
			// The house room plus column 28 from row 11 to 13.
			boolean inHouse = actor.tileX >= 24 && actor.tileX <= 32 && actor.tileY >= 13 && actor.tileY <= 15;
			boolean inHouseArea = inHouse || actor.tileX == 28 && actor.tileY >= 11 && actor.tileY <= 13;
			// leavingUp ends once the monster is off column 28 between rows 10 and 12.
			if (actor.tileX != 28 && cursor.y > 10 * gridSize >> 1 && cursor.y <= 12 * gridSize >> 1) {
				actor.leavingUp = false;
			}
			switch (actor.state) {
			case 0:
				speed = actor.houseSpeed;
				break;
			case 1:
				if (actor.leavingUp) {
					speed = movement.speed * monsterSpeedFactors[3] / 65535;
					break;
				}
				speed = movement.speed * monsterSpeedFactors[0] / 65535;
				break;
			case 2:
				speed = movement.speed * monsterSpeedFactors[1] / 65535;
				break;
			case 3:
				speed = movement.speed * monsterSpeedFactors[2] / 65535;
				break;
			default:
				break;
			}
			if (speed > maxObservedSpeed) {
				maxObservedSpeed = speed;
			}
			int centerX = actor.tileX * gridSize >> 1;
			int centerY = actor.tileY * gridSize >> 1;
			// Odd directions are vertical, so x stays on the tile centre; even directions keep y
			// on it.
			if ((actor.direction & 1) == 1) {
				newX = centerX;
			}
			if ((actor.direction & 1) == 0) {
				newY = centerY;
			}
			boolean wrapped = false;
			int lastDistance = actor.distance;
			// Growth per call is capped at maxStep, so a long gap between frames moves the monster
			// at most maxStep pixels.
			actor.distance = (int) (speed * (viewport.gameTimer - cursor.startTime) / 1000L);
			if (actor.distance - lastDistance > actor.maxStep) {
				actor.distance = lastDistance + actor.maxStep;
			}
			switch (actor.direction) {
			case 0: {
				newX = cursor.startX - actor.distance;
				boolean openRow = false;
				for (int i = 0; i < openRowCount; i++) {
					if (openRows[i] == actor.tileY) {
						openRow = true;
						break;
					}
				}
				// Open-row wrap: past pixel 0 on column 0 jumps to 28 * gridSize, column 56; the
				// cursor is rebased here only when the full width is visible.
				if (actor.tileX == 0 && openRow && newX <= 0) {
					if (viewport.visibleCols == 29) {
						newX += gridSize * 28;
						cursor.x = newX;
						cursor.startX = newX;
						cursor.prevX = newX;
						cursor.startTime = viewport.gameTimer;
						cursor.startY = cursor.y;
						cursor.prevY = cursor.y;
					}
					wrapped = true;
				}
				break;
			}
			case 1:
				newY = cursor.startY + actor.distance;
				// Portal-column wrap from row 28 downward to the top; the up case below is its
				// mirror.
				if (actor.tileY == 28 && (actor.tileX == portalA || actor.tileX == portalB) && newY >= gridSize * 14) {
					if (viewport.visibleRows == 15) {
						newY -= gridSize * 14;
						cursor.y = newY;
						cursor.startY = newY;
						cursor.prevY = newY;
						cursor.startTime = viewport.gameTimer;
						cursor.startX = cursor.x;
						cursor.prevX = cursor.x;
					}
					wrapped = true;
				}
				break;
			case 2: {
				newX = cursor.startX + actor.distance;
				boolean openRow = false;
				for (int i = 0; i < openRowCount; i++) {
					if (openRows[i] == actor.tileY) {
						openRow = true;
						break;
					}
				}
				if (actor.tileX == 56 && openRow && newX >= gridSize * 28) {
					if (viewport.visibleCols == 29) {
						newX -= gridSize * 28;
						cursor.x = newX;
						cursor.startX = newX;
						cursor.prevX = newX;
						cursor.startTime = viewport.gameTimer;
						cursor.startY = cursor.y;
						cursor.prevY = cursor.y;
					}
					wrapped = true;
				}
				break;
			}
			case 3:
				newY = cursor.startY - actor.distance;
				if (actor.tileY == 0 && (actor.tileX == portalA || actor.tileX == portalB) && newY <= 0) {
					if (viewport.visibleRows == 15) {
						newY += gridSize * 14;
						cursor.y = newY;
						cursor.startY = newY;
						cursor.prevY = newY;
						cursor.startTime = viewport.gameTimer;
						cursor.startX = cursor.x;
						cursor.prevX = cursor.x;
					}
					wrapped = true;
				}
				break;
			default:
				break;
			}
			// On a wrap frame the monster counts one tile, recomputes its tile and returns without
			// a junction decision.
			if (wrapped) {
				actor.tilesSinceTurn += 1L;
				if (viewport.visibleCols < 29) {
					cursor.prevX = cursor.x;
					cursor.x = newX;
					while (cursor.x < 0) {
						cursor.x += 29 * gridSize;
						cursor.prevX += 29 * gridSize;
					}
					while (cursor.x > 29 * gridSize) {
						cursor.x -= 29 * gridSize;
						cursor.prevX -= 29 * gridSize;
					}
				}
				if (viewport.visibleRows < 15) {
					cursor.prevY = cursor.y;
					cursor.y = newY;
					while (cursor.y < 0) {
						cursor.y += 15 * gridSize;
						cursor.prevY += 15 * gridSize;
					}
					while (cursor.y > 15 * gridSize) {
						cursor.y -= 15 * gridSize;
						cursor.prevY -= 15 * gridSize;
					}
				}
				actor.tileX = (cursor.x + (gridSize + 1 >> 1) << 1) / gridSize - 1;
				if (actor.tileX > 56) {
					actor.tileX -= 58;
				}
				if (actor.tileX < 0) {
					actor.tileX = 0;
				}
				actor.tileY = (cursor.y + (gridSize + 1 >> 1) << 1) / gridSize - 1;
				if (actor.tileY > 28) {
					actor.tileY -= 30;
				}
				if (actor.tileY < 0) {
					actor.tileY = 0;
				}
				return;
			}
			// Narrow view: keep newX within one period, moving start and current x together.
			if (viewport.visibleCols < 29) {
				for (; newX < 0; newX += 29 * gridSize) {
					cursor.startX += 29 * gridSize;
					cursor.x += 29 * gridSize;
				}
				for (; newX > 29 * gridSize; newX -= 29 * gridSize) {
					cursor.startX -= 29 * gridSize;
					cursor.x -= 29 * gridSize;
				}
			}
			if (viewport.visibleRows < 15) {
				for (; newY < 0; newY += 15 * gridSize) {
					cursor.startY += 15 * gridSize;
					cursor.y += 15 * gridSize;
				}
				for (; newY > 15 * gridSize; newY -= 15 * gridSize) {
					cursor.startY -= 15 * gridSize;
					cursor.y -= 15 * gridSize;
				}
			}
			// still on the way from the house to the door
			if (actor.state != 0 && actor.state != 3
					&& viewport.gameTimer - actor.stateStartTime < (actor.state == 2 ? 0L : actor.releaseDelay) + actor.exitTime) {
				// For state 2 the window is exitTime alone; crossing column 28's centre sideways
				// snaps to it, turns up and rebases timing.
				centerX = 28 * gridSize >> 1;
				centerY = 12 * gridSize >> 1;
				if (actor.direction == 2 && newX > centerX || actor.direction == 0 && newX < centerX) {
					newX = centerX;
					actor.direction = 3;
					cursor.startX = newX;
					cursor.prevX = newX;
					cursor.startTime = viewport.gameTimer;
					cursor.startY = cursor.y;
					cursor.prevTileX = actor.tileX;
					cursor.prevTileY = actor.tileY;
				}
				cursor.x = newX;
				cursor.y = newY;
			}
			// Fires only on the frame whose interval crosses releaseDelay + exitTime, as lastTimer
			// is before it and gameTimer at or after it; climbTime becomes the pixels left up to
			// row 10's centre at climbing speed.
			if (actor.state == 1 && viewport.gameTimer - actor.stateStartTime >= actor.releaseDelay + actor.exitTime
					&& viewport.lastTimer - actor.stateStartTime < actor.releaseDelay + actor.exitTime) {
				if (inHouseArea) {
					actor.leavingUp = true;
				}
				actor.climbTime = (cursor.y - (10 * gridSize >> 1)) * 1000 / (movement.speed * monsterSpeedFactors[3] / 65535);
				syncMonster(index, false);
				cursor.y = newY;
			}
			// Same one-frame edge test for the end of the climb.
			if (actor.state == 1 && viewport.gameTimer - actor.stateStartTime >= actor.releaseDelay + actor.exitTime + actor.climbTime
					&& viewport.lastTimer - actor.stateStartTime < actor.releaseDelay + actor.exitTime + actor.climbTime) {
				actor.leavingUp = false;
				syncMonster(index, false);
			}
			// Returning monsters target the door tile; longReturn clears on crossing column 28's
			// centre along row 18.
			if (actor.state == 3) {
				actor.targetX = 28;
				actor.targetY = 10;
				if (actor.longReturn) {
					if (actor.tileY == 18 && (cursor.x <= 28 * gridSize >> 1 && newX >= 28 * gridSize >> 1
							|| cursor.x >= 28 * gridSize >> 1 && newX <= 28 * gridSize >> 1)) {
						actor.targetX = 28;
						actor.targetY = 10;
						actor.longReturn = false;
					} else {
						actor.targetX = 28;
						actor.targetY = 10;
					}
				}
			}
			// lastDirection lets the choice below avoid reversing and detect a change of
			// direction.
			int lastDirection = actor.direction;
			if (actor.state != 0) {
				boolean playerInHouse = movement.tileX >= 24 && movement.tileX <= 32 && movement.tileY >= 13 && movement.tileY <= 15;
				boolean playerInHouseArea = playerInHouse || movement.tileX == 28 && movement.tileY >= 11 && movement.tileY <= 13;
				// The trail is emptied inside the house area.
				if (inHouseArea) {
					actor.trailCount = 0;
					actor.trailIndex = 0;
				}
				// Same ahead-tile rule as the player's: only down and right advance it.
				int aheadX = actor.tileX;
				int aheadY = actor.tileY;
				byte aheadWalls;
				if (!inHouseArea) {
					switch (actor.direction) {
					case 1:
						aheadY++;
						break;
					case 2:
						aheadX++;
						break;
					default:
						break;
					}
					if (aheadX > 56) {
						aheadX -= 58;
					}
					if (aheadX < 0) {
						aheadX = 0;
					}
					if (aheadY > 28) {
						aheadY -= 30;
					}
					if (aheadY < 0) {
						aheadY = 0;
					}
					centerX = aheadX * gridSize >> 1;
					centerY = aheadY * gridSize >> 1;
					aheadWalls = wallMap[aheadY * 57 + aheadX];
					// tileEntered counts frames past the ahead tile's centre; the junction choice
					// runs only when it equals 1.
					switch (actor.direction) {
					case 0:
						actor.tileEntered += newX < centerX ? 1 : 0;
						break;
					case 1:
						actor.tileEntered += newY >= centerY ? 1 : 0;
						break;
					case 2:
						actor.tileEntered += newX >= centerX ? 1 : 0;
						break;
					case 3:
						actor.tileEntered += newY < centerY ? 1 : 0;
						break;
					default:
						break;
					}
				} else {
					// In the house area the current tile's openings stand in and no junction
					// choice is made.
					aheadWalls = walls;
					actor.tileEntered = 0;
				}
				decide: {
					if ((aheadWalls & 0x40) != 0 && actor.tileEntered == 1) {
						boolean followedPath = false;
						// pathStepPending is set in update when a waypoint is reached; the step
						// then takes path[pathIndex - 1], and the flag stays set after the last
						// step.
						if (actor.pathStepPending) {
							actor.pathIndex++;
						}
						if (actor.pathIndex <= actor.pathLength && actor.pathStepPending && actor.state == 1) {
							actor.direction = actor.path[actor.pathIndex - 1];
							followedPath = true;
							if (actor.pathIndex < actor.pathLength) {
								actor.pathStepPending = false;
							}
						}
						if (!followedPath || actor.state != 1) {
							int newDirection;
							// Default is direction + 1, wrapping 4 to 0, or its opposite if closed
							// on the current tile.
							if ((newDirection = actor.direction + 1) == 4) {
								newDirection = 0;
							}
							if ((walls & 1 << newDirection) == 0) {
								newDirection ^= 2;
							}
							boolean chase = true;
							if (actor.state == 2) {
								chase = false;
							}
							// 16900 is 130 squared: within 130 pixels of the player, after its
							// waypoints, a monster flagged shy picks at random instead.
							if (actor.state == 1 && actor.waypointIndex >= actor.pathLength && actor.shy && (player.x
									- cursor.x) * (player.x - cursor.x)
									+ (player.y - cursor.y) * (player.y - cursor.y) < 16900) {
								chase = false;
							}
							// A returning monster at the door drops into the house; lastDirection
							// -1 lifts the no-reverse rule.
							if (actor.state == 3 && aheadX == 28 && aheadY == 10) {
								actor.direction = 1;
								newDirection = 1;
								lastDirection = -1;
								chase = false;
							}
							if (chase) {
								// After more than idleLimit straight tiles the default turn is
								// taken.
								if (actor.tilesSinceTurn > this.idleLimit) {
									newDirection = actor.direction + 1;
									if ((walls & 1 << newDirection) == 0) {
										newDirection ^= 2;
									}
								}
								if (!inHouseArea && (!playerInHouseArea || actor.state == 2) && actor.tilesSinceTurn <= this.idleLimit) {
									// Targets inside the house area are replaced by the door tile.
									if (actor.targetX >= 24 && actor.targetX <= 32 && actor.targetY >= 11 && actor.targetY <= 15) {
										actor.targetX = 28;
										actor.targetY = 10;
									}
									if (aheadX != actor.targetX || aheadY != actor.targetY) {
										// The search runs from the target out to the monster's
										// tile, so smaller distances lie nearer the target; it is
										// skipped when the ahead tile is the target.
										computeDistances(actor.targetX, actor.targetY, actor.tileX, actor.tileY);
									}
									// Candidates go in order direction, +1, +2, +3; each must be
									// open at the ahead tile, not the reverse of lastDirection and
									// not down at the door. Every candidate whose next cell has a
									// smaller distance than the ahead cell replaces the choice, so
									// the last such one wins.
									for (int turn = 0; turn <= 3; turn++) {
										int candidate;
										if ((candidate = actor.direction + turn) >= 4) {
											candidate -= 4;
										}
										if ((aheadWalls & 1 << candidate) != 0 && lastDirection != (candidate ^ 2) && (aheadX != 28 || aheadY != 10 || candidate != 1)) {
											if (aheadX == actor.targetX && aheadY == actor.targetY) {
												break;
											}
											int here;
											int neighbour = here = aheadY * 57 + aheadX;
											// Neighbour index with the same wraps as the search.
											switch (candidate) {
											case 0:
												neighbour--;
												if (aheadX == 0) {
													neighbour += 57;
												}
												break;
											case 1:
												neighbour += 57;
												if (aheadY == 28) {
													neighbour -= 1653;
												}
												break;
											case 2:
												neighbour++;
												if (aheadX == 56) {
													neighbour -= 57;
												}
												break;
											case 3:
												neighbour -= 57;
												if (aheadY == 0) {
													neighbour += 1653;
												}
												break;
											default:
												break;
											}
											if (distances[neighbour] < distances[here]) {
												newDirection = candidate;
											}
										}
									}
								}
							} else if (actor.state != 3) {
								// random choice among the exits, never reversing
								int exits = ((aheadWalls & 8) == 0 ? 0 : 1) + ((aheadWalls & 4) == 0 ? 0 : 1) + ((aheadWalls & 2) == 0 ? 0 : 1)
										+ ((aheadWalls & 1) == 0 ? 0 : 1);
								// exits counts every opening; at the door one fewer, since down is
								// barred there.
								if (aheadX == 28 && aheadY == 10) {
									exits--;
								}
								int choice;
								// The reverse side is among the exits, which leaves exits - 1
								// choices; with two or fewer exits the first allowed opening is
								// taken.
								if (exits > 2) {
									choice = RandomUtil.nextRandom(exits - 1) + 1;
								} else {
									choice = 1;
								}
								int found = 0;
								int candidate;
								// Stops at the choice-th open, non-reversing exit in order 0 to 3.
								for (candidate = 0; candidate <= 3; candidate++) {
									if (candidate != (actor.direction ^ 2) && (aheadX != 28 || aheadY != 10 || candidate != 1)) {
										if ((aheadWalls & 1 << candidate) != 0) {
											found++;
										}
										if (choice == found) {
											break;
										}
									}
								}
								newDirection = candidate;
							}
							if (actor.state != 3 && newDirection < 0 && newDirection <= 3) {
								newDirection = lastDirection;
								for (int i = 0; i < 4 && (walls & 1 << newDirection) == 0; i++) {
									if (++newDirection > 3) {
										newDirection = 0;
									}
								}
							}
							actor.direction = newDirection;
						}
					} else if (inHouseArea && actor.state == 3) {
						boolean sideEntry = false;
						if (inHouseArea && actor.tileY == 14 && actor.tileX != 28 && actor.tileX != actor.homeX) {
							sideEntry = true;
						}
						// Arrival: crossing the home row's centre on the home column, or reaching
						// row 14 off columns 28 and home, returns the monster to state 0 with its
						// default release delay and fresh timers, placed on the home tile.
						if (actor.tileX == actor.homeX && cursor.prevY <= actor.homeY * gridSize >> 1
								&& newY >= actor.homeY * gridSize >> 1 || sideEntry) {
							actor.releaseDelay = actor.defaultReleaseDelay;
							actor.tileY = actor.homeY;
							actor.state = 0;
							actor.stateStartTime = viewport.gameTimer;
							actor.trailCount = 0;
							actor.trailIndex = 0;
							actor.chaseTime = 0L;
							actor.frightElapsed = 0L;
							syncMonster(index, true);
							newX = actor.homeX * gridSize >> 1;
							newY = actor.homeY * gridSize >> 1;
							cursor.startTime = viewport.gameTimer;
							cursor.pauseAdjustedTime = viewport.gameTimer;
						} else {
							// Down column 28 at row 13's centre: a monster with another home
							// column holds row 13 and turns toward it; one homed on column 28
							// above row 14 goes straight to state 0, with release delay the time
							// to cover (16 - homeY >> 1) * gridSize pixels, 16 for row 13, at
							// houseSpeed.
							if (actor.tileX == 28 && actor.state == 3 && actor.direction == 1 && newY >= 13 * gridSize >> 1) {
								if (actor.homeX != 28) {
									actor.tileY = 13;
									syncMonster(index, true);
									newX = cursor.x;
									newY = 13 * gridSize >> 1;
								} else if (actor.homeY < 14) {
									actor.releaseDelay = actor.defaultReleaseDelay;
									actor.tileY = actor.homeY;
									actor.state = 0;
									actor.direction = 1;
									int climb = (16 - actor.homeY >> 1) * gridSize;
									actor.releaseDelay = climb * 1000 / actor.houseSpeed;
									actor.stateStartTime = viewport.gameTimer;
									actor.trailCount = 0;
									actor.trailIndex = 0;
									actor.chaseTime = 0L;
									actor.frightElapsed = 0L;
									syncMonster(index, true);
									newX = actor.homeX * gridSize >> 1;
									newY = actor.homeY * gridSize >> 1;
									cursor.startTime = viewport.gameTimer;
									cursor.pauseAdjustedTime = viewport.gameTimer;
									break decide;
								}
								if (actor.homeX < 28) {
									actor.direction = 0;
								}
								if (actor.homeX > 28) {
									actor.direction = 2;
								}
								if (actor.homeX == 28) {
									actor.direction = 1;
								}
							}
							if (actor.tileX == 28 && actor.state == 3 && actor.homeX == 28 && actor.homeY > 13) {
								actor.direction = 1;
							}
							// On row 13, crossing the home column's centre sideways snaps to it
							// and turns down.
							if ((cursor.prevX < actor.homeX * gridSize >> 1 && newX >= actor.homeX * gridSize >> 1 && actor.direction == 2
									|| cursor.prevX > actor.homeX * gridSize >> 1 && newX <= actor.homeX * gridSize >> 1
									&& actor.direction == 0) && actor.tileY == 13) {
								actor.tileX = actor.homeX;
								syncMonster(index, true);
								newX = actor.homeX * gridSize >> 1;
								newY = cursor.y;
								actor.direction = 1;
							}
						}
					} else if (inHouseArea && actor.state != 3 && (!playerInHouseArea || actor.state == 2)) {
						// Not returning, in the house area while the player is elsewhere or the
						// monster is frightened: steer to column 28, then up.
						if (actor.tileX == 28) {
							actor.direction = 3;
						} else if (actor.tileX < 28) {
							actor.direction = 2;
						} else {
							actor.direction = 0;
						}
					} else if (inHouseArea && playerInHouseArea && actor.state == 1) {
						// Player also in the house area: move vertically when on the same column,
						// down while above row 13, otherwise horizontally toward the player.
						if (actor.tileX == movement.tileX) {
							if (actor.tileY < movement.tileY) {
								actor.direction = 1;
							} else {
								actor.direction = 3;
							}
						} else if (actor.tileY < 13) {
							actor.direction = 1;
						} else if (actor.tileX < movement.tileX) {
							actor.direction = 2;
						} else {
							actor.direction = 0;
						}
					} else if (!inHouseArea) {
						// Between junctions the direction is kept; a non-junction tile resets
						// tileEntered.
						actor.direction = lastDirection;
						if ((walls & 0x40) == 0 && !inHouseArea) {
							actor.tileEntered = 0;
						}
					}
				}
				if (actor.direction != lastDirection && (!inHouseArea || actor.state != 3)) {
					if (!inHouseArea) {
						// Distance carried past the ahead tile's centre moves onto the new axis: 3
						// pixels past it going right, then turning down, gives newY = centreY + 3
						// and newX = centreX.
						int offset = (centerX > newX ? centerX - newX : newX - centerX) + (centerY > newY ? centerY - newY : newY - centerY);
						if ((actor.direction & 1) == 1) {
							if (actor.direction == 1) {
								newY += offset;
							} else {
								newY -= offset;
							}
							newX = centerX;
						}
						if ((actor.direction & 1) == 0) {
							if (actor.direction == 2) {
								newX += offset;
							} else {
								newX -= offset;
							}
							newY = centerY;
						}
					}
					// A new straight run: the counter restarts and timing is rebased at the
					// adjusted point.
					actor.tilesSinceTurn = 0L;
					cursor.prevX = newX;
					cursor.prevY = newY;
					cursor.startTime = viewport.gameTimer;
					cursor.startX = newX;
					cursor.startY = newY;
					cursor.prevTileX = actor.tileX;
					cursor.prevTileY = actor.tileY;
				} else if (actor.state == 1) {
					// Tiles gone straight in state 1, with wrap: moving left from column 0 to 56
					// adds 57 + 0 - 56 = 1.
					switch (actor.direction) {
					case 0:
						if (cursor.prevTileX < actor.tileX) {
							actor.tilesSinceTurn += 57 + cursor.prevTileX - actor.tileX;
							break;
						}
						actor.tilesSinceTurn += cursor.prevTileX - actor.tileX;
						break;
					case 1:
						if (cursor.prevTileY > actor.tileY) {
							actor.tilesSinceTurn += 29 + actor.tileY - cursor.prevTileY;
							break;
						}
						actor.tilesSinceTurn += actor.tileY - cursor.prevTileY;
						break;
					case 2:
						if (cursor.prevTileX > actor.tileX) {
							actor.tilesSinceTurn += 57 + actor.tileX - cursor.prevTileX;
							break;
						}
						actor.tilesSinceTurn += actor.tileX - cursor.prevTileX;
						break;
					case 3:
						if (cursor.prevTileY < actor.tileY) {
							actor.tilesSinceTurn += 29 + cursor.prevTileY - actor.tileY;
							break;
						}
						actor.tilesSinceTurn += cursor.prevTileY - actor.tileY;
						break;
					default:
						break;
					}
				}
			}
			cursor.prevX = cursor.x;
			cursor.prevY = cursor.y;
			cursor.x = newX;
			cursor.y = newY;
			// Narrow view: current, previous and start positions wrap together so the next
			// distance computation agrees.
			if (viewport.visibleCols < 29) {
				while (cursor.x < 0) {
					cursor.x += 29 * gridSize;
					cursor.prevX += 29 * gridSize;
					cursor.startX += 29 * gridSize;
				}
				while (cursor.x > 29 * gridSize) {
					cursor.x -= 29 * gridSize;
					cursor.prevX -= 29 * gridSize;
					cursor.startX -= 29 * gridSize;
				}
			}
			if (viewport.visibleRows < 15) {
				while (cursor.y < 0) {
					cursor.y += 15 * gridSize;
					cursor.prevY += 15 * gridSize;
					cursor.startY += 15 * gridSize;
				}
				while (cursor.y > 15 * gridSize) {
					cursor.y -= 15 * gridSize;
					cursor.prevY -= 15 * gridSize;
					cursor.startY -= 15 * gridSize;
				}
			}
			cursor.prevTileX = actor.tileX;
			cursor.prevTileY = actor.tileY;
			// Tile from pixels, with the usual 58-column and 30-row wrap.
			actor.tileX = (newX + (gridSize + 1 >> 1) << 1) / gridSize - 1;
			if (actor.tileX > 56) {
				actor.tileX -= 58;
			}
			if (actor.tileX < 0) {
				actor.tileX = 0;
			}
			actor.tileY = (newY + (gridSize + 1 >> 1) << 1) / gridSize - 1;
			if (actor.tileY > 28) {
				actor.tileY -= 30;
			}
			if (actor.tileY < 0) {
				actor.tileY = 0;
			}
			if (actor.state != 0 && ((walls = wallMap[actor.tileY * 57 + actor.tileX]) & 0x40) == 0 && !inHouseArea) {
				actor.tileEntered = 0;
			}
			// In state 0 the monster bounces: on a closed side, or on entering row 12 or above, it
			// snaps to the centre, is kept at row 13 and reverses.
			if (actor.state == 0) {
				inHouseArea = true;
				// bounce inside the house
				if ((walls & 1 << actor.direction) == 0 || actor.tileY <= 12 && actor.tileY != cursor.prevTileY) {
					switch (actor.direction) {
					case 0:
						newX = centerX;
						break;
					case 1:
						newY = centerY;
						break;
					case 2:
						newX = centerX;
						break;
					case 3:
						newY = centerY;
						break;
					default:
						break;
					}
					cursor.startX = newX;
					cursor.startY = newY;
					cursor.startTime = viewport.gameTimer;
					if (actor.tileY <= 12) {
						actor.tileY = 13;
					}
					actor.direction ^= 2;
				}
			}
			// Monsters outside the house area and not returning are pushed outward around the
			// house; the others inward.
			int[] position = new int[3];
			position[0] = actor.direction;
			position[1] = actor.tileX;
			position[2] = actor.tileY;
			boolean onPath = snapToPath(position, !inHouseArea && actor.state != 3);
			actor.direction = position[0];
			actor.tileX = position[1];
			actor.tileY = position[2];
			if (!onPath) {
				syncMonster(index, true);
				actor.tilesSinceTurn = 0L;
			}
			byte currentWalls = wallMap[actor.tileY * 57 + actor.tileX];
			// An out-of-range direction counts as blocked.
			boolean blocked = actor.direction >= 0 && actor.direction <= 3 ? (currentWalls & 1 << actor.direction) == 0 : true;
			// Only returning monsters may go down at the door.
			if (actor.tileY == 10 && actor.tileX == 28 && actor.state != 3 && actor.direction == 1) {
				blocked = true;
			}
			// Outside the house area, blocked after a correction or at a junction: take the first
			// open direction in turn order from the current one, snap and end the frame.
			if (blocked && (!onPath || actor.tileEntered != 0) && !inHouseArea) {
				int newDirection = 0;
				for (int turn = 0; turn < 4; turn++) {
					if ((newDirection = actor.direction + turn) >= 4) {
						newDirection -= 4;
					}
					if ((actor.tileY != 10 || actor.tileX != 28 || actor.state == 3 || newDirection != 1) && (currentWalls & 1 << newDirection) != 0) {
						break;
					}
				}
				actor.direction = newDirection;
				syncMonster(index, true);
				actor.tilesSinceTurn = 0L;
				return;
			}
			// Blocked and off the path on column 28: face up.
			if (blocked && !onPath && actor.tileX == 28) {
				actor.direction = 3;
				syncMonster(index, true);
				actor.tilesSinceTurn = 0L;
			}
			// An out-of-range direction becomes the first open one counting from 0.
			if (actor.direction < 0 || actor.direction > 3) {
				int newDirection = 0;
				for (int turn = 0; turn < 4; turn++) {
					newDirection = turn;
					if ((actor.tileY != 10 || actor.tileX != 28 || actor.state == 3 || newDirection != 1) && (currentWalls & 1 << newDirection) != 0) {
						break;
					}
				}
				actor.direction = newDirection;
				syncMonster(index, true);
				actor.tilesSinceTurn = 0L;
			}
		} catch (Exception e) {
			// A failure for one monster is printed and the remaining monsters still update.
			e.printStackTrace();
		}
	}

	/**
	 * Tests the player against each monster not in state 3 by squared pixel distance; a roaming
	 * monster kills the player, a frightened one is caught, and either starts a pause.
	 */
	private void checkCollisions() {
		for (int i = 0; i < monsterCount; i++) {
			if (monster[i].state != 3) {
				int playerX = player.x;
				int playerY = player.y;
				int monsterX = monsterCursor[i].x;
				int monsterY = monsterCursor[i].y;
				int dist = (playerX - monsterX) * (playerX - monsterX) + (playerY - monsterY) * (playerY - monsterY);
				if (dist <= collisionRadius * collisionRadius) {
					if (monster[i].state == 1) {
						// When the directions are perpendicular (their sum is odd) and the player
						// is moving, the contact is ignored and the remaining monsters are not
						// checked this call.
						if ((monster[i].direction + movement.direction & 1) != 0 && !movement.stopped) {
							return;
						}
						// Death: pause 95 frames, lose a life, and reset pellet value, pellet
						// levels, popups and fright.
						pauseGame(false);
						pendingEvent = 0;
						pauseReason = 1;
						pauseFrames = 95;
						pauseTicks = 0;
						if (movement.lives >= 0) {
							movement.lives--;
						}
						deathsSinceBonus++;
						ghostsEaten = 0;
						popupCount = 0;
						pelletValue = 10L;
						pelletCounts[0] = 0L;
						pelletCounts[1] = 0L;
						pelletCounts[2] = 0L;
						pelletCounts[3] = 0L;
						pelletCounts[4] = 0L;
						pelletLevel = 0;
						frightened = false;
						frightElapsed = 0L;
						frightDuration = 0L;
						movement.nextDirection = -1;
						viewport.turnHoldTime = 0L;
						return;
					}
					if (monster[i].state == 2) {
						monster[i].state = 3;
						// Manhattan tile distance to (28,10): at (31,12) it is 3 + 2 = 5, so the
						// long return is set.
						int returnDistance = (monster[i].tileX > 28 ? monster[i].tileX - 29 + 1 : 28 - monster[i].tileX)
								+ (monster[i].tileY > 10 ? monster[i].tileY - 15 + 5 : 10 - monster[i].tileY);
						monster[i].longReturn = returnDistance > 2;
						syncMonster(i, true);
						monster[i].tilesSinceTurn = 0L;
						monsterCursor[i].frame = 0;
						monsterCursor[i].animIndex = 0;
						if (frightened) {
							ghostsEaten++;
						}
						// 400 per monster caught during this fright, 3200 beyond eight: the third
						// is worth 1200.
						ghostValue = ghostsEaten * 400;
						if (ghostsEaten > 8) {
							ghostValue = 3200L;
						}
						lastGhostValue = ghostValue;
						score += ghostValue;
						extraLifeScore += ghostValue;
						ghostScore += ghostValue;
						// Slot 2 of the current interval.
						scoreHistory[(int) (playTime / historyInterval) * 3 + 2] += ghostValue;
						pauseGame(false);
						pauseReason = 2;
						pauseFrames = 20;
						pauseTicks = 0;
					}
				}
			}
		}
	}

	/**
	 * Per-frame entry: a null input advances time, speed, player, monsters, view and mode timers;
	 * an input of type 1 queues or applies a turn. While paused only play time and the sweep
	 * advance until pauseTicks exceeds pauseFrames.
	 */
	final void update(InputState input) {
		try {
			if (paused) {
				// Pause over: after a death the monsters go back to the house without scripted
				// paths and start in chase mode.
				if (pauseTicks > pauseFrames) {
					switch (pauseReason) {
					case 1: {
						monster[0].reset(28, 13, 0, 1, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[0], 40, 45, 20,
								viewport.gameTimer, monsterCursor[0], 0);
						monster[0].direction = 1;
						monster[0].pathDone = true;
						monster[1].reset(28, 15, 0, 1, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[1], 40, 45, 20,
								viewport.gameTimer, monsterCursor[1], 0);
						monster[1].direction = 3;
						monster[1].pathDone = true;
						monster[2].reset(26, 14, 0, 3, 20000L, 0L, 10000L, 0L, false, currentReleaseDelays[2], 40, 45, 20,
								viewport.gameTimer, monsterCursor[2], 0);
						monster[2].direction = 3;
						monster[2].pathDone = true;
						monster[3].reset(30, 14, 0, 3, 20000L, 0L, 10000L, 0L, true, currentReleaseDelays[3], 40, 45, 20,
								viewport.gameTimer, monsterCursor[3], 0);
						monster[3].direction = 3;
						monster[3].pathDone = true;
						for (int i = 0; i < monsterCount; i++) {
							monsterCursor[i].screenX = monsterCursor[i].x - viewport.scrollX;
							monsterCursor[i].screenY = monsterCursor[i].y - viewport.scrollY;
						}
						resetWaypointTargets();
						monsterMode = 1;
						chaseElapsed = 0L;
						scatterElapsed = 0L;
						for (int i = 0; i < monsterCount; i++) {
							// Subtracting the pause length here cancels the shift that
							// resume(true) adds below.
							monsterCursor[i].startTime -= viewport.gameTimer - pauseStart;
							monsterCursor[i].pauseAdjustedTime -= viewport.gameTimer - pauseStart;
						}
						player.prevX = player.x;
						player.prevY = player.y;
						player.startX = player.x;
						player.startY = player.y;
						player.prevTileX = movement.tileX;
						player.prevTileY = movement.tileY;
						// resume(false) adds gameTimer - pauseStart, so the player's start time
						// ends at the current time.
						player.startTime = pauseStart;
						break;
					}
					default:
						break;
					}
					pauseReason = 0;
					pauseTicks = 0;
					resume(true);
					resume(false);
				}
				// Paused tick: only play time and the sweep advance.
				if (input == null) {
					if (!timerStopped) {
						playTime += viewport.gameTimer - viewport.lastTimer;
					}
					if (scrollDirection != 0) {
						updateScroll();
					}
					return;
				}
			}
			if (input == null) {
				// Unpaused tick.
				maxObservedSpeed = 0L;
				playTime += viewport.gameTimer - viewport.lastTimer;
				if (playTime >= levelTimer) {
					playTime = levelTimer;
				}
				updateScroll();
				long initial = movement.initialSpeed;
				int scoreLevel;
				// Speed build-up: score 45000 gives level 2, so from initial 100, 100 * 79298 /
				// 65535 = 121; then the pellet factor, up to eight death factors and one minute
				// factor per full minute, capped at initialSpeed * baseSpeed / 65535.
				if ((scoreLevel = (int) (score / 20000L)) > 24) {
					scoreLevel = 24;
				}
				long scaled = initial * scoreSpeedFactors[scoreLevel] / 65535L;
				// Fright shortens with score: 524280000 / 65535 = 8000, so 10000 ms at level 0,
				// and level 2 gives 2000 + 6611 = 8611 ms.
				frightBaseDuration = 2000 + 524280000 / scoreSpeedFactors[scoreLevel];
				long adjusted = scaled * pelletSpeedFactors[pelletLevel] / 65535L;
				int deaths;
				if ((deaths = deathsSinceBonus) > 8) {
					deaths = 8;
				}
				for (int i = 0; i < deaths; i++) {
					adjusted = adjusted * deathSlowFactor / 65535L;
				}
				int minutes = (int) (playTime / 60000L);
				for (int i = 0; i < minutes; i++) {
					adjusted = adjusted * minuteSpeedFactor / 65535L;
				}
				int previousSpeed = movement.speed;
				if (adjusted > movement.initialSpeed * baseSpeed / 65535) {
					adjusted = movement.initialSpeed * baseSpeed / 65535;
				}
				movement.speed = (int) adjusted;
				// All movers are rebased so the new speed applies from here, and release delays
				// shrink as the score factor grows: 1900 * 65535 / 79298 = 1570 ms.
				if (movement.speed != previousSpeed) {
					syncPlayer();
					for (int i = 0; i < monsterCount; i++) {
						syncMonster(i, false);
					}
					for (int i = 0; i < monsterCount; i++) {
						currentReleaseDelays[i] = releaseDelays[speedPresetIndex][i] * 65535 / scoreSpeedFactors[scoreLevel];
					}
				}
				movePlayer();
				// One extra life per 20000 points; it also clears the count of deaths that slows
				// the speed.
				if (extraLifeScore >= 20000L) {
					deathsSinceBonus = 0;
					movement.lives++;
					extraLifeScore -= 20000L;
				}
				for (int i = 0; i < monsterCount; i++) {
					// Non-frightened monsters alternate two frames per facing, where directions 1
					// and 2 swap so facing is 0, 2, 1, 3 for directions 0 to 3; frightened ones
					// toggle between frames 0 and 1.
					monsterCursor[i].elapsedBetweenAnimationFrames += viewport.gameTimer - viewport.lastTimer;
					if (monsterCursor[i].elapsedBetweenAnimationFrames >= monsterCursor[i].timeBetweenAnimationFrames) {
						monsterCursor[i].animIndex++;
						if (monster[i].state != 2) {
							monsterCursor[i].animIndex &= 1;
							int facing;
							if ((facing = monster[i].direction) != 0 && facing != 3) {
								facing = 3 - facing;
							}
							monsterCursor[i].frame = facing * 2 + monsterCursor[i].animIndex;
						} else {
							monsterCursor[i].frame = 1 - monsterCursor[i].frame;
						}
						monsterCursor[i].elapsedBetweenAnimationFrames -= monsterCursor[i].timeBetweenAnimationFrames;
					}
					if (monster[i].state == 1) {
						monster[i].chaseTime += viewport.gameTimer - viewport.lastTimer;
					}
					// A frightened monster returns to state 1 once its own fright time is used up,
					// which also ends the global fright.
					if (monster[i].state == 2) {
						if (monster[i].frightElapsed > monster[i].frightDuration) {
							monster[i].state = 1;
							monsterCursor[i].frame = 0;
							monsterCursor[i].animIndex = 0;
							monster[i].chaseTime = 0L;
							monster[i].frightElapsed = 0L;
							monsterCursor[i].prevX = monsterCursor[i].x;
							monsterCursor[i].prevY = monsterCursor[i].y;
							monsterCursor[i].startTime = viewport.gameTimer;
							monsterCursor[i].startX = monsterCursor[i].x;
							monsterCursor[i].startY = monsterCursor[i].y;
							monsterCursor[i].prevTileX = monster[i].tileX;
							monsterCursor[i].prevTileY = monster[i].tileY;
							ghostsEaten = 0;
							frightened = false;
						} else {
							monster[i].frightElapsed += viewport.gameTimer - viewport.lastTimer;
						}
					}
				}
				frameFlag = false;
				if (!monstersPaused) {
					// Targets for roaming monsters; none are set while the player is in the house
					// area.
					byte walls = wallMap[movement.tileY * 57 + movement.tileX];
					boolean playerInHouse = movement.tileX >= 24 && movement.tileX <= 32 && movement.tileY >= 13 && movement.tileY <= 15;
					boolean playerInHouseArea = playerInHouse || movement.tileX == 28 && movement.tileY >= 11 && movement.tileY <= 13;
					if (monster[0].state == 1 && !playerInHouseArea) {
						if (monsterMode == 1) {
							monster[0].targetX = movement.tileX;
							monster[0].targetY = movement.tileY;
						} else {
							monster[0].targetX = monster[0].waypointX;
							monster[0].targetY = monster[0].waypointY;
						}
					}
					// aims six tiles ahead of the player
					if (monster[1].state == 1 && !playerInHouseArea) {
						if (monsterMode == 1) {
							monster[1].targetX = movement.tileX;
							monster[1].targetY = movement.tileY;
							// Starts along the player's direction; if closed there, the next
							// direction, then its opposite, never down at the door.
							int dir = movement.direction;
							if ((walls & 1 << dir) == 0) {
								if (++dir == 4) {
									dir = 0;
								}
								if (dir == 1 && monster[1].targetX == 28 && monster[1].targetY == 10) {
									dir = 3;
								}
								if ((walls & 1 << dir) == 0) {
									dir ^= 2;
								}
							}
							// Six steps along the maze, turning at a closed side to the first
							// open, non-reversing direction.
							for (int step = 0; step < 6; step++) {
								if ((wallMap[monster[1].targetY * 57 + monster[1].targetX] & 1 << dir) == 0) {
									int turn;
									for (turn = 0; turn <= 3 && (turn == 1 && monster[1].targetX == 28 && monster[1].targetY == 10
											|| (wallMap[monster[1].targetY * 57 + monster[1].targetX] & 1 << turn) == 0
											|| turn == (dir ^ 2)); turn++) {
									}
									dir = turn;
								}
								switch (dir) {
								case 0:
									monster[1].targetX--;
									if (monster[1].targetX < 0) {
										monster[1].targetX = 56;
									}
									break;
								case 1:
									monster[1].targetY++;
									if (monster[1].targetY >= 28) {
										monster[1].targetY = 0;
									}
									break;
								case 2:
									monster[1].targetX++;
									if (monster[1].targetX >= 56) {
										monster[1].targetX = 0;
									}
									break;
								case 3:
									monster[1].targetY--;
									if (monster[1].targetY < 0) {
										monster[1].targetY = 28;
									}
									break;
								default:
									break;
								}
							}
						} else {
							monster[1].targetX = monster[1].waypointX;
							monster[1].targetY = monster[1].waypointY;
						}
					}
					// aims six tiles behind the player
					if (monster[2].state == 1 && !playerInHouseArea) {
						if (monsterMode == 1) {
							monster[2].targetX = movement.tileX;
							monster[2].targetY = movement.tileY;
							// Same walk, starting opposite the player's direction.
							int dir = movement.direction ^ 2;
							if ((walls & 1 << dir) == 0) {
								if (++dir == 4) {
									dir = 0;
								}
								if (dir == 1 && monster[2].targetX == 28 && monster[2].targetY == 10) {
									dir = 3;
								}
								if ((walls & 1 << dir) == 0) {
									dir ^= 2;
								}
							}
							for (int step = 0; step < 6; step++) {
								if ((wallMap[monster[2].targetY * 57 + monster[2].targetX] & 1 << dir) == 0) {
									int turn;
									for (turn = 0; turn <= 3 && (turn == 1 && monster[2].targetX == 28 && monster[2].targetY == 10
											|| (wallMap[monster[2].targetY * 57 + monster[2].targetX] & 1 << turn) == 0
											|| turn == (dir ^ 2)); turn++) {
									}
									dir = turn;
								}
								switch (dir) {
								case 0:
									monster[2].targetX--;
									if (monster[2].targetX < 0) {
										monster[2].targetX = 56;
									}
									break;
								case 1:
									monster[2].targetY++;
									if (monster[2].targetY >= 28) {
										monster[2].targetY = 0;
									}
									break;
								case 2:
									monster[2].targetX++;
									if (monster[2].targetX >= 56) {
										monster[2].targetX = 0;
									}
									break;
								case 3:
									monster[2].targetY--;
									if (monster[2].targetY < 0) {
										monster[2].targetY = 28;
									}
									break;
								default:
									break;
								}
							}
						} else {
							monster[2].targetX = monster[2].waypointX;
							monster[2].targetY = monster[2].waypointY;
						}
					}
					if (monster[3].state == 1 && !playerInHouseArea) {
						if (monsterMode == 1) {
							monster[3].targetX = movement.tileX;
							monster[3].targetY = movement.tileY;
						} else {
							monster[3].targetX = monster[3].waypointX;
							monster[3].targetY = monster[3].waypointY;
						}
					}
					// Scripted path: reaching the current waypoint advances to the next and marks
					// a step pending for the next junction; until then the waypoint overrides the
					// mode target. A waypoint of (0,0) skips this.
					for (int i = 0; i < monsterCount; i++) {
						if (!monster[i].pathDone && (monster[i].waypointX != 0 || monster[i].waypointY != 0)) {
							if (monster[i].waypointX == monster[i].tileX && monster[i].waypointY == monster[i].tileY) {
								monster[i].waypointIndex++;
								if (monster[i].waypointIndex == monster[i].pathLength) {
									monster[i].pathDone = true;
								} else {
									monster[i].waypointX = monster[i].waypoints[2 * monster[i].waypointIndex];
									monster[i].waypointY = monster[i].waypoints[2 * monster[i].waypointIndex + 1];
									monster[i].pathStepPending = true;
								}
							} else {
								monster[i].targetX = monster[i].waypointX;
								monster[i].targetY = monster[i].waypointY;
							}
						}
						// Returning monsters head for the door tile.
						if (monster[i].state == 3) {
							monster[i].targetX = 28;
							monster[i].targetY = 10;
						}
						updateActorState(i);
						boolean inHouse = monster[i].tileX >= 24 && monster[i].tileX <= 32 && monster[i].tileY >= 13
								&& monster[i].tileY <= 15;
						boolean inHouseArea = inHouse || monster[i].tileX == 28 && monster[i].tileY >= 11 && monster[i].tileY <= 13;
						// Ring of the last ten pixel positions outside the house area; the index
						// advances before writing, so the first write goes to slot 1.
						if (!inHouseArea) {
							ActorState actor = monster[i];
							Cursor cursor = monsterCursor[i];
							if (actor.trailCount < 10) {
								actor.trailCount++;
							}
							actor.trailIndex++;
							if (actor.trailIndex >= 10) {
								actor.trailIndex = 0;
							}
							actor.trail[actor.trailIndex << 1] = cursor.x;
							actor.trail[(actor.trailIndex << 1) + 1] = cursor.y;
						}
					}
				}
				// Narrow view: scroll follows the player and stays within one period.
				if (viewport.visibleCols < 29) {
					viewport.scrollX = player.x - ((29 - viewport.visibleCols) * gridSize >> 1);
					while (viewport.scrollX < 0) {
						viewport.scrollX += 29 * gridSize;
					}
					while (viewport.scrollX > 29 * gridSize) {
						viewport.scrollX -= 29 * gridSize;
					}
				}
				if (viewport.visibleRows < 15) {
					viewport.scrollY = player.y - ((viewport.visibleRows - 1) * gridSize >> 1);
					while (viewport.scrollY < 0) {
						viewport.scrollY += 15 * gridSize;
					}
					while (viewport.scrollY > 15 * gridSize) {
						viewport.scrollY -= 15 * gridSize;
					}
				}
				// Negative screen positions wrap by one period.
				player.screenX = player.x - viewport.scrollX;
				player.screenY = player.y - viewport.scrollY;
				if (player.screenX < 0) {
					player.screenX += 29 * gridSize;
				}
				if (player.screenY < 0) {
					player.screenY += 15 * gridSize;
				}
				if (player.screenY < 0) {
					player.screenY += 15 * gridSize;
				}
				for (int i = 0; i < monsterCount; i++) {
					monsterCursor[i].screenX = monsterCursor[i].x - viewport.scrollX;
					while (monsterCursor[i].screenX < 0) {
						monsterCursor[i].screenX += 29 * gridSize;
					}
					monsterCursor[i].screenY = monsterCursor[i].y - viewport.scrollY;
					while (monsterCursor[i].screenY < 0) {
						monsterCursor[i].screenY += 15 * gridSize;
					}
				}
				// The global fright ends when its time runs out, which also resets the caught
				// count.
				if (frightened) {
					frightElapsed += viewport.gameTimer - viewport.lastTimer;
					if (frightElapsed >= frightDuration) {
						frightElapsed = 0L;
						ghostsEaten = 0;
						frightened = false;
					}
				}
				// alternate between chasing the player and heading for the waypoints
				switch (monsterMode) {
				// Overrun carries over: chaseElapsed of 20040 starts the scatter phase at 40.
				case 1:
					chaseElapsed += viewport.gameTimer - viewport.lastTimer;
					if (chaseElapsed > chaseDuration) {
						monsterMode = 2;
						scatterElapsed = chaseElapsed - chaseDuration;
						chaseElapsed = 0L;
						return;
					}
					return;
				case 2:
					scatterElapsed += viewport.gameTimer - viewport.lastTimer;
					if (scatterElapsed > scatterDuration) {
						monsterMode = 1;
						chaseElapsed = scatterElapsed - scatterDuration;
						scatterElapsed = 0L;
					}
					return;
				default:
					return;
				}
			}
			if (input.type != 1) {
				return;
			}
			// Turn request from input type 1.
			byte walls = wallMap[movement.tileY * 57 + movement.tileX];
			int previousDirection = movement.direction;
			// nextDirection becomes the bit position of the key, so 1, 2, 4 and 8 give 0 to 3;
			// that is also the wall bit for the direction, which lets keyMask be tested against
			// wall openings directly.
			movement.nextDirection = 0;
			int mask = input.keyMask;
			int aheadX = movement.tileX;
			int aheadY = movement.tileY;
			if (!movement.stopped) {
				switch (movement.direction) {
				case 1:
					aheadY++;
					break;
				case 2:
					aheadX++;
					break;
				default:
					break;
				}
			}
			if (aheadX > 56) {
				aheadX -= 58;
			}
			if (aheadX < 0) {
				aheadX = 0;
			}
			if (aheadY > 28) {
				aheadY -= 30;
			}
			if (aheadY < 0) {
				aheadY = 0;
			}
			int centerX = aheadX * gridSize >> 1;
			int centerY = aheadY * gridSize >> 1;
			// the key mask holds a single direction bit
			while (mask != 1) {
				mask >>= 1;
				movement.nextDirection++;
			}
			// A perpendicular request while moving: search along the travel direction from the
			// ahead tile for the first tile open the requested way (not down at the door),
			// wrapping, and stopping if the search returns to its start.
			if (!movement.stopped && movement.nextDirection != -1 && (movement.direction + movement.nextDirection & 1) == 1) {
				movement.queuedTurnX = aheadX;
				movement.queuedTurnY = aheadY;
				switch (movement.direction) {
				case 0: {
					int firstX = movement.queuedTurnX;
					do {
						if ((wallMap[57 * movement.queuedTurnY + movement.queuedTurnX] & input.keyMask) != 0
								|| movement.queuedTurnX == 28 && movement.queuedTurnY == 10 && movement.nextDirection == 1) {
							break;
						}
						movement.queuedTurnX--;
						if (movement.queuedTurnX < 0) {
							movement.queuedTurnX = 56;
						}
					} while (firstX != movement.queuedTurnX);
					break;
				}
				case 1: {
					int firstY = movement.queuedTurnY;
					do {
						if ((wallMap[57 * movement.queuedTurnY + movement.queuedTurnX] & input.keyMask) != 0
								|| movement.queuedTurnX == 28 && movement.queuedTurnY == 10 && movement.nextDirection == 1) {
							break;
						}
						movement.queuedTurnY++;
						if (movement.queuedTurnY == 28) {
							movement.queuedTurnY = 0;
						}
					} while (firstY != movement.queuedTurnY);
					break;
				}
				case 2: {
					int firstX = movement.queuedTurnX;
					do {
						if ((wallMap[57 * movement.queuedTurnY + movement.queuedTurnX] & input.keyMask) != 0
								|| movement.queuedTurnX == 28 && movement.queuedTurnY == 10 && movement.nextDirection == 1) {
							break;
						}
						movement.queuedTurnX++;
						if (movement.queuedTurnX == 56) {
							movement.queuedTurnX = 0;
						}
					} while (firstX != movement.queuedTurnX);
					break;
				}
				case 3: {
					int firstY = movement.queuedTurnY;
					do {
						if ((wallMap[57 * movement.queuedTurnY + movement.queuedTurnX] & input.keyMask) != 0
								|| movement.queuedTurnX == 28 && movement.queuedTurnY == 10 && movement.nextDirection == 1) {
							break;
						}
						movement.queuedTurnY--;
						if (movement.queuedTurnY < 0) {
							movement.queuedTurnY = 28;
						}
					} while (firstY != movement.queuedTurnY);
					break;
				}
				default:
					break;
				}
			}
			// Open here and not down at the door: a stopped player turns at once from the ahead
			// tile's centre; a moving one keeps nextDirection queued for movePlayer.
			if ((walls & input.keyMask) != 0 && (movement.nextDirection != 1 || movement.tileY != 10 || movement.tileX != 28)) {
				if (movement.stopped) {
					movement.direction = movement.nextDirection;
					movement.nextDirection = -1;
					player.x = centerX;
					player.y = centerY;
					player.startX = player.x;
					player.startY = player.y;
					player.prevX = player.x;
					player.prevY = player.y;
					player.startTime = viewport.gameTimer;
				}
				movement.stopped = false;
				return;
			}
			// Not open here: the request stays queued and the hold time restarts.
			movement.direction = previousDirection;
			viewport.turnHoldTime = 0L;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Moves a position back onto a walkable tile; returns true when it already was on one.
	private boolean snapToPath(int[] position, boolean leaving) {
		// Around the house, rows 11-12 and 16-17 and columns 23 and 33 are moved outward to rows
		// 10 or 18 and columns 22 or 34 when leaving is true, otherwise inward to rows 13 or 15
		// and columns 24 or 32, facing inside.
		int direction = position[0];
		int x = position[1];
		int y = position[2];
		boolean horizontal = false;
		boolean vertical = false;
		// On column 28 between rows 11 and 15, a leaving position is left as is but reported off
		// the path.
		if (leaving && x == 28 && y > 10 && y <= 15) {
			return false;
		}
		if ((y == 11 || y == 12) && x >= 23 && x <= 33 && x != 28) {
			if (leaving) {
				position[0] = direction;
				position[1] = x;
				position[2] = 10;
				return false;
			}
			y = 13;
			direction = 1;
			vertical = true;
		}
		if ((y == 16 || y == 17) && x >= 23 && x <= 33) {
			if (leaving) {
				y = 18;
				vertical = true;
			} else {
				y = 15;
				direction = 3;
				vertical = true;
			}
		}
		if (x == 23 && y >= 12 && y <= 16) {
			if (leaving) {
				x = 22;
			} else {
				x = 24;
				if (!vertical) {
					direction = 2;
				}
			}
			horizontal = true;
		}
		if (x == 33 && y >= 12 && y <= 16) {
			if (leaving) {
				x = 34;
			} else {
				x = 32;
				if (!vertical) {
					direction = 0;
				}
			}
			horizontal = true;
		}
		// No house adjustment: a walkable cell in range returns true; otherwise the search follows
		// the axis of travel.
		if (!horizontal && !vertical) {
			if (x >= 0 && x < 57 && y >= 0 && y < 29) {
				if (itemMap[y * 57 + x] != 0) {
					position[0] = direction;
					position[1] = x;
					position[2] = y;
					return true;
				}
				// Off the path in range: a vertical direction searches rows, a horizontal one
				// columns.
				if (direction != 0 && direction != 2) {
					vertical = true;
				} else {
					horizontal = true;
				}
			}
			if (x < 0 || x >= 57) {
				horizontal = true;
			}
			if (y < 0 || y >= 29) {
				vertical = true;
			}
			// Out of range on both axes: fall back to the waypoint nearest the top-left corner.
			if (horizontal && vertical) {
				int wayX = wayPoints[nearestWayPoint].first;
				int wayY = wayPoints[nearestWayPoint].second;
				position[0] = direction;
				position[1] = wayX;
				position[2] = wayY;
				return false;
			}
			int originalX = x;
			int originalY = y;
			if (horizontal) {
				if (x < 0 || x >= 57) {
					if (direction == 2) {
						x = 0;
					} else {
						x = 56;
					}
				}
				// First search against the travel direction (moving left steps right), then the
				// other way from the original point.
				while (x >= 0 && x < 57 && itemMap[y * 57 + x] == 0) {
					if (direction == 0) {
						x++;
						continue;
					}
					x--;
				}
				if (x >= 0 && x < 57) {
					position[0] = direction;
					position[1] = x;
					position[2] = y;
					return false;
				}
				x = originalX;
				y = originalY;
				if (x < 0 || x >= 57) {
					if (direction == 2) {
						x = 0;
					} else {
						x = 56;
					}
				}
				while (x >= 0 && x < 57 && itemMap[y * 57 + x] == 0) {
					if (direction == 0) {
						x--;
						continue;
					}
					x++;
				}
				if (x >= 0 && x < 57) {
					position[0] = direction;
					position[1] = x;
					position[2] = y;
					return false;
				}
			}
			if (vertical) {
				if (y < 0 || y >= 29) {
					if (direction == 1) {
						y = 0;
					} else {
						y = 28;
					}
				}
				// Same for rows: moving down steps up first, then the other way.
				while (y >= 0 && y < 29 && itemMap[y * 57 + x] == 0) {
					if (direction == 1) {
						y--;
						continue;
					}
					y++;
				}
				if (y >= 0 && y < 29) {
					position[0] = direction;
					position[1] = x;
					position[2] = y;
					return false;
				}
				int retryX = originalX;
				int retryY = originalY;
				if (originalY < 0 || retryY >= 29) {
					if (direction == 1) {
						retryY = 0;
					} else {
						retryY = 28;
					}
				}
				while (retryY >= 0 && retryY < 29 && itemMap[retryY * 57 + retryX] == 0) {
					if (direction == 1) {
						retryY++;
						continue;
					}
					retryY--;
				}
				if (retryY >= 0 && retryY < 29) {
					position[0] = direction;
					position[1] = retryX;
					position[2] = retryY;
					return false;
				}
			}
			// No walkable cell found: the position is left unchanged.
			return false;
		}
		// Any house adjustment ends here and is reported as off the path.
		position[0] = direction;
		position[1] = x;
		position[2] = y;
		return false;
	}

	/**
	 * Rebases the player at its current pixel position; startTime becomes lastTimer, the previous
	 * frame's time, so a move computed later in the same frame still covers this frame's interval.
	 */
	private void syncPlayer() {
		int x = player.x;
		int y = player.y;
		player.screenX = x - viewport.scrollX;
		player.screenY = y - viewport.scrollY;
		player.prevX = x;
		player.prevY = y;
		player.startX = x;
		player.startY = y;
		player.prevTileX = movement.tileX;
		player.prevTileY = movement.tileY;
		player.startTime = viewport.lastTimer;
	}

	/**
	 * Same rebase for a monster; with toTile its position first snaps to its tile's centre.
	 */
	private void syncMonster(int index, boolean toTile) {
		int x;
		int y;
		if (toTile) {
			x = monster[index].tileX * gridSize >> 1;
			y = monster[index].tileY * gridSize >> 1;
			monsterCursor[index].x = x;
			monsterCursor[index].y = y;
		} else {
			x = monsterCursor[index].x;
			y = monsterCursor[index].y;
		}
		monsterCursor[index].x = x;
		monsterCursor[index].y = y;
		monsterCursor[index].screenX = x - viewport.scrollX;
		monsterCursor[index].screenY = y - viewport.scrollY;
		monsterCursor[index].prevX = x;
		monsterCursor[index].prevY = y;
		monsterCursor[index].startX = x;
		monsterCursor[index].startY = y;
		monsterCursor[index].startTime = viewport.lastTimer;
		monsterCursor[index].prevTileX = monster[index].tileX;
		monsterCursor[index].prevTileY = monster[index].tileY;
	}

	/**
	 * Advances the reveal sweep by scrollSpeed pixels per second and copies the columns passed
	 * from backupItemMap; the sweep ends at pixel 0 or 29 * gridSize.
	 */
	private void updateScroll() {
		// The bonus on the half being revealed is re-applied every call, since restoreColumns
		// copies backup cells that lack it.
		if (scrollDirection == 2 && rightBonusState == 1) {
			itemMap[832] |= 3;
		}
		if (scrollDirection == 1 && leftBonusState == 1) {
			itemMap[820] |= 3;
		}
		if (scrollDirection != 0) {
			boolean finished = false;
			prevScrollPos = scrollPos;
			prevScrollColumn = scrollColumn;
			if (scrollDirection == 1) {
				// At 250 pixels per second a 40 ms frame moves the sweep 10 pixels.
				scrollPos = (int) (scrollPos - (viewport.gameTimer - viewport.lastTimer) * scrollSpeed / 1000L);
			} else {
				scrollPos = (int) (scrollPos + (viewport.gameTimer - viewport.lastTimer) * scrollSpeed / 1000L);
			}
			if (scrollPos > 0 && scrollPos < gridSize * 29) {
				// Pixel to column: 272 gives 34 with gridSize 16.
				scrollColumn = (scrollPos << 1) / gridSize;
				if (scrollColumn == 57) {
					scrollColumn = 56;
				}
			} else {
				if (scrollDirection == 1) {
					scrollColumn = 0;
					scrollPos = 0;
				} else {
					scrollColumn = 57;
					scrollPos = gridSize * 29;
				}
				finished = true;
			}
			// Columns are restored only once the sweep is past the middle: at or below 23 going
			// down, at or above 33 going up, or at the end.
			if (prevScrollPos != scrollPos && (scrollDirection == 1 && scrollColumn <= 23 || scrollDirection == 2 && scrollColumn >= 33 || finished)) {
				int from;
				int to;
				// The range between the last and current column, in ascending order as
				// restoreColumns needs.
				if (scrollDirection == 1) {
					from = scrollColumn;
					to = prevScrollColumn;
				} else {
					to = scrollColumn;
					from = prevScrollColumn;
				}
				restoreColumns(from, to);
			}
			if (finished) {
				scrollDirection = 0;
			}
		}
	}
}
