/**
 * Plain data holder with package-private fields and no behaviour.
 */
public final class ImageResource {
	short imageWidth;
	byte[] imageData;
	short imageHeight;
	byte[] paletteData;
}
