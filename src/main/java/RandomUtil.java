/**
 * Supplies a clock-seeded pseudo-random generator, a table-driven CRC-32 and a UTF-8 decoder. The
 * static initializer seeds the generator, redrawing while the first result is negative, and fills
 * the 256-entry CRC table, so nextRandom and crc32 work once the class has loaded.
 */
public abstract class RandomUtil implements Settings {
   private static int seed;
   private static int[] crcTable = new int[256];

   public static int nextRandom(int bound) {
      if (bound < 1) {
         bound = 1;
      }

      return nextSeed() % bound;
   }

   private static int nextSeed() {
      // Multiplies by 125 modulo 2796203; Java's remainder keeps the sign, so Math.abs folds it
      // before subtracting one: seed 2 becomes 250 and returns 249.
      seed = seed * 125 % 2796203;
      return Math.abs(seed) - 1;
   }

   public static int crc32(byte[] data, int initial) {
      // The inversion on entry and exit lets an earlier result be passed as initial to continue
      // over more data; start with 0.
      int crc = ~initial;
      int index = -1;

      for(int length = data.length; ++index < length; crc = crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8) {
      }

      return ~crc;
   }

   public static final String decodeUtf8(byte[] data, int length) {
      char[] chars = new char[length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         int lead;
         if ((lead = data[i] & 255) <= 127) {
            chars[count++] = (char)lead;
         } else if (lead >> 3 == 30) {
            int second = data[i + 1] & 255 & 63;
            int third = data[i + 2] & 255 & 63;
            int fourth = data[i + 3] & 255 & 63;
            // Four-byte sequences become a surrogate pair: U+1F600 minus 0x10000 is 0xF600, giving
            // 0xD83D then 0xDE00.
            int code = ((((lead & 7) << 6 | second) << 6 | third) << 6 | fourth) - 0x10000;
            chars[count++] = (char)(0xD800 | code >> 10);
            chars[count++] = (char)(0xDC00 | code & 0x3FF);
            i += 3;
         } else if (lead >> 4 == 14) {
            int second = data[i + 1] & 255 & 63;
            int third = data[i + 2] & 255 & 63;
            chars[count++] = (char)(((lead & 15) << 6 | second) << 6 | third);
            i += 2;
         } else if (lead >> 5 == 6) {
            int second = data[i + 1] & 255 & 63;
            chars[count++] = (char)((lead & 31) << 6 | second);
            ++i;
         }
      }

      return new String(chars, 0, count);
   }

   static {
      byte[] plteTag = new byte[]{80, 76, 84, 69};

      do {
         seed = (int)System.currentTimeMillis();
      } while(nextSeed() < 0);

      // builds the CRC-32 lookup table (reflected polynomial 0xEDB88320)
      int index = 256;

      while(true) {
         --index;
         int entry;
         if ((entry = index) < 0) {
            break;
         }

         int value = entry;

         // -306674912 is 0xEDB88320 as a signed int.
         for(int bit = 8; --bit >= 0; value = (value & 1) != 0 ? -306674912 ^ value >>> 1 : value >>> 1) {
         }

         crcTable[entry] = value;
      }
   }
}
