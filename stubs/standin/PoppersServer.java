package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Poppers server (meta-data idtm_poppers_server_url = https://poppers.messaging.example/,
 * client com/obnezo/poppers/sdk/server/PoppersApi through unnamed/PoppersClient; every reply goes to
 * the app's page unchanged, and only 200 counts as success). Keeps in memory:
 * - applications: GET poppers/applications, GET poppers/applications/{appId}; each has a small page
 *   at apps/{appId}/index.html on this host that talks to the app through its app_bridge;
 * - instances: POST poppers/applications/{appId}/conversations/{convId} {config?, state, target, size,
 *   client_ref?}, GET poppers/{id} (PoppersInstanceInfo), PUT poppers/{id}/state/{state};
 * - data: PUT poppers/{id}/data/{scope} merges an object, GET poppers/{id}/data/{scope}/{k1,k2} gives
 *   the keys held; scope user is per instance and user, common per instance, app per application;
 * - events: POST poppers/{id}/event, kept per instance;
 * - into the conversation, through MessagingServer.postMessage as the user of the bearer token
 *   (MessagingServer.userForAuthorization; members only): POST poppers/{id}/message {body, client_ref},
 *   POST poppers/{id}/attachment {attachment:{url, content_type}, client_ref}, and an instance made or
 *   published (POST poppers/{id}/conversation {target, size, client_ref?}) with target conversation,
 *   which becomes a message with an x-idtm/json;type=popper attachment carrying its app_descr
 *   (MessageParser) and its page as url.
 * An expired instance takes no more writes (410). Errors are plain text, which the client hands on as
 * the error message.
 */
public final class PoppersServer implements HttpHandler {
    public static final String HOST = "poppers.messaging.example";
    public static final String BASE_URL = "https://" + HOST + "/";
    static final String POPPER_CONTENT_TYPE = "x-idtm/json;type=popper";
    private static final List<String> STATES = Arrays.asList("init", "run", "completed", "expired");
    private static final List<String> TARGETS = Arrays.asList("conversation", "drawer", "hidden", "window");
    private static final List<String> SIZES = Arrays.asList("small", "large", "full_screen", "full_screen_landscape", "none");

    private static final class App {
        String id;
        String name;
        String creatorId;
        final JsonObject data = new JsonObject();
    }

    private static final class Instance {
        String id;
        App app;
        String conversationId;
        String creatorId;
        String state;
        String target;
        String size;
        String source;
        JsonObject config;
        long createdAt;
        long modifiedAt;
        final JsonObject common = new JsonObject();
        final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
        final List<JsonObject> events = new ArrayList<JsonObject>();
    }

    private static final Map<String, App> APPS = new LinkedHashMap<String, App>();
    private static final Map<String, Instance> INSTANCES = new LinkedHashMap<String, Instance>();
    private static int sNextId = 1;

    static {
        addApp("poll", "Poll", "poppers-dev");
        addApp("dice", "Dice", "poppers-dev");
        addApp("checklist", "Checklist", "poppers-dev");
    }

    private PoppersServer() {
    }

    public static void register() {
        StandInHttp.register(HOST, new PoppersServer());
    }

    public static synchronized void addApp(String id, String name, String creatorId) {
        App app = new App();
        app.id = id;
        app.name = name;
        app.creatorId = creatorId;
        APPS.put(id, app);
    }

    /** The descriptor of an application (its id is the application id), or null. */
    public static synchronized JsonObject appDescriptor(String appId) {
        App app = APPS.get(appId);
        return app == null ? null : describe(app);
    }

    /** What a magic word opens: the application's descriptor without an instance id, or null. */
    static synchronized JsonObject matchDescriptor(String appId) {
        JsonObject descriptor = appDescriptor(appId);
        if (descriptor != null) {
            descriptor.remove("id");
        }
        return descriptor;
    }

    /** An instance as GET poppers/{id} gives it, or null. */
    public static synchronized JsonObject instance(String instanceId) {
        Instance instance = INSTANCES.get(instanceId);
        return instance == null ? null : info(instance);
    }

    /** The instances made in a conversation, oldest first, as GET poppers/{id} gives them. */
    public static synchronized List<JsonObject> instancesIn(String conversationId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Instance instance : INSTANCES.values()) {
            if (instance.conversationId.equals(conversationId)) {
                list.add(info(instance));
            }
        }
        return list;
    }

    /** Forgets all instances and the applications' data. */
    public static synchronized void reset() {
        INSTANCES.clear();
        for (App app : APPS.values()) {
            for (String key : new ArrayList<String>(app.data.keySet())) {
                app.data.remove(key);
            }
        }
    }

    /** The events posted to an instance, oldest first: {user_id, created_at, event}. */
    public static synchronized List<JsonObject> events(String instanceId) {
        Instance instance = INSTANCES.get(instanceId);
        return instance == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(instance.events);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        if (path.size() >= 2 && path.get(0).equals("apps")) {
            page(exchange, path.get(1));
            return;
        }
        if (path.size() < 2 || !path.get(0).equals("poppers")) {
            StandInHttp.reply(exchange, 404, "text/plain", "no such path");
            return;
        }
        String userId = MessagingServer.userForAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        if (userId == null) {
            StandInHttp.reply(exchange, 401, "text/plain", "invalid or missing access token");
            return;
        }
        JsonObject body = null;
        String method = exchange.getRequestMethod();
        if (method.equals("POST") || method.equals("PUT")) {
            try {
                // PUT poppers/{id}/state/{state} comes with an empty body
                String text = new String(StandInHttp.body(exchange), StandardCharsets.UTF_8).trim();
                JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null) {
                StandInHttp.reply(exchange, 400, "text/plain", "body must be a JSON object");
                return;
            }
        }
        Object[] result;
        synchronized (PoppersServer.class) {
            result = path.get(1).equals("applications") ? applications(method, path, body, userId)
                    : instances(method, path, body, userId);
        }
        int code = (Integer) result[0];
        if (code == 200) {
            StandInHttp.reply(exchange, 200, "application/json; charset=utf-8", result[1].toString());
        } else {
            StandInHttp.reply(exchange, code, "text/plain", (String) result[1]);
        }
    }

    /** poppers/applications[/{appId}[/conversations/{convId}]] */
    private static Object[] applications(String method, List<String> path, JsonObject body, String userId) {
        if (path.size() == 2 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (App app : APPS.values()) {
                list.add(describe(app));
            }
            return ok(list);
        }
        App app = APPS.get(path.get(2));
        if (app == null) {
            return fail(404, "no application " + path.get(2));
        }
        if (path.size() == 3 && method.equals("GET")) {
            return ok(describe(app));
        }
        if (path.size() != 5 || !path.get(3).equals("conversations") || !method.equals("POST")) {
            return fail(404, "no such path");
        }
        String state = string(body, "state", "init");
        String target = string(body, "target", "hidden");
        String size = string(body, "size", "none");
        if (!STATES.contains(state) || !TARGETS.contains(target) || !SIZES.contains(size)) {
            return fail(400, "invalid state, target or size: " + state + ", " + target + ", " + size);
        }
        if (!MessagingServer.conversationIds(userId).contains(path.get(4))) {
            return fail(403, "not a member of conversation " + path.get(4));
        }
        if (body.has("config") && !body.get("config").isJsonObject()) {
            return fail(400, "config must be a JSON object");
        }
        Instance instance = new Instance();
        instance.id = "popper-" + sNextId++;
        instance.app = app;
        instance.conversationId = path.get(4);
        instance.creatorId = userId;
        instance.state = state;
        instance.target = target;
        instance.size = size;
        instance.source = target;
        instance.config = body.has("config") ? body.getAsJsonObject("config") : null;
        instance.createdAt = System.currentTimeMillis();
        instance.modifiedAt = instance.createdAt;
        if (target.equals("conversation")) {
            postPopper(instance, userId, string(body, "client_ref", null));
        }
        INSTANCES.put(instance.id, instance);
        return ok(info(instance));
    }

    /** poppers/{id}[/...] */
    private static Object[] instances(String method, List<String> path, JsonObject body, String userId) {
        Instance instance = INSTANCES.get(path.get(1));
        if (instance == null) {
            return fail(404, "no instance " + path.get(1));
        }
        String what = path.size() > 2 ? path.get(2) : "";
        if (!MessagingServer.conversationIds(userId).contains(instance.conversationId)) {
            return fail(403, "not a member of conversation " + instance.conversationId);
        } else if (!method.equals("GET") && instance.state.equals("expired")) {
            return fail(410, "instance " + instance.id + " has expired");
        }
        if (path.size() == 2 && method.equals("GET")) {
            return ok(info(instance));
        } else if (what.equals("data") && path.size() >= 4) {
            JsonObject scope = scope(instance, path.get(3), userId);
            if (scope == null) {
                return fail(404, "no data scope " + path.get(3));
            } else if (path.size() == 4 && method.equals("PUT")) {
                for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                    scope.add(entry.getKey(), entry.getValue());
                }
                touch(instance);
                return ok(status());
            } else if (path.size() == 5 && method.equals("GET")) {
                JsonObject values = new JsonObject();
                for (String key : path.get(4).split(",")) {
                    if (scope.has(key.trim())) {
                        values.add(key.trim(), scope.get(key.trim()));
                    }
                }
                return ok(values);
            }
        } else if (what.equals("state") && path.size() == 4 && method.equals("PUT")) {
            if (!STATES.contains(path.get(3))) {
                return fail(400, "invalid state " + path.get(3));
            }
            instance.state = path.get(3);
            touch(instance);
            return ok(info(instance));
        } else if (what.equals("event") && path.size() == 3 && method.equals("POST")) {
            JsonObject event = new JsonObject();
            event.addProperty("user_id", userId);
            event.addProperty("created_at", System.currentTimeMillis());
            event.add("event", body);
            instance.events.add(event);
            touch(instance);
            return ok(status());
        } else if ((what.equals("message") || what.equals("attachment")) && path.size() == 3 && method.equals("POST")) {
            JsonObject message = new JsonObject();
            if (what.equals("message")) {
                String text = string(body, "body", "");
                if (text.trim().isEmpty()) {
                    return fail(400, "body cannot be empty");
                }
                message.addProperty("body", text);
            } else {
                JsonObject attachment = body.has("attachment") && body.get("attachment").isJsonObject()
                        ? body.getAsJsonObject("attachment") : null;
                if (attachment == null || string(attachment, "url", "").isEmpty()
                        || string(attachment, "content_type", "").isEmpty()) {
                    return fail(400, "attachment needs url and content_type");
                }
                message.add("attachment", attachment);
            }
            if (body.has("client_ref")) {
                message.add("client_ref", body.get("client_ref"));
            }
            return ok(MessagingServer.postMessage(userId, instance.conversationId, message));
        } else if (what.equals("conversation") && path.size() == 3 && method.equals("POST")) {
            String target = string(body, "target", "conversation");
            String size = string(body, "size", instance.size);
            if (!TARGETS.contains(target) || !SIZES.contains(size)) {
                return fail(400, "invalid target or size: " + target + ", " + size);
            }
            instance.source = instance.target;
            instance.target = target;
            instance.size = size;
            touch(instance);
            if (target.equals("conversation")) {
                postPopper(instance, userId, string(body, "client_ref", null));
            }
            return ok(describe(instance));
        }
        return fail(404, "no such path");
    }

    /** The data of a scope: user (per instance and user), common (per instance), app (per application). */
    private static JsonObject scope(Instance instance, String scope, String userId) {
        if (scope.equals("user")) {
            JsonObject data = instance.users.get(userId);
            if (data == null) {
                data = new JsonObject();
                instance.users.put(userId, data);
            }
            return data;
        }
        return scope.equals("common") ? instance.common : scope.equals("app") ? instance.app.data : null;
    }

    /** Puts the instance into its conversation as a popper message of the user (a member). */
    private static void postPopper(Instance instance, String userId, String clientRef) {
        JsonObject descriptor = describe(instance);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("content_type", POPPER_CONTENT_TYPE);
        attachment.addProperty("url", descriptor.get("url").getAsString());
        attachment.addProperty("app_descr", descriptor.toString());
        JsonObject message = new JsonObject();
        message.addProperty("body", instance.app.name);
        message.add("attachment", attachment);
        if (clientRef != null) {
            message.addProperty("client_ref", clientRef);
        }
        MessagingServer.postMessage(userId, instance.conversationId, message);
    }

    private static JsonObject describe(App app) {
        JsonObject descriptor = new JsonObject();
        descriptor.addProperty("id", app.id);
        descriptor.addProperty("name", app.name);
        descriptor.addProperty("creator_id", app.creatorId);
        descriptor.addProperty("application_id", app.id);
        descriptor.addProperty("url", BASE_URL + "apps/" + app.id + "/index.html");
        descriptor.addProperty("target", "drawer");
        descriptor.addProperty("size", "full_screen");
        return descriptor;
    }

    private static JsonObject describe(Instance instance) {
        JsonObject descriptor = describe(instance.app);
        descriptor.addProperty("id", instance.id);
        descriptor.addProperty("creator_id", instance.creatorId);
        descriptor.addProperty("conversation_id", instance.conversationId);
        descriptor.addProperty("target", instance.target);
        descriptor.addProperty("size", instance.size);
        descriptor.addProperty("source", instance.source);
        descriptor.addProperty("created_at", instance.createdAt);
        descriptor.addProperty("modified_at", instance.modifiedAt);
        return descriptor;
    }

    private static JsonObject info(Instance instance) {
        JsonObject info = new JsonObject();
        info.addProperty("id", instance.id);
        info.addProperty("creator_id", instance.creatorId);
        info.addProperty("application_id", instance.app.id);
        info.addProperty("conversation_id", instance.conversationId);
        info.addProperty("state", instance.state);
        info.addProperty("created_at", instance.createdAt);
        info.addProperty("modified_at", instance.modifiedAt);
        if (instance.config != null) {
            info.add("config", instance.config);
        }
        return info;
    }

    private static void touch(Instance instance) {
        instance.modifiedAt = System.currentTimeMillis();
    }

    private static JsonObject status() {
        JsonObject status = new JsonObject();
        status.addProperty("status", "ok");
        return status;
    }

    private static String string(JsonObject object, String name, String otherwise) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? otherwise : value.getAsString();
    }

    private static Object[] ok(JsonElement json) {
        return new Object[] {200, json};
    }

    private static Object[] fail(int code, String message) {
        return new Object[] {code, message};
    }

    /** apps/{appId}/index.html: a small page that starts an instance (run),
     * posts messages, shares it into the conversation and completes it, all through app_bridge. */
    private static void page(HttpExchange exchange, String appId) throws IOException {
        JsonObject app = appDescriptor(appId);
        if (app == null) {
            StandInHttp.reply(exchange, 404, "text/plain", "no application " + appId);
            return;
        }
        String name = app.get("name").getAsString();
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + name + "</title></head>\n"
                + "<body><h1>" + name + "</h1>\n"
                + "<input id=\"text\" placeholder=\"Message\"> <button onclick=\"send()\">Send</button>\n"
                + "<button onclick=\"share()\">Share</button> <button onclick=\"done()\">Done</button>\n"
                + "<pre id=\"log\"></pre>\n<script>\n"
                + "var n = 0;\n"
                + "function id(what) { return what + '-' + (++n); }\n"
                + "function poppersHandleResult(requestId, result, error) {\n"
                + "  document.getElementById('log').textContent += requestId + ': '"
                + " + JSON.stringify(result) + (error ? ' (' + error + ')' : '') + '\\n';\n"
                + "  if (requestId.indexOf('state') == 0 && result && result.state == 'init') {\n"
                + "    app_bridge.initInstance(id('init'), '{}', 'run');\n"
                + "  }\n"
                + "}\n"
                + "function send() { app_bridge.postMessage(id('message'), document.getElementById('text').value, id('ref')); }\n"
                + "function share() { app_bridge.publish(id('publish'), 'conversation', 'small', id('ref')); }\n"
                + "function done() { app_bridge.appCompleted(id('completed')); }\n"
                + "if (window.app_bridge) {\n"
                + "  app_bridge.getRunState(id('state'));\n"
                + "  app_bridge.renderReady(id('ready'));\n"
                + "}\n"
                + "</script></body></html>\n";
        StandInHttp.reply(exchange, 200, "text/html; charset=utf-8", html);
    }
}
