package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the messaging app's server (manifest meta-data idtm_server_url =
 * https://api.messaging.example/), written from the app's clients: unnamed/AccountClient,
 * PushTokenRequest, ContactApiClient, ExternalDataRequest, ConversationApiClient, MessageRequest,
 * AttachmentApi, PlaceRequest and the parsers they use (MessageParser, ContactJsonParser, PlaceParser).
 * State lives in memory and is shared by all users, so a test or a run can act as a second user
 * (static methods below) who writes to the app's user.
 * - Accounts: signup and reset password send a 3-digit code by SMS ("#s<code>" / "#p<code>", as
 *   SMSBroadcastReceiver reads it), confirm gives an access token, login needs the grant_type header;
 *   a number that nobody has signed up with is still a user (without the app: reached by SMS).
 * - Conversations: members by number; a 1:1 conversation is made once per pair, its topic for each member
 *   the other member's name (the app titles conversations by their topic); DELETE hides it (and
 *   its messages so far) for the user until something new happens in it; leave removes the member.
 * - Messages: client_ref makes a post idempotent; the list is oldest first, since/before exclusive;
 *   skip_inbox_update=false marks the conversation read (members_read_up_to).
 * - Events go by push (PushService) to each registered device (PUT account/pushtoken) of the users
 *   concerned, never to the user whose request caused them except where noted: conversationcreated /
 *   conversationjoin / conversationmodified / conversationleave (also to the leaver) /
 *   conversationdeleted (to the user's own devices), messagenew with conversationunreadcountchanged,
 *   messagedeleted, conversationuseristyping, conversationreaduptochanged, profilemodified,
 *   profiledeleted (own devices), videotranscodingstatus and messagestatuschanged (to the sender when
 *   a transcoded video message is made), messagecreated (to the sender, for postMessage below).
 * - SMS (codes, and messages to members without the app) are kept per number for the test or run to
 *   deliver (lastSms, lastSmsCode; AndroidBroadcasts.smsIntent).
 * Errors as HttpApiClient reads them: 400 {error, error_code?, error_description} with invalid_request /
 * invalid_grant / invalid_client / unsupported_grant_type for missing or bad credentials and tokens,
 * error_code 56 when no more codes are sent to a number; 404 {error} for what the user can't see.
 */
public final class MessagingServer implements HttpHandler {
    public static final String HOST = "api.messaging.example";
    public static final String BASE_URL = "https://" + HOST + "/";
    /** The number the confirmation SMS comes from. */
    public static final String SMS_SENDER = "+15550100";
    /** How long the video transcoder takes. */
    public static volatile long transcodeDelayMs = 1000;
    private static final int MAX_CODE_REQUESTS = 5;
    private static final double PLACES_RADIUS_KM = 25;

    private static final class User {
        String id;
        String msisdn;
        String password;
        String externalToken;
        String firstname;
        String lastname;
        String avatarUrl;
        String country;
        String language;
        boolean confirmed;
        long modifiedAt;
        final Set<String> blocked = new LinkedHashSet<String>();
        final Set<String> favorites = new LinkedHashSet<String>();
        final Set<String> addressBook = new LinkedHashSet<String>();
    }

    private static final class Pending {
        String type;
        String code;
        String password;
        String externalToken;
        int retries;
    }

    private static final class Conversation {
        String id;
        String topic;
        String ownerId;
        String avatarUrl;
        boolean group;
        long createdAt;
        long modifiedAt;
        final List<String> members = new ArrayList<String>();
        final Set<String> everMembers = new LinkedHashSet<String>();
        final Set<String> hidden = new LinkedHashSet<String>();
        final Map<String, Long> clearedAt = new HashMap<String, Long>();
        final Map<String, Long> readUpTo = new LinkedHashMap<String, Long>();
        final Map<String, Long> mutedUntil = new HashMap<String, Long>();
        final List<Message> messages = new ArrayList<Message>();
    }

    private static final class Message {
        String id;
        String conversationId;
        String senderId;
        String clientRef;
        String body;
        String sound;
        JsonObject attachment;
        long createdAt;
        boolean deleted;
    }

    private static final class Device {
        String userId;
        String pushToken;
        String bearer;
    }

    private static final class Place {
        String id;
        String name;
        String address;
        double lat;
        double lng;
        String types;
    }

    /** A request that fails: its status and error body. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String error;
        final int code;

        Fail(int status, String error, int code, String description) {
            super(description);
            this.status = status;
            this.error = error;
            this.code = code;
        }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, User> USERS = new LinkedHashMap<String, User>();
    private static final Map<String, String> TOKENS = new HashMap<String, String>();
    private static final Map<String, Pending> PENDING = new HashMap<String, Pending>();
    private static final Map<String, String> LAST_CODE = new HashMap<String, String>();
    private static final Map<String, List<String>> SMS = new HashMap<String, List<String>>();
    private static final Map<String, Conversation> CONVERSATIONS = new LinkedHashMap<String, Conversation>();
    private static final Map<String, Device> DEVICES = new LinkedHashMap<String, Device>();
    private static final List<Place> PLACES = new ArrayList<Place>();
    private static volatile String sFailing;
    private static long sLastTime;
    private static ScheduledExecutorService sTranscoder;

    static {
        seedPlaces();
    }

    // ------------------------------------------------------------------ static API for tests and runs

    /** Makes a confirmed user (or confirms and updates the one holding the number); gives its id. */
    public static String createUser(String msisdn, String password, String firstname, String lastname) {
        synchronized (LOCK) {
            User user = userFor(msisdn, firstname, lastname);
            user.password = password;
            user.firstname = firstname;
            user.lastname = lastname;
            user.confirmed = true;
            user.modifiedAt = now();
            return user.id;
        }
    }

    /** The id of the user holding a number, or null. */
    public static String userId(String msisdn) {
        synchronized (LOCK) {
            User user = byMsisdn(msisdn);
            return user == null ? null : user.id;
        }
    }

    /** A user's account as GET account/me gives it (id, msisdn, firstname, lastname, avatar_url, ...). */
    public static JsonObject profile(String userId) {
        synchronized (LOCK) {
            return userJson(user(userId));
        }
    }

    /** Does the account of the number sign in with the password? */
    public static boolean hasPassword(String msisdn, String password) {
        synchronized (LOCK) {
            User user = byMsisdn(msisdn);
            return user != null && user.confirmed && password.equals(user.password);
        }
    }

    /** A new bearer token of a user, as a login gives. */
    public static String tokenFor(String userId) {
        synchronized (LOCK) {
            return issueToken(user(userId));
        }
    }

    /** The user of an "Authorization: Bearer <token>" header, or null (for the other stand-ins). */
    public static String userForAuthorization(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        synchronized (LOCK) {
            return TOKENS.get(authorization.substring(7).trim());
        }
    }

    /** Makes a conversation of a user with the users of the numbers (a group when a topic is given). */
    public static String createConversation(String userId, String topic, String... msisdns) {
        JsonArray contacts = new JsonArray();
        for (String msisdn : msisdns) {
            contacts.add(obj("msisdn", msisdn));
        }
        JsonObject body = obj("contacts", contacts, "topic", topic);
        synchronized (LOCK) {
            return createConversation(user(userId), body).id;
        }
    }

    /** Posts a text message as a user; gives the message as the server sends it. */
    public static JsonObject postMessage(String userId, String conversationId, String body) {
        return postMessage(userId, conversationId, obj("body", body));
    }

    /**
     * Posts a message ({body?, attachment?:{url, content_type, ...}, client_ref?}) as a user, whose
     * devices are told of it by a messagecreated push (it was not sent from them); gives the message,
     * or null when the user is not a member of the conversation.
     */
    public static JsonObject postMessage(String userId, String conversationId, JsonObject message) {
        synchronized (LOCK) {
            User user = user(userId);
            Conversation c = CONVERSATIONS.get(conversationId);
            if (c == null || !c.members.contains(user.id)) {
                return null;
            }
            return messageJson(post(user, c, message, true));
        }
    }

    /** The user is typing in the conversation. */
    public static void setTyping(String userId, String conversationId) {
        synchronized (LOCK) {
            typing(user(userId), member(user(userId), conversationId));
        }
    }

    /** The user blocks another user (as POST profile/blocked/{id} does). */
    public static void block(String userId, String blockedUserId) {
        synchronized (LOCK) {
            user(userId).blocked.add(user(blockedUserId).id);
        }
    }

    /** The user has read the conversation up to its latest message. */
    public static void markRead(String userId, String conversationId) {
        synchronized (LOCK) {
            markRead(user(userId), member(user(userId), conversationId));
        }
    }

    /**
     * Until called again with null, the requests of that method whose path starts with the prefix
     * (e.g. "POST", "conversations/<id>/messages") fail with a server error (500), as a server that is down.
     */
    public static void setFailing(String method, String pathPrefix) {
        sFailing = method == null ? null : method + " " + pathPrefix;
    }

    /** Registers a device of a user for push, as PUT account/pushtoken does (e.g. the other side's phone). */
    public static void registerDevice(String userId, String pushToken) {
        synchronized (LOCK) {
            Device device = new Device();
            device.userId = user(userId).id;
            device.pushToken = pushToken;
            DEVICES.put("device-" + pushToken, device);
        }
    }

    /** The messages of a conversation (deleted ones left out), oldest first. */
    public static List<JsonObject> messages(String conversationId) {
        synchronized (LOCK) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            Conversation c = CONVERSATIONS.get(conversationId);
            for (Message m : c == null ? Collections.<Message>emptyList() : c.messages) {
                if (!m.deleted) {
                    list.add(messageJson(m));
                }
            }
            return list;
        }
    }

    /** The messages that a user sent, in all conversations, oldest first. */
    public static List<JsonObject> messagesSentBy(String userId) {
        synchronized (LOCK) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Conversation c : CONVERSATIONS.values()) {
                for (Message m : c.messages) {
                    if (!m.deleted && m.senderId.equals(userId)) {
                        list.add(messageJson(m));
                    }
                }
            }
            Collections.sort(list, (a, b) -> Long.compare(a.get("created_at").getAsLong(), b.get("created_at").getAsLong()));
            return list;
        }
    }

    /** The ids of the conversations that a user is a member of. */
    public static List<String> conversationIds(String userId) {
        synchronized (LOCK) {
            List<String> ids = new ArrayList<String>();
            for (Conversation c : CONVERSATIONS.values()) {
                if (c.members.contains(userId)) {
                    ids.add(c.id);
                }
            }
            return ids;
        }
    }

    /** A conversation as the user sees it (GET conversations/{id}). */
    public static JsonObject conversation(String userId, String conversationId) {
        synchronized (LOCK) {
            return conversationJson(visible(user(userId), conversationId), user(userId));
        }
    }

    /** The SMS texts sent to a number (codes, and messages to members that don't use the app). */
    public static List<String> smsTo(String msisdn) {
        synchronized (LOCK) {
            List<String> texts = SMS.get(norm(msisdn));
            return texts == null ? new ArrayList<String>() : new ArrayList<String>(texts);
        }
    }

    public static String lastSms(String msisdn) {
        List<String> texts = smsTo(msisdn);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** The last confirmation code sent to a number by SMS, or null. */
    public static String lastSmsCode(String msisdn) {
        synchronized (LOCK) {
            return LAST_CODE.get(norm(msisdn));
        }
    }

    /** Adds a place to the ones that search/places finds. */
    public static String addPlace(String name, String address, double lat, double lng, String types) {
        synchronized (LOCK) {
            Place p = new Place();
            p.id = "place-" + (PLACES.size() + 1);
            p.name = name;
            p.address = address;
            p.lat = lat;
            p.lng = lng;
            p.types = types;
            PLACES.add(p);
            return p.id;
        }
    }

    /** Forgets everything (users, conversations, codes, devices, uploads, pushes). */
    public static void reset() {
        synchronized (LOCK) {
            USERS.clear();
            TOKENS.clear();
            PENDING.clear();
            LAST_CODE.clear();
            SMS.clear();
            CONVERSATIONS.clear();
            DEVICES.clear();
            PLACES.clear();
            seedPlaces();
            sFailing = null;
            transcodeDelayMs = 1000;
        }
        UploadServer.clear();
        PushService.clear();
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String method = exchange.getRequestMethod();
            List<String> path = new ArrayList<String>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String text = new String(StandInHttp.body(exchange), StandardCharsets.UTF_8).trim();
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String grantType = exchange.getRequestHeaders().getFirst("grant_type");
            String failing = sFailing;
            if (failing != null && (method + " " + String.join("/", path)).startsWith(failing)) {
                throw new Fail(500, "server_error", 0, "the server can't answer now");
            }
            synchronized (LOCK) {
                reply = route(method, path, query, body, authorization, grantType);
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.error, "error_code", f.code == 0 ? null : f.code, "error_description", f.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException | UnsupportedOperationException e) {
            status = 400;
            reply = obj("error", "bad_request", "error_description", String.valueOf(e));
        }
        StandInHttp.reply(exchange, status, "application/json; charset=utf-8", reply.toString());
    }

    private static JsonElement route(String method, List<String> p, Map<String, String> q, JsonObject body,
                                     String authorization, String grantType) {
        int n = p.size();
        String first = n > 0 ? p.get(0) : "";
        if (first.equals("account")) {
            if (n == 3 && p.get(2).equals("exists") && method.equals("GET")) {
                User user = byMsisdn(p.get(1));
                return obj("exists", user != null && user.confirmed);
            }
            String what = n == 2 ? p.get(1) : "";
            if (what.equals("login") && method.equals("POST")) {
                return login(body, grantType);
            } else if (what.equals("signup") && method.equals("POST")) {
                return requestCode(body, "signup");
            } else if (what.equals("resetpassword") && method.equals("POST")) {
                return requestCode(body, "reset_password");
            } else if (what.equals("confirm") && method.equals("POST")) {
                return confirm(body);
            }
            User me = auth(authorization);
            if (what.equals("logout") && method.equals("GET")) {
                String token = bearer(authorization);
                TOKENS.remove(token);
                DEVICES.values().removeIf(d -> token.equals(d.bearer));
                return obj("status", "ok");
            } else if (what.equals("me") && method.equals("GET")) {
                return userJson(me);
            } else if (what.equals("me") && method.equals("PUT")) {
                return updateMe(me, body);
            } else if (what.equals("me") && method.equals("DELETE")) {
                deleteUser(me);
                return obj("status", "ok");
            } else if (what.equals("friends") && method.equals("POST")) {
                return discoverFriends(me, body);
            } else if (what.equals("pushtoken") && method.equals("PUT")) {
                Device device = new Device();
                device.userId = me.id;
                device.pushToken = required(body, "push_token");
                device.bearer = str(body, "bearer_token") != null ? str(body, "bearer_token") : bearer(authorization);
                DEVICES.put(required(body, "udid"), device);
                return obj("status", "ok");
            }
        } else if (first.equals("profile") && n >= 2 && method.equals("GET") || first.equals("profile") && n == 3 && p.get(1).equals("blocked")) {
            User me = auth(authorization);
            if (p.get(1).equals("contacts")) {
                return n == 2 ? contactsJson(contactsOf(me)) : contactsJson(usersOf(split(p.get(2))));
            } else if (p.get(1).equals("blocked")) {
                if (n == 3) {
                    if (method.equals("POST")) {
                        me.blocked.add(user(p.get(2)).id);
                    } else if (method.equals("DELETE")) {
                        me.blocked.remove(p.get(2));
                    } else {
                        throw notFound("profile/blocked/" + p.get(2));
                    }
                }
                return strings(me.blocked);
            } else if (p.get(1).equals("external") && n == 4) {
                return externalData(p.get(3));
            } else if (n == 3 && p.get(2).equals("deliverymethod")) {
                JsonObject methods = new JsonObject();
                for (String number : split(p.get(1))) {
                    User user = byMsisdn(number);
                    methods.addProperty(number, user == null || !user.confirmed ? "sms" : user.blocked.contains(me.id) ? "not_allowed" : "ip");
                }
                return methods;
            }
        } else if (first.equals("conversations")) {
            User me = auth(authorization);
            return conversations(me, method, p, q, body);
        } else if (first.equals("system") && n == 3 && p.get(1).equals("upload") && p.get(2).equals("url") && method.equals("GET")) {
            auth(authorization);
            String[] urls = UploadServer.newUpload(requiredParam(q, "extension"), requiredParam(q, "content_type"));
            return obj("upload_url", urls[0], "object_url", urls[1]);
        } else if (first.equals("search") && n >= 2 && p.get(1).equals("places") && method.equals("GET")) {
            auth(authorization);
            if (n == 3) {
                for (Place place : PLACES) {
                    if (reference(place).equals(p.get(2))) {
                        return placeJson(place);
                    }
                }
                throw notFound("place " + p.get(2));
            }
            return searchPlaces(Double.parseDouble(requiredParam(q, "lat")), Double.parseDouble(requiredParam(q, "lng")), q.get("query"));
        }
        throw notFound(method + " /" + String.join("/", p));
    }

    private static JsonElement conversations(User me, String method, List<String> p, Map<String, String> q, JsonObject body) {
        int n = p.size();
        if (n == 1 && method.equals("GET")) {
            long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : -1;
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100;
            int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
            List<Conversation> list = new ArrayList<Conversation>();
            for (Conversation c : CONVERSATIONS.values()) {
                if (c.members.contains(me.id) && !c.hidden.contains(me.id) && c.modifiedAt >= since) {
                    list.add(c);
                }
            }
            Collections.sort(list, (a, b) -> Long.compare(a.modifiedAt, b.modifiedAt));
            JsonArray array = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + limit; i++) {
                array.add(conversationJson(list.get(i), me));
            }
            return array;
        } else if (n == 1 && method.equals("POST")) {
            return conversationJson(createConversation(me, body), me);
        } else if (n >= 2 && p.get(1).equals("favorites")) {
            if (n == 3) {
                String id = visible(me, p.get(2)).id;
                if (method.equals("POST")) {
                    me.favorites.add(id);
                } else if (method.equals("DELETE")) {
                    me.favorites.remove(id);
                    JsonArray removed = new JsonArray();
                    removed.add(id);
                    return removed;
                }
            }
            return strings(me.favorites);
        }
        String what = n >= 3 ? p.get(2) : "";
        if (n == 2) {
            if (method.equals("GET")) {
                return conversationJson(visible(me, p.get(1)), me);
            } else if (method.equals("PUT")) {
                return updateConversation(me, member(me, p.get(1)), body);
            } else if (method.equals("DELETE")) {
                Conversation c = visible(me, p.get(1));
                c.hidden.add(me.id);
                c.clearedAt.put(me.id, now());
                push(me, obj("type", "conversationdeleted", "conversation_id", c.id));
                return obj("status", "ok");
            }
        } else if (what.equals("members")) {
            if (n == 3 && method.equals("POST")) {
                return conversationJson(addMembers(me, member(me, p.get(1)), body.getAsJsonArray("contacts")), me);
            } else if (n == 4 && p.get(3).equals("me") && method.equals("DELETE")) {
                leave(me, member(me, p.get(1)));
                return obj("status", "ok");
            } else if (method.equals("GET")) {
                Conversation c = visible(me, p.get(1));
                return contactsJson(n == 3 ? usersOf(c.members) : usersOf(split(p.get(3))));
            }
        } else if (what.equals("messages")) {
            if (n == 3 && method.equals("GET")) {
                return listMessages(me, visible(me, p.get(1)), q);
            } else if (n == 3 && method.equals("POST")) {
                return messageJson(post(me, member(me, p.get(1)), body, false));
            } else if (n == 4 && p.get(3).equals("transcoder") && method.equals("POST")) {
                return transcode(me, member(me, p.get(1)), required(body, "media_url"));
            } else if (n == 4 && method.equals("DELETE")) {
                deleteMessage(me, member(me, p.get(1)), p.get(3));
                return obj("status", "ok");
            }
        }
        throw notFound(method + " /" + String.join("/", p));
    }

    // ------------------------------------------------------------------ accounts

    private static JsonElement login(JsonObject body, String grantType) {
        if (!"password".equals(grantType)) {
            throw new Fail(400, "unsupported_grant_type", 0, "grant_type header must be password");
        }
        if (str(body, "consumer_key") == null) {
            throw new Fail(400, "invalid_client", 0, "consumer_key missing");
        }
        User user = byMsisdn(required(body, "username"));
        String password = str(body, "password");
        String external = str(body, "external_auth_token");
        boolean ok = user != null && user.confirmed
                && (password != null && password.equals(user.password) || external != null && external.equals(user.externalToken));
        if (!ok) {
            throw new Fail(400, "invalid_grant", 0, "wrong number or password");
        }
        return obj("access_token", issueToken(user), "token_type", "bearer");
    }

    /** POST account/signup and account/resetpassword: a code goes out by SMS. */
    private static JsonElement requestCode(JsonObject body, String type) {
        String msisdn = norm(required(body, "msisdn"));
        if (type.equals("signup") && str(body, "consumer_key") == null) {
            throw new Fail(400, "invalid_client", 0, "consumer_key missing");
        }
        User user = byMsisdn(msisdn);
        if (type.equals("reset_password") && (user == null || !user.confirmed)) {
            throw notFound("no account for " + msisdn);
        }
        Pending pending = PENDING.get(msisdn);
        if (pending == null || !pending.type.equals(type)) {
            pending = new Pending();
            pending.type = type;
            pending.code = String.format(Locale.ROOT, "%03d", RANDOM.nextInt(1000));
            PENDING.put(msisdn, pending);
        } else if (pending.retries >= MAX_CODE_REQUESTS) {
            throw new Fail(400, "too_many_requests", 56, "no more codes are sent to " + msisdn);
        } else {
            pending.retries++;
        }
        pending.password = str(body, "password");
        pending.externalToken = str(body, "external_auth_token");
        LAST_CODE.put(msisdn, pending.code);
        sms(msisdn, "Your verification code is " + (type.equals("signup") ? "#s" : "#p") + pending.code);
        return obj("msisdn", msisdn, "status", "pending", "confirmation_via", "sms", "confirmation_type", type,
                "retry_count", pending.retries);
    }

    private static JsonElement confirm(JsonObject body) {
        String msisdn = norm(required(body, "msisdn"));
        Pending pending = PENDING.get(msisdn);
        if (pending == null) {
            throw new Fail(400, "invalid_request", 0, "no code was sent to " + msisdn);
        }
        if (!pending.code.equals(required(body, "verification_code"))) {
            throw new Fail(400, "invalid_verification_code", 0, "wrong code");
        }
        PENDING.remove(msisdn);
        User user = userFor(msisdn, null, null);
        String password = str(body, "password");
        user.password = password != null ? password : pending.password != null ? pending.password : user.password;
        if (pending.externalToken != null) {
            user.externalToken = pending.externalToken;
        }
        user.confirmed = true;
        user.modifiedAt = now();
        return obj("access_token", issueToken(user), "token_type", "bearer");
    }

    private static JsonElement updateMe(User me, JsonObject body) {
        String password = str(body, "password");
        if (password != null) {
            if (password.length() < 3) {
                throw new Fail(400, "invalid_password", 0, "password too short");
            }
            me.password = password;
        }
        boolean profile = false;
        for (String key : new String[] {"firstname", "lastname", "country", "language", "avatar_url"}) {
            if (body.has(key)) {
                String value = str(body, key);
                profile |= !key.equals("country") && !key.equals("language");
                switch (key) {
                    case "firstname": me.firstname = value; break;
                    case "lastname": me.lastname = value; break;
                    case "country": me.country = value; break;
                    case "language": me.language = value; break;
                    default: me.avatarUrl = value; break;
                }
            }
        }
        me.modifiedAt = now();
        if (profile) {
            JsonObject event = obj("type", "profilemodified", "profile",
                    obj("id", me.id, "firstname", me.firstname, "lastname", me.lastname, "avatar_url", me.avatarUrl));
            for (User other : contactsOf(me)) {
                push(other, event);
            }
        }
        return userJson(me);
    }

    private static void deleteUser(User me) {
        for (Conversation c : new ArrayList<Conversation>(CONVERSATIONS.values())) {
            if (c.members.contains(me.id)) {
                leave(me, c);
            }
        }
        push(me, obj("type", "profiledeleted"));
        TOKENS.values().removeIf(id -> id.equals(me.id));
        DEVICES.values().removeIf(d -> d.userId.equals(me.id));
        me.confirmed = false;
        me.password = null;
        me.externalToken = null;
        me.modifiedAt = now();
    }

    private static JsonElement discoverFriends(User me, JsonObject body) {
        List<User> found = new ArrayList<User>();
        for (String number : split(required(body, "msisdn"))) {
            me.addressBook.add(norm(number));
            User user = byMsisdn(number);
            if (user != null && user.confirmed && user != me) {
                found.add(user);
            }
        }
        return contactsJson(found);
    }

    /** The users whose profiles a user sees: those of the numbers in the address book, and co-members. */
    private static List<User> contactsOf(User me) {
        Set<User> contacts = new LinkedHashSet<User>();
        for (User user : USERS.values()) {
            if (user != me && user.confirmed && me.addressBook.contains(user.msisdn)) {
                contacts.add(user);
            }
        }
        for (Conversation c : CONVERSATIONS.values()) {
            if (c.members.contains(me.id)) {
                for (String id : c.members) {
                    if (!id.equals(me.id)) {
                        contacts.add(USERS.get(id));
                    }
                }
            }
        }
        return new ArrayList<User>(contacts);
    }

    /** profile/external/{id}/{numbers}: what this server knows of each number (null: nothing). */
    private static JsonElement externalData(String numbers) {
        JsonObject data = new JsonObject();
        for (String number : split(numbers)) {
            User user = byMsisdn(number);
            data.add(number, user == null || !user.confirmed ? JsonNull.INSTANCE
                    : obj("id", user.id, "firstname", user.firstname, "lastname", user.lastname, "avatar_url", user.avatarUrl));
        }
        return data;
    }

    // ------------------------------------------------------------------ conversations

    private static Conversation createConversation(User me, JsonObject body) {
        JsonArray contacts = body.getAsJsonArray("contacts");
        String topic = str(body, "topic");
        List<User> others = resolve(me, contacts);
        if (others.isEmpty()) {
            throw new Fail(400, "invalid_contacts", 0, "at least one other contact is needed");
        }
        boolean group = others.size() > 1 || topic != null && !topic.isEmpty();
        if (group && (topic == null || topic.isEmpty())) {
            throw new Fail(400, "invalid_topic", 0, "a group conversation needs a topic");
        }
        if (!group) {
            for (Conversation c : CONVERSATIONS.values()) {
                if (!c.group && c.members.size() == 2 && c.members.contains(me.id) && c.members.contains(others.get(0).id)) {
                    c.hidden.remove(me.id);
                    return c;
                }
            }
        }
        Conversation c = new Conversation();
        c.id = str(body, "id") != null && !CONVERSATIONS.containsKey(str(body, "id")) ? str(body, "id") : UUID.randomUUID().toString();
        c.topic = topic;
        c.ownerId = me.id;
        c.group = group;
        c.createdAt = now();
        c.modifiedAt = c.createdAt;
        c.members.add(me.id);
        for (User other : others) {
            c.members.add(other.id);
        }
        c.everMembers.addAll(c.members);
        CONVERSATIONS.put(c.id, c);
        for (User other : others) {
            push(other, obj("type", "conversationcreated", "conversation_id", c.id));
        }
        return c;
    }

    private static Conversation addMembers(User me, Conversation c, JsonArray contacts) {
        List<User> added = new ArrayList<User>();
        for (User user : resolve(me, contacts)) {
            if (!c.members.contains(user.id)) {
                added.add(user);
            }
        }
        if (added.isEmpty()) {
            return c;
        }
        c.modifiedAt = now();
        for (String id : c.members) {
            if (!id.equals(me.id)) {
                push(USERS.get(id), obj("type", "conversationmodified", "conversation_id", c.id));
            }
        }
        for (User user : added) {
            c.members.add(user.id);
            c.everMembers.add(user.id);
            c.hidden.remove(user.id);
            push(user, obj("type", "conversationjoin", "conversation_id", c.id));
        }
        if (c.members.size() > 2) {
            c.group = true;
        }
        return c;
    }

    private static void leave(User me, Conversation c) {
        c.members.remove(me.id);
        c.modifiedAt = now();
        JsonObject event = obj("type", "conversationleave", "conversation_id", c.id, "profile_id", me.id);
        push(me, event);
        for (String id : c.members) {
            push(USERS.get(id), event);
        }
    }

    private static JsonElement updateConversation(User me, Conversation c, JsonObject body) {
        if (body.has("is_typing")) {
            if (body.get("is_typing").getAsBoolean()) {
                typing(me, c);
            }
        }
        if (body.has("mute_until")) {
            c.mutedUntil.put(me.id, Long.parseLong(body.get("mute_until").getAsString()));
        }
        boolean modified = false;
        if (body.has("topic")) {
            c.topic = required(body, "topic");
            modified = true;
        }
        if (body.has("avatar_url")) {
            c.avatarUrl = str(body, "avatar_url");
            modified = true;
        }
        if (modified) {
            c.modifiedAt = now();
            for (String id : c.members) {
                if (!id.equals(me.id)) {
                    push(USERS.get(id), obj("type", "conversationmodified", "conversation_id", c.id));
                }
            }
        }
        return conversationJson(c, me);
    }

    private static void typing(User me, Conversation c) {
        for (String id : c.members) {
            if (!id.equals(me.id)) {
                push(USERS.get(id), obj("type", "conversationuseristyping", "conversation_id", c.id, "user_id", me.id));
            }
        }
    }

    /** The users that a contacts array names (by id or msisdn); numbers nobody has become members reached by SMS. */
    private static List<User> resolve(User me, JsonArray contacts) {
        if (contacts == null) {
            throw new Fail(400, "invalid_contacts", 0, "contacts missing");
        }
        List<User> users = new ArrayList<User>();
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject();
            String id = str(contact, "id");
            User user = id != null && USERS.containsKey(id) ? USERS.get(id)
                    : userFor(required(contact, "msisdn"), str(contact, "firstname"), str(contact, "lastname"));
            if (user != me && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    // ------------------------------------------------------------------ messages

    private static Message post(User me, Conversation c, JsonObject body, boolean tellSender) {
        String clientRef = str(body, "client_ref");
        if (clientRef != null) {
            for (Message m : c.messages) {
                if (clientRef.equals(m.clientRef) && m.senderId.equals(me.id) && !m.deleted) {
                    return m;
                }
            }
        }
        JsonObject attachment = body.has("attachment") && body.get("attachment").isJsonObject()
                ? body.getAsJsonObject("attachment").deepCopy() : null;
        String text = str(body, "body");
        if (attachment == null && (text == null || text.isEmpty())) {
            throw new Fail(400, "invalid_message", 0, "body or attachment is needed");
        }
        if (attachment != null) {
            required(attachment, "url");
            required(attachment, "content_type");
            if (text != null && !text.isEmpty() && !attachment.has("caption")) {
                attachment.addProperty("caption", text);
            }
        }
        Message m = new Message();
        m.id = UUID.randomUUID().toString();
        m.conversationId = c.id;
        m.senderId = me.id;
        m.clientRef = clientRef;
        m.body = text;
        m.sound = str(body, "notification_sound");
        m.attachment = attachment;
        store(c, m, tellSender);
        return m;
    }

    /** Adds a message to its conversation and tells the members (members without the app get an SMS). */
    private static void store(Conversation c, Message m, boolean tellSender) {
        m.createdAt = now();
        c.messages.add(m);
        c.modifiedAt = m.createdAt;
        c.hidden.clear();
        c.readUpTo.put(m.senderId, m.createdAt);
        User sender = USERS.get(m.senderId);
        JsonObject event = obj("type", "messagenew", "message", messageJson(m));
        for (String id : c.members) {
            User member = USERS.get(id);
            if (member == sender) {
                if (tellSender) {
                    push(member, obj("type", "messagecreated", "message", messageJson(m)));
                }
            } else if (!member.confirmed) {
                String what = m.body != null ? m.body : m.attachment.get("url").getAsString();
                sms(member.msisdn, displayName(sender) + ": " + what);
            } else if (!member.blocked.contains(sender.id)) {
                push(member, event);
                push(member, obj("type", "conversationunreadcountchanged", "conversation_id", c.id, "user_id", id,
                        "unread_count", unread(c, member)));
            }
        }
    }

    private static JsonElement listMessages(User me, Conversation c, Map<String, String> q) {
        long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : -1;
        long before = q.containsKey("before") ? Long.parseLong(q.get("before")) : -1;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100;
        long cleared = c.clearedAt.containsKey(me.id) ? c.clearedAt.get(me.id) : -1;
        List<Message> list = new ArrayList<Message>();
        for (Message m : c.messages) {
            if (!m.deleted && m.createdAt > cleared && m.createdAt > since && (before < 0 || m.createdAt < before)) {
                list.add(m);
            }
        }
        // Paging forward from since takes the oldest; otherwise the newest (before, or the latest page).
        if (list.size() > limit) {
            list = since >= 0 && before < 0 ? list.subList(0, limit) : list.subList(list.size() - limit, list.size());
        }
        JsonArray array = new JsonArray();
        for (Message m : list) {
            array.add(messageJson(m));
        }
        if ("false".equals(q.get("skip_inbox_update"))) {
            markRead(me, c);
        }
        return array;
    }

    private static void markRead(User me, Conversation c) {
        long latest = -1;
        for (Message m : c.messages) {
            if (!m.deleted) {
                latest = Math.max(latest, m.createdAt);
            }
        }
        Long read = c.readUpTo.get(me.id);
        if (latest < 0 || read != null && read >= latest) {
            return;
        }
        c.readUpTo.put(me.id, latest);
        for (String id : c.members) {
            if (!id.equals(me.id)) {
                push(USERS.get(id), obj("type", "conversationreaduptochanged", "conversation_id", c.id, "user_id", me.id,
                        "read_up_to", latest));
            }
        }
    }

    private static void deleteMessage(User me, Conversation c, String messageId) {
        for (Message m : c.messages) {
            if (m.id.equals(messageId) && !m.deleted) {
                if (!m.senderId.equals(me.id)) {
                    throw new Fail(400, "not_sender", 0, "only the sender deletes a message");
                }
                m.deleted = true;
                c.modifiedAt = now();
                for (String id : c.members) {
                    if (!id.equals(me.id)) {
                        push(USERS.get(id), obj("type", "messagedeleted", "id", m.id, "conversation_id", c.id));
                    }
                }
                return;
            }
        }
        throw notFound("message " + messageId);
    }

    /** POST conversations/{id}/messages/transcoder: the video message appears when the job is done. */
    private static JsonElement transcode(User me, Conversation c, String mediaUrl) {
        if (UploadServer.bytes(mediaUrl) == null) {
            throw new Fail(400, "invalid_media_url", 0, "nothing uploaded at " + mediaUrl);
        }
        String taskId = UUID.randomUUID().toString();
        String messageId = UUID.randomUUID().toString();
        transcoder().schedule(() -> {
            String[] output;
            try {
                output = UploadServer.transcode(mediaUrl);
            } catch (RuntimeException e) {
                output = null;
            }
            synchronized (LOCK) {
                boolean member = c.members.contains(me.id) && CONVERSATIONS.containsKey(c.id);
                if (!member || output == null) {
                    push(me, obj("type", "videotranscodingstatus", "task_id", taskId, "status", "Failed"));
                    return;
                }
                Message m = new Message();
                m.id = messageId;
                m.conversationId = c.id;
                m.senderId = me.id;
                m.attachment = obj("content_type", "video/mp4", "url", output[0], "thumbnail_url", output[1]);
                store(c, m, false);
                push(me, obj("type", "videotranscodingstatus", "task_id", taskId, "status", "Completed",
                        "url", output[0], "thumbnail_url", output[1]));
                push(me, obj("type", "messagestatuschanged", "id", m.id, "conversation_id", c.id, "status", "sent"));
            }
        }, transcodeDelayMs, TimeUnit.MILLISECONDS);
        return obj("status", "Processing", "id", taskId, "data", obj("message_id", messageId, "conversation_id", c.id));
    }

    private static synchronized ScheduledExecutorService transcoder() {
        if (sTranscoder == null) {
            sTranscoder = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "standin-transcoder");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sTranscoder;
    }

    // ------------------------------------------------------------------ places

    private static void seedPlaces() {
        addPlace("Computer History Museum", "1401 N Shoreline Blvd, Mountain View, CA 94043, USA", 37.4143, -122.0775, "museum,point_of_interest");
        addPlace("Shoreline Park", "3070 N Shoreline Blvd, Mountain View, CA 94043, USA", 37.4317, -122.0867, "park");
        addPlace("Ferry Building", "1 Ferry Building, San Francisco, CA 94111, USA", 37.7955, -122.3937, "point_of_interest,food");
        addPlace("Golden Gate Park", "San Francisco, CA, USA", 37.7694, -122.4862, "park");
        addPlace("Central Park", "New York, NY, USA", 40.7829, -73.9654, "park");
        addPlace("Grand Central Terminal", "89 E 42nd St, New York, NY 10017, USA", 40.7527, -73.9772, "train_station");
        addPlace("British Museum", "Great Russell St, London WC1B 3DG, UK", 51.5194, -0.1270, "museum,point_of_interest");
        addPlace("Hyde Park", "London W2 2UH, UK", 51.5073, -0.1657, "park");
    }

    private static JsonElement searchPlaces(double lat, double lng, String query) {
        List<Place> found = new ArrayList<Place>();
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (Place place : PLACES) {
            String text = (place.name + " " + place.address + " " + place.types).toLowerCase(Locale.ROOT);
            if (distanceKm(lat, lng, place) <= PLACES_RADIUS_KM && text.contains(needle)) {
                found.add(place);
            }
        }
        Collections.sort(found, (a, b) -> Double.compare(distanceKm(lat, lng, a), distanceKm(lat, lng, b)));
        JsonArray array = new JsonArray();
        for (Place place : found) {
            array.add(placeJson(place));
        }
        return array;
    }

    private static double distanceKm(double lat, double lng, Place place) {
        double dLat = Math.toRadians(place.lat - lat);
        double dLng = Math.toRadians(place.lng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String reference(Place place) {
        return "ref-" + place.id;
    }

    private static JsonObject placeJson(Place place) {
        return obj("id", place.id, "name", place.name, "address", place.address, "lat", place.lat, "lng", place.lng,
                "reference", reference(place), "types", place.types);
    }

    // ------------------------------------------------------------------ JSON of the app's parsers

    /** AccountClient.parseUser. */
    private static JsonObject userJson(User u) {
        return obj("id", u.id, "msisdn", u.msisdn, "firstname", u.firstname, "lastname", u.lastname,
                "avatar_url", u.avatarUrl, "country", u.country, "language", u.language);
    }

    /** ContactJsonParser.parseContacts. */
    private static JsonArray contactsJson(List<User> users) {
        JsonArray array = new JsonArray();
        for (User u : users) {
            array.add(obj("id", u.id, "firstname", u.firstname, "lastname", u.lastname, "msisdn", u.msisdn,
                    "avatar_url", u.avatarUrl, "modified_at", u.modifiedAt, "country", u.country, "language", u.language));
        }
        return array;
    }

    /** MessageParser.buildMessage. */
    private static JsonObject messageJson(Message m) {
        return obj("id", m.id, "conversation_id", m.conversationId, "created_at", m.createdAt, "modified_at", m.createdAt,
                "client_ref", m.clientRef, "sender_id", m.senderId, "sender_display_name", displayName(USERS.get(m.senderId)),
                "body", m.body, "notification_sound", m.sound, "attachment", m.attachment);
    }

    /** ConversationApiClient.parseConversation, as one user sees the conversation. */
    private static JsonObject conversationJson(Conversation c, User me) {
        Message latest = null;
        long cleared = c.clearedAt.containsKey(me.id) ? c.clearedAt.get(me.id) : -1;
        for (Message m : c.messages) {
            if (!m.deleted && m.createdAt > cleared) {
                latest = m;
            }
        }
        Long muted = c.mutedUntil.get(me.id);
        JsonObject readUpTo = new JsonObject();
        for (Map.Entry<String, Long> entry : c.readUpTo.entrySet()) {
            readUpTo.addProperty(entry.getKey(), entry.getValue());
        }
        return obj("id", c.id, "created_at", c.createdAt, "modified_at", c.modifiedAt, "unread_count", unread(c, me),
                "is_muted", muted != null && muted > System.currentTimeMillis(), "type", c.group ? "group" : "single",
                "topic", c.topic != null || c.group ? c.topic : otherName(c, me), "owner_id", c.ownerId, "avatar_url", c.avatarUrl,
                "latest_message", latest == null ? null : messageJson(latest), "members", strings(c.members),
                "members_read_up_to", readUpTo);
    }

    /** A 1:1 conversation without a topic is called, for each member, by the other member's name. */
    private static String otherName(Conversation c, User me) {
        for (String id : c.everMembers) {
            if (!id.equals(me.id)) {
                return displayName(USERS.get(id));
            }
        }
        return null;
    }

    private static int unread(Conversation c, User me) {
        long read = Math.max(c.readUpTo.containsKey(me.id) ? c.readUpTo.get(me.id) : -1,
                c.clearedAt.containsKey(me.id) ? c.clearedAt.get(me.id) : -1);
        int count = 0;
        for (Message m : c.messages) {
            if (!m.deleted && m.createdAt > read && !m.senderId.equals(me.id) && !me.blocked.contains(m.senderId)) {
                count++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------ helpers

    private static void push(User user, JsonObject event) {
        for (Device device : DEVICES.values()) {
            if (device.userId.equals(user.id)) {
                PushService.send(user.id, device.pushToken, event);
            }
        }
    }

    private static void sms(String msisdn, String text) {
        String to = norm(msisdn);
        List<String> texts = SMS.get(to);
        if (texts == null) {
            texts = new ArrayList<String>();
            SMS.put(to, texts);
        }
        texts.add(text);
    }

    private static String issueToken(User user) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.ROOT, "%02x", b));
        }
        TOKENS.put(token.toString(), user.id);
        return token.toString();
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    private static User auth(String authorization) {
        String token = bearer(authorization);
        if (token == null || token.isEmpty() || token.equals("null")) {
            throw new Fail(400, "invalid_request", 0, "access token missing");
        }
        String id = TOKENS.get(token);
        if (id == null) {
            throw new Fail(400, "invalid_grant", 0, "access token unknown or expired");
        }
        return USERS.get(id);
    }

    private static User user(String id) {
        User user = USERS.get(id);
        if (user == null) {
            throw notFound("user " + id);
        }
        return user;
    }

    /** The user holding a number, made (without an account, reached by SMS) when nobody does. */
    private static User userFor(String msisdn, String firstname, String lastname) {
        User user = byMsisdn(msisdn);
        if (user == null) {
            user = new User();
            user.id = UUID.randomUUID().toString();
            user.msisdn = norm(msisdn);
            user.firstname = firstname;
            user.lastname = lastname;
            user.modifiedAt = now();
            USERS.put(user.id, user);
        }
        return user;
    }

    private static User byMsisdn(String msisdn) {
        String number = norm(msisdn);
        for (User user : USERS.values()) {
            if (user.msisdn.equals(number)) {
                return user;
            }
        }
        return null;
    }

    private static List<User> usersOf(List<String> ids) {
        List<User> users = new ArrayList<User>();
        for (String id : ids) {
            if (USERS.containsKey(id)) {
                users.add(USERS.get(id));
            }
        }
        return users;
    }

    /** A conversation that the user is, or was, a member of. */
    private static Conversation visible(User me, String id) {
        Conversation c = CONVERSATIONS.get(id);
        if (c == null || !c.everMembers.contains(me.id)) {
            throw notFound("conversation " + id);
        }
        return c;
    }

    private static Conversation member(User me, String id) {
        Conversation c = visible(me, id);
        if (!c.members.contains(me.id)) {
            throw new Fail(400, "not_a_member", 0, "not a member of conversation " + id);
        }
        return c;
    }

    private static String displayName(User user) {
        String name = ((user.firstname == null ? "" : user.firstname) + " " + (user.lastname == null ? "" : user.lastname)).trim();
        return name.isEmpty() ? user.msisdn : name;
    }

    /** E.164 numbers compare by their digits: "+49 170-1234" and "0049 1701234" are one number. */
    private static String norm(String msisdn) {
        String digits = msisdn.replaceAll("[^0-9]", "");
        if (msisdn.trim().startsWith("+")) {
            return "+" + digits;
        }
        return digits.startsWith("00") ? "+" + digits.substring(2) : digits;
    }

    /** A clock that never gives the same time twice, so since/before split messages exactly. */
    private static long now() {
        sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
        return sLastTime;
    }

    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<String>();
        for (String part : joined.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String required(JsonObject o, String key) {
        String value = str(o, key);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "invalid_request", 0, key + " missing");
        }
        return value;
    }

    private static String requiredParam(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "invalid_request", 0, key + " missing");
        }
        return value;
    }

    private static Fail notFound(String what) {
        return new Fail(404, "not_found", 0, what);
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** A JSON object of key/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) value);
            } else if (value instanceof Number) {
                o.add((String) pairs[i], new JsonPrimitive((Number) value));
            } else if (value instanceof Boolean) {
                o.add((String) pairs[i], new JsonPrimitive((Boolean) value));
            } else if (value != null) {
                o.addProperty((String) pairs[i], value.toString());
            }
        }
        return o;
    }
}
