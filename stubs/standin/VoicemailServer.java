package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the voice message servers:
 * - voicemail.example: the upload of a recorded voice message (com.lanrodex.bobsled.view.VoiceMessage),
 *   a multipart POST to /app/common/uploadVoiceMail.php with sender, recipient, private,
 *   access_token, domain and the file vmailmessage. It keeps the file, serves it at
 *   /vm/<file> (as uploaded, not transcoded) and answers {file, fileurl, shortfileurl} as
 *   Utils.createFBRedirectLink reads them.
 * - recordings.example: the address of a voicemail that the voice server recorded during a call
 *   (VoipSDKManager.endVmailProcessing), GET /app/common/getRecordingUrl.php?filename=&sender=
 *   &recipient=&private=, answered the same way for a recording it holds, served at
 *   /app/recordings/<file>. The recordings come from the voice side: addRecording.
 */
public final class VoicemailServer implements HttpHandler {

    /** One uploaded voice message. */
    public static final class Voicemail {
        public final String sender;
        public final String recipient;
        public final boolean isPrivate;
        public final String file;
        public final String contentType;
        public final byte[] data;

        Voicemail(String sender, String recipient, boolean isPrivate, String file, String contentType, byte[] data) {
            this.sender = sender;
            this.recipient = recipient;
            this.isPrivate = isPrivate;
            this.file = file;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Map<String, Voicemail> UPLOADS = new LinkedHashMap<String, Voicemail>();
    private static final Map<String, byte[]> RECORDINGS = new LinkedHashMap<String, byte[]>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/common/uploadVoiceMail.php") && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
        } else if (path.equals("/app/common/getRecordingUrl.php")) {
            recordingUrl(exchange);
        } else if (path.startsWith("/vm/")) {
            Voicemail voicemail;
            synchronized (VoicemailServer.class) {
                voicemail = UPLOADS.get(path.substring("/vm/".length()));
            }
            if (voicemail == null) {
                StandInHttp.reply(exchange, 404, "text/plain", "no such voice message");
            } else {
                StandInHttp.reply(exchange, 200, voicemail.contentType, voicemail.data);
            }
        } else if (path.startsWith("/app/recordings/") && path.endsWith(".mp3")) {
            byte[] audio;
            synchronized (VoicemailServer.class) {
                audio = RECORDINGS.get(path.substring("/app/recordings/".length(), path.length() - ".mp3".length()));
            }
            if (audio == null) {
                StandInHttp.reply(exchange, 404, "text/plain", "no such recording");
            } else {
                StandInHttp.reply(exchange, 200, "audio/mpeg", audio);
            }
        } else {
            StandInHttp.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        Form form = Form.body(exchange);
        String sender = form.get("sender");
        Form.Part audio = form.part("vmailmessage");
        JsonObject answer = new JsonObject();
        if (sender == null || sender.length() == 0
                || !sender.equals(FacebookState.ownerOf(form.get("access_token"), sender))) {
            answer.addProperty("error", "Invalid access token");
            StandInHttp.reply(exchange, 403, "application/json", answer.toString());
            return;
        }
        if (audio == null || audio.fileName == null || audio.data.length == 0) {
            answer.addProperty("error", "No voice message was sent");
            StandInHttp.reply(exchange, 400, "application/json", answer.toString());
            return;
        }
        String file;
        synchronized (VoicemailServer.class) {
            file = sender + "." + form.get("recipient") + "-" + (UPLOADS.size() + 1) + ".mp3";
            UPLOADS.put(file, new Voicemail(sender, form.get("recipient"), "1".equals(form.get("private")), file,
                    audio.contentType != null ? audio.contentType : "application/octet-stream", audio.data));
        }
        String url = "https://voicemail.example/vm/" + file;
        answer.addProperty("file", file);
        answer.addProperty("fileurl", url);
        answer.addProperty("shortfileurl", ShortLinkServer.shorten(url));
        StandInHttp.reply(exchange, 200, "application/json", answer.toString());
    }

    private static void recordingUrl(HttpExchange exchange) throws IOException {
        String name = Form.query(exchange).get("filename");
        boolean held;
        synchronized (VoicemailServer.class) {
            held = name != null && RECORDINGS.containsKey(name);
        }
        JsonObject answer = new JsonObject();
        if (!held) {
            answer.addProperty("error", "No recording named " + name);
            StandInHttp.reply(exchange, 404, "application/json", answer.toString());
            return;
        }
        String url = "https://recordings.example/app/recordings/" + name + ".mp3";
        answer.addProperty("file", name + ".mp3");
        answer.addProperty("fileurl", url);
        answer.addProperty("shortfileurl", ShortLinkServer.shorten(url));
        StandInHttp.reply(exchange, 200, "application/json", answer.toString());
    }

    // For runs and tests, and for the voice side

    /** Every uploaded voice message, oldest first. */
    public static synchronized List<Voicemail> uploads() {
        return Collections.unmodifiableList(new ArrayList<Voicemail>(UPLOADS.values()));
    }

    /**
     * A voicemail the voice server recorded, under the name the app asks for
     * ("<sender>.<recipient>-<media id>-2-msg", the user part of the voicemail SIP address).
     */
    public static synchronized void addRecording(String name, byte[] audio) {
        RECORDINGS.put(name, audio.clone());
    }

    public static synchronized void reset() {
        UPLOADS.clear();
        RECORDINGS.clear();
    }
}
