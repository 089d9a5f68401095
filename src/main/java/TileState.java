/**
 * Plain mutable holder with package-private fields and no behaviour.
 */
public final class TileState {
	int tileX, tileY;
	boolean active;
	int offsetX, offsetY, speed, frame, targetX, targetY;
	long timestamp;
	int width, height, lastX, lastY;
}
