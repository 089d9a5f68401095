/**
 * Plain mutable holder with package-private fields and no behaviour.
 */
public final class ObjectState {
	int level, score, lives, combo, count, delay, index, phase;
	long startTime, endTime, elapsed;
	boolean paused;
	long lastTick;
}
