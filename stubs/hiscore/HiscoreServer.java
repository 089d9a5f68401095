/*
 * Stand-in for the game's online high-score server, which can't be had. It answers the requests
 * SyncClient sends (register, login, change_name, send_results, get_stats) and keeps each user's
 * best score per mode in memory, or in the file given as the second argument. It has no canned
 * rows: every row comes from what clients sent. It listens on localhost only.
 *
 * Run from the project folder: java stubs/hiscore/HiscoreServer.java [port [file]]
 * The default port is 8765; the URL is http://localhost:8765/hiscore.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Serves the high-score protocol over HTTP on the loopback address, one request at a time because
 * handle is synchronized on the class, with the users map and the optional file as the shared
 * state. Each request's type and uid come from headers; the body must be a frame of three fixed
 * ints, a length, the body and its CRC-32, and readNodes splits that body into records of a 16-bit
 * id and a 16-bit size, recursing into ids with bit 0x8000. The answer method dispatches on the
 * type, reads the nodes it needs through find and read, which throw when a node is absent, and
 * builds reply records with record, utf and int32. Every change to users calls save, which
 * rewrites the whole file in the order load reads it back. Replies go out framed the same way with
 * HTTP 200, the outcome in X-Status and the body emptied whenever that status is not 200.
 * get_stats ranks users who have uploaded by their best score in the requested mode, highest
 * first, and keeps at most the requested count.
 */
public class HiscoreServer {
    static final int MODES = 6;
    // Status for a uid the server does not know.
    static final int UNKNOWN_USER = 404;
    // Status for a request that can't be read: bad frame, bad checksum, missing node, bad value.
    static final int BAD_REQUEST = 400;

    /** One record of a request: ids with bit 0x8000 hold children, the others raw bytes. */
    static final class Node {
        int id;
        byte[] data;
        List<Node> children;
    }

    static final class User {
        String uid;
        String name;
        boolean sent;
        int day;
        int[] best = new int[MODES];
        byte[] trophies = new byte[12];
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static File file;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        if (args.length > 1) {
            file = new File(args[1]);
            if (file.exists()) {
                load();
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hiscore", HiscoreServer::handle);
        server.start();
        System.out.println("high-score stand-in on http://localhost:" + port + "/hiscore");
    }

    /** Always HTTP 200; the outcome is the X-Status header, the reply a frame (empty on errors). */
    static synchronized void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("X-R-type");
        String uid = exchange.getRequestHeaders().getFirst("X-User-uid");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status;
        try {
            List<Node> request = readFrame(exchange.getRequestBody());
            status = answer(type, uid == null ? null : users.get(uid), request, reply);
        } catch (IOException | RuntimeException e) {
            System.out.println("refused: " + e);
            status = BAD_REQUEST;
        }
        if (status != 200) {
            reply.reset();
        }
        byte[] body = frame(reply.toByteArray());
        exchange.getResponseHeaders().set("X-Status", String.valueOf(status));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(type + " uid=" + uid + " -> " + status);
    }

