import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ResourceReader {
   private byte[] frameData;
   private byte initialType;
   private byte prevB;
   private byte lastC;
   private byte lastD;
   private byte prevE;
   private byte lastF;
   private byte prevG;
   private byte lastH;
   int levelCount;

   /**
    * Loads the bytes, then marks them for release at the next loadPending. The array is fetched
    * before that, so the caller keeps it.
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

   final void readFrames(int index, SnakeGame game) {
      try {
         ResourceTable.setFlag(index + 274, 1);
         ResourceTable.loadPending();
         // The stream holds the array itself, so the release done by the next loadPending does not
         // affect reading.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceTable.getData(index + 274)));
         ResourceTable.addFlag(index + 274, 1);
         ResourceTable.loadPending();
         int count = 0;
         // The count is little-endian, while the records after it are big-endian ints.
         count |= in.readUnsignedByte();
         count |= in.readUnsignedByte() << 8;
         count |= in.readUnsignedByte() << 16;
         count |= in.readUnsignedByte() << 24;
         // With count 0 or 1 nothing after the count is read, and the frame fields keep their
         // previous values.
         if ((this.levelCount = count) > 1) {
            // Two passes of count records, 7 bytes each; count 3 gives 42 bytes.
            this.frameData = new byte[(count << 1) * 7];
            int value = in.readInt();
            byte byte3 = (byte)(value >> 24 & 255);
            byte byte2 = (byte)(value >> 16 & 255);
            byte byte1 = (byte)(value >> 8 & 255);
            byte byte0 = (byte)(value & 255);
            this.initialType = byte3;
            this.prevB = byte2;
            this.prevE = byte1;
            this.prevG = byte0;
            int pos = 0;

            for(int i = 0; i < count - 1; ++i) {
               byte prev3 = byte3;
               byte prev2 = byte2;
               value = in.readInt();
               byte3 = (byte)(value >> 24 & 255);
               byte2 = (byte)(value >> 16 & 255);
               byte1 = (byte)(value >> 8 & 255);
               byte0 = (byte)(value & 255);
               // Each record holds the top two bytes of the previous int, the pass flag (1 first
               // pass, 0 second), then the four bytes of the next int.
               this.frameData[pos] = prev3;
               this.frameData[pos + 1] = prev2;
               this.frameData[pos + 2] = 1;
               this.frameData[pos + 3] = byte3;
               this.frameData[pos + 4] = byte2;
               this.frameData[pos + 5] = byte1;
               this.frameData[pos + 6] = byte0;
               pos += 7;
            }

            // The last record of a pass wraps back to the first int's top three bytes.
            this.frameData[pos] = byte3;
            this.frameData[pos + 1] = byte2;
            this.frameData[pos + 2] = 1;
            this.frameData[pos + 3] = this.initialType;
            this.frameData[pos + 4] = this.prevB;
            this.frameData[pos + 5] = this.prevE;
            this.frameData[pos + 6] = byte0;
            pos += 7;
            value = in.readInt();
            byte3 = (byte)(value >> 24 & 255);
            byte2 = (byte)(value >> 16 & 255);
            byte1 = (byte)(value >> 8 & 255);
            byte0 = (byte)(value & 255);
            this.lastC = byte3;
            this.lastD = byte2;
            this.lastF = byte1;
            this.lastH = byte0;

            for(int i = 0; i < count - 1; ++i) {
               byte prev3 = byte3;
               byte prev2 = byte2;
               value = in.readInt();
               byte3 = (byte)(value >> 24 & 255);
               byte2 = (byte)(value >> 16 & 255);
               byte1 = (byte)(value >> 8 & 255);
               byte0 = (byte)(value & 255);
               this.frameData[pos] = prev3;
               this.frameData[pos + 1] = prev2;
               this.frameData[pos + 2] = 0;
               this.frameData[pos + 3] = byte3;
               this.frameData[pos + 4] = byte2;
               this.frameData[pos + 5] = byte1;
               this.frameData[pos + 6] = byte0;
               pos += 7;
            }

            this.frameData[pos] = byte3;
            this.frameData[pos + 1] = byte2;
            this.frameData[pos + 2] = 0;
            this.frameData[pos + 3] = this.lastC;
            this.frameData[pos + 4] = this.lastD;
            this.frameData[pos + 5] = this.lastF;
            this.frameData[pos + 6] = byte0;
         }

         in.close();
         game.levelData = this.frameData;
         game.leftMazeId = this.initialType;
         game.leftItemsId = this.prevB;
         game.rightMazeId = this.lastC;
         game.rightItemsId = this.lastD;
         game.rightLevelIndex = this.levelCount;
         game.leftLevelIndex = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Slot ids are r + 279, so r counts from 1.
    */
   static void loadItems(int r, int n, int w, ImageResource io) {
      try {
         ResourceTable.setFlag(r + 280 - 1, 1);
         ResourceTable.loadPending();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceTable.getData(r + 280 - 1)));
         ResourceTable.addFlag(r + 280 - 1, 1);
         ResourceTable.loadPending();
         int length;
         // Counts 2-byte entries; a zero count leaves pellets null.
         io.pelletCount = (short)in.readUnsignedByte();
         if (io.pelletCount != 0) {
            io.pellets = new byte[io.pelletCount * 2];
            length = io.pelletCount * 2;
            in.read(io.pellets, 0, length);
         } else {
            io.pellets = null;
         }

         io.powerPillCount = 0;
         // Little-endian 16-bit count.
         io.powerPillCount |= in.readUnsignedByte();
         io.powerPillCount |= in.readUnsignedByte() << 8;
         if (io.powerPillCount != 0) {
            io.powerPills = new byte[io.powerPillCount * 2];
            length = io.powerPillCount * 2;
            in.read(io.powerPills, 0, length);
         } else {
            io.powerPills = null;
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The bytes are not marked for release, so they stay held across later loadPending calls until
    * addFlag is used on this id.
    */
   static byte[] loadWalls(int n, boolean m) {
      int id = n + 412;
      if (!m) {
         id = n + 425;
      }

      try {
         ResourceTable.setFlag(id, 1);
         ResourceTable.loadPending();
      } catch (Exception e) {
      }

      return ResourceTable.getData(id);
   }

   /**
    * The bytes are not marked for release, so they stay held across later loadPending calls until
    * addFlag is used on this id.
    */
   static byte[] loadPaths(int n, boolean m) {
      int id = n + 386;
      if (!m) {
         id = n + 399;
      }

      try {
         ResourceTable.setFlag(id, 1);
         ResourceTable.loadPending();
      } catch (Exception e) {
      }

      return ResourceTable.getData(id);
   }
}
