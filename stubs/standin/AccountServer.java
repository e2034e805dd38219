package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the calling app's account server {auth} (auth_server_url), as
 * com.lanrodex.bobsled.auth.http.HttpAuthManager calls it: form POSTs to {auth}/login,
 * authrequest, resetpassword, me, linkid, logout and balance, each answered with
 * "(" {code, msg, data} ")". A code of 300 or more carries the msg text that
 * HttpAuthManager.errorCodeMap turns into the app's error codes.
 *
 * It keeps in memory the accounts it created, each with its sign-in identities (an email address
 * with a password, or a Facebook user whose token the Facebook stand-in issued), the
 * confirmation codes and new passwords it mailed, terms-of-service acceptance, home country,
 * balance, and the sessions that login starts (cookie "sid"). A run or a test reads a mail the
 * way the user would: confirmationCode(email), temporaryPassword(email).
 *
 * An email account is unconfirmed until authrequest gets the mailed code: until then login
 * answers its identity with authenticated false and the request_id to confirm. A confirmed
 * account signs in only once the terms are accepted (tos=1). A GET of the purchase or rates page
 * answers a plain page.
 */
public final class AccountServer implements HttpHandler {
    static final String EMAIL = "Email";
    static final String FACEBOOK = "FB";
    private static final String SIP_DOMAIN = "sip.voice.example";
    /** Wrong confirmation codes allowed before the request is locked until a resend. */
    private static final int MAX_WRONG_CODES = 5;

    /** A mail the server sent: a confirmation code (with its request) or a new password. */
    public static final class Mail {
        public final String to;
        public final String requestId;
        public final String code;
        public final String password;

        Mail(String to, String requestId, String code, String password) {
            this.to = to;
            this.requestId = requestId;
            this.code = code;
            this.password = password;
        }
    }

    /** One person's account: the identities linked to it and what belongs to the person. */
    private static final class User {
        final int number = ++sUsers;
        final List<Identity> identities = new ArrayList<Identity>();
        boolean tosAccepted;
        String homeCountry;
        /** In the currency's units, as a decimal string; the app shows it times 100 as credits. */
        String balance = "0.00";
    }

    /** One way to sign in to an account. */
    private static final class Identity {
        final String ns;
        final String uid;
        User user;
        String password;
        boolean confirmed;
        String requestId;
        String code;
        int wrongCodes;
        String voiceToken;
        boolean billable = true;
        /** Facebook: the token it last signed in with, and the profile Facebook gave for it. */
        String token;
        String name;
        String email;

        Identity(String ns, String uid) {
            this.ns = ns;
            this.uid = uid;
        }
    }

    /** An answer with an error code and the msg the client maps. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The site's pages that the app opens in a browser (auth_server_url_purchase, _rates): their titles. Nothing is bought. */
    private static final Map<String, String> PAGES = new HashMap<String, String>();

    static {
        PAGES.put("/purchase", "Buy credits");
        PAGES.put("/rates", "Call rates");
    }

