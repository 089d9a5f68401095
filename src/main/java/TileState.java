/**
 * Plain mutable position, direction, speed, turn and lives fields.
 */
public final class TileState {
	int tileX, tileY;
	boolean stopped;
	int direction, nextDirection, speed, initialSpeed, queuedTurnX, queuedTurnY;
	long startTime;
	int lives, currentSpeed, cornerX, cornerY;
}
