import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack into src/main/resources:
 * <ul>
 * <li>/header and /d0, read by ResourceTable: the prefix table and one data file of records;
 * <li>/adc, read by SyncClient.load: high-score server URL (node 0) and app id (node 1).
 * </ul>
 * Inputs: pack/texts.txt, pack/images.txt and LevelData.records (ids 274-437); the two fonts and
 * the 32 sounds are generated here. Run from the project folder:
 * <pre>javac -d /tmp/pack pack/*.java && java -cp /tmp/pack PackMaker</pre>
 */
public class PackMaker {
    /** Ids 0..PREFIXES-1 are ResourceTable prefixes; every id gets one, used or not. */
    static final int PREFIXES = 470;
    /** Dimension 0 = language, in Config.languageCodes order: en fr it de es pt tr. */
    static final int LANGUAGES = 7;

    // Prefix entries of /header: flags (bit 0 type follows, bit 1 dimension list follows,
    // bit 2 one slot per combination), then the type and the dimension list.
    static final byte[] TEXT_PREFIX = {7, 5, 1, 0}; // type 5 (UTF-8 text), one slot per language
    static final byte[] IMAGE_PREFIX = {1, 1};      // type 1 (PNG), one slot
    static final byte[] RAW_PREFIX = {0};           // no type: bytes as they are, one slot

    static final int FONT_HEADER = 110, FONT_BODY = 111; // BitmapFont, line heights 20 and 18
    static final int FIRST_SOUND = 438, SOUNDS = 32;      // MIDI, App.initSounds
    static final Set<Integer> MUSIC = Set.of(0, 21, 23, 28); // looped by App.playSound
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    static final String SERVER_URL = "http://localhost:8765/hiscore", APP_ID = "mazechase";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path in = Paths.get("pack"), out = Paths.get("src/main/resources");

        Map<Integer, String[]> texts = readTexts(in.resolve("texts.txt"));
        Map<Integer, byte[]> images = readImages(in.resolve("images.txt"));
        Map<Integer, byte[]> raw = new TreeMap<>();
        String chars = fontChars(texts);
        raw.put(FONT_HEADER, font("DejaVuSans-Bold.ttf", 15, 20, chars));
        raw.put(FONT_BODY, font("DejaVuSans.ttf", 13, 18, chars));
        for (int i = 0; i < SOUNDS; i++) {
            raw.put(FIRST_SOUND + i, sound(i));
        }
        Map<Integer, byte[]> levels = new TreeMap<>();
        LevelData.records(levels);
        raw.putAll(levels);

        // Every id belongs to at most one source.
        Set<Integer> seen = new TreeSet<>();
        for (Map<Integer, ?> source : List.of(texts, images, raw)) {
            for (int id : source.keySet()) {
                if (id < 0 || id >= PREFIXES || !seen.add(id)) {
                    throw new IllegalArgumentException("id " + id + " out of range or given twice");
                }
            }
        }
        require(texts.get(205)[0].contains("#MIDlet-Version#"), "text 205 needs #MIDlet-Version#");
        for (int id : new int[] {154, 155}) {
            for (String s : texts.get(id)) {
                require(s.length() > 4, "text " + id + " loses its last 4 characters");
            }
        }