    private static final Map<String, Identity> IDENTITIES = new HashMap<String, Identity>();
    private static final Map<String, Identity> REQUESTS = new HashMap<String, Identity>();
    private static final Map<String, User> SESSIONS = new HashMap<String, User>();
    private static final List<Mail> MAILS = new ArrayList<Mail>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int sUsers;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && PAGES.containsKey(path)) {
            StandInHttp.page(exchange, "<h1>" + PAGES.get(path) + "</h1>");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInHttp.reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        String operation = path.substring(path.lastIndexOf('/') + 1);
        Form form = Form.body(exchange);
        JsonObject envelope = new JsonObject();
        synchronized (AccountServer.class) {
            try {
                JsonElement data = perform(operation, form, exchange);
                envelope.addProperty("code", 200);
                envelope.addProperty("msg", "OK");
                envelope.add("data", data);
            } catch (Failure failure) {
                envelope.addProperty("code", failure.code);
                envelope.addProperty("msg", failure.getMessage());
                envelope.add("data", JsonNull.INSTANCE);
            }
        }
        String callback = form.get("callback") == null ? "" : form.get("callback");
        StandInHttp.reply(exchange, 200, "application/javascript", callback + "(" + envelope + ")");
    }

    private static JsonElement perform(String operation, Form form, HttpExchange exchange) throws Failure {
        String session = cookie(exchange, "sid");
        if ("login".equals(operation)) {
            return login(form, exchange);
        } else if ("authrequest".equals(operation)) {
            return form.get("cc") != null ? confirm(form) : create(form);
        } else if ("resetpassword".equals(operation)) {
            return resetPassword(form);
        } else if ("me".equals(operation)) {
            return me(form, session);
        } else if ("linkid".equals(operation)) {
            return link(form, session);
        } else if ("logout".equals(operation)) {
            return logout(form, session, exchange);
        } else if ("balance".equals(operation)) {
            return new JsonPrimitive(loggedIn(session, form.get("ns"), form.get("uid")).user.balance);
        }
        throw new Failure(404, "Unknown request " + operation);
    }

    /** login: ns, uid, pwd or tok, ar, app, tos when accepted, hc when known. */
    private static JsonElement login(Form form, HttpExchange exchange) throws Failure {
        Identity identity = signIn(form.get("ns"), form.get("uid"), form.get("pwd"), form.get("tok"));
        User user = identity.user;
        if (!identity.confirmed) {
            // the app asks for the mailed code, with the request_id given here
            return identities(user);
        }
        if (!user.tosAccepted) {
            if (!"1".equals(form.get("tos"))) {
                throw new Failure(403, "Terms of service not accepted");
            }
            user.tosAccepted = true;
        }
        if (user.homeCountry == null && form.has("hc")) {
            user.homeCountry = form.get("hc").toUpperCase(Locale.ROOT);
        }
        String session = randomId();
        SESSIONS.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
        return identities(user);
    }

    /** authrequest with id=generate: ns, id (the email), pwd, resend, hc. Mails a code. */
    private static JsonElement create(Form form) throws Failure {
        List<String> ids = form.all("id");
        if (ids.isEmpty()) {
            throw new Failure(400, "Missing ID parameter in the request");
        }
        if (!ids.contains("generate")) {
            throw new Failure(400, "Incomplete Request");
        }
        String ns = form.get("ns");
        if (FACEBOOK.equals(ns)) {
            throw new Failure(400, "Cannot perform independent validation for " + ns);
        }
        if (!EMAIL.equals(ns)) {
            throw new Failure(500, "Unsupported token based scheme for realm " + ns);
        }
        String email = null;
        for (String id : ids) {
            if (!"generate".equals(id)) {
                email = id;
            }
        }
        String password = form.get("pwd");
        if (email == null || email.length() == 0 || password == null || password.length() == 0) {
            throw new Failure(400, "Missing required information to generate authentication token");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "Invalid address " + email);
        }
        Identity identity = find(EMAIL, email);
        if (identity == null) {
            identity = new Identity(EMAIL, email);
            identity.password = password;
            newUser(identity);
            if (form.has("hc")) {
                identity.user.homeCountry = form.get("hc").toUpperCase(Locale.ROOT);
            }
        } else if (!"1".equals(form.get("resend"))) {
            throw new Failure(403, "User exists - please set resend parameter if a new confirmation code is needed.");
        } else if (identity.confirmed) {
            throw new Failure(400, "Already confirmed");
        } else if (!identity.password.equals(password)) {
            throw new Failure(403, "Denied authorization - mismatch on password");
        }
        // a new request replaces the one mailed before
        REQUESTS.remove(identity.requestId);
        identity.requestId = randomId();
        identity.code = String.valueOf(10000 + RANDOM.nextInt(90000));
        identity.wrongCodes = 0;
        REQUESTS.put(identity.requestId, identity);
        MAILS.add(new Mail(identity.uid, identity.requestId, identity.code, null));
        JsonObject data = new JsonObject();
        data.addProperty("request_id", identity.requestId);
        return data;
    }

    /** authrequest with id=request_id, cc=code. */
    private static JsonElement confirm(Form form) throws Failure {
        if (!form.has("id")) {
            throw new Failure(400, "Missing ID parameter in the request");
        }
        Identity identity = REQUESTS.get(form.get("id"));
        if (identity == null) {
            throw new Failure(400, "Unable to find authentication token");
        }
        if (identity.confirmed) {
            throw new Failure(400, "Already confirmed");
        }
        if (identity.wrongCodes >= MAX_WRONG_CODES) {
            throw new Failure(429, "Too many attempts - please try again later");
        }
        if (!identity.code.equals(form.get("cc"))) {
            identity.wrongCodes++;
            throw new Failure(400, "Unable to find authentication token");
        }
        identity.confirmed = true;
        giveVoiceToken(identity);
        JsonObject data = new JsonObject();
        data.addProperty("result", "confirmed");
        return data;
    }

    /** resetpassword: ns, uid, empty pwd. Mails a new password, which replaces the old one. */
    private static JsonElement resetPassword(Form form) throws Failure {
        String ns = form.get("ns");
        if (!EMAIL.equals(ns)) {
            throw new Failure(500, "Unsupported token based scheme for realm " + ns);
        }
        if (!form.has("uid")) {
            throw new Failure(400, "Missing ID parameter in the request");
        }
        Identity identity = find(EMAIL, form.get("uid"));
        if (identity == null) {
            throw new Failure(500, "No such user found");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
        }
        identity.password = password.toString();
        String requestId = randomId();
        MAILS.add(new Mail(identity.uid, requestId, null, identity.password));
        JsonObject data = new JsonObject();
        data.addProperty("request_id", requestId);
        return data;
    }

    /**
     * me, for the identity logged in: ns, uid, apwd or atok; then pwd (new password), isb
     * (billable), tok (new token), hc (home country), as sent. Answers the account's identities.
     */
    private static JsonElement me(Form form, String session) throws Failure {
        Identity identity = loggedIn(session, form.get("ns"), form.get("uid"));
        if (EMAIL.equals(identity.ns) && form.get("pwd") != null) {
            if (form.get("pwd").length() == 0) {
                throw new Failure(400, "Incomplete Request");
            }
            identity.password = form.get("pwd");
        }
        if (form.has("isb")) {
            identity.billable = "1".equals(form.get("isb")) || "true".equalsIgnoreCase(form.get("isb"));
        }
        if (FACEBOOK.equals(identity.ns) && form.has("tok")) {
            String owner = FacebookState.ownerOf(form.get("tok"), identity.uid);
            if (!identity.uid.equals(owner)) {
                throw new Failure(403, "Denied authorization - token not recognized");
            }
            identity.token = form.get("tok");
        }
        if (form.has("hc")) {
            identity.user.homeCountry = form.get("hc").toUpperCase(Locale.ROOT);
        }
        return identities(identity.user);
    }

    /** linkid: pns, puid, ppwd or ptok (logged in), then ns, uid, pwd or tok of the identity to add. */
    private static JsonElement link(Form form, String session) throws Failure {
        Identity primary = loggedIn(session, form.get("pns"), form.get("puid"));
        if (EMAIL.equals(primary.ns) && !primary.password.equals(form.get("ppwd"))) {
            throw new Failure(403, "Denied authorization - mismatch on password");
        }
        Identity sibling = signIn(form.get("ns"), form.get("uid"), form.get("pwd"), form.get("tok"));
        move(sibling, primary.user);
        return identities(primary.user);
    }

    /** logout: ns, id, pwd or tok. With ul=1 the identity leaves its account instead (unlink). */
    private static JsonElement logout(Form form, String session, HttpExchange exchange) throws Failure {
        if ("1".equals(form.get("ul"))) {
            Identity identity = loggedIn(session, form.get("ns"), form.get("id"));
            if (identity.user.identities.size() > 1) {
                move(identity, new User());
            }
            return new JsonPrimitive(true);
        }
        User user = session == null ? null : SESSIONS.remove(session);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0");
        return new JsonPrimitive(user != null);
    }

    /** The identity named, when its password or token is right. A valid new Facebook user gets an account. */
    private static Identity signIn(String ns, String uid, String password, String token) throws Failure {
        if (EMAIL.equals(ns)) {
            if (uid == null || uid.length() == 0 || password == null || password.length() == 0) {
                throw new Failure(400, "Credentials required to login");
            }
            Identity identity = find(EMAIL, uid);
            if (identity == null) {
                throw new Failure(500, "No such user found");
            }
            if (!identity.password.equals(password)) {
                throw new Failure(403, "Denied authorization - mismatch on password");
            }
            return identity;
        }
        if (FACEBOOK.equals(ns)) {
            if (uid == null || uid.length() == 0 || token == null || token.length() == 0) {
                throw new Failure(400, "Credentials required to login");
            }
            String owner = FacebookState.ownerOf(token, uid);
            if (owner == null) {
                throw new Failure(403, "Denied authorization - token not recognized");
            }
            if (!owner.equals(uid)) {
                throw new Failure(403, "Denied authorization - mismatch on user");
            }
            Identity identity = find(FACEBOOK, uid);
            if (identity == null) {
                // Facebook vouches for its users: no confirmation code
                identity = new Identity(FACEBOOK, uid);
                identity.confirmed = true;
                giveVoiceToken(identity);
                newUser(identity);
            }
            identity.token = token;
            JsonObject profile = FacebookState.profile(token);
            if (profile.has("name")) {
                identity.name = profile.get("name").getAsString();
            }
            if (profile.has("email")) {
                identity.email = profile.get("email").getAsString();
            }
            return identity;
        }
        throw new Failure(500, "Unsupported token based scheme for realm " + ns);
    }

    /** The identity named by a logged-in session's request, or the error that makes the app log in again. */
    private static Identity loggedIn(String session, String ns, String uid) throws Failure {
        User user = session == null ? null : SESSIONS.get(session);
        if (user == null) {
            throw new Failure(403, "Not currently logged in");
        }
        Identity identity = find(ns, uid);
        if (identity == null || identity.user != user) {
            throw new Failure(403, "Not logged in as this user");
        }
        return identity;
    }

    /** The account's identities, as HttpAuthEmailIdentityCreator and HttpAuthFacebookIdentityCreator read them. */
    private static JsonArray identities(User user) {
        JsonArray list = new JsonArray();
        for (Identity identity : user.identities) {
            JsonObject info = new JsonObject();
            info.addProperty("ns", identity.ns);
            info.addProperty(EMAIL.equals(identity.ns) ? "uid" : "id", identity.uid);
            info.addProperty("authenticated", identity.confirmed);
            info.addProperty("status", identity.confirmed ? "active" : "pending");
            if (!identity.confirmed) {
                info.addProperty("request_id", identity.requestId);
            } else {
                info.addProperty("vx_token", identity.voiceToken);
                info.addProperty("sip_uri", "sip:" + sipName(identity) + "@" + SIP_DOMAIN);
                info.addProperty("base_sip_uri", "sip:u" + user.number + "@" + SIP_DOMAIN);
                info.addProperty("alias_sip_uri", "sip:x_" + sipName(identity) + "@" + SIP_DOMAIN);
            }
            if (EMAIL.equals(identity.ns)) {
                info.addProperty("isbillableid", identity.billable);
            } else {
                info.addProperty("name", identity.name);
                info.addProperty("email", identity.email);
                info.addProperty("access_token", identity.token);
                // no "expires": the app reads it as an int of milliseconds, which no real expiry fits
            }
            if (user.homeCountry != null) {
                info.addProperty("home_country", user.homeCountry);
            }
            list.add(info);
        }
        return list;
    }

    /** The identity's voice (SIP) user name: the Facebook id, or the account number for an email. */
    private static String sipName(Identity identity) {
        return EMAIL.equals(identity.ns) ? "u" + identity.user.number : identity.uid;
    }

    private static String key(String ns, String uid) {
        return ns + ":" + (EMAIL.equals(ns) && uid != null ? uid.toLowerCase(Locale.ROOT) : uid);
    }

    private static Identity find(String ns, String uid) {
        return IDENTITIES.get(key(ns, uid));
    }

    private static void newUser(Identity identity) {
        IDENTITIES.put(key(identity.ns, identity.uid), identity);
        identity.user = new User();
        identity.user.identities.add(identity);
    }

    /** Moves an identity to another account, which takes on the terms acceptance and home country it had. */
    private static void move(Identity identity, User to) {
        User from = identity.user;
        if (from == to) {
            return;
        }
        from.identities.remove(identity);
        to.identities.add(identity);
        identity.user = to;
        to.tosAccepted |= from.tosAccepted;
        if (to.homeCountry == null) {
            to.homeCountry = from.homeCountry;
        }
    }

    private static void giveVoiceToken(Identity identity) {
        identity.voiceToken = "vx-" + randomId();
    }

    private static String randomId() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextInt() & 0xffffL);
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    pair = pair.trim();
                    if (pair.startsWith(name + "=")) {
                        return pair.substring(name.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    // For runs and tests

    /** The confirmation code last mailed to an address, or null. */
    public static synchronized String confirmationCode(String email) {
        for (int i = MAILS.size() - 1; i >= 0; i--) {
            Mail mail = MAILS.get(i);
            if (mail.to.equalsIgnoreCase(email) && mail.code != null) {
                return mail.code;
            }
        }
        return null;
    }

    /** The new password last mailed to an address by a password reset, or null. */
    public static synchronized String temporaryPassword(String email) {
        for (int i = MAILS.size() - 1; i >= 0; i--) {
            Mail mail = MAILS.get(i);
            if (mail.to.equalsIgnoreCase(email) && mail.password != null) {
                return mail.password;
            }
        }
        return null;
    }

    /** Every mail sent, oldest first. */
    public static synchronized List<Mail> mails() {
        return Collections.unmodifiableList(new ArrayList<Mail>(MAILS));
    }

    /** An email account made beforehand, as if created (and, if asked, confirmed and its terms accepted). */
    public static synchronized void addEmailAccount(String email, String password, boolean confirmed,
            boolean termsAccepted) {
        Identity identity = new Identity(EMAIL, email);
        identity.password = password;
        identity.confirmed = confirmed;
        if (confirmed) {
            giveVoiceToken(identity);
        } else {
            identity.requestId = randomId();
            identity.code = String.valueOf(10000 + RANDOM.nextInt(90000));
            REQUESTS.put(identity.requestId, identity);
            MAILS.add(new Mail(email, identity.requestId, identity.code, null));
        }
        newUser(identity);
        identity.user.tosAccepted = termsAccepted;
    }

    /** Sets the balance of the account of an email address or Facebook id, e.g. "2.50". */
    public static synchronized void setBalance(String uid, String balance) {
        Float.parseFloat(balance);
        Identity identity = find(EMAIL, uid) != null ? find(EMAIL, uid) : find(FACEBOOK, uid);
        if (identity == null) {
            throw new IllegalArgumentException("no account for " + uid);
        }
        identity.user.balance = balance;
    }

    /** Sets the home country of the account of an email address or Facebook id, as if chosen at sign-up. */
    public static synchronized void setHomeCountry(String uid, String ch2) {
        Identity identity = find(EMAIL, uid) != null ? find(EMAIL, uid) : find(FACEBOOK, uid);
        if (identity == null) {
            throw new IllegalArgumentException("no account for " + uid);
        }
        identity.user.homeCountry = ch2.toUpperCase(Locale.ROOT);
    }

    /** The home country held for the account of an email address or Facebook id, or null. */
    public static synchronized String homeCountry(String uid) {
        Identity identity = find(EMAIL, uid) != null ? find(EMAIL, uid) : find(FACEBOOK, uid);
        return identity == null ? null : identity.user.homeCountry;
    }

    /** Forgets every account, mail and session. */
    public static synchronized void reset() {
        IDENTITIES.clear();
        REQUESTS.clear();
        SESSIONS.clear();
        MAILS.clear();
    }
}
