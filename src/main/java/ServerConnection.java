/*
 * Keeps one server connection for the client: connect() builds a shared NetworkClient session and
 * starts a sender thread whose run() loop pops queued packets and sends them, while
 * dispatchPackets(), called from outside, drains incoming packets into handlePacket for a bounded
 * time. The session, sender thread and error state are static, so every instance shares them.
 * handleError only records errors from the sender or reader thread, or when those threads are not
 * running; code 1 tears the connection down through disconnect().
 */
import java.io.UnsupportedEncodingException;

public class ServerConnection implements Runnable {

    boolean connected;
    public static NetworkClient session;
    public LinkedQueue packetQueue = new LinkedQueue();
    public static boolean connecting;
    public static byte[] receiveBuffer;
    public static byte[] sendBuffer;
    /** The player record from the enter-world reply (-104), kept after the player is built. */
    public static byte[] accountData;
    public static boolean ready;
    public boolean encrypted = false;
    public boolean showErrors = false;

    /**
     * Zero means no error; hasError() reports any non-zero value.
     */
    private static int state = 0;
    private boolean inProgress;
    private static Thread worker;
    private static boolean closing = false;

    static int sendCounter = 0;
    static int receiveCounter = 0;
    static byte[] scratchBuffer = new byte[5120];

    public final void connect(boolean encrypt, String host, String port) {
        // Clears any earlier error first, so the hasError() check below only sees failures from
        // this attempt.
        resetState();
        if (connecting) {
            return;
        }

        connected = true;
        inProgress = true;
        encrypted = encrypt;
        displayError("正在建立与服务器的连接...", false);

        // Without a non-empty host and port the existing session is reused; if there is none,
        // handleError(1) below disconnects.
        if (host != null && port != null && !host.equals("") && !port.equals("")) {
            session = new NetworkClient(host, port, encrypt);
        }

        if (!hasError()) {
            if (session != null) {
                // Only one sender thread runs at a time; a live worker is left in place.
                if (worker == null || !worker.isAlive()) {
                    worker = new Thread(this);
                    worker.start();
                }
                return;
            }
            handleError(1, DebugOverlay.errorText(1), null);
        }
    }

    public static void resetState() {
        state = 0;
    }

    public static boolean hasError() {
        if (state != 0) {
            return true;
        }
        return false;
    }

    public final void handleError(int errorCode, String message, Exception ex) {
        if (errorCode == 0) {
            return;
        }

        // Only the sender thread, the reader thread, or any caller when no threads are running may set the state
        if ((worker != null && Thread.currentThread() == worker)
                || (session != null && session.reader != null && session.reader.worker != null
                        && Thread.currentThread() == session.reader.worker)
                || worker == null || session == null || session.reader == null
                || session.reader.worker == null) {
            // Only code 1 keeps a non-zero state; any other code is set and then reset to 0 below,
            // so hasError() never reports it.
            state = errorCode;
            if (errorCode == 1) {
                if (showErrors && inProgress) {
                    displayError(message, showErrors);
                }
                disconnect();
                return;
            }
            state = 0;
        }
    }

    void displayError(String message, boolean show) {
    }

    public final void disconnect() {
        try {
            inProgress = false;
            packetQueue.clear();
            connected = false;
            // Clearing worker ends run(), whose loop continues only while worker is the current
            // thread.
            worker = null;
            connecting = false;
            if (session != null) {
                session.disconnect();
            }
            session = null;
        } catch (Exception e) {
            // Code 2 leaves the state unchanged, so a failure during teardown is not reported as a
            // connection error.
            handleError(2, DebugOverlay.errorText(0), e);
        }
    }

    public void run() {
        Packet packet;
        ServerConnection self = this;

        // For encrypted connections the session is opened here on the sender thread instead of in
        // connect().
        if (self.encrypted) {
            session.connect();
        }

        if (session != null && self.connected) {
            packet = null;
            while (self.connected && worker == Thread.currentThread()) {
                DebugOverlay.beginSegment(6, "SEND");
                try {
                    if (self.packetQueue.size == 0) {
                        // Sleeps only when the queue is empty, so queued packets are sent back to
                        // back.
                        Thread.sleep(30L);
                    }

                    if (!self.packetQueue.isEmpty()) {
                        packet = (Packet) self.packetQueue.pop();
                    }
                    // A failed send ends the thread only when NetworkClient.errorState is -1;
                    // otherwise that packet is dropped and the loop goes on.
                    if (packet != null && session != null
                            && !session.sendRequest(packet) && NetworkClient.errorState == -1) {
                        return;
                    }
                    packet = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DebugOverlay.endSegment(6);
            }
        }
    }

    public final void dispatchPackets() {
        if (session != null && connected) {
            long startTime = System.currentTimeMillis();
            // Handle incoming packets for at most about 10 ms per call
            while (true) {
                Packet packet = session.takeRequest();
                if (packet != null) {
                    try {
                        handlePacket(packet);
                    } catch (UnsupportedEncodingException ex) {
                        handleError(2, DebugOverlay.errorText(3), ex);
                    }
                }

                long elapsed = System.currentTimeMillis() - startTime;
                // At least one waiting packet is handled per call; for example, a packet that
                // finishes at 12 ms elapsed ends the call, and leftover packets wait for the next
                // call.
                if (packet == null || elapsed >= 10L) {
                    return;
                }
            }
        }
    }

    void handlePacket(Packet packet) throws UnsupportedEncodingException {
    }

    public static void flush() {
        if (session != null) {
            // The urgent queue is cleared while holding its own lock.
            synchronized (session.urgentQueue) {
                session.urgentQueue.clear();
            }
        }
    }

    public static void shutdown() {
        if (session != null) {
            session.normalQueue.clear();
        }
    }

    void processShort(short command) {
    }

    public final void queuePacket(Packet packet) {
        if (encrypted) {
            // The flag is set before the packet is queued, so the sender thread sees it when it
            // sends the packet.
            packet.flags = 1;
        } else {
            packet.flags = 0;
        }
        packetQueue.add(packet);
    }
}
