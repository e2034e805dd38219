package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the stand-in servers (not a stand-in itself): what Facebook tells the account server
 * and the chat server about an access token: whose it is, the user's name and email, and the
 * user's friends. The Facebook SDK stand-in (com.facebook.android.FacebookStandIn) issues the
 * tokens and keeps that user; its checks are not public, so they are reached here by reflection.
 * Without that class, a non-empty token is taken at its word and remembered for the user id it
 * was first shown with.
 */
final class FacebookState {
    private static final String STAND_IN = "com.facebook.android.FacebookStandIn";

    /** Tokens taken at their word when there is no Facebook stand-in: token to user id. */
    private static final Map<String, String> REMEMBERED = new HashMap<String, String>();

    private FacebookState() {
    }

    /**
     * The id of the Facebook user who owns a valid token, or null. claimedUid (may be null) is
     * the id the token came with, remembered when the token can't be checked.
     */
    static synchronized String ownerOf(String token, String claimedUid) {
        if (token == null || token.length() == 0) {
            return null;
        }
        Object valid = call("isValid", token);
        if (valid == null) {
            if (!REMEMBERED.containsKey(token) && claimedUid != null) {
                REMEMBERED.put(token, claimedUid);
            }
            return REMEMBERED.get(token);
        }
        return Boolean.TRUE.equals(valid) ? (String) call("getUserId") : null;
    }

    /** The Graph "me" of a valid token (id, name, email when granted); empty when unknown. */
    static JsonObject profile(String token) {
        Object me = call("graph", token, "me");
        try {
            JsonElement profile = me == null ? null : JsonParser.parseString((String) me);
            return profile != null && profile.isJsonObject() && !profile.getAsJsonObject().has("error")
                    ? profile.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The friends of the token's owner, as the friends query lists them: id to name. */
    static Map<String, String> friends(String token) {
        Map<String, String> friends = new LinkedHashMap<String, String>();
        Object xml = call("friendsXml", token);
        if (xml == null) {
            return friends;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(((String) xml).getBytes(StandardCharsets.UTF_8)));
            NodeList users = document.getElementsByTagName("user");
            for (int i = 0; i < users.getLength(); i++) {
                Element user = (Element) users.item(i);
                friends.put(text(user, "uid"), text(user, "name"));
            }
        } catch (Exception e) {
            // not a friends list (an error answer): no friends
        }
        return friends;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    /** Calls a static method of the Facebook stand-in; null when there is none to call. */
    private static Object call(String name, String... args) {
        try {
            Class<?> standIn = Class.forName(STAND_IN, true, FacebookState.class.getClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = standIn.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
