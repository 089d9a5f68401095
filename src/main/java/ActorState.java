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
	 * takes startDirection, while the pathSteps parameter sets pathLength.
	 */
	final void reset(int col, int row,
			int initialState, int startDirection, long chaseDuration,
			long initialChaseTime, long frightTime, long initialFrightElapsed,
			boolean isShy, long delay, int initialHouseSpeed,
			int initialMaxSize, int stepLimit, long startTime,
			Cursor cursor, int pathSteps) {
		this.tileX = col;
		this.tileY = row;
		this.homeX = col;
		this.homeY = row;
		this.state = 0;
		this.direction = startDirection;
		this.chaseTime = 0L;
		this.frightDuration = frightTime;
		this.frightElapsed = 0L;
		this.shy = isShy;
		this.releaseDelay = delay;
		this.defaultReleaseDelay = delay;
		this.houseSpeed = 40;
		this.maxSize = 45;
		this.maxStep = stepLimit;
		this.stateStartTime = startTime;
		this.tilesSinceTurn = 0L;
		this.pathDone = false;
		this.tileEntered = 0;
		this.queued = 16;
		// The cell count times 16 is halved, so column 5 puts x at 40.
		cursor.x = col * 16 >> 1;
		cursor.y = row * 16 >> 1;
		cursor.prevX = cursor.x;
		cursor.prevY = cursor.y;
		cursor.startX = cursor.x;
		cursor.startY = cursor.y;
		cursor.frame = 0;
		cursor.animIndex = 0;
		cursor.startTime = startTime;
		cursor.elapsedBetweenAnimationFrames = 0L;
		cursor.timeBetweenAnimationFrames = 100L;
		this.pathLength = pathSteps;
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