    static int answer(String type, User user, List<Node> request, ByteArrayOutputStream out) throws IOException {
        switch (String.valueOf(type)) {
            case "register": {
                User created = new User();
                created.uid = UUID.randomUUID().toString();
                created.name = readName(request);
                users.put(created.uid, created);
                save();
                out.write(record(13, utf(created.uid)));
                out.write(record(14, utf(created.name)));
                return 200;
            }
            case "login": {
                if (!users.containsKey(read(request, 13).readUTF())) {
                    return UNKNOWN_USER;
                }
                out.write(record(15, new byte[]{1}));
                return 200;
            }
            case "change_name": {
                if (user == null) {
                    return UNKNOWN_USER;
                }
                user.name = readName(request);
                save();
                out.write(record(15, new byte[]{1}));
                out.write(record(14, utf(user.name)));
                return 200;
            }
            case "send_results": {
                if (user == null) {
                    return UNKNOWN_USER;
                }
                // A 0x9000 container of 0x9001 groups: mode 22, best score 18, and on the first
                // group the day stamp 19. Read whole before anything is kept.
                int[] scores = user.best.clone();
                int day = user.day;
                for (Node group : find(request, 0x9000).children) {
                    int mode = read(group.children, 22).readByte();
                    if (mode < 0 || mode >= MODES) {
                        throw new IOException("bad mode " + mode);
                    }
                    scores[mode] = Math.max(scores[mode], read(group.children, 18).readInt());
                    if (has(group.children, 19)) {
                        day = read(group.children, 19).readInt();
                    }
                }
                byte[] trophies = find(request, 24).data;
                if (trophies.length != 12) {
                    throw new IOException("trophies are " + trophies.length + " bytes");
                }
                user.best = scores;
                user.day = day;
                user.trophies = trophies;
                user.sent = true;
                save();
                return 200;
            }
            case "get_stats": {
                if (user == null) {
                    return UNKNOWN_USER;
                }
                int mode = read(request, 22).readByte();
                int count = read(request, 21).readUnsignedByte();
                int section = read(request, 20).readByte();
                read(request, 28).readByte(); // flag: read, not used
                if (mode < 0 || mode >= MODES) {
                    throw new IOException("bad mode " + mode);
                }
                // Section 1 keeps the players whose last upload had the asker's day stamp.
                List<User> rows = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.sent && (section != 1 || u.day == user.day)) {
                        rows.add(u);
                    }
                }
                rows.sort((a, b) -> Integer.compare(b.best[mode], a.best[mode]));
                rows = rows.subList(0, Math.min(count, rows.size()));
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                for (User u : rows) {
                    ByteArrayOutputStream entry = new ByteArrayOutputStream();
                    entry.write(record(12, utf(u.name)));
                    entry.write(record(18, int32(u.best[mode])));
                    entry.write(record(25, new byte[]{(byte) (u == user ? 1 : 0)}));
                    entries.write(record(0x9001, entry.toByteArray()));
                }
                out.write(record(26, int32(rows.size())));
                out.write(record(0x9000, entries.toByteArray()));
                out.write(record(18, int32(user.best[mode])));
                return 200;
            }
            default:
                throw new IOException("unknown request type " + type);
        }
    }

    /**
     * Request frame: ints 0, 125, 2796203 (seed 0: no mask), the body length, the body, then the
     * CRC-32 of the body.
     */
    static List<Node> readFrame(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != 0 || in.readInt() != 125 || in.readInt() != 2796203) {
            throw new IOException("bad frame header");
        }
        int length = in.readInt();
        if (length < 0 || length > 0x200000) {
            throw new IOException("bad body length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        if (in.readInt() != crc(body)) {
            throw new IOException("bad CRC");
        }
        return readNodes(new DataInputStream(new ByteArrayInputStream(body)), length);
    }

    /** Records of a 16-bit id and a 16-bit size, then size bytes, until remaining is used up. */
    static List<Node> readNodes(DataInputStream in, int remaining) throws IOException {
        List<Node> nodes = new ArrayList<>();
        while (remaining > 0) {
            Node node = new Node();
            node.id = in.readUnsignedShort();
            int size = in.readUnsignedShort();
            remaining -= size + 4;
            if (remaining < 0) {
                throw new IOException("record " + node.id + " overruns its group");
            }
            byte[] data = new byte[size];
            in.readFully(data);
            if ((node.id & 0x8000) != 0) {
                node.children = readNodes(new DataInputStream(new ByteArrayInputStream(data)), size);
            } else {
                node.data = data;
            }
            nodes.add(node);
        }
        return nodes;
    }

    /** Reply frame as SyncClient.readPayload reads it; seed 0 leaves the body unmasked. */
    static byte[] frame(byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(125);
        out.writeInt(2796203);
        out.writeInt(body.length);
        out.write(body);
        out.writeInt(crc(body));
        return bytes.toByteArray();
    }

    static byte[] record(int id, byte[] data) throws IOException {
        if (data.length > 0xFFFF) {
            throw new IOException("record " + id + " too long");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeShort(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    static boolean has(List<Node> nodes, int id) {
        for (Node node : nodes) {
            if (node.id == id) {
                return true;
            }
        }
        return false;
    }

    static Node find(List<Node> nodes, int id) throws IOException {
        for (Node node : nodes) {
            if (node.id == id) {
                return node;
            }
        }
        throw new IOException("no node " + id);
    }

    static DataInputStream read(List<Node> nodes, int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(find(nodes, id).data));
    }

    /** Node 12, trimmed; empty or longer than 32 characters is refused. */
    static String readName(List<Node> request) throws IOException {
        String name = read(request, 12).readUTF().trim();
        if (name.isEmpty() || name.length() > 32) {
            throw new IOException("bad name \"" + name + "\"");
        }
        return name;
    }

    static void save() throws IOException {
        if (file == null) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(users.size());
            for (User u : users.values()) {
                out.writeUTF(u.uid);
                out.writeUTF(u.name);
                out.writeBoolean(u.sent);
                out.writeInt(u.day);
                for (int score : u.best) {
                    out.writeInt(score);
                }
                out.write(u.trophies);
            }
        }
    }

    static void load() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int n = in.readInt(); n > 0; n--) {
                User u = new User();
                u.uid = in.readUTF();
                u.name = in.readUTF();
                u.sent = in.readBoolean();
                u.day = in.readInt();
                for (int i = 0; i < MODES; i++) {
                    u.best[i] = in.readInt();
                }
                in.readFully(u.trophies);
                users.put(u.uid, u);
            }
        }
    }
}
