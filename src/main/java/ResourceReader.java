/*
 * Loads game data blobs through ResourceTable, each with the same steps: request a slot's bytes
 * with setFlag, let loadPending read them, and usually mark the slot with addFlag so that a later
 * loadPending frees the table's copy. readLevels decodes a level list into a cyclic table of
 * 7-byte records and copies it, with its leading values, onto the game object. loadItems fills an
 * ImageResource with two counted byte arrays. loadWalls and loadPaths pick one of two id ranges by
 * side and leave the bytes cached. Errors are printed or ignored, not thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ResourceReader {
   private byte[] levelData;
   private byte leftMazeId;
   private byte leftItemsId;
   private byte rightMazeId;
   private byte rightItemsId;
   private byte leftByte1;
   private byte rightByte1;
   private byte leftByte0;
   private byte rightByte0;
   int levelCount;

   /**
    * getData runs after addFlag but before any further loadPending, so the bytes are still
    * present; addFlag only schedules their release at the next loadPending. If loading throws, the
    * trace is printed and whatever the slot holds, possibly null, is returned.
    */
   static byte[] loadBytes(int resourceId) {
      try {
         ResourceTable.setFlag(resourceId, 1);
         ResourceTable.loadPending();
         ResourceTable.addFlag(resourceId, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return ResourceTable.getData(resourceId);
   }

   final void readLevels(int index, SnakeGame game) {
      try {
         ResourceTable.setFlag(index + 274, 1);
         ResourceTable.loadPending();
         // The stream holds its own reference to the array, so it keeps reading after addFlag and
         // the next loadPending drop the table's reference.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceTable.getData(index + 274)));
         ResourceTable.addFlag(index + 274, 1);
         ResourceTable.loadPending();
         int count = 0;
         // The count is little-endian, assembled byte by byte, whereas every entry below comes
         // from readInt, which is big-endian.
         count |= in.readUnsignedByte();
         count |= in.readUnsignedByte() << 8;
         count |= in.readUnsignedByte() << 16;
         count |= in.readUnsignedByte() << 24;
         // With count 0 or 1 nothing after the count is read, and the level fields keep their
         // previous values.
         if ((this.levelCount = count) > 1) {
            // Two sides of count records each, 7 bytes per record, so count 3 gives 42 bytes; each
            // side consumes count ints.
            this.levelData = new byte[(count << 1) * 7];
            int value = in.readInt();
            byte byte3 = (byte)(value >> 24 & 255);
            byte byte2 = (byte)(value >> 16 & 255);
            byte byte1 = (byte)(value >> 8 & 255);
            byte byte0 = (byte)(value & 255);
            this.leftMazeId = byte3;
            this.leftItemsId = byte2;
            this.leftByte1 = byte1;
            this.leftByte0 = byte0;
            int pos = 0;

            // Record i holds the top two bytes of int i, the side flag (1 on this side), then all
            // four bytes of int i+1.
            for(int i = 0; i < count - 1; ++i) {
               byte prev3 = byte3;
               byte prev2 = byte2;
               value = in.readInt();
               byte3 = (byte)(value >> 24 & 255);
               byte2 = (byte)(value >> 16 & 255);
               byte1 = (byte)(value >> 8 & 255);
               byte0 = (byte)(value & 255);
               this.levelData[pos] = prev3;
               this.levelData[pos + 1] = prev2;
               this.levelData[pos + 2] = 1;
               this.levelData[pos + 3] = byte3;
               this.levelData[pos + 4] = byte2;
               this.levelData[pos + 5] = byte1;
               this.levelData[pos + 6] = byte0;
               pos += 7;
            }

            // The closing record wraps round to the start: the last int's top two bytes, the flag,
            // the first int's top three bytes and the last int's low byte. With count 2 and ints
            // A, B the left side is A3 A2 1 B3 B2 B1 B0, then B3 B2 1 A3 A2 A1 B0.
            this.levelData[pos] = byte3;
            this.levelData[pos + 1] = byte2;
            this.levelData[pos + 2] = 1;
            this.levelData[pos + 3] = this.leftMazeId;
            this.levelData[pos + 4] = this.leftItemsId;
            this.levelData[pos + 5] = this.leftByte1;
            this.levelData[pos + 6] = byte0;
            pos += 7;
            value = in.readInt();
            byte3 = (byte)(value >> 24 & 255);
            byte2 = (byte)(value >> 16 & 255);
            byte1 = (byte)(value >> 8 & 255);
            byte0 = (byte)(value & 255);
            // The right side starts at the int after the left side's count ints, uses flag 0 and
            // otherwise has the same layout.
            this.rightMazeId = byte3;
            this.rightItemsId = byte2;
            this.rightByte1 = byte1;
            this.rightByte0 = byte0;

            for(int i = 0; i < count - 1; ++i) {
               byte prev3 = byte3;
               byte prev2 = byte2;
               value = in.readInt();
               byte3 = (byte)(value >> 24 & 255);
               byte2 = (byte)(value >> 16 & 255);
               byte1 = (byte)(value >> 8 & 255);
               byte0 = (byte)(value & 255);
               this.levelData[pos] = prev3;
               this.levelData[pos + 1] = prev2;
               this.levelData[pos + 2] = 0;
               this.levelData[pos + 3] = byte3;
               this.levelData[pos + 4] = byte2;
               this.levelData[pos + 5] = byte1;
               this.levelData[pos + 6] = byte0;
               pos += 7;
            }

            this.levelData[pos] = byte3;
            this.levelData[pos + 1] = byte2;
            this.levelData[pos + 2] = 0;
            this.levelData[pos + 3] = this.rightMazeId;
            this.levelData[pos + 4] = this.rightItemsId;
            this.levelData[pos + 5] = this.rightByte1;
            this.levelData[pos + 6] = byte0;
         }

         in.close();
         // Reached only if every read succeeded; an exception leaves the game's fields untouched.
         game.levelData = this.levelData;
         game.leftMazeId = this.leftMazeId;
         game.leftItemsId = this.leftItemsId;
         game.rightMazeId = this.rightMazeId;
         game.rightItemsId = this.rightItemsId;
         game.rightLevelIndex = this.levelCount;
         game.leftLevelIndex = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Slot ids are itemsId + 279, so itemsId counts from 1.
    */
   static void loadItems(int itemsId, int n, int w, ImageResource items) {
      try {
         ResourceTable.setFlag(itemsId + 280 - 1, 1);
         ResourceTable.loadPending();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceTable.getData(itemsId + 280 - 1)));
         ResourceTable.addFlag(itemsId + 280 - 1, 1);
         ResourceTable.loadPending();
         int length;
         // Counts 2-byte entries; a zero count leaves pellets null.
         items.pelletCount = (short)in.readUnsignedByte();
         if (items.pelletCount != 0) {
            items.pellets = new byte[items.pelletCount * 2];
            length = items.pelletCount * 2;
            in.read(items.pellets, 0, length);
         } else {
            items.pellets = null;
         }

         items.powerPillCount = 0;
         // The first count is one byte (up to 255 entries), this one two bytes little-endian (up
         // to 65535), each entry 2 bytes.
         items.powerPillCount |= in.readUnsignedByte();
         items.powerPillCount |= in.readUnsignedByte() << 8;
         if (items.powerPillCount != 0) {
            items.powerPills = new byte[items.powerPillCount * 2];
            length = items.powerPillCount * 2;
            in.read(items.powerPills, 0, length);
         } else {
            items.powerPills = null;
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Left ids start at mazeId + 412 and right ids at mazeId + 425, 13 apart; mazeId 2 gives 414 or
    * 427. No addFlag follows, so the bytes stay in the table across later loadPending calls.
    * Failures are ignored and getData returns whatever the slot holds.
    */
   static byte[] loadWalls(int mazeId, boolean leftHalf) {
      int id = mazeId + 412;
      if (!leftHalf) {
         id = mazeId + 425;
      }

      try {
         ResourceTable.setFlag(id, 1);
         ResourceTable.loadPending();
      } catch (Exception e) {
      }

      return ResourceTable.getData(id);
   }

   /**
    * Same scheme as loadWalls, with bases 386 for the left side and 399 for the right.
    */
   static byte[] loadPaths(int mazeId, boolean leftHalf) {
      int id = mazeId + 386;
      if (!leftHalf) {
         id = mazeId + 399;
      }

      try {
         ResourceTable.setFlag(id, 1);
         ResourceTable.loadPending();
      } catch (Exception e) {
      }

      return ResourceTable.getData(id);
   }
}
