public final class ActorState {
	int cols, rows, lastCols, lastRows;
	int startCol, startRow;
	boolean flipped;
	int moveCount;
	int hitCount, slotCount;
	int[] slotValues;
	long startStamp, frameStamp, timeLeft, timeSpent, pauseStamp, idleTime;
	boolean done;
	int steps, stepIndex;
	boolean looping;
	long speedScale, lastSpeed, scale;
	int minSize, maxSize;
	int spawnCount, killCount, pending, queued;
	int[] history = null;
	int cursor, marker;
	boolean dirty;
	int[] pairs;
	int ticks;
	boolean enabled;

	/**
	 * Resets per-level state and recentres the cursor, which must not be null. The hitCount field
	 * takes rowsToScroll, while the hitCount parameter sets slotCount.
	 */
	final void reset(int offscreenCol, int offscreenRow,
			int colsToScroll, int rowsToScroll, long scrollInterval,
			long moveInterval, long timeLimit, long levelHeight,
			boolean scrollToTop, long speedMultiplier, int noLastKeys,
			int bonusTimeThreshold, int heightMultiplier, long levelBottomOffset,
			Cursor cursor, int hitCount) {
		this.cols = offscreenCol;
		this.rows = offscreenRow;
		this.lastCols = offscreenCol;
		this.lastRows = offscreenRow;
		this.moveCount = 0;
		this.hitCount = rowsToScroll;
		this.frameStamp = 0L;
		this.timeLeft = timeLimit;
		this.timeSpent = 0L;
		this.looping = scrollToTop;
		this.speedScale = speedMultiplier;
		this.lastSpeed = speedMultiplier;
		this.minSize = 40;
		this.maxSize = 45;
		this.scale = levelBottomOffset;
		this.idleTime = 0L;
		this.done = false;
		this.pending = 0;
		this.queued = 16;
		// The cell count times 16 is halved, so column 5 puts x at 40.
		cursor.x = offscreenCol * 16 >> 1;
		cursor.y = offscreenRow * 16 >> 1;
		cursor.lastX = cursor.x;
		cursor.lastY = cursor.y;
		cursor.startX = cursor.x;
		cursor.startY = cursor.y;
		cursor.dx = 0;
		cursor.dy = 0;
		cursor.bottomOffset = levelBottomOffset;
		cursor.elapsed = 0L;
		cursor.percent = 100L;
		this.slotCount = hitCount;
		// With zero or a negative count, slotValues and pairs keep the arrays from an earlier
		// reset, or stay null.
		if (this.slotCount > 0) {
			this.slotValues = new int[this.slotCount];
			// Holds two entries per slot.
			this.pairs = new int[this.slotCount << 1];
		}

		this.enabled = true;
		this.ticks = 0;
		this.startStamp = 0L;
		this.spawnCount = 0;
		this.flipped = false;
		this.cursor = 0;
		this.marker = 0;
		// history is created once with 20 entries and keeps its contents across resets.
		if (this.history == null)
			this.history = new int[20];

	}
}
