/*
 * Runs the game's online ranking against a high-score server launched as a separate Java process
 * on a free local port, and against an in-process HttpServer that answers wrongly. Before each
 * test, startServer finds the port, launches the server, polls until it accepts connections,
 * brings the game to its main menu and points SyncClient's serverUrl at it; quit tears both down
 * afterwards. The sync helper plays a further player by setting SyncClient and App fields and
 * calling App.run directly, so later players join without going through the menus. frame and read
 * use SyncClient's own tree writer and payload reader, so framing is tested without any network.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online ranking against the high-score server stand-in, started on a free local port. */
public class HiscoreTest {
    private Process server;
    private String url;
    private Emu emu;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // child process can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server source file is launched directly with the running JRE's java launcher, with
        // the port as its only argument; its output and errors go to target/hiscore.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/hiscore/HiscoreServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/hiscore.log")).start();
        url = "http://localhost:" + port + "/hiscore";
        // The server gets up to 30 seconds to open its port: each failed connection waits 200 ms
        // and retries, and the assertion fails once the deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                assertTrue("the stand-in server starts", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        emu = Emu.startAtMainMenu();
        emu.set("SyncClient", "serverUrl", url);
    }

    @After
    public void quit() throws Exception {
        server.destroy();
        emu.stop();
    }

    /** Plays the part of one player: a name, best scores, then App.run as the ranking starts it. */
    private void sync(String uid, String name, int... scores) {
        emu.set("SyncClient", "userUid", uid);
        emu.set("SyncClient", "newName", name);
        emu.set("App", "profileScores", scores);
        // The assertions after each sync read the ranking fields straight away, so run is expected
        // to have finished when this call returns.
        emu.call(emu.get("App", "app"), "run");
    }

    @Test
    public void rankingSendsTheScoresAndListsThePlayers() throws Exception {
        // ANNA's score is 4321 in the first of six slots and zero in the rest, so 4321 is the
        // score the ranking should list for her.
        emu.set("App", "profileScores", new int[] {4321, 0, 0, 0, 0, 0});
        emu.toRanking("ANNA");
        emu.pick(1);
        assertTrue(emu.waitScreen(5));
        emu.pick(0);
        assertTrue(emu.waitScreen(16));
        // The test waits up to 10 s for runFinished before it reads any ranking field.
        assertTrue(emu.waitFor(() -> (Boolean) emu.get("App", "runFinished"), 10000));
        // A non-empty uid shows the server gave ANNA an id; the rename step below sends it again.
        String anna = (String) emu.get("SyncClient", "userUid");
        assertTrue(anna != null && !anna.isEmpty());
        assertEquals(1, emu.get("App", "rankingCount"));
        assertEquals("ANNA", ((String[]) emu.get("App", "rankingNames"))[0]);
        assertEquals(4321, ((int[]) emu.get("App", "rankingScores"))[0]);
        // ownRank is zero-based, so ANNA, alone in the list, is row 0.
        assertEquals("own row", 0, emu.get("App", "ownRank"));

        // BOB's 9000 beats ANNA's 4321, so the list is expected in descending score order: BOB
        // first with own rank 0, ANNA second.
        sync(null, "BOB", 9000, 0, 0, 0, 0, 0);
        assertEquals(2, emu.get("App", "rankingCount"));
        assertArrayEquals(new String[] {"BOB", "ANNA"}, java.util.Arrays.copyOf((String[]) emu.get("App", "rankingNames"), 2));
        assertEquals(0, emu.get("App", "ownRank"));

        // With renamePending set and ANNA's uid sent again, her existing row at index 1 is
        // expected to take the name ANNIE instead of a third row appearing.
        emu.set("App", "renamePending", true);
        sync(anna, "ANNIE", 4321, 0, 0, 0, 0, 0);
        assertEquals("a name change shows in the list", "ANNIE", ((String[]) emu.get("App", "rankingNames"))[1]);
        assertEquals(1, emu.get("App", "ownRank"));
        assertEquals(4321, emu.get("App", "ownScore"));
    }

    @Test
    public void anAskerPastFiftyGetsTheFiftyPlusLine() {
        // Fifty players score 1000 to 1049; LAST, with 5, comes 51st.
        for (int i = 0; i < 50; i++) {
            sync(null, "P" + i, 1000 + i, 0, 0, 0, 0, 0);
        }
        sync(null, "LAST", 5, 0, 0, 0, 0, 0);
        // The list holds 50 rows, yet ownRank and ownScore still report LAST's place beyond them.
        assertEquals(50, emu.get("App", "rankingCount"));
        assertTrue((Integer) emu.get("App", "ownRank") > 50);
        assertEquals(5, emu.get("App", "ownScore"));
    }

    @Test
    public void serverDownShowsTheErrorDialog() throws Exception {
        emu.set("SyncClient", "serverUrl", "http://localhost:1/hiscore");
        emu.toRanking("ANNA");
        emu.pick(2);
        assertTrue(emu.waitScreen(5));
        emu.pick(0);
        assertTrue("the error dialog", emu.waitFor(() -> (Boolean) emu.get("App", "runFinished")
                && emu.screen() == 5 && emu.get("MenuScreen", "listIndex").equals(1), 10000));
    }

    @Test
    public void anUnknownUidIsRefused() {
        // networkError is cleared first, so a 1 read afterwards can only come from this login.
        emu.set("MenuScreen", "networkError", 0);
        emu.call("SyncClient", "login", "no-such-uid");
        assertEquals(1, emu.get("MenuScreen", "networkError"));
    }

    /** A frame of one text node, made by SyncClient's own writeTree. */
    private byte[] frame(int id, String value) throws Exception {
        // beginRequest gives a new root; one child with the given id holds the value written by
        // writeUTF, and writeTree writes the whole tree into the bytes returned.
        emu.call("SyncClient", "beginRequest", "register");
        Object root = emu.get("SyncClient", "root");
        ((DataOutputStream) emu.call("SyncClient", "addChildStream", root, id)).writeUTF(value);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        emu.call("SyncClient", "writeTree", new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private boolean read(byte[] frame) {
        // The cast makes the varargs call pass one null argument instead of a null array; the
        // fresh root is then filled by readPayload, so readNode afterwards sees only the parsed
        // frame.
        emu.call("SyncClient", "beginRequest", (Object) null);
        return (Boolean) emu.call("SyncClient", "readPayload", new DataInputStream(new ByteArrayInputStream(frame)));
    }

    @Test
    public void framingRoundTripsAndAWrongChecksumIsRefused() throws Exception {
        byte[] frame = frame(12, "ZOE");
        assertTrue(read(frame));
        Object copy = emu.get("SyncClient", "root");
        assertEquals("ZOE", ((DataInputStream) emu.call("SyncClient", "readNode", copy, 12)).readUTF());
        // Flipping the low bit of the last byte is expected to make readPayload refuse the frame.
        frame[frame.length - 1] ^= 1;
        assertFalse(read(frame));
    }

    /** A server that answers wrongly: an HTTP error status, then a frame without node 13. */
    @Test
    public void anErrorStatusOrAMissingNodeIsANetworkError() throws Exception {
        // The one-element array lets the handler lambda see a reply set later: while it is null
        // the server answers 500 with no body, afterwards 200 with the frame bytes.
        byte[][] reply = new byte[1][];
        HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (reply[0] == null) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.getResponseHeaders().add("X-Status", "200");
                exchange.sendResponseHeaders(200, reply[0].length);
                exchange.getResponseBody().write(reply[0]);
            }
            exchange.close();
        });
        fake.start();
        try {
            emu.set("SyncClient", "serverUrl", "http://localhost:" + fake.getAddress().getPort() + "/");
            emu.call("SyncClient", "login", "u1");
            // After the server's 500, the client is expected to record 400 in lastStatus and set
            // networkError to 1.
            assertEquals(400, emu.get("SyncClient", "lastStatus"));
            assertEquals(1, emu.get("MenuScreen", "networkError"));
            // This frame holds node 14 but not the node 13 that register needs, so register is
            // expected to return null and to set networkError again.
            reply[0] = frame(14, "ZOE");
            emu.set("MenuScreen", "networkError", 0);
            assertNull(emu.call("SyncClient", "register", "ZOE"));
            assertEquals(1, emu.get("MenuScreen", "networkError"));
        } finally {
            fake.stop(0);
        }
    }
}
