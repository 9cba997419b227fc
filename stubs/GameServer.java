/*
 * GameServer: a stand-in for the game's servers, not the real server. It lets the client be run
 * and tried where no server can be had. It listens on loopback only: an HTTP port for the login
 * phase (the client posts one packet per request to PacketHandler.serverHost:serverPort) and a
 * socket port for the game phase (the host and port it puts into the login reply's server
 * table). This file holds the transport: the client's framing and masking (Packet, PacketCodec,
 * MessageReader, NetworkClient, PacketWriter). StandInWorld holds the state and computes each
 * reply from the request.
 *
 * Start (after mvn -q -B test-compile): java -cp target/test-classes GameServer [httpPort [gamePort
 * [version]]] (httpPort 80 by default, as the client has it; gamePort 0 picks a free port; version
 * the client version the stand-in has, StandInWorld.versionCheck, by default the client's). It ends on a
 * "stop" line on its input or on SIGTERM; from a test, start() and stop(). A line "ask <role> 0"
 * asks that role for a problem report, "ask <role> 2" for feedback (askFor); "event <seconds>" runs
 * an event for the roles on the map (startEvent); "apply <guild> <text>" has the rival apply to
 * that guild (rivalAppliesTo). The client's JVM is
 * started with -Djdk.net.hosts.file=stubs/hosts, which maps its placeholder host names to
 * 127.0.0.1.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.Vector;

public class GameServer {

    /** The bytes of the account key the client sends raw ahead of its first socket packet. */
    static final int KEY_LENGTH = 8;

    /** Ids from this one on carry no sequence byte and are not masked (Packet.write). */
    private static final int FIRST_PLAIN_ID = 4999;

    /** A socket link that has not logged in (4999) within this time is closed. */
    private static final int LOGIN_TIMEOUT_MS = 60000;

    /** An HTTP request must arrive whole within this time. */
    private static final int HTTP_TIMEOUT_MS = 10000;

    /** Larger requests are refused; the client's own scratch buffer holds 5120 bytes, a problem report's screenshot (4202) three a pixel. */
    private static final int MAX_REQUEST = 262144;

    private final int httpPortWanted;
    private final int gamePortWanted;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final StandInWorld world = new StandInWorld();
    private final Vector links = new Vector();
    private final Vector threads = new Vector();
    /** Per HTTP request id, the X-Online-Host of its last post. */
    private final java.util.Hashtable onlineHosts = new java.util.Hashtable();
    private ServerSocket http;
    private ServerSocket game;
    private volatile boolean running;

    public GameServer(int httpPort, int gamePort) {
        this(httpPort, gamePort, null);
    }

    /** version: the client version the stand-in has (the client's 5100 is compared with it); null: the client's own. */
    public GameServer(int httpPort, int gamePort, String version) {
        httpPortWanted = httpPort;
        gamePortWanted = gamePort;
        world.version = version;
    }

    public static void main(String[] args) throws IOException {
        final GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 80,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? args[2] : null);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("GameServer (stand-in): HTTP on " + server.loopback.getHostAddress() + ":"
                + server.httpPort() + ", game socket on " + server.loopback.getHostAddress() + ":"
                + server.gamePort() + "; type stop (or send SIGTERM) to end it");
        // A "stop" line on the standard input ends it; the end of the input does not.
        Thread console = new Thread() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().equals("stop")) {
                            server.stop();
                            return;
                        }
                        // "ask <role> <type>": the role is asked for a problem report (0) or feedback (2).
                        String[] words = line.trim().split(" ");
                        // "event <seconds>": the roles on the map take part in an event of that length.
                        if (words.length == 2 && words[0].equals("event") && words[1].matches("[0-9]+")) {
                            server.startEvent(Integer.parseInt(words[1]));
                        }
                        // "apply <guild> <text>": the rival applies to that guild.
                        if (words.length >= 3 && words[0].equals("apply")) {
                            String text = line.trim().substring(line.trim().indexOf(words[2], words[0].length() + words[1].length() + 1));
                            System.out.println(server.rivalAppliesTo(words[1], text) ? "applied" : "cannot apply");
                        }
                        if (words.length == 3 && words[0].equals("ask") && words[2].matches("[0-9]+")) {
                            System.out.println(server.askFor(words[1], Integer.parseInt(words[2])) ? "asked" : "not online");
                        }
                    }
                } catch (IOException e) {
                    // no console
                }
            }
        };
        console.setDaemon(true);
        console.start();
        try {
            server.awaitStop();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Returns once stop() has been called. */
    public synchronized void awaitStop() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    /** Opens both ports on loopback and starts their accept threads. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        http = new ServerSocket(httpPortWanted, 16, loopback);
        try {
            game = new ServerSocket(gamePortWanted, 16, loopback);
        } catch (IOException e) {
            http.close();
            throw e;
        }
        world.setGameAddress(loopback.getHostAddress(), game.getLocalPort());
        running = true;
        spawn(new Runnable() {
            public void run() {
                acceptHttp();
            }
        }, "stand-in http");
        spawn(new Runnable() {
            public void run() {
                acceptGame();
            }
        }, "stand-in game");
    }

    /** Closes the ports and every open link, and waits a little for the threads to end. */
    public void stop() {
        Vector toJoin;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            world.stop();
            notifyAll();
            closeQuietly(http);
            closeQuietly(game);
            synchronized (links) {
                for (int i = 0; i < links.size(); i++) {
                    ((Link) links.elementAt(i)).close();
                }
            }
            synchronized (threads) {
                toJoin = (Vector) threads.clone();
            }
        }
        for (int i = 0; i < toJoin.size(); i++) {
            Thread thread = (Thread) toJoin.elementAt(i);
            if (thread != Thread.currentThread()) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int gamePort() {
        return game.getLocalPort();
    }

    /** Closes the stand-in's side of every game socket, as a link lost does; the ports stay open. */
    public void dropLinks() {
        synchronized (links) {
            for (int i = 0; i < links.size(); i++) {
                ((Link) links.elementAt(i)).close();
            }
        }
    }

    /** The X-Online-Host of the last HTTP request of that id ("": it came direct), or null if none came. */
    public String onlineHostOf(int id) {
        synchronized (onlineHosts) {
            return (String) onlineHosts.get(new Integer(id));
        }
    }

    /** The place (x, y in pixels) the world keeps for the role of that name, or null. */
    public int[] placeOf(String roleName) {
        return world.placeOf(roleName);
    }

    /** The talent points left to the role of that name and the level of one of its talents. */
    public int[] talentsOf(String roleName, int talent) {
        return world.talentsOf(roleName, talent);
    }

    /** The entry the role of that name took on the entry board (0: none). */
    public int entryOf(String roleName) {
        return world.entryOf(roleName);
    }

    /**
     * The guild of that name: its members ("name:rank", and ":declaration" when the member made
     * one), its applicants ("name?"), "disbanding" when so marked, then its notice; null if none.
     */
    public Vector guildOf(String guildName) {
        return world.guildOf(guildName);
    }

    /** The stand-in's rival applies to the guild of that name with that declaration; false when it cannot. */
    public boolean rivalAppliesTo(String guildName, String declaration) {
        return world.rivalAppliesTo(guildName, declaration);
    }

    /** What the world keeps for the role of that name (money, bag, crafts, quests), or null. */
    public StandInWorld.Role role(String roleName) {
        return world.role(roleName);
    }

    /** The items the world keeps for the role of that name: [0] its bag, [1] its equipment, as "key*count" (null: empty). */
    public String[][] itemsOf(String roleName) {
        return world.itemsOf(roleName);
    }

    /** What the role of that name said on chat ("channel:text", oldest first), or null. */
    public Vector saidBy(String roleName) {
        return world.saidBy(roleName);
    }

    /** What the role of that name has on the exchange ("amount@price" each). */
    public Vector offersOf(String roleName) {
        return world.offersOf(roleName);
    }

    /** The texts the role of that name sent on forms (4201, 2802, 2701), oldest first, or null. */
    public Vector formsOf(String roleName) {
        return world.formsOf(roleName);
    }

    /** What the role of that name keeps under that key (a toggle's request id, "3100:key", "1605"), or null. */
    public Object settingOf(String roleName, String key) {
        return world.settingOf(roleName, key);
    }

    /** Asks the role of that name for a problem report (type 0) or feedback (type 2): -4200; false when it is not online. */
    public boolean askFor(String roleName, int type) {
        return world.askFor(roleName, type);
    }

    /** Runs an event for the roles on the map: a countdown of that many seconds (-3841, -315), then its results (-316). */
    public void startEvent(int seconds) {
        world.startEvent(seconds);
    }

    /** The id of the role of that name (a player's or the rival), or -1. */
    public int roleId(String roleName) {
        return world.roleId(roleName);
    }

    /** The id of the monster or NPC of that name, or -1. */
    public int unitId(String unitName) {
        return world.unitId(unitName);
    }

    /** The hit points the world keeps for a monster or NPC. */
    public int hpOf(int unitId) {
        return world.hpOf(unitId);
    }

    /** The mails the role of that name keeps, sent or received and not deleted ("from>to:body:item"). */
    public java.util.Vector mailsOf(String roleName) {
        return world.mailsOf(roleName);
    }

    /** The names on the friend list (1) or the blacklist (2) of the role of that name. */
    public java.util.Vector friendsOf(String roleName, int list) {
        return world.friendsOf(roleName, list);
    }

    /** The money the role of that name keeps, in hundredths. */
    public int moneyOf(String roleName) {
        return world.moneyOf(roleName);
    }

    /** The names in the team of the role of that name, the leader first. */
    public java.util.Vector teamOf(String roleName) {
        return world.teamOf(roleName);
    }

    private void spawn(final Runnable body, String name) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    body.run();
                } finally {
                    synchronized (threads) {
                        threads.removeElement(Thread.currentThread());
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        synchronized (threads) {
            threads.addElement(thread);
        }
        thread.start();
    }

    // ---- HTTP: one request, one packet in the body, one packet back ----

    /** Serves one connection at a time: the client posts one request and waits for its reply. */
    private void acceptHttp() {
        while (running) {
            Socket socket;
            try {
                socket = http.accept();
            } catch (IOException e) {
                break;
            }
            try {
                socket.setSoTimeout(HTTP_TIMEOUT_MS);
                serveHttp(socket);
            } catch (IOException e) {
                log("http: " + e);
            } finally {
                closeQuietly(socket);
            }
        }
    }

    private void serveHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int contentLength = -1;
        boolean chunked = false;
        String onlineHost = null;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? line : line.substring(0, colon).trim();
            String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked")) {
                chunked = true;
            } else if (name.equalsIgnoreCase("X-Online-Host")) {
                // A post through the WAP gateway (NetworkClient.viaGateway): the stand-in is the
                // gateway too, and serves the host the header names.
                onlineHost = value;
            }
        }
        if (!requestLine.startsWith("POST ")) {
            writeHttp(socket.getOutputStream(), "405 Method Not Allowed", new byte[0]);
            return;
        }
        byte[] body = chunked ? readChunked(in) : readFully(in, contentLength);
        HttpExchange exchange = new HttpExchange();
        // PacketCodec.serialize: [u16 total][u16 id][sequence byte, ids below 4999][payload]
        if (body.length >= 4) {
            int id = (short) (((body[2] & 0xff) << 8) | (body[3] & 0xff));
            int start = id < FIRST_PLAIN_ID ? 5 : 4;
            byte[] payload = new byte[Math.max(0, body.length - start)];
            System.arraycopy(body, Math.min(start, body.length), payload, 0, payload.length);
            log("http  -> " + id + " (" + payload.length + " bytes)" + (onlineHost == null ? "" : " via the gateway for " + onlineHost));
            synchronized (onlineHosts) {
                onlineHosts.put(new Integer(id), onlineHost == null ? "" : onlineHost);
            }
            world.handleHttp(exchange, id, payload);
        }
        if (exchange.reply == null) {
            // A reply is needed: after a failed read the client dispatches its previous reply again.
            exchange.send(-3, new StandInWorld.Out().str("The stand-in server has no answer to this request.").toBytes());
        }
        writeHttp(socket.getOutputStream(), "200 OK", exchange.reply);
    }

    private static void writeHttp(OutputStream out, String status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("request cut short");
            }
            if (c != '\r') {
                line.append((char) c);
            }
            if (line.length() > 8192) {
                throw new IOException("header line too long");
            }
        }
        return line.toString();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        if (length < 0 || length > MAX_REQUEST) {
            throw new IOException("bad Content-Length " + length);
        }
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return data;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in);
            int semicolon = size.indexOf(';');
            int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
            if (length == 0) {
                readLine(in);
                return out.toByteArray();
            }
            if (out.size() + length > MAX_REQUEST) {
                throw new IOException("request too large");
            }
            out.write(readFully(in, length));
            readLine(in);
        }
    }

    /** Frames a reply as NetworkClient.postRequest and MessageReader read it: [u16 4+n][s16 id][n bytes]. */
    static byte[] frame(int id, byte[] payload) {
        StandInWorld.Out out = new StandInWorld.Out();
        if (payload.length + 4 <= 32767) {
            out.s(payload.length + 4);
        } else {
            // A zero length is followed by a 4-byte total that counts 2 more than the bytes after it.
            out.s(0).i(payload.length + 8);
        }
        return out.s(id).raw(payload).toBytes();
    }

    /** The HTTP side of a request: one reply packet, the first one the world sends. */
    private static final class HttpExchange extends StandInWorld.Session {
        byte[] reply;

        void send(int id, byte[] payload) {
            if (reply == null) {
                reply = frame(id, payload);
                log("http  <- " + id + " (" + payload.length + " bytes)");
            }
        }
    }

    // ---- the game socket ----

    private void acceptGame() {
        while (running) {
            final Socket socket;
            try {
                socket = game.accept();
            } catch (IOException e) {
                break;
            }
            final Link link = new Link(socket);
            synchronized (links) {
                links.addElement(link);
            }
            spawn(new Runnable() {
                public void run() {
                    try {
                        link.serve();
                    } finally {
                        link.close();
                        world.leave(link);
                        synchronized (links) {
                            links.removeElement(link);
                        }
                    }
                }
            }, "stand-in link");
        }
    }

    /** One client socket: the account key, then framed packets both ways. */
    private final class Link extends StandInWorld.Session {
        private final Socket socket;
        private final Random random = new Random();
        private OutputStream out;
        /** The mask key the client takes from -4999, 0 before. */
        private int keyIndex;
        /** Masked packets since the last 4999: low byte = the client's sendSequence, next byte = its recvSequence. */
        private int maskedCount;

        Link(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                socket.setSoTimeout(LOGIN_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // PacketWriter puts the key of the chosen server-table entry, unframed, ahead of
                // the first packet; its length is the one the server gave out.
                byte[] key = new byte[KEY_LENGTH];
                in.readFully(key);
                world.identify(this, key);
                while (running) {
                    int length = in.readUnsignedShort();
                    // PacketCodec.encode: the length counts the whole frame, with one byte more
                    // than the payload needs (the sequence byte, or a stale byte for ids from
                    // 4999); above 32767 it is 0 and a 4-byte total follows.
                    int rest = length != 0 ? length - 2 : in.readInt() - 6;
                    if (rest < 3 || rest > MAX_REQUEST) {
                        log("link: bad frame length " + rest);
                        break;
                    }
                    byte[] body = new byte[rest];
                    in.readFully(body);
                    int id = (short) (((body[0] & 0xff) << 8) | (body[1] & 0xff));
                    byte[] payload = new byte[rest - 3];
                    if (id < FIRST_PLAIN_ID) {
                        System.arraycopy(body, 3, payload, 0, payload.length);
                        unmask(payload, body[2] & 0xff);
                    } else {
                        System.arraycopy(body, 2, payload, 0, payload.length);
                        if (id == FIRST_PLAIN_ID) {
                            // The client resets its counters and key when it builds 4999.
                            keyIndex = 0;
                            maskedCount = 0;
                        }
                    }
                    if (id != 1) {
                        log("game  -> " + id + " (" + payload.length + " bytes)");
                    }
                    world.handleGame(this, id, payload);
                }
            } catch (SocketTimeoutException e) {
                log("link: no packet in time, closing");
            } catch (EOFException e) {
                // the client closed the link
            } catch (SocketException e) {
                // closed by stop() or by the client
            } catch (IOException e) {
                log("link: " + e);
            }
        }

        /**
         * Packet.obfuscate: payload byte i was XORed with keyIndex (i % 3 == 0), the sequence byte
         * sent in front of it (1) or the count of sequence wraps (2).
         */
        private void unmask(byte[] payload, int sequence) {
            if ((maskedCount & 0xff) != sequence) {
                log("link: sequence " + sequence + " where " + (maskedCount & 0xff) + " was due");
                maskedCount = (maskedCount & ~0xff) | sequence;
            }
            int wraps = (maskedCount >> 8) & 0xff;
            if (keyIndex != 0) {
                for (int i = 0; i < payload.length; i++) {
                    int key = i % 3 == 0 ? keyIndex : i % 3 == 1 ? sequence : wraps;
                    payload[i] ^= key;
                }
            }
            maskedCount++;
        }

        int startSession(int keepAliveSeconds) {
            keyIndex = 1 + random.nextInt(255);
            try {
                socket.setSoTimeout(keepAliveSeconds * 3000);
            } catch (SocketException e) {
                log("link: " + e);
            }
            return keyIndex;
        }

        /** Takes over the masking of the account's link that was lost, and its keep-alive timing. */
        void resume(StandInWorld.Session lost) {
            Link from = (Link) lost;
            keyIndex = from.keyIndex;
            // this link has unmasked one packet (the 110) with the count the lost one left off at
            maskedCount = from.maskedCount + 1;
            try {
                socket.setSoTimeout(StandInWorld.KEEP_ALIVE_SECONDS * 3000);
            } catch (SocketException e) {
                log("link: " + e);
            }
        }

        void send(int id, byte[] payload) {
            byte[] frame = frame(id, payload);
            synchronized (this) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    log("link: send " + id + ": " + e);
                    close();
                    return;
                }
            }
            log("game  <- " + id + " (" + payload.length + " bytes)");
        }

        void close() {
            closeQuietly(socket);
        }
    }

    static void log(String text) {
        System.out.println("[stand-in] " + text);
    }

    private static void closeQuietly(Object closeable) {
        try {
            if (closeable instanceof Socket) {
                ((Socket) closeable).close();
            } else if (closeable instanceof ServerSocket) {
                ((ServerSocket) closeable).close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
