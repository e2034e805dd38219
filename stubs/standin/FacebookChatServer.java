package standin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the Facebook chat server (chat.facebook.com:5222) that com.facebook.chat.XMPPManager
 * reaches with smack 3.2.1: a small XMPP server on 127.0.0.1:5222 over a plain socket (it offers
 * no TLS; smack's default security mode uses TLS only when offered). It offers the SASL mechanism
 * X-FACEBOOK-PLATFORM: a challenge with a nonce, then a response whose access_token must be valid
 * (FacebookState: the Facebook stand-in's tokens). Then resource binding and the session; the
 * user's JID is "-<facebook id>@chat.facebook.com". The roster is the user's friends (the friend
 * list the Facebook stand-in gives for the token); the server
 * sends the presence of friends who are online and delivers chat messages between users,
 * keeping those for users who are offline until they come online.
 *
 * A run or a test acts as a friend through the static API: friendOnline,
 * sendMessage (to the app's user), messagesTo and awaitMessages (what the app sent), isOnline and
 * awaitOnline (whether the app's user is connected).
 */
public final class FacebookChatServer {
    public static final String DOMAIN = "chat.facebook.com";
    public static final int PORT = 5222;
    private static final String MECHANISM = "X-FACEBOOK-PLATFORM";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_ROSTER = "jabber:iq:roster";

    /** A chat message as the server routed it, between Facebook ids. */
    public static final class Message {
        public final String from;
        public final String to;
        public final String body;

        Message(String from, String to, String body) {
            this.from = from;
            this.to = to;
            this.body = body;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + body;
        }
    }

    private static ServerSocket sServer;
    /** Connections whose user has sent available presence. */
    private static final List<Connection> AVAILABLE = new ArrayList<Connection>();
    private static final List<Connection> ALL = new ArrayList<Connection>();
    /** Friends online through the static API. */
    private static final Set<String> ONLINE = new HashSet<String>();
    private static final Map<String, List<Message>> RECEIVED = new HashMap<String, List<Message>>();
    private static final Map<String, List<Message>> PENDING = new HashMap<String, List<Message>>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private FacebookChatServer() {
    }

    /** Starts listening once per JVM. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = new ServerSocket();
        sServer.setReuseAddress(true);
        sServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
        Thread acceptor = new Thread("standin-xmpp") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket socket = sServer.accept();
                        Thread reader = new Thread(new Connection(socket), "standin-xmpp-" + socket.getPort());
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One client's stream: read on its own thread, written to under its own lock. */
    private static final class Connection implements Runnable {
        private final Socket mSocket;
        private Writer mOut;
        private String mNonce;
        private String mUid;
        private String mToken;
        private String mResource;
        private boolean mAvailable;

        Connection(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            synchronized (FacebookChatServer.class) {
                ALL.add(this);
            }
            try {
                mOut = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
                XMLInputFactory factory = XMLInputFactory.newFactory();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                XMLStreamReader in = factory.createXMLStreamReader(mSocket.getInputStream(), "UTF-8");
                while (in.hasNext()) {
                    int event = in.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        if ("stream".equals(in.getLocalName())) {
                            // the stream's start, and again after SASL (nested in the first)
                            openStream();
                        } else {
                            handle(Element.read(in));
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        // stanzas are read whole, so this is the stream's end
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } catch (XMLStreamException e) {
                // the client went away mid-stream, or sent what is not XML
            } finally {
                close();
            }
        }

        private String jid() {
            return jidOf(mUid) + "/" + mResource;
        }

        private void openStream() throws IOException {
            StringBuilder out = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' id='" + randomHex() + "' from='" + DOMAIN
                    + "' version='1.0' xml:lang='en'><stream:features>");
            if (mUid == null) {
                out.append("<mechanisms xmlns='" + NS_SASL + "'><mechanism>" + MECHANISM + "</mechanism></mechanisms>");
            } else {
                out.append("<bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION + "'/>");
            }
            send(out.append("</stream:features>").toString());
        }

        private void handle(Element stanza) throws IOException {
            if ("auth".equals(stanza.name) && NS_SASL.equals(stanza.ns)) {
                if (!MECHANISM.equals(stanza.attribute("mechanism"))) {
                    send("<failure xmlns='" + NS_SASL + "'><invalid-mechanism/></failure>");
                    return;
                }
                mNonce = randomHex();
                String challenge = "version=1&method=auth.xmpp_login&nonce=" + mNonce;
                send("<challenge xmlns='" + NS_SASL + "'>"
                        + Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
            } else if ("response".equals(stanza.name) && NS_SASL.equals(stanza.ns)) {
                authenticate(stanza.text.toString().trim());
            } else if (mUid == null || mResource == null && !"iq".equals(stanza.name)) {
                // nothing but SASL before authentication, and only iq before binding: ignored
            } else if ("iq".equals(stanza.name)) {
                iq(stanza);
            } else if ("presence".equals(stanza.name)) {
                String type = stanza.attribute("type");
                if (type == null || "available".equals(type)) {
                    available();
                } else if ("unavailable".equals(type)) {
                    unavailable();
                }
                // subscriptions are not asked for: the roster is the friend list
            } else if ("message".equals(stanza.name)) {
                Element body = stanza.child("body");
                String to = uidOf(stanza.attribute("to"));
                if (body != null && to != null) {
                    route(mUid, to, body.text.toString());
                }
            }
        }

        /** The SASL response: the challenge's method and nonce, and a valid access_token. */
        private void authenticate(String response) throws IOException {
            Map<String, String> fields = new HashMap<String, String>();
            try {
                String decoded = new String(Base64.getMimeDecoder().decode(response), StandardCharsets.UTF_8);
                fields.putAll(Form.encoded(decoded).toMap());
            } catch (IllegalArgumentException e) {
                // not base64: no fields
            }
            String token = fields.get("access_token");
            String uid = null;
            if (mNonce != null && mNonce.equals(fields.get("nonce")) && "auth.xmpp_login".equals(fields.get("method"))) {
                uid = FacebookState.ownerOf(token, null);
            }
            mNonce = null;
            if (uid == null) {
                send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
                return;
            }
            mUid = uid;
            mToken = token;
            send("<success xmlns='" + NS_SASL + "'/>");
        }

        private void iq(Element iq) throws IOException {
            String id = escape(iq.attribute("id") == null ? "" : iq.attribute("id"));
            String type = iq.attribute("type");
            Element bind = iq.child("bind");
            Element session = iq.child("session");
            Element query = iq.child("query");
            if ("set".equals(type) && bind != null && NS_BIND.equals(bind.ns)) {
                Element resource = bind.child("resource");
                mResource = resource != null && resource.text.toString().trim().length() > 0
                        ? resource.text.toString().trim() : "standin-" + randomHex();
                send("<iq type='result' id='" + id + "'><bind xmlns='" + NS_BIND + "'><jid>" + escape(jid())
                        + "</jid></bind></iq>");
            } else if ("set".equals(type) && session != null && NS_SESSION.equals(session.ns)) {
                send("<iq type='result' id='" + id + "' to='" + escape(jid()) + "'/>");
            } else if ("get".equals(type) && query != null && NS_ROSTER.equals(query.ns)) {
                StringBuilder roster = new StringBuilder("<iq type='result' id='" + id + "' to='" + escape(jid())
                        + "'><query xmlns='" + NS_ROSTER + "'>");
                for (Map.Entry<String, String> friend : friendsOf(this).entrySet()) {
                    roster.append("<item jid='").append(escape(jidOf(friend.getKey()))).append("' name='")
                            .append(escape(friend.getValue())).append("' subscription='both'><group>Friends</group></item>");
                }
                send(roster.append("</query></iq>").toString());
            } else if ("get".equals(type) || "set".equals(type)) {
                send("<iq type='error' id='" + id + "'><error type='cancel'><service-unavailable"
                        + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        /** Available presence: on the first, the friends' presence and the messages kept come. */
        private void available() throws IOException {
            synchronized (FacebookChatServer.class) {
                if (!mAvailable) {
                    mAvailable = true;
                    AVAILABLE.add(this);
                    for (String friend : friendsOf(this).keySet()) {
                        if (isOnline(friend)) {
                            send("<presence from='" + escape(jidOf(friend)) + "' to='" + escape(jid()) + "'/>");
                        }
                    }
                    List<Message> pending = PENDING.remove(mUid);
                    if (pending != null) {
                        for (Message message : pending) {
                            send(messageXml(message, jid()));
                        }
                    }
                }
                broadcastPresence(mUid, jid(), true);
                FacebookChatServer.class.notifyAll();
            }
        }

        private void unavailable() {
            synchronized (FacebookChatServer.class) {
                if (mAvailable) {
                    mAvailable = false;
                    AVAILABLE.remove(this);
                    if (!isOnline(mUid)) {
                        broadcastPresence(mUid, jid(), false);
                    }
                }
            }
        }

        private void close() {
            unavailable();
            synchronized (FacebookChatServer.class) {
                ALL.remove(this);
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // closed already
            }
        }

        void send(String xml) throws IOException {
            synchronized (this) {
                mOut.write(xml);
                mOut.flush();
            }
        }

        /** send, for writes to other users' connections: a broken one is closed by its own reader. */
        void deliver(String xml) {
            try {
                send(xml);
            } catch (IOException e) {
                try {
                    mSocket.close();
                } catch (IOException ignored) {
                    // closed already
                }
            }
        }
    }

    /** An element of a stanza, read whole: name, namespace, attributes, text and children. */
    private static final class Element {
        final String name;
        final String ns;
        final Map<String, String> attributes = new HashMap<String, String>();
        final List<Element> children = new ArrayList<Element>();
        final StringBuilder text = new StringBuilder();

        private Element(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        /** Reads from the start tag the reader is at to its end tag. */
        static Element read(XMLStreamReader in) throws XMLStreamException {
            Element element = new Element(in.getLocalName(), in.getNamespaceURI());
            for (int i = 0; i < in.getAttributeCount(); i++) {
                element.attributes.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
            }
            while (true) {
                int event = in.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    element.children.add(read(in));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    element.text.append(in.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return element;
                }
            }
        }

        String attribute(String name) {
            return attributes.get(name);
        }

        Element child(String name) {
            for (Element child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }
    }

    /** The bare JID of a Facebook id. */
    private static String jidOf(String uid) {
        return "-" + uid + "@" + DOMAIN;
    }

    /** The Facebook id of a JID such as "-123@chat.facebook.com/res", or null. */
    private static String uidOf(String jid) {
        if (jid == null || !jid.startsWith("-")) {
            return null;
        }
        int at = jid.indexOf('@');
        if (at < 2 || !jid.substring(at + 1).replaceFirst("/.*", "").equals(DOMAIN)) {
            return null;
        }
        return jid.substring(1, at);
    }

    /** A connection's friends: the Facebook friends of its token. */
    private static synchronized Map<String, String> friendsOf(Connection connection) {
        Map<String, String> friends = new LinkedHashMap<String, String>();
        if (connection.mUid.equals(FacebookState.ownerOf(connection.mToken, null))) {
            friends.putAll(FacebookState.friends(connection.mToken));
        }
        friends.remove(connection.mUid);
        return friends;
    }

    /** Tells the available connections that have uid as a friend that it came online or went offline. */
    private static synchronized void broadcastPresence(String uid, String fromJid, boolean available) {
        for (Connection connection : new ArrayList<Connection>(AVAILABLE)) {
            if (!uid.equals(connection.mUid) && friendsOf(connection).containsKey(uid)) {
                connection.deliver("<presence from='" + escape(fromJid) + "' to='" + escape(connection.jid()) + "'"
                        + (available ? "" : " type='unavailable'") + "/>");
            }
        }
    }

    /** Keeps a message for its receiver and hands it to the receiver's connections, or keeps it until one comes. */
    private static synchronized void route(String from, String to, String body) {
        Message message = new Message(from, to, body);
        list(RECEIVED, to).add(message);
        boolean delivered = false;
        for (Connection connection : AVAILABLE) {
            if (to.equals(connection.mUid)) {
                connection.deliver(messageXml(message, connection.jid()));
                delivered = true;
            }
        }
        if (!delivered) {
            list(PENDING, to).add(message);
        }
        FacebookChatServer.class.notifyAll();
    }

    /** A chat message from the sender's bare JID, as Facebook sends them. */
    private static String messageXml(Message message, String toJid) {
        return "<message from='" + escape(jidOf(message.from)) + "' to='" + escape(toJid) + "' type='chat'><body>"
                + escape(message.body) + "</body></message>";
    }

    private static List<Message> list(Map<String, List<Message>> map, String uid) {
        List<Message> list = map.get(uid);
        if (list == null) {
            list = new ArrayList<Message>();
            map.put(uid, list);
        }
        return list;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String randomHex() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    // For runs and tests: acting as a friend

    /** A friend comes online: the users connected who have the friend get its presence. */
    public static synchronized void friendOnline(String friendUid) {
        if (ONLINE.add(friendUid)) {
            broadcastPresence(friendUid, jidOf(friendUid), true);
        }
    }

    /** A chat message from one Facebook id (a friend) to another (the app's user). */
    public static void sendMessage(String fromUid, String toUid, String body) {
        route(fromUid, toUid, body);
    }

    /** Every message sent to a Facebook id so far, oldest first: what the app sent to a friend. */
    public static synchronized List<Message> messagesTo(String uid) {
        List<Message> messages = RECEIVED.get(uid);
        return messages == null ? Collections.<Message>emptyList()
                : Collections.unmodifiableList(new ArrayList<Message>(messages));
    }

    /** Waits up to timeoutMillis until count messages were sent to uid; returns those there are. */
    public static synchronized List<Message> awaitMessages(String uid, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (messagesTo(uid).size() < count && System.currentTimeMillis() < end) {
            FacebookChatServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return messagesTo(uid);
    }

    /** True when the user is connected with available presence, or is a friend online through this API. */
    public static synchronized boolean isOnline(String uid) {
        if (ONLINE.contains(uid)) {
            return true;
        }
        for (Connection connection : AVAILABLE) {
            if (uid.equals(connection.mUid)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to timeoutMillis for the user to be online; returns whether it is. */
    public static synchronized boolean awaitOnline(String uid, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isOnline(uid) && System.currentTimeMillis() < end) {
            FacebookChatServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return isOnline(uid);
    }

    /** Forgets friends, presence and messages, and drops every connection. */
    public static synchronized void reset() {
        ONLINE.clear();
        RECEIVED.clear();
        PENDING.clear();
        for (Connection connection : new ArrayList<Connection>(ALL)) {
            try {
                connection.mSocket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
