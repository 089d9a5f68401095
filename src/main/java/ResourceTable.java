/*
 * Keeps a table of resource slots whose bytes live in packaged files listed in the /header stream,
 * and loads, converts and frees them in batches. Callers set request bits per slot with setFlag
 * and addFlag. loadPending then frees what was marked for release, reads the requested entries
 * file by file in slot order, and builds cached objects, which getData and getObject return
 * afterwards. Ids below nBResPrefixes are prefixes whose slot depends on the selected dimension
 * values, resolved by recalcIndices; higher ids name slots directly. allocateSlots must run before
 * init, and init may run only once.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceTable implements Config, Settings {
   private static byte[] slotFlags;
   private static String[] resourceNames;
   private static int[] resourceOffsets;
   private static byte[] resPrefixes;
   private static byte[][] bResSlotDyn;
   private static Object[] objResSlotCache;
   private static int[] resourceMap;
   private static int iResSlotCacheDescr;
   private static boolean isReady = false;
   private static DataInputStream rmdis;
   private static byte[] dimensionValues;
   private static byte[] dimensionSizes;
   private static byte[][] prefixSlotTables;
   private static byte[][] prefixDimensions;
   private static int[] dataChunkHeader;
   private static int[] itemToRes;
   private static int nBAllocatedSlots = 0;
   private static final int nBResPrefixes;
   private static final int nBResSlots;

   static {
      int prefixCount;
      int resourceCount;
      try {
         // The header stream stays open in rmdis so that init can continue reading where this
         // block stops. On any failure both counts become 0 and init builds empty tables.
         prefixCount = (rmdis = new DataInputStream("/header".getClass().getResourceAsStream("/header"))).readInt();
         resourceCount = rmdis.readInt();
         int dimensionCount;
         dimensionSizes = new byte[dimensionCount = rmdis.readUnsignedByte()];
         // dimensionValues holds the selected value per dimension, starting at 0; dimensionSizes
         // holds each dimension's number of values.
         dimensionValues = new byte[dimensionCount];

         for (int dimension = -1; ++dimension < dimensionCount; dimensionSizes[dimension] = (byte)rmdis.readUnsignedByte()) {
         }
      } catch (Exception e) {
         resourceCount = prefixCount = 0;
      }

      nBResPrefixes = prefixCount;
      nBResSlots = resourceCount;
   }

   public static void init() {
      if (isReady) {
         throw new RuntimeException("RM already initialized");
      }

      try {
         // Class.forName initialises Settings, so its static initialisation runs before the tables
         // are sized from nBAllocatedSlots below.
         Class.forName("Settings");
         resPrefixes = new byte[nBResPrefixes];
         dataChunkHeader = new int[nBResPrefixes + 1];
         itemToRes = new int[nBResSlots];
         slotFlags = new byte[nBResSlots + nBAllocatedSlots];
         bResSlotDyn = new byte[nBResSlots][];
         objResSlotCache = new Object[nBResSlots + nBAllocatedSlots];
         resourceMap = new int[nBResPrefixes + nBResSlots + nBAllocatedSlots];
         prefixSlotTables = new byte[nBResPrefixes][];
         prefixDimensions = new byte[nBResPrefixes][];
         int iPrefix = 0;
         // nextSlot counts slots handed out, offset by nBResPrefixes. dataChunkHeader[n] up to
         // dataChunkHeader[n+1] is prefix n's slot range in that offset form.
         int nextSlot = (dataChunkHeader[0] = nBResPrefixes);

         while(iPrefix < nBResPrefixes) {
            int nBChunkObjectsInChunkPrefix = 1;
            int maxOffset = 0;
            int flags;
            // Flag bit 1 gives the prefix a type byte used by createObject, bit 2 lists the
            // dimensions it varies over, and bit 4 means each value combination has its own slot.
            if (((flags = rmdis.readUnsignedByte()) & 1) != 0) {
               resPrefixes[iPrefix] = (byte)rmdis.readUnsignedByte();
            }

            if ((flags & 2) != 0) {
               rmdis.readFully(prefixDimensions[iPrefix] = new byte[rmdis.readUnsignedByte()]);

               // The combination count is the product of the listed dimensions' sizes; sizes 2 and
               // 3 give 6.
               for (int iDimension = -1; ++iDimension < prefixDimensions[iPrefix].length; nBChunkObjectsInChunkPrefix *= dimensionSizes[prefixDimensions[iPrefix][iDimension]]) {
               }

               if ((flags & 4) != 0) {
                  maxOffset = nBChunkObjectsInChunkPrefix - 1;
               } else if (nBChunkObjectsInChunkPrefix > 1) {
                  // Otherwise a table maps each combination to a slot offset, and the prefix gets
                  // the largest offset plus one slots: table 0 1 1 0 2 2 gives 3 slots.
                  byte[] table = new byte[nBChunkObjectsInChunkPrefix];
                  prefixSlotTables[iPrefix] = table;
                  rmdis.readFully(table);

                  for (int i = table.length; --i >= 0; maxOffset = maxOffset > table[i] ? maxOffset : table[i]) {
                  }
               }
            }

            // Runs maxOffset + 1 times.
            while(maxOffset-- >= 0) {
               // itemToRes records the owning prefix of each slot, which createObject uses to find
               // the type.
               itemToRes[nextSlot++ - nBResPrefixes] = iPrefix;
            }

            dataChunkHeader[++iPrefix] = nextSlot;
         }

         int iResSlotDynDataLoaded = nBAllocatedSlots + nBResSlots;

         // Ids from nBResPrefixes upward map directly to slot id minus nBResPrefixes, allocated
         // slots included.
         while(--iResSlotDynDataLoaded >= 0) {
            resourceMap[iResSlotDynDataLoaded + nBResPrefixes] = iResSlotDynDataLoaded;
         }

         // Each packaged file is named with its entry count, and resourceOffsets accumulates them,
         // so file f holds slots resourceOffsets[f] to resourceOffsets[f+1]-1; counts 5 and 3 give
         // 0, 5, 8.
         resourceOffsets = new int[(resourceNames = new String[rmdis.readUnsignedShort()]).length + 1];

         for (int iRes = -1; ++iRes < resourceNames.length; resourceOffsets[iRes + 1] = rmdis.readInt() + resourceOffsets[iRes]) {
            resourceNames[iRes] = rmdis.readUTF();
         }

         rmdis.close();
      } catch (Exception e) {
      }

      // Errors above are swallowed, so indices are computed from whatever was read.
      recalcIndices();
      isReady = true;
      rmdis = null;
   }

   public static void setFirstValue(int flavor, int idx) {
      dimensionValues[0] = (byte)idx;
      recalcIndices();
   }

   // Maps each prefix to its slot from the currently selected variant values.
   private static void recalcIndices() {
      for (int n = nBResPrefixes; --n >= 0; ) {
         byte[] dims = prefixDimensions[n];
         int offset = 0;
         if (dims != null) {
            int stride = 1;

            for (int k = -1; ++k < dims.length; ) {
               // A mixed-radix index with the first listed dimension varying fastest: sizes 2 and
               // 3 with values 1 and 2 give 1 + 2*2 = 5.
               offset += stride * dimensionValues[dims[k]];
               stride *= dimensionSizes[dims[k]];
            }

            if (prefixSlotTables[n] != null) {
               offset = prefixSlotTables[n][offset];
            }
         }

         // Stored as a plain slot number, so getData, setFlag and the other accessors treat prefix
         // ids and direct ids alike.
         resourceMap[n] = dataChunkHeader[n] + offset - nBResPrefixes;
      }

   }

   public static void setFlag(int resourceId, int loadFlag) {
      // Only the low 16 bits select the id. The whole byte is overwritten: bit 0 asks loadPending
      // to keep the bytes, bit 1 asks it to build the object, and any release mark from addFlag is
      // cleared. For a prefix id only the currently selected slot is touched.
      slotFlags[resourceMap[resourceId & '\uffff']] = (byte)loadFlag;
   }

   public static void setFlags(int[] resourceId, int loadFlag) {
      int i = resourceId.length;

      while(--i >= 0) {
         setFlag(resourceId[i], loadFlag);
      }

   }

   public static void addFlag(int resourceId, int loadFlag) {
      // The flag is shifted into bits 2 and 3, the release marks. loadPending frees a marked
      // slot's bytes or object unless the matching request bit is set again by then.
      loadFlag <<= 2;
      int id;
      // A prefix id marks every slot in its range, not only the selected one.
      if ((id = resourceId & '\uffff') < nBResPrefixes) {
         for(int j = dataChunkHeader[id]; j < dataChunkHeader[id + 1]; slotFlags[j++ - nBResPrefixes] |= (byte)loadFlag) {
         }
      } else {
         slotFlags[resourceMap[id]] |= (byte)loadFlag;
      }

   }

   public static void addFlags(int[] resourceIds, int loadFlag) {
      int i = resourceIds.length;

      while(--i >= 0) {
         addFlag(resourceIds[i], loadFlag);
      }

   }

   public static void setObject(int resourceId, Object image) {
      objResSlotCache[resourceMap[resourceId & '\uffff']] = image;
   }

   public static byte[] getData(int resourceId) {
      return bResSlotDyn[resourceMap[resourceId & '\uffff']];
   }

   public static Object getObject(int resourceId) {
      Object cached;
      // On a miss the object is built from the slot's stored bytes without reading any file, so
      // the bytes must already be held for types other than raw bytes.
      if ((cached = objResSlotCache[resourceMap[resourceId &= '\uffff']]) == null) {
         createObject(resourceMap[resourceId], bResSlotDyn[resourceMap[resourceId]]);
         return objResSlotCache[resourceMap[resourceId]];
      }
      return cached;
   }

   public static boolean hasObject(int resourceId) {
      return objResSlotCache[resourceMap[resourceId & '\uffff']] != null;
   }

   public static Image getImage(int resourceId) {
      return (Image)getObject(resourceId);
   }

   public static String getString(int resourceId) {
      return (String)getObject(resourceId);
   }

   public static void loadPending() {
      try {
         int lastSlot = nBResSlots - 1;
         int n = slotFlags.length;

         while(--n >= 0) {
            // A release mark without its request bit frees the stored bytes (bit 0) or the cached
            // object (bit 1). The n < nBResSlots test is needed because only file-backed slots
            // have byte storage.
            int flagsModifiedPrev = slotFlags[n] >> 2;
            flagsModifiedPrev &= ~slotFlags[n];
            if ((flagsModifiedPrev & 1) != 0 && n < nBResSlots) {
               bResSlotDyn[n] = null;
            }

            if ((flagsModifiedPrev & 2) != 0) {
               objResSlotCache[n] = null;
            }

            slotFlags[n] &= 3;
         }

         // Finds the file holding iResSlotCacheDescr, the slot the open stream would read next.
         int iFile = -1;

         do {
            ++iFile;
         } while(resourceOffsets[iFile + 1] < iResSlotCacheDescr);

         for(int iRes = iResSlotCacheDescr - 1; ++iRes <= lastSlot; ) {
            // Crossing into the next file moves the read position to its first slot and closes the
            // stream, so the next load opens the new file.
            if (iRes == resourceOffsets[iFile + 1]) {
               iResSlotCacheDescr = iRes;
               ++iFile;
               if (rmdis != null) {
                  rmdis.close();
                  rmdis = null;
               }
            }

            boolean isResWithObject = objResSlotCache[iRes] == null && (slotFlags[iRes] & 2) != 0;
            byte[] bResource;
            // An entry is read only when its bytes are absent and they are either to be kept or
            // needed for an object. Each entry is an int length followed by that many bytes, so
            // reaching iRes means skipping the entries in between. Slots are visited in increasing
            // order, so the stream never has to go back.
            if (bResSlotDyn[iRes] == null && ((slotFlags[iRes] & 1) != 0 || isResWithObject)) {
               if (rmdis == null) {
                  rmdis = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[iFile]));
               }

               int j = iRes - iResSlotCacheDescr;

               while(--j >= 0) {
                  rmdis.skip((long)rmdis.readInt());
               }

               rmdis.readFully(bResource = new byte[rmdis.readInt()]);
               iResSlotCacheDescr = iRes + 1;
            } else {
               bResource = bResSlotDyn[iRes];
            }

            // Without the keep bit the bytes only feed the object and are then dropped.
            if ((slotFlags[iRes] & 1) != 0) {
               bResSlotDyn[iRes] = bResource;
            }

            if (isResWithObject) {
               createObject(iRes, bResource);
            }

            // Slots from nBResSlots upward are not visited here, so their request bits survive.
            slotFlags[iRes] = 0;
         }

         recalcIndices();
         if (rmdis != null) {
            try {
               rmdis.close();
            } catch (IOException e) {
            }

            rmdis = null;
         }

         // Reset so that the next call starts scanning from the first file.
         iResSlotCacheDescr = 0;
      } catch (Throwable thrown) {
         // Any failure, checked or not, reaches the caller unchanged.
         throw sneakyThrow(thrown);
      }
   }

   // Builds the cached object for a slot according to the type of its prefix.
   private static void createObject(int slot, byte[] data) {
      Object obj = null;
      // The type comes from the slot's owning prefix. Prefixes without a type bit keep type 0 and
      // their slots are stored as raw bytes.
      byte prefix = resPrefixes[itemToRes[slot]];
      switch(prefix) {
         case 1:
            obj = Image.createImage(data, 0, data.length);
            break;
         case 2:
         case 3:
         case 4:
         case 6:
            // Length must be a multiple of 4; e.g. 8 bytes give 2 ints, with data[4..7] forming
            // ints[1].
            int[] ints = new int[data.length >> 2];

            // Big-endian ints, filled from the end of the array.
            for(int pos = data.length; pos > 0; ints[pos >> 2] = data[pos--] & 255 | (data[pos--] & 255) << 8 | (data[pos--] & 255) << 16 | (data[pos] & 255) << 24) {
               // The left side's array index is evaluated before the right side's decrements, so
               // it uses pos = length - 1. That value shifted right by 2 picks the int whose four
               // bytes are then read downward, and the decrements leave pos on that int's first
               // byte.
               --pos;
            }

            obj = ints;
            break;
         case 5:
            try {
               // A decoding failure leaves the cached object null, so getObject tries again on its
               // next call.
               obj = RandomUtil.decodeUtf8(data, data.length);
            } catch (Exception e) {
            }
            break;
         default:
            obj = data;
      }

      objResSlotCache[slot] = obj;
   }

   public static int allocateSlots(int n) {
      // Low 16 bits hold the first new direct id, high bits hold n - 1: nBResPrefixes 10,
      // nBResSlots 100, nBAllocatedSlots 0, n 3 give 110 | 2<<16. init sizes the tables with nBAllocatedSlots, so
      // allocation must come before init. These slots have no byte storage and take objects
      // through setObject.
      int id = nBResPrefixes + nBResSlots + nBAllocatedSlots | n - 1 << 16;
      nBAllocatedSlots += n;
      return id;
   }

   /** Reserves an unused block of the first size, then returns the counter for the second. */
   static int skipThenInitialize(final int skipped, final int size) {
      ResourceTable.allocateSlots(skipped);
      return ResourceTable.allocateSlots(size);
   }

   /** Reserves the two trailing blocks that have no constant of their own. */
   static boolean initializeTrailing() {
      // Sixteen ids in total are added to nBAllocatedSlots, so this too must run before init.
      ResourceTable.allocateSlots(8);
      ResourceTable.allocateSlots(8);
      return true;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable passes through unchecked and unwrapped.
      throw (T) thrown;
   }
}
