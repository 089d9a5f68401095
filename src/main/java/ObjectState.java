/**
 * Plain mutable offsets, scroll, timer and counter fields; no behaviour.
 */
public final class ObjectState {
	int fc, offsetX, offsetY, scrollX, scrollY, visibleCols, visibleRows, deathPhase;
	long gameTimer, frameCount, turnHoldTime;
	boolean turnClockwise;
	long lastTimer;
}
