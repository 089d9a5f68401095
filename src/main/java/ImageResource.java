/**
 * Holds pellet and power-pill counts with their byte arrays.
 */
public final class ImageResource {
	short pelletCount;
	byte[] pellets;
	short powerPillCount;
	byte[] powerPills;
}
