/*
 * SmsBilling: a stand-in for the operator's SMS billing, not the real service. The client's
 * SmsSender pays for a purchase by sending a text to "sms://<number>"; MicroEmulator's own sms
 * connection opens nothing, so this class takes the sms scheme instead. It keeps every message it
 * is handed and answers unpaid: the send fails with an IOException, as an operator refuses a
 * purchase that is not paid. Nothing here, and no start or setting, makes a purchase count as
 * paid.
 *
 * MicroEmulator loads it with "--impl SmsBilling" (README), which calls registerImplementation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsBilling implements ImplementationInitialization, ConnectorDelegate {

    /** Whether a purchase is paid. Only test code sets it. */
    static boolean paid;

    /** The messages taken, as "address text", oldest first. */
    public static final Vector taken = new Vector();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) {
        return new Link(name);
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    /** One open "sms://<number>" connection. */
    static class Link implements MessageConnection {
        private final String address;

        Link(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            Text message = new Text();
            message.setAddress(to);
            return message;
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("nothing to receive");
        }

        public void send(Message message) throws IOException {
            taken.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
            if (!paid) {
                throw new IOException("purchase not paid");
            }
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;
        private final long time = System.currentTimeMillis();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public java.util.Date getTimestamp() {
            return new java.util.Date(time);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
