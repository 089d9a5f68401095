/**
 * Shared constant tables: language codes with their text ids and paired values; text ids for the
 * sound, vibration and save options, each with a count taken from its array length; and numeric
 * tables of tile types, coordinate pairs and seven-value zone rows.
 */
public interface Config {
	static final String[] languageCodes = { "en", "fr", "it", "de", "es", "pt", "tr" };
	/**
	 * languageTextIds and stateTimes pair by index. languageCount follows languageTextIds, so both
	 * arrays need the same length.
	 */
	static final int[] languageTextIds = { 113, 115, 117, 114, 116, 118, 119 };
	static final int[] stateTimes = { 57, 60, 63, 66, 69, 72, 75 };
	/**
	 * Written as one-based numbers minus one, giving 2 and 6.
	 */
	static final int[] altFontRows = { 3 - 1, 7 - 1 };// 2, 6
	static final int languageCount = languageTextIds.length;
	static final int[] soundOptionTextIds = { 132, 131, 130 };
	static final int[] vibrationOptionTextIds = { 134, 133 };
	static final int[] saveFlagTextIds = { 170, 169 };
	static final int[] saveModeTextIds = { 172 };
	/**
	 * Each count follows its array, so adding an id updates the count.
	 */
	static final int soundOptionCount = soundOptionTextIds.length;
	static final int vibrationOptionCount = vibrationOptionTextIds.length;
	static final int saveModeCount = saveModeTextIds.length;
	static final byte[] tileTypes = { 7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3, 8, 1, 0, 0, 0, -1 };
	static final short[][] anchors = { { 188, 218 }, { 182, 186 }, { 110, 104 }, { 47, 248 }, { 94, 217 } };
	static final short[][] zones = {
		{ 80, 75, 160, 104, 1, -1, 1 },
		{ 80, 285, 160, 315, 1, -2, 6 },
		{ 5, 140, 85, 220, 0, -3, 2 },
		{ 155, 140, 235, 220, 0, -4, 5 },
		{ 5, 0, 85, 80, 0, -3, 2 },
		{ 155, 0, 235, 80, 0, -4, 5 },
		{ 80, 5, 160, 55, 0, -1, 1 },
		{ 80, 224, 160, 274, 0, -2, 6 },
		{ 204, 284, 240, 320, 0, -7, 8 }
	};

}
