/*
 * Builds requests as trees of numbered nodes, posts them over HTTP, and parses the masked,
 * checksummed reply back into the same tree shape so values can be looked up by id. Each public
 * request calls beginRequest, adds outgoing entries under root with addChildStream or newNode,
 * reads reply values with readNode, then calls finishRequest. The first readNode sends the request
 * through findChild while dataReady is false. finishRequest sends only if no reply was received
 * yet, so a request with no reads is sent there. All state lives in static fields shared by every
 * call, so requests must run one at a time. load fills serverUrl and appId from a bundled resource
 * in the reply format, without using the network.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SyncClient implements Config {
  public static String serverUrl;
  /**
   * Result of the last send: the reply's X-Status header, or 400 on a non-200 response or on any
   * exception.
   */
  public static int lastStatus;
  /**
   * Sent as the X-User-uid header only while non-null.
   */
  public static String userUid;
  public static String newName;
  public static String displayName;
  /**
   * Tree of the current request; a successful read replaces its children with the parsed reply,
   * and finishRequest sets it to null.
   */
  private static Object root;
  private static String requestType;
  private static boolean loadOk;
  /**
   * True while root holds a parsed reply, which stops findChild from sending again.
   */
  private static boolean dataReady;
  private static String appId;

  public static boolean load() {
      {
          final DataInputStream localDataInputStream = new DataInputStream("".getClass().getResourceAsStream("/adc"));
          try {
              // A fresh root with dataReady set to true makes the reads below parse the resource
              // without calling sendRequest, which needs serverUrl and so could not run yet.
              beginRequest(null);
              dataReady = true;
              // readPayload closes the stream itself; on a checksum mismatch it returns false and
              // both fields keep their previous values.
              if (readPayload(localDataInputStream)) {
                  serverUrl = readNode(root, 0).readUTF();
                  appId = readNode(root, 1).readUTF();
                  // Static, so once a load succeeds a later failing load still returns true.
                  loadOk = true;
              }
          }
          catch (Exception localException) {
              serverUrl = null;
              appId = "<null>";
          }
          // dataReady is still true here, even after a failed parse, so no request is sent; this
          // only clears root.
          finishRequest();
          return loadOk;
      }
  }

  private static void beginRequest(final String type) {
      {
          requestType = type;
          dataReady = false;
          // The root's header is dropped by writeTree, so this id of -3 is never sent.
          root = newNode(null, -3);
      }
  }

  private static boolean finishRequest() {
      // Short-circuits, so a request whose reply was already read is not sent twice.
      final boolean dataAvailable = dataReady || sendRequest();
      dataReady = false;
      root = null;
      {
          return dataAvailable;
      }
  }

  private static int getNodeId(final Object node) {
      return ((int[]) ((Object[]) node)[0])[0];
  }

  private static DataInputStream readNode(final Object node, final int id) {
      // Always searches from the first child; a missing id makes findChild return null, and
      // indexing it throws a NullPointerException, which callers catch as a network error.
      return new DataInputStream(new ByteArrayInputStream(((byte[]) ((Object[]) findChild(node, id, true))[1])));
  }

  /**
   * Finds a child with the given id; -1 matches any id and -2 the id of the
   * child at the current position. Unless reset, the search continues after
   * the current position when the id stays the same.
   */
  private static Object findChild(final Object node, final int id, final boolean reset) {
      if (!dataReady) {
          // A failed send leaves dataReady false, so each later lookup in the same request posts
          // it again.
          sendRequest();
      }
      final Object[] n = (Object[]) node;
      final int[] idInfo = (int[]) n[0];
      final Vector children = (Vector) n[3];
      final int size;
      if ((size = children.size()) > 0) {
          int i = idInfo[1];
          final int nodeId = getNodeId(children.elementAt(i));
          final int targetId = (id == -2) ? nodeId : id;
          // Example: with children of ids 12, 18, 12, cursor 0 and id 12 without reset, i stays 0,
          // the loop starts at 1 and returns index 2; with reset it starts at 0 and returns index
          // 0.
          if (reset || i >= size || targetId != nodeId) i = -1;
          while (++i < size) {
              final Object child = children.elementAt(i);
              if (targetId == -1 || getNodeId(child) == targetId) {
                  idInfo[1] = i;
                  return child;
              }
          }
      }
      return null;
  }

  private static Object wrapNode(Object node, final int parentId) {
      // A node that is already a group of parentId + 1 is returned as is; any other node is placed
      // as the only child of a new group with that id, so callers can read both forms alike.
      // Example: with parentId 0x9000, a leaf 12 is wrapped in a new 0x9001 group.
      if (node != null && getNodeId(node) != parentId + 1) {
          final Vector children = new Vector();
          children.addElement(node);
          node = newNode(null, parentId + 1);
          ((Object[]) node)[3] = children;
      }
      return node;
  }

  private static DataOutputStream addChildStream(final Object node, final int id) {
      Vector children = (Vector) ((Object[]) node)[3];
      final int parentId = getNodeId(node);
      Object last;
      // If the last child is a group of parentId + 1, the entry goes inside it; sendResults relies
      // on this to fill each slot group.
      if (children.size() > 0 && getNodeId(last = children.lastElement()) == parentId + 1) {
          children = (Vector) ((Object[]) last)[3];
      }
      // The entry gets no child vector, which is how serializeNode tells leaves from groups.
      final Object[] entry = new Object[4];
      final int[] entryIds = new int[2];
      entry[0] = entryIds;
      entryIds[0] = id;
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      entry[2] = bytes;
      children.addElement(entry);
      return new DataOutputStream(bytes);
  }

  /**
   * Nodes are Object[4]: [0] int[]{id, search position}, [1] received bytes, [2] outgoing byte
   * stream, [3] child vector; nodes made here always get a child vector.
   */
  private static Object newNode(final Object parent, final int id) {
      final Object node = new Object[4];
      final int[] idInfo = new int[2];
      ((Object[]) node)[0] = idInfo;
      idInfo[0] = id;
      ((Object[]) node)[3] = new Vector();
      if (parent != null) {
          final Vector children = (Vector) ((Object[]) parent)[3];
          children.addElement(node);
      }
      return node;
  }

  private static boolean sendRequest() {
      DataInputStream in = null;
      DataOutputStream out = null;
      // Cleared first so any failure leaves no reply marked as ready.
      dataReady = false;
      HttpConnection conn = null;
      {
          try {
              final HttpConnection localConn = conn = (HttpConnection) Connector.open(serverUrl);
              localConn.setRequestMethod("POST");
              localConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              localConn.setRequestProperty("X-Ver", App.appVersion);
              localConn.setRequestProperty("X-App-id", appId);
              if (userUid != null) {
                  localConn.setRequestProperty("X-User-uid", userUid);
              }
              localConn.setRequestProperty("X-R-type", requestType);
              localConn.setRequestProperty("X-Locale", GameCanvas.getLanguageCode());
              if (!App.vendorName.equals(new String(new byte[]{}))) {
                  localConn.setRequestProperty("X-Vendor", App.vendorName);
              }
              writeTree(out = localConn.openDataOutputStream());
              out.close();
              // Cleared so the finally block does not close the request stream a second time.
              out = null;
              if (localConn.getResponseCode() == 200) {
                  in = localConn.openDataInputStream();
                  // An empty body counts as success; otherwise the payload must pass its checksum.
                  // getLength returns -1 when the length is unknown, and the payload is still
                  // read.
                  dataReady = localConn.getLength() == 0L || readPayload(in);
                  // Even a 200 response reports 400 when the X-Status header is missing.
                  lastStatus = localConn.getHeaderFieldInt("X-Status", 400);
              } else {
                  lastStatus = 400;
              }
          }
          catch (Exception e) {
              lastStatus = 400;
          }
          finally {
              // Each close is wrapped on its own so one failing close does not skip the others.
              if (in != null) {
                  try {
                      in.close();
                  }
                  catch (Exception e5) {
                      // nothing to do
                  }
              }
              if (out != null) {
                  try {
                      out.close();
                  }
                  catch (Exception e5) {
                  }
              }
              if (conn != null) {
                  try {
                      conn.close();
                  }
                  catch (Exception e5) {
                  }
              }
          }
          return dataReady;
      }
  }

  private static boolean readPayload(DataInputStream in) throws IOException {
      {
          try {
              final int seed = in.readInt();
              // Example: seed 3 gives modulusSeed 3 * -3 = -9 and a starting state of -9 * 9 =
              // -81; products wrap as 32-bit ints.
              final int modulusSeed = seed * -seed;
              final int multiplier = in.readInt() ^ modulusSeed;
              int state = modulusSeed * -modulusSeed;
              final int modulus = in.readInt() ^ state;
              int length;
              // Negative lengths and lengths above 0x200000 bytes are rejected before the buffer
              // is allocated.
              if ((length = in.readInt()) < 0 || length > 0x200000) {
                  throw new IOException();
              }
              final byte[] data = new byte[length];
              in.readFully(data);
              // the payload is masked with a multiplicative keystream, applied from the end
              while (--length >= 0) {
                  // Each byte is XORed with the low 8 bits of the next state; Java's % keeps the
                  // sign of the dividend, so states can be negative.
                  data[length] ^= state = state * multiplier % modulus;
              }
              // The checksum covers the decoded bytes, so corrupt data fails here and root is left
              // untouched.
              if (in.readInt() != RandomUtil.crc32(data, 0)) {
                  return false;
              }
              // The old children of root, including the outgoing entries, are replaced by the
              // parsed tree.
              readNodes(new DataInputStream(new ByteArrayInputStream(data)), (Vector) (((Object[]) root)[3] = new Vector()), data.length);
              return true;
          }
          finally {
              if (in != null) {
                  in.close();
              }
          }
      }
  }

  private static void readNodes(final DataInputStream in, final Vector children, int remaining) throws IOException {
    while (remaining > 0) {
      final Object[] node = new Object[4];
      final int[] ids = new int[2];
      node[0] = ids;
      final int id = ids[0] = in.readUnsignedShort();
      final int size = in.readUnsignedShort();
      // Each record costs its 4-byte header plus its body; a nested group's size covers all of its
      // own records.
      remaining -= size + 4;
      // The high bit of the 16-bit id marks a group, so 0x9000 and 0x9001 are groups; the flag
      // stays in the stored id.
      if ((id & 0x8000) != 0) {
        final Vector nested = new Vector();
        node[3] = nested;
        readNodes(in, nested, size);
      } else {
        final byte[] data = new byte[size];
        node[1] = data;
        in.readFully(data);
      }
      children.addElement(node);
    }
  }

  private static void writeTree(final DataOutputStream out) throws IOException {
      final Vector chunks = new Vector();
      // serializeNode counts the root's 4-byte header, which is subtracted because that header is
      // dropped below.
      final int totalLength = serializeNode((Object[]) root, chunks) - 4;
      // the root's own header is not sent
      chunks.removeElementAt(chunks.size() - 1);
      {
          try {
              out.writeInt(0);
              out.writeInt(125);
              out.writeInt(2796203);
              int checksum = 0;
              // Chunks are stored in reverse, so walking from the end feeds the checksum in send
              // order, the same order written below.
              int i = chunks.size();
              while (--i >= 0) {
                  checksum = RandomUtil.crc32((byte[]) chunks.elementAt(i), checksum);
              }
              // the request bytes are sent unmasked
              int j = -1;
              final int count = chunks.size();
              while (++j < count) {
                  final byte[] chunk = (byte[]) chunks.elementAt(j);
                  int k = chunk.length;
                  while (--k >= 0) {
                      chunk[k] = chunk[k];
                  }
              }
              // The length precedes the body and the checksum follows it, the layout readPayload
              // reads.
              out.writeInt(totalLength);
              i = chunks.size();
              while (--i >= 0) {
                  out.write((byte[]) chunks.elementAt(i));
              }
              out.writeInt(checksum);
          }
          finally {
              if (out != null) {
                  try {
                      out.close();
                  }
                  catch (IOException e) {
                      // nothing to do
                  }
              }
          }
          return;
      }
  }

  /**
   * Appends the node's chunks in reverse order, header last. Children that are
   * single-entry groups of the same id are written without their group headers.
   */
  private static int serializeNode(final Object[] node, final Vector out) {
    final Vector children = (Vector) node[3];
    int total = 0;
    if (children != null) {
      final int start = out.size();
      int i = children.size();
      // Holds the id shared by all grandchildren; the first differing id ends flattening.
      int expected = -1;
      while (--i >= 0) {
        final Object[] child = (Object[]) children.elementAt(i);
        // Flattening needs every child to be a group of the parent's id + 1 holding exactly one
        // child.
        if (getNodeId(child) != ((int[]) node[0])[0] + 1) break;
        final Vector grandChildren = (Vector) child[3];
        if (grandChildren == null || grandChildren.size() != 1) break;
        final Object[] grandChild = (Object[]) grandChildren.elementAt(0);
        if (expected == -1) {
          expected = getNodeId(grandChild);
        } else if (expected != getNodeId(grandChild)) {
          break;
        }
        total += serializeNode(grandChild, out);
      }
      // i is -1 only when every child passed; otherwise the partial chunks are discarded and each
      // child is written with its own header. Example: node 5 with two groups of id 6, each
      // holding one leaf 12, is written as two leaf-12 records directly under 5. An empty child
      // vector also leaves i at -1 and gives a header of size 0.
      if (i >= 0) {
        out.setSize(start);
        total = 0;
        int j = children.size();
        while (--j >= 0) {
          total += serializeNode((Object[]) children.elementAt(j), out);
        }
      }
    } else {
      final ByteArrayOutputStream baos = (ByteArrayOutputStream) node[2];
      final byte[] bytes = baos.toByteArray();
      out.addElement(bytes);
      total = bytes.length;
    }
    final int id = ((int[]) node[0])[0];
    final byte[] header = new byte[4];
    header[0] = (byte) ((id & 0xFF00) >> 8);
    header[1] = (byte) (id & 0x00FF);
    // Id and size are written as 16-bit big-endian values, so a body over 0xFFFF bytes keeps only
    // the low 16 bits of its size.
    header[2] = (byte) ((total & 0xFF00) >> 8);
    header[3] = (byte) (total & 0x00FF);
    out.addElement(header);
    // The returned size includes this header so the parent's size counts it.
    return total + 4;
  }

  /**
   * Sends the uid as node 13 and expects node 15 back. Sets MenuScreen.networkError to 1 on any failure
   * or on a status other than 200, and returns lastStatus.
   */
  public static int login(final String id) {
      {
          userUid = id;
          try {
              beginRequest("login");
              // readNode below triggers the send; the byte in node 15 is read only to confirm that
              // a reply arrived.
              addChildStream(root, 13).writeUTF(id);
              readNode(root, 15).readByte();
              finishRequest();
          }
          catch (Exception localException) {
              MenuScreen.networkError = 1;
          }
          // A reply that parses but carries a status other than 200 is flagged too.
          if (lastStatus != 200) {
              MenuScreen.networkError = 1;
          }
          return lastStatus;
      }
  }

  public static String register(final String name) {
      {
          try {
              // Cleared so the request carries no X-User-uid header; if anything fails before node
              // 13 is read, the method returns null.
              userUid = null;
              beginRequest("register");
              addChildStream(root, 12).writeUTF(name);
              addChildStream(root, 0).writeUTF(appId);
              addChildStream(root, 1).writeUTF(App.appVersion);
              addChildStream(root, 2).writeUTF("SPL");
              addChildStream(root, 3).writeUTF("samF480");
              addChildStream(root, 4).writeUTF("NBNE");
              String localValue;
              // Missing system properties are sent as "<null>".
              if ((localValue = System.getProperty("microedition.platform")) == null) {
                  localValue = "<null>";
              }
              addChildStream(root, 5).writeUTF(localValue);
              if ((localValue = System.getProperty("microedition.profiles")) == null) {
                  localValue = "<null>";
              }
              addChildStream(root, 6).writeUTF(localValue);
              if ((localValue = System.getProperty("microedition.configuration")) == null) {
                  localValue = "<null>";
              }
              addChildStream(root, 7).writeUTF(localValue);
              if ((localValue = System.getProperty("microedition.locale")) == null) {
                  localValue = "<null>";
              }
              addChildStream(root, 8).writeUTF(localValue);
              addChildStream(root, 9).writeUTF(appId);
              addChildStream(root, 11).writeUTF("int");
              // The new uid arrives in node 13 and the display name in node 14.
              userUid = readNode(root, 13).readUTF();
              displayName = readNode(root, 14).readUTF();
              finishRequest();
          }
          catch (Exception localException) {
              MenuScreen.networkError = 1;
          }
          return userUid;
      }
  }

  public static void sendResults() {
      {
          try {
              beginRequest("send_results");
              // 36864 is 0x9000, a group id; each slot goes into its own 0x9001 group under it.
              final Object cursor = newNode(root, 36864);
              int i = -1;
              while (++i < 6) {
                  final byte slot = (byte) (i + 0);
                  Object node = cursor;
                  // opens a new group; the following streams are added to it
                  newNode(cursor, getNodeId(node) + 1);
                  // Increments the group's search position, which only findChild reads.
                  int[] idInfo = (int[]) ((Object[]) node)[0];
                  idInfo[1]++;
                  // Slot index and score go into the new group, plus the day stamp for slot 0
                  // only.
                  addChildStream(cursor, 22).writeByte(slot);
                  addChildStream(cursor, 18).writeInt(App.profileScores[i]);
                  if (i == 0) {
                      addChildStream(cursor, 19).writeInt((int) App.dayStamp);
                  }
              }
              // The first 12 profile bytes are sent as one leaf.
              addChildStream(root, 24).write(new byte[]{App.profileBytes[0],
                  App.profileBytes[1],
                  App.profileBytes[2],
                  App.profileBytes[3],
                  App.profileBytes[4],
                  App.profileBytes[5],
                  App.profileBytes[6],
                  App.profileBytes[7],
                  App.profileBytes[8],
                  App.profileBytes[9],
                  App.profileBytes[10],
                  App.profileBytes[11],}, 0, 12);
              // No reply values are read, so the send happens here.
              finishRequest();
          }
          catch (Exception localException) {
              MenuScreen.networkError = 1;
          }
      }
  }

  public static void changeName() {
      {
          try {
              beginRequest("change_name");
              addChildStream(root, 12).writeUTF(newName);
              // The status byte is read only to force the send; the new display name comes from
              // node 14.
              readNode(root, 15).readByte();
              displayName = readNode(root, 14).readUTF();
              finishRequest();
          }
          catch (Exception localException) {
              MenuScreen.networkError = 1;
          }
      }
  }

  /**
   * Sends the slot, a fixed 0x32, the section and the flag, each as the low 8 bits of the int.
   * Entries under the 0x9000 node fill App.rankingNames and App.rankingScores. More entries than
   * those arrays hold throws and sets MenuScreen.networkError.
   */
  public static int getStats(final int slot, final int sectionId, final boolean flag) {
      {
          try {
              beginRequest("get_stats");
              addChildStream(root, 22).writeByte(slot);
              addChildStream(root, 21).writeByte(0x32);
              addChildStream(root, 20).writeByte(sectionId);
              addChildStream(root, 28).writeByte(flag ? 1 : 0);
              // Reset first so a failed read of node 26 leaves the count at 0.
              App.rankingCount = 0;
              App.rankingCount = readNode(root, 26).readInt();
              // This large value means the player's row was not found in the list.
              App.ownRank = 0x0FFFFFFF/* 268435455 */;
              final Object group = findChild(root, 36864, true);
              int index = 0;
              Object entry = group;
              int groupId;
              if (group != null) {
                  groupId = getNodeId(entry);
                  // The first entry under the group is taken whatever its id.
                  entry = findChild(entry, -1, true);
              } else {
                  groupId = 0;
              }
              // wrapNode makes leaf entries and 0x9001 groups readable the same way; a null entry
              // ends the loop, so when there is no group there are no rows.
              for (Object node = wrapNode(entry, groupId); node != null; node = wrapNode(entry, groupId)) {
                  App.rankingNames[index] = readNode(node, 12).readUTF();
                  App.rankingScores[index] = readNode(node, 18).readInt();
                  // Both reads restart from the first child and fetch the same node 25; a byte of
                  // 1 marks the player's own row.
                  readNode(node, 25);
                  App.ownRank = readNode(node, 25).readByte() == 1 ? index : App.ownRank;
                  ++index;
                  entry = group;
                  if (group != null) {
                      groupId = getNodeId(entry);
                      // -2 without reset moves to the next child with the same id as the current
                      // one, so every row must share the first row's id.
                      entry = findChild(entry, -2, false);
                  } else {
                      groupId = 0;
                  }
              }
              // The player's score is read from root, outside the group.
              App.ownScore = readNode(root, 18).readInt();
          }
          catch (Exception localException) {
              MenuScreen.networkError = 1;
          }
          // lastStatus comes from the send; a caught exception does not change it.
          return lastStatus;
      }
  }
}