        Files.createDirectories(out);
        writePack(out, texts, images, raw);
        Files.write(out.resolve("adc"), adc());
        System.out.printf("%d texts, %d images, %d raw records, %d font glyphs -> %s%n",
                texts.size(), images.size(), raw.size(), chars.length(), out);
    }

    /** /header: P, S, dimensions; one entry per prefix; the file list. /d0: S records. */
    static void writePack(Path out, Map<Integer, String[]> texts, Map<Integer, byte[]> images,
            Map<Integer, byte[]> raw) throws IOException {
        ByteArrayOutputStream prefixes = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(dataBytes);
        int slots = 0;
        // Slots follow prefix order; a text's slots follow language order.
        for (int id = 0; id < PREFIXES; id++) {
            if (texts.containsKey(id)) {
                prefixes.write(TEXT_PREFIX);
                for (String text : texts.get(id)) {
                    record(data, text.getBytes(StandardCharsets.UTF_8));
                    slots++;
                }
            } else if (images.containsKey(id)) {
                prefixes.write(IMAGE_PREFIX);
                record(data, images.get(id));
                slots++;
            } else {
                prefixes.write(RAW_PREFIX);
                record(data, raw.getOrDefault(id, new byte[0])); // unused ids: zero-length
                slots++;
            }
        }
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        header.writeInt(PREFIXES);
        header.writeInt(slots);
        header.writeByte(1);          // one dimension ...
        header.writeByte(LANGUAGES);  // ... with seven values
        header.write(prefixes.toByteArray());
        header.writeShort(1);         // one data file ...
        header.writeUTF("/d0");
        header.writeInt(slots);       // ... holding every slot
        Files.write(out.resolve("header"), headerBytes.toByteArray());
        Files.write(out.resolve("d0"), dataBytes.toByteArray());
    }

    static void record(DataOutputStream data, byte[] bytes) throws IOException {
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    // ---- texts ----

    static Map<Integer, String[]> readTexts(Path file) throws IOException {
        Map<Integer, String[]> texts = new TreeMap<>();
        for (String line : contentLines(file)) {
            String[] f = line.split("\\|", -1);
            require(f.length == 2 || f.length == LANGUAGES + 1, "expected 1 or 7 texts: " + line);
            String[] perLanguage = new String[LANGUAGES];
            for (int lang = 0; lang < LANGUAGES; lang++) {
                perLanguage[lang] = f[f.length == 2 ? 1 : lang + 1].trim().replace("\\n", "\n");
            }
            require(texts.put(Integer.parseInt(f[0].trim()), perLanguage) == null, "twice: " + line);
        }
        return texts;
    }

    /** Every character the texts use, plus printable ASCII (digits, '?', space, punctuation). */
    static String fontChars(Map<Integer, String[]> texts) {
        TreeSet<Character> set = new TreeSet<>();
        for (char c = ' '; c <= '~'; c++) {
            set.add(c);
        }
        for (String[] perLanguage : texts.values()) {
            for (String text : perLanguage) {
                for (char c : text.toCharArray()) {
                    if (c != '\n') {
                        set.add(c);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        set.forEach(sb::append);
        return sb.toString();
    }

    // ---- images ----

    /**
     * "id width height colour[,colour...] [WxH [glyphs]]" -> PNG. With glyphs, frame n shows
     * character n of them ('_' none) in its colour on a transparent frame, unshaded.
     */
    static Map<Integer, byte[]> readImages(Path file) throws Exception {
        Map<Integer, byte[]> images = new TreeMap<>();
        for (String line : contentLines(file)) {
            String[] f = line.trim().split("\\s+");
            require(f.length >= 4 && f.length <= 6, "expected id width height colour [WxH [glyphs]]: " + line);
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
            String[] frame = (f.length >= 5 ? f[4] : w + "x" + h).split("x");
            int fw = Integer.parseInt(frame[0]), fh = Integer.parseInt(frame[1]);
            require(w % fw == 0 && h % fh == 0, "frames must tile the image: " + line);
            String[] colours = f[3].split(",");
            int frames = (w / fw) * (h / fh);
            String glyphs = f.length == 6 ? f[5] : null;
            require(glyphs == null || glyphs.length() == frames, "one glyph per frame: " + line);
            require(colours.length == 1 || colours.length == frames, "one colour or one per frame: " + line);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int n = 0; n < frames; n++) {
                int argb = (int) Long.parseLong(colours[colours.length == 1 ? 0 : n], 16);
                if (colours.length == 1 && glyphs == null) {
                    argb = shade(argb, n);
                }
                int x0 = n % (w / fw) * fw, y0 = n / (w / fw) * fh; // frames go row by row
                if (glyphs != null) {
                    glyph(img, glyphs.charAt(n), x0, y0, fw, fh, argb);
                    continue;
                }
                for (int y = y0; y < y0 + fh; y++) {
                    for (int x = x0; x < x0 + fw; x++) {
                        img.setRGB(x, y, argb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            require(images.put(Integer.parseInt(f[0]), png.toByteArray()) == null, "twice: " + line);
        }
        return images;
    }

    /** Draws one character centred in the frame, from the header font. */
    static void glyph(BufferedImage img, char c, int x0, int y0, int fw, int fh, int argb) throws Exception {
        if (c == '_') {
            return;
        }
        Graphics2D g = img.createGraphics();
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont((float) fh));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(argb, true));
        g.setClip(x0, y0, fw, fh);
        FontMetrics m = g.getFontMetrics();
        g.drawString(String.valueOf(c), x0 + (fw - m.charWidth(c)) / 2, y0 + (fh + m.getAscent() - m.getDescent()) / 2);
        g.dispose();
    }

    /** Frame n darkened a little (cycle of 4), so Sprite animation is visible. */
    static int shade(int argb, int n) {
        int percent = 100 - 12 * (n % 4);
        int r = (argb >> 16 & 255) * percent / 100, g = (argb >> 8 & 255) * percent / 100;
        int b = (argb & 255) * percent / 100;
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ---- fonts (BitmapFont) ----

    /**
     * s16 N, N ascending chars, N x 5 s8 metrics (width, height, y offset from the line top,
     * x offset, extra advance), then width*height alpha bytes per glyph. BitmapFont adds width +
     * x offset to the extra advance and steps 2 px more per glyph (letter spacing -2); the extra
     * below makes each step the font's advance + 1 (room for the 1 px shadow BitmapFont adds).
     * Glyph 0 (space) gets its advance from glyph 1 in BitmapFont.
     */
    static byte[] font(String ttf, int size, int lineHeight, String chars) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + ttf)).deriveFont((float) size);
        int canvas = size * 3, pen = size; // pen at (size, 2 * size) on a scratch canvas
        ByteArrayOutputStream metricBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outBytes);
        out.writeShort(chars.length());
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = scratch.getFontMetrics(font);
        int baseline = lineHeight - fm.getDescent() - 1; // descent and the 1 px shadow fit below it
        for (char c : chars.toCharArray()) {
            out.writeChar(c);
            BufferedImage img = new BufferedImage(canvas, canvas, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), pen, 2 * pen);
            g.dispose();
            int advance = fm.charWidth(c);
            // Ink bounds
            int x0 = canvas, y0 = canvas, x1 = -1, y1 = -1;
            for (int y = 0; y < canvas; y++) {
                for (int x = 0; x < canvas; x++) {
                    if (img.getRGB(x, y) >>> 24 != 0) {
                        x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                        y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
                }
            }
            int w = 0, h = 0, xOffset = 0, yOffset = 0;
            if (x1 >= 0) {
                w = x1 - x0 + 1;
                h = y1 - y0 + 1;
                xOffset = x0 - pen;
                yOffset = baseline + y0 - 2 * pen;
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        alpha.write(img.getRGB(x, y) >>> 24);
                    }
                }
            }
            int extra = advance - 1 - w - xOffset;
            for (int v : new int[] {w, h, yOffset, xOffset, extra}) {
                require(v >= -128 && v <= 127, "glyph metric out of byte range: " + c);
                metricBytes.write(v);
            }
        }
        out.write(metricBytes.toByteArray());
        out.write(alpha.toByteArray());
        return outBytes.toByteArray();
    }

    // ---- sounds: type 0 MIDI, one track, 96 ticks per quarter, 120 bpm ----

    static final int[][] MELODIES = {
        {72, 76, 79, 76, 77, 81, 79, 76, 74, 77, 76, 72, 74, 71, 72, 72}, // sound 0: menu theme
        {67, 69, 71, 72, 71, 69, 67, 64, 65, 67, 69, 67, 65, 64, 62, 60}, // sound 21
        {60, 64, 67, 72, 67, 64, 60, 55, 57, 60, 64, 69, 64, 60, 57, 53}, // sound 23
        {76, 74, 72, 71, 72, 74, 76, 79, 77, 76, 74, 72, 71, 72, 74, 72}, // sound 28
    };

    static byte[] sound(int id) throws IOException {
        if (MUSIC.contains(id)) {
            return midi(MELODIES[List.of(0, 21, 23, 28).indexOf(id)], 48); // eighth notes
        }
        // Effects: 2 to 4 short notes, rising or falling, starting at a pitch of their own.
        int[] notes = new int[2 + id % 3];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = 60 + id * 7 % 24 + i * (id % 2 == 0 ? 4 : -3);
        }
        return midi(notes, 24); // sixteenth notes
    }

    static byte[] midi(int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
        track.write(new byte[] {0, (byte) 0xC0, 80});                              // program: square lead
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});            // note on now
            track.write(new byte[] {(byte) ticks, (byte) 0x80, (byte) note, 0});   // off after ticks (< 128)
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                        // end of track
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        file.writeBytes("MThd");
        file.writeInt(6);
        file.writeShort(0);  // format 0
        file.writeShort(1);  // one track
        file.writeShort(96); // ticks per quarter note
        file.writeBytes("MTrk");
        file.writeInt(track.size());
        file.write(track.toByteArray());
        return fileBytes.toByteArray();
    }

    // ---- /adc (SyncClient.readPayload framing) ----

    /**
     * Seed int, two key ints, body length, body, CRC-32 of the body. With seed 0 the keystream
     * state stays 0, so the body is stored as it is. Body records: u16 id, u16 size, bytes; here
     * node 0 and node 1, each a writeUTF string.
     */
    static byte[] adc() throws IOException {
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        String[] nodes = {SERVER_URL, APP_ID};
        for (int id = 0; id < nodes.length; id++) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            new DataOutputStream(value).writeUTF(nodes[id]);
            body.writeShort(id);
            body.writeShort(value.size());
            body.write(value.toByteArray());
        }
        CRC32 crc = new CRC32();
        crc.update(bodyBytes.toByteArray());
        ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(frameBytes);
        frame.writeInt(0);
        frame.writeInt(125);
        frame.writeInt(2796203);
        frame.writeInt(bodyBytes.size());
        frame.write(bodyBytes.toByteArray());
        frame.writeInt((int) crc.getValue());
        return frameBytes.toByteArray();
    }

    // ---- helpers ----

    /** Lines that are neither blank nor comments. */
    static List<String> contentLines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
