/**
 * Plain mutable holder with package-private fields and no behaviour: an actor's position in
 * pixels, its tile history and its animation clock.
 */
public final class Cursor {
	int x, y, prevX, prevY, startX, startY, screenX, screenY, prevTileX, prevTileY, frame, animIndex;
	long startTime, pauseAdjustedTime, elapsedBetweenAnimationFrames, timeBetweenAnimationFrames;
}
