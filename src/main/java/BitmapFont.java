/*
 * Turns a packed glyph stream into one image per glyph, then draws, measures and truncates strings
 * with those images. load calls readFont. readFont gives each glyph's alpha bytes a colour and a
 * one-pixel shadow, packs them into an in-memory PNG through encodePng and appendCrc, and creates
 * an Image per glyph. Every text operation maps characters to glyph indices by binary search over
 * charMap, so charMap must be in ascending order, and characters it lacks use the glyph for '?'.
 * Widths come from each glyph's advance byte minus letterSpacing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private char[] charMap;
	/**
	 * Five bytes per glyph: width, height, y offset, x offset and advance. readFont adds the width
	 * and x offset to the advance as it loads.
	 */
	private byte[] glyphMetrics;
	/**
	 * Null for glyphs with zero width or height; drawGlyphs skips those but still moves the pen.
	 */
	private Image[] glyphImages;
	/**
	 * Subtracted from every advance; load passes -2, so each glyph takes two pixels more than its
	 * advance.
	 */
	private int letterSpacing;
	private int lineHeight;
	private final int ascent;
	private final int fallbackIndex;
	private int textHeight;
	/**
	 * Bytes 0 to 15 open every PNG built here and bytes 16 to 27 close it; encodePng fills in the
	 * rest.
	 */
	private static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private static int[] crcTable = new int[256];

	static {
		// Fills the 256-entry lookup table used by appendCrc; each entry is its byte value put
		// through eight shift-and-xor steps.
		int index = 256;

		while (--index >= 0) {
			int crc = index;
			int bit = 8;

			while (--bit >= 0) {
				crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
			}

			crcTable[index] = crc;
		}

	}

	/**
	 * Returns null when reading the data or creating an image throws. color is OR'd under each
	 * pixel's alpha, so only its low 24 bits should be set.
	 */
	public static BitmapFont load(byte[] data, int lineHeight, int hint, int style, int color) {
		BitmapFont font = null;

		try {
			font = readFont(lineHeight, new DataInputStream(new ByteArrayInputStream(data)), -2, true, 0, color);
		} catch (Exception e) {
		}

		return font;
	}

	public final int measureWidth(String text) {
		return this.measureRange(text, 0, text.length());
	}

	public final int charWidth(char ch) {
		return ch == '\n' ? 0 : (this.measureRange("" + ch, 0, ("" + ch).length()));
	}

	public final void drawString(Graphics g, String label, int x, int y, int anchor) {
		if (label == null || label.length() <= 0)
			return;

		int[] glyphs = this.toGlyphIndices(label);

		// Anchor bit 1 centres the text on x and bit 8 right-aligns it, both using the total width
		// in glyphs[0]; y is always moved down by ascent.
		if ((anchor & 1) > 0) {
			this.drawGlyphs(g, glyphs, x - glyphs[0] / 2, y + this.ascent);
		} else if ((anchor & 8) > 0) {
			this.drawGlyphs(g, glyphs, x - glyphs[0], y + this.ascent);
		} else {
			this.drawGlyphs(g, glyphs, x, y + this.ascent);
		}
	}

	public final void drawTruncatedString(Graphics g, String label, int x, int y, int width, int flags) {
		// the width and flags arguments are ignored; a fixed width and left alignment are used
		int maxWidth = 115;
		int anchor = 4;

		if (label == null || label.length() <= 0)
			return;

		int labelWidth = this.measureWidth(label);

		// A label wider than 115 pixels keeps leading characters until the width reaches 115 minus
		// the width of "...", then gets "..." appended.
		if (labelWidth > maxWidth) {
			label = new StringBuffer().append(this.truncateText(label, 0, label.length(), maxWidth - this.measureWidth("..."))).append("...").toString();
		}

		int[] glyphs = this.toGlyphIndices(label);

		if ((anchor & 1) > 0) {
			this.drawGlyphs(g, glyphs, x - glyphs[0] / 2, y + this.ascent);
		} else {
			this.drawGlyphs(g, glyphs, x, y + this.ascent);
		}
	}

	private BitmapFont(int lineHeight, char[] charMap, byte[] glyphMetrics, int[] pixelOffsets, byte[] pixelData, int letterSpacing, boolean blend, int ascent, int color) {
		this.charMap = charMap;
		this.glyphMetrics = glyphMetrics;
		this.letterSpacing = letterSpacing;
		this.lineHeight = lineHeight;
		this.ascent = ascent;
		this.computeMetrics();
		// Runs after computeMetrics and overrides it: glyph 0's advance becomes glyph 1's advance
		// less a third, e.g. 9 - 3 = 6.
		glyphMetrics[4] = (byte) (glyphMetrics[9] - glyphMetrics[9] / 3);
		this.glyphImages = new Image[this.charMap.length];
		int glyph = this.charMap.length;

		while (--glyph >= 0) {
			int metricIndex = glyph * 5;
			int glyphWidth = glyphMetrics[metricIndex++];
			int glyphHeight = glyphMetrics[metricIndex];

			if (glyphWidth != 0 && glyphHeight != 0) {
				int dataOffset = pixelOffsets[glyph];
				// Each row is one pixel wider and there is one extra row, which leaves room for
				// the shadow offset down and right; the row stride is glyphWidth + 1, hence the
				// extra ++dstIndex after each row.
				int[] argb = new int[(glyphWidth + 1) * (glyphHeight + 1)];
				int srcIndex = 0;
				int dstIndex = 0;
				int row = glyphHeight;

				while (--row >= 0) {
					int column = glyphWidth;

					while (--column >= 0) {
						// The byte's low eight bits become the alpha; the sign bits shift out.
						int alphaPixel = pixelData[dataOffset + srcIndex++] << 24;

						if (blend) {
							// dst may already hold the black shadow written from the pixel up and
							// to the left, so the glyph pixel is blended over it; e.g. both at
							// alpha 255 give outA 255 + 255 - 255 = 255 and colour (0 + c * 255) /
							// 255 = c.
							int dst = argb[dstIndex];
							int src = alphaPixel | color;
							int dstPixel = dst;
							int dstA = dst >>> 24;
							int dstR = dstPixel >> 16 & 255;
							int dstG = dstPixel >> 8 & 255;
							int dstB = dstPixel & 255;
							int srcA = src >>> 24;
							int srcR = src >> 16 & 255;
							int srcG = src >> 8 & 255;
							int srcB = src & 255;
							int outA = dstA + srcA - dstA * srcA / 255;
							int outR = outA == 0 ? 0 : (dstR * dstA + srcR * srcA) / outA;

							if (outR > 255) {
								outR = 255;
							}

							int outG = outA == 0 ? 0 : (dstG * dstA + srcG * srcA) / outA;

							if (outG > 255) {
								outG = 255;
							}

							int outB = outA == 0 ? 0 : (dstB * dstA + srcB * srcA) / outA;

							if (outB > 255) {
								outB = 255;
							}

							argb[dstIndex] = outA << 24 | outR << 16 | outG << 8 | outB;
							// shadow pixel one row down and one column right
							argb[dstIndex + glyphWidth + 2] = alphaPixel;
						} else {
							// Without blending, the pixel is plain white at the glyph's alpha and
							// no shadow is written.
							argb[dstIndex] = alphaPixel | 16777215;
						}

						++dstIndex;
					}

					++dstIndex;
				}

				byte[] png = encodePng(argb, glyphWidth + 1, true);
				this.glyphImages[glyph] = Image.createImage(png, 0, png.length);
			}
		}

		// binary search for '?', used for characters missing from the font
		int high;
		int low = 0;
		high = this.charMap.length - 1;
		int mid = (high + low) / 2;

		if (this.charMap[high] == '?') {
			mid = high;
		} else if (this.charMap[0] == '?') {
			mid = 0;
		} else {
			while (high - low > 1) {
				if (this.charMap[mid] > '?') {
					high = mid;
				} else if (this.charMap[mid] < '?') {
					low = mid;
				} else {
					break;
				}

				mid = (high + low) / 2;
			}

			// If '?' is not in charMap, glyph 1 becomes the fallback.
			if (this.charMap[mid] != '?') {
				mid = 1;
			}
		}

		this.fallbackIndex = mid;
		this.measureWidth("0");
		// renderLabel always makes images lineHeight tall, so textHeight ends up equal to
		// lineHeight.
		this.textHeight = this.renderLabel("W", 0, 0, 20).getHeight();
	}

	/**
	 * Takes the last '0' in charMap and the nine entries after it as the digits, so they must
	 * follow each other. Each digit's advance becomes the widest digit advance, and its x offset
	 * centres it, e.g. widest 8 and width 5 give offset (8 - 5) / 2 = 1. The last '-' gets the
	 * same treatment, with 0 as the widest advance when there is no '0'.
	 */
	private void computeMetrics() {
		int index = this.charMap.length;

		while (--index >= 0 && this.charMap[index] != '0') {
			;
		}

		byte maxAdvance = 0;

		if (index >= 0) {
			// the ten digits share the widest digit's advance
			int digit = index + 10;

			while (--digit >= index) {
				if (maxAdvance < this.glyphMetrics[digit * 5 + 4]) {
					maxAdvance = this.glyphMetrics[digit * 5 + 4];
				}
			}

			digit = index + 10;

			while (--digit >= index) {
				this.glyphMetrics[digit * 5 + 3] = (byte) ((maxAdvance - this.glyphMetrics[digit * 5]) / 2);
				this.glyphMetrics[digit * 5 + 4] = maxAdvance;
			}
		}

		index = this.charMap.length;

		while (--index >= 0) {
			if (this.charMap[index] == '-') {
				this.glyphMetrics[index * 5 + 3] = (byte) ((maxAdvance - this.glyphMetrics[index * 5]) / 2);
				this.glyphMetrics[index * 5 + 4] = maxAdvance;
				break;
			}
		}

	}

	public final int getTextHeight() {
		return this.textHeight;
	}

	private static BitmapFont readFont(int lineHeight, DataInputStream in, int letterSpacing, boolean blend, int ascent, int color) throws IOException {
		char[] chars = null;
		// Stream layout: a short glyph count, that many chars, five metric bytes per glyph, then
		// width * height alpha bytes for each glyph in order.
		chars = new char[in.readShort()];

		for (int i = 0; i < chars.length; ++i) {
			chars[i] = in.readChar();
		}

		byte[] metrics = null;
		metrics = new byte[5 * chars.length];
		in.readFully(metrics);
		int dataLength = 0;
		int[] offsets = new int[chars.length];
		int index = 0;

		while (index < chars.length) {
			int pos = index++ * 5;
			// offsets holds each glyph's start in the pixel data, e.g. glyphs of 3x5 and 4x6 start
			// at 0 and 15 and need 39 bytes in all.
			offsets[index - 1] = dataLength;
			byte glyphWidth;
			dataLength += (glyphWidth = metrics[pos++]) * metrics[pos++];
			++pos;
			byte offsetX = metrics[pos];
			++pos;
			// advance includes the glyph width and its x offset
			metrics[pos] += glyphWidth + offsetX;
		}

		byte[] data = new byte[dataLength];
		in.read(data);
		return new BitmapFont(lineHeight, chars, metrics, offsets, data, letterSpacing, true, ascent, color);
	}

	/**
	 * Draws the label onto a black mutable image lineHeight pixels tall, reads the pixels back and
	 * makes opaque black transparent, which gives an alpha image; returns null for a null or empty
	 * label.
	 */
	private Image renderLabel(String label, int x, int y, int anchor) {
		if (label == null || label.length() <= 0)
			return null;

		int[] glyphs = this.toGlyphIndices(label);
		int[] pixels = new int[glyphs[0] * this.lineHeight];
		Image image = Image.createImage(glyphs[0], this.lineHeight);

		{
			Graphics g;
			(g = image.getGraphics()).setColor(0);
			g.fillRect(0, 0, glyphs[0], this.lineHeight);
			this.drawGlyphs(g, glyphs, x, y + this.ascent);
		}

		image.getRGB(pixels, 0, glyphs[0], 0, 0, glyphs[0], this.lineHeight);

		// opaque black background becomes transparent
		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i] == -16777216) {
				pixels[i] = 0;
			}
		}

		return Image.createRGBImage(pixels, glyphs[0], this.lineHeight, true);
	}

	private void drawGlyphs(Graphics g, int[] glyphs, int x, int y) {
		int count = glyphs.length - 1;
		int penX = x;

		int glyph;

		for (int i = 0; i < count; ++i) {
			// glyph * 4 + glyph is the offset of the glyph's five metric bytes.
			int metricIndex = (glyph = glyphs[i + 1]) << 2;
			metricIndex += glyph;

			if (this.glyphImages[glyph] != null) {
				// Anchor 20 places the image by its top-left corner.
				g.drawImage(this.glyphImages[glyph], penX + this.glyphMetrics[metricIndex + 3], y + this.glyphMetrics[metricIndex + 2], 20);
			}

			penX += this.glyphMetrics[metricIndex + 4] - this.letterSpacing;
		}

	}

	/**
	 * Slot 0 holds the total width and slots 1 to length the glyph indices; returns null for an
	 * empty label. The total adds advance minus letterSpacing for each glyph, plus letterSpacing
	 * once when it isn't negative, e.g. advances 5 and 6 with spacing -2 give 7 + 8 = 15.
	 */
	private int[] toGlyphIndices(String label) {
		int length;

		if ((length = label.length()) == 0)
			return null;

		int[] intArray = new int[length + 1];
		int totalWidth = 0;
		int i = 0;

		while (i < length) {
			char ch = label.charAt(i);
			int low = 0;
			int high = this.charMap.length - 1;
			int mid = (high + low) / 2;

			if (this.charMap[high] == ch) {
				mid = high;
			} else if (this.charMap[0] == ch) {
				mid = 0;
			} else {
				// Both ends are checked first; the search then narrows while more than one slot
				// separates low and high, and a miss falls back to fallbackIndex.
				while (high - low > 1) {
					if (this.charMap[mid] > ch) {
						high = mid;
					} else if (this.charMap[mid] < ch) {
						low = mid;
					} else {
						break;
					}

					mid = (high + low) / 2;
				}

				if (this.charMap[mid] != ch) {
					mid = this.fallbackIndex;
				}
			}

			intArray[i + 1] = mid;
			totalWidth += this.glyphMetrics[mid * 5 + 4] - this.letterSpacing;
			++i;
		}

		intArray[0] = totalWidth + (this.letterSpacing < 0 ? 0 : this.letterSpacing);
		return intArray;
	}

	/**
	 * Sums widths as toGlyphIndices does, over the first count characters, without building an
	 * index array.
	 */
	private int measureRange(String text, int start, int count) {
		int width = 0;
		int i = 0;

		while (i < count) {
			char ch = text.charAt(i);
			int low = 0;
			int high = this.charMap.length - 1;
			int mid = (high + low) / 2;

			if (this.charMap[high] == ch) {
				mid = high;
			} else if (this.charMap[0] == ch) {
				mid = 0;
			} else {
				while (high - low > 1) {
					if (this.charMap[mid] > ch) {
						high = mid;
					} else if (this.charMap[mid] < ch) {
						low = mid;
					} else {
						break;
					}

					mid = (high + low) / 2;
				}

				if (this.charMap[mid] != ch) {
					mid = this.fallbackIndex;
				}
			}

			width += this.glyphMetrics[mid * 5 + 4] - this.letterSpacing;
			++i;
		}

		return width + (this.letterSpacing < 0 ? 0 : this.letterSpacing);
	}

	private String truncateText(String label, int start, int count, int maxWidth) {
		String result = "";
		int width = 0;
		int i = 0;

		while (i < count) {
			// A character is added only while the width before it is below maxWidth, so the last
			// one can overshoot; e.g. advances of 4 with spacing -2 add 6 each, so a limit of 10
			// keeps two characters at width 12.
			if (width < maxWidth) {
				char ch = label.charAt(i);
				int low = 0;
				int high = this.charMap.length - 1;
				int mid = (high + low) / 2;

				if (this.charMap[high] == ch) {
					mid = high;
				} else if (this.charMap[0] == ch) {
					mid = 0;
				} else {
					while (high - low > 1) {
						if (this.charMap[mid] > ch) {
							high = mid;
						} else if (this.charMap[mid] < ch) {
							low = mid;
						} else {
							break;
						}

						mid = (high + low) / 2;
					}

					if (this.charMap[mid] != ch) {
						mid = this.fallbackIndex;
					}
				}

				width += this.glyphMetrics[mid * 5 + 4] - this.letterSpacing;
				result = new StringBuffer().append(result).append(label.charAt(i)).toString();
			}

			++i;
		}

		return result;
	}

	// builds an RGBA PNG with uncompressed (stored) zlib blocks
	private static byte[] encodePng(int[] pixels, int width, boolean alpha) {
		int pixelIndex = 0;
		int height = pixels.length / width;
		int maxRows = '\uffff' / ((width << 2) + 1);
		int blockCount = (height - 1) / maxRows + 1;
		// Adds 5 header bytes per block, plus 6 for the zlib header and checksum.
		int dataLength = height * ((width << 2) + 1) + blockCount * 5 + 6;
		// The extra 57 bytes cover the signature, the IHDR chunk, the IDAT length, type and CRC,
		// and the closing IEND chunk.
		byte[] png = new byte[dataLength + 12 + 17 + 28];
		System.arraycopy(pngHeader, 0, png, 0, 16);
		png[16] = (byte) (width >> 24);
		png[17] = (byte) (width >> 16);
		png[18] = (byte) (width >> 8);
		png[19] = (byte) width;
		png[20] = (byte) (height >> 24);
		png[21] = (byte) (height >> 16);
		png[22] = (byte) (height >> 8);
		png[23] = (byte) height;
		// Bit depth 8 and colour type 6 (RGBA); compression, filter and interlace are 0.
		png[24] = 8;
		png[25] = 6;
		png[26] = 0;
		png[27] = 0;
		png[28] = 0;
		// CRC over IHDR's type and data (bytes 12 to 28), written at 29, so pos becomes 33.
		int pos = appendCrc(png, 12, 29);
		png[pos++] = (byte) (dataLength >> 24);
		png[pos++] = (byte) (dataLength >> 16);
		png[pos++] = (byte) (dataLength >> 8);
		png[pos++] = (byte) dataLength;
		int chunkStart = pos++;
		png[chunkStart] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		png[pos++] = 120;
		png[pos++] = 1;
		int adlerA = 1;
		int adlerB = 0;

		while (--blockCount >= 0) {
			// Only the last block gets the final flag; LEN is written little-endian, followed by
			// its ones' complement.
			png[pos++] = (byte) (blockCount == 0 ? 1 : 0);
			int rowsInBlock;
			int blockLen = (rowsInBlock = height > maxRows ? maxRows : height) * ((width << 2) + 1);
			height -= rowsInBlock;
			png[pos++] = (byte) blockLen;
			png[pos++] = (byte) (blockLen >> 8);
			png[pos++] = (byte) ~blockLen;
			png[pos++] = (byte) (~blockLen >> 8);

			while (--rowsInBlock >= 0) {
				// filter type byte stays 0
				pos++;
				int column = width;

				while (--column >= 0) {
					int pixel = pixels[pixelIndex++];
					// ARGB ints are written in R, G, B, A byte order.
					png[pos++] = (byte) (pixel >> 16);
					png[pos++] = (byte) (pixel >> 8);
					png[pos++] = (byte) pixel;
					png[pos++] = (byte) (pixel >> 24);
				}
			}

			// Adds this block's row bytes, but not its header, to the two running sums that form
			// the zlib checksum.
			while (blockLen > 0) {
				adlerA = (adlerA + (png[pos - blockLen--] & 255)) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
			}
		}

		png[pos++] = (byte) (adlerB >> 8);
		png[pos++] = (byte) adlerB;
		png[pos++] = (byte) (adlerA >> 8);
		png[pos++] = (byte) adlerA;
		// The CRC covers the IDAT type and data; the closing chunk is copied right after it.
		int end = appendCrc(png, chunkStart, pos);
		System.arraycopy(pngHeader, 16, png, end, 12);
		return png;
	}

	/**
	 * Writes the CRC of buffer[start, end) big-endian at end and returns end + 4, the next free
	 * position.
	 */
	private static int appendCrc(byte[] buffer, int start, int end) {
		int length = end - start;
		int pos = start;
		int crc = -1;

		while (--length >= 0) {
			crc = crcTable[(crc ^ buffer[pos++]) & 255] ^ crc >>> 8;
		}

		pos = ~crc;
		buffer[end++] = (byte) (pos >> 24);
		buffer[end++] = (byte) (pos >> 16);
		buffer[end++] = (byte) (pos >> 8);
		buffer[end++] = (byte) pos;
		return end;
	}
}
