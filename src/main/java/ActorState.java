public final class ActorState {
	int tileX, tileY, homeX, homeY;
	int startCol, startRow;
	boolean leavingUp;
	int state;
	int direction, pathLength;
	int[] path;
	long exitTime, chaseTime, frightDuration, frightElapsed, pauseStamp, tilesSinceTurn;
	boolean pathDone;
	int steps, stepIndex;
	boolean shy;
	long releaseDelay, defaultReleaseDelay, stateStartTime;
	int houseSpeed, maxSize;
	int waypointIndex, killCount, tileEntered, queued;
	int[] trail = null;
	int trailIndex, trailCount;
	boolean dirty;
	int[] waypoints;
	int pathIndex;
	boolean pathStepPending;
	int waypointX, waypointY, targetX, targetY, distance, maxStep;
	long climbTime;
	boolean longReturn;

	/**
	 * Resets per-level state and recentres the cursor, which must not be null. The direction field
	 * takes rowsToScroll, while the hitCount parameter sets pathLength.
	 */
	final void reset(int offscreenCol, int offscreenRow,
			int colsToScroll, int rowsToScroll, long scrollInterval,
			long moveInterval, long timeLimit, long levelHeight,
			boolean scrollToTop, long speedMultiplier, int noLastKeys,
			int bonusTimeThreshold, int heightMultiplier, long levelBottomOffset,
			Cursor cursor, int hitCount) {
		this.tileX = offscreenCol;
		this.tileY = offscreenRow;
		this.homeX = offscreenCol;
		this.homeY = offscreenRow;
		this.state = 0;
		this.direction = rowsToScroll;
		this.chaseTime = 0L;
		this.frightDuration = timeLimit;
		this.frightElapsed = 0L;
		this.shy = scrollToTop;
		this.releaseDelay = speedMultiplier;
		this.defaultReleaseDelay = speedMultiplier;
		this.houseSpeed = 40;
		this.maxSize = 45;
		this.maxStep = heightMultiplier;
		this.stateStartTime = levelBottomOffset;
		this.tilesSinceTurn = 0L;
		this.pathDone = false;
		this.tileEntered = 0;
		this.queued = 16;
		// The cell count times 16 is halved, so column 5 puts x at 40.
		cursor.x = offscreenCol * 16 >> 1;
		cursor.y = offscreenRow * 16 >> 1;
		cursor.prevX = cursor.x;
		cursor.prevY = cursor.y;
		cursor.startX = cursor.x;
		cursor.startY = cursor.y;
		cursor.frame = 0;
		cursor.animIndex = 0;
		cursor.startTime = levelBottomOffset;
		cursor.elapsedBetweenAnimationFrames = 0L;
		cursor.timeBetweenAnimationFrames = 100L;
		this.pathLength = hitCount;
		// With zero or a negative count, path and waypoints keep the arrays from an earlier
		// reset, or stay null.
		if (this.pathLength > 0) {
			this.path = new int[this.pathLength];
			// Holds two entries per slot.
			this.waypoints = new int[this.pathLength << 1];
		}

		this.pathStepPending = true;
		this.pathIndex = 0;
		this.exitTime = 0L;
		this.waypointIndex = 0;
		this.leavingUp = false;
		this.trailIndex = 0;
		this.trailCount = 0;
		// trail is created once with 20 entries and keeps its contents across resets.
		if (this.trail == null)
			this.trail = new int[20];

	}
}
