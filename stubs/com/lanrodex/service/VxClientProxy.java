/*
 * Stand-in for the native voice SDK (com.lanrodex.service): the SWIG entry points of a client library
 * that talks to the voice servers. Nothing native and no network: the servers' side is played here.
 *
 * Each issued request is answered on one background thread: its response (status 0, the request set
 * with setMessage, decimal handles that fit an int) and then the events that follow, as
 * shared/VOICE_SDK.md lists them. Every message goes into a queue read by get_next_message_no_wait(),
 * and then the handler given to register_message_notification_handler is called so that the app polls.
 *
 * A placed call is answered by its callee (media 6, then 3 ringing, then 2 connected); a call to a
 * voicemail address ("<user>-msg@...") is answered by the voice server, which records the message for
 * the recording server (standin.VoicemailServer.addRecording) under that user part. The host side
 * (a run or a test) can raise an incoming call with raiseIncomingCall, delay the callees' answer with
 * setAnswerDelay, and have the next callee decline or not answer with declineNextCall; it reads
 * what the peers see with activeCalls, tonesHeard and isMicMuted.
 */
package com.lanrodex.service;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VxClientProxy {
    private static final String SIP_DOMAIN = "sip.voice.example";
    /** Status of a request naming a session group or session that does not exist. */
    private static final int NO_SUCH_HANDLE = 1001;
    /** What the voice server records of a voicemail: an MP3 file's ID3 header, with no frames. */
    private static final byte[] RECORDING = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };

    private static final ConcurrentLinkedQueue<vx_message_base_t> queue = new ConcurrentLinkedQueue<>();
    private static final ScheduledExecutorService server = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "voice_sdk_stand_in");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger lastHandle = new AtomicInteger(100);
    private static final AtomicInteger requestCount = new AtomicInteger();
    private static final AtomicInteger messageCount = new AtomicInteger();

    private static volatile Method notificationHandler;
    private static volatile Method logHandler;
    private static volatile vx_log_level logLevel = vx_log_level.log_warning;
    private static volatile long answerDelayMs;
    private static volatile int nextCallStatus;
    private static volatile boolean micMuted;

    /** The logged-in account; the session groups and sessions below are touched on the server thread only. */
    private static volatile String account;
    private static final Map<String, Map<String, Session>> groups = new HashMap<>();

    private static class Session {
        final String group;
        final String handle = newHandle();
        final int incoming;
        String uri;
        vx_session_media_state media = vx_session_media_state.session_media_none;
        /** The DTMF tones the peer heard, as the keys read: 0-9, * and #. */
        final StringBuilder tones = new StringBuilder();

        Session(String group, int incoming) {
            this.group = group;
            this.incoming = incoming;
        }
    }

    // ---- requests and the message queue

    public static void set_request_cookie(vx_req_base_t req, String cookie) {
        req.cookie = cookie;
    }

    /** Returns 0 when the request is issued; its answer comes later through the message queue. */
    public static int vx_issue_request(final vx_req_base_t req) {
        if (req == null) {
            return -1;
        }
        requestCount.incrementAndGet();
        log("issued " + req.body.getClass().getSimpleName() + " cookie " + req.cookie);
        server.execute(() -> answer(req));
        return 0;
    }

    public static vx_message_base_t get_next_message_no_wait() {
        return queue.poll();
    }

    /** Nothing to free in Java. */
    public static void destroy_message(vx_message_base_t msg) {
    }

    public static void register_message_notification_handler(String cls, String method) {
        try {
            Method m = Class.forName(cls.replace('/', '.')).getDeclaredMethod(method);
            m.setAccessible(true);
            notificationHandler = m;
            if (!queue.isEmpty()) {
                notifyApp();
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler is a static method of that name; it gets each log line at the given level or below,
     * its String parameters the line, an int the level's value, a long the time, a vx_log_level the level.
     */
    public static int register_logging_handler(String cls, String method, vx_log_level level) {
        try {
            for (Method m : Class.forName(cls.replace('/', '.')).getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    logHandler = m;
                    logLevel = level;
                    return 0;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static vx_response_type msg_resp_subtype(vx_message_base_t msg) {
        return msg instanceof vx_resp_base_t ? ((vx_resp_base_t) msg).subtype : vx_response_type.resp_none;
    }

    public static vx_event_type msg_evt_subtype(vx_message_base_t msg) {
        return msg instanceof vx_evt_base_t ? ((vx_evt_base_t) msg).subtype : vx_event_type.evt_none;
    }

    public static SWIGTYPE_p_sdk_string message_to_xml(vx_message_base_t msg) {
        if (msg == null) {
            return null;
        }
        String xml = "<" + msg.getType() + " type=\"" + subtypeName(msg) + "\"";
        if (msg instanceof vx_resp_base_t) {
            xml += " status_code=\"" + ((vx_resp_base_t) msg).status_code + "\"";
        }
        return new SWIGTYPE_p_sdk_string(xml + "/>");
    }

    public static String sdk_string_to_string(SWIGTYPE_p_sdk_string s) {
        return s == null ? null : s.text;
    }

    public static void free_sdk_string(SWIGTYPE_p_sdk_string s) {
    }

    public static SWIGTYPE_p_sdk_string get_stats() {
        return new SWIGTYPE_p_sdk_string("requests=" + requestCount.get() + " messages=" + messageCount.get());
    }

    public static void clear_stats() {
        requestCount.set(0);
        messageCount.set(0);
    }

    // ---- converters (SWIG casts): the message's own request, response or event

    private static <T> T as(vx_message_base_t msg, Class<T> type) {
        return msg == null ? null : type.cast(msg.body);
    }

    /** Also reads a media disconnect request, whose handles sit at the same place. */
    public static vx_req_session_media_connect_t vx_message_base_t2vx_req_session_media_connect_t(vx_message_base_t msg) {
        if (msg != null && msg.body instanceof vx_req_session_media_disconnect_t) {
            vx_req_session_media_disconnect_t d = (vx_req_session_media_disconnect_t) msg.body;
            vx_req_session_media_connect_t c = new vx_req_session_media_connect_t();
            c.setSession_handle(d.session_handle);
            c.setSessiongroup_handle(d.sessiongroup_handle);
            return c;
        }
        return as(msg, vx_req_session_media_connect_t.class);
    }

    public static vx_resp_connector_create_t vx_message_base_t2vx_resp_connector_create_t(vx_message_base_t msg) {
        return as(msg, vx_resp_connector_create_t.class);
    }

    public static vx_resp_connector_initiate_shutdown_t vx_message_base_t2vx_resp_connector_initiate_shutdown_t(vx_message_base_t msg) {
        return as(msg, vx_resp_connector_initiate_shutdown_t.class);
    }

    public static vx_resp_account_authtoken_login_t vx_message_base_t2vx_resp_account_authtoken_login_t(vx_message_base_t msg) {
        return as(msg, vx_resp_account_authtoken_login_t.class);
    }

    public static vx_resp_account_logout_t vx_message_base_t2vx_resp_account_logout_t(vx_message_base_t msg) {
        return as(msg, vx_resp_account_logout_t.class);
    }

    public static vx_resp_sessiongroup_create_t vx_message_base_t2vx_resp_sessiongroup_create_t(vx_message_base_t msg) {
        return as(msg, vx_resp_sessiongroup_create_t.class);
    }

    public static vx_resp_sessiongroup_terminate_t vx_message_base_t2vx_resp_sessiongroup_terminate_t(vx_message_base_t msg) {
        return as(msg, vx_resp_sessiongroup_terminate_t.class);
    }

    public static vx_resp_sessiongroup_add_session_t vx_message_base_t2vx_resp_sessiongroup_add_session_t(vx_message_base_t msg) {
        return as(msg, vx_resp_sessiongroup_add_session_t.class);
    }

    public static vx_resp_sessiongroup_set_tx_session_t vx_message_base_t2vx_resp_sessiongroup_set_tx_session_t(vx_message_base_t msg) {
        return as(msg, vx_resp_sessiongroup_set_tx_session_t.class);
    }

    public static vx_resp_session_create_t vx_message_base_t2vx_resp_session_create_t(vx_message_base_t msg) {
        return as(msg, vx_resp_session_create_t.class);
    }

    public static vx_resp_session_media_connect_t vx_message_base_t2vx_resp_session_media_connect_t(vx_message_base_t msg) {
        return as(msg, vx_resp_session_media_connect_t.class);
    }

    public static vx_resp_session_media_disconnect_t vx_message_base_t2vx_resp_session_media_disconnect_t(vx_message_base_t msg) {
        return as(msg, vx_resp_session_media_disconnect_t.class);
    }

    public static vx_resp_connector_mute_local_mic_t vx_message_base_t2vx_resp_connector_mute_local_mic_t(vx_message_base_t msg) {
        return as(msg, vx_resp_connector_mute_local_mic_t.class);
    }

    public static vx_evt_account_login_state_change_t vx_message_base_t2vx_evt_account_login_state_change_t(vx_message_base_t msg) {
        return as(msg, vx_evt_account_login_state_change_t.class);
    }

    public static vx_evt_media_stream_updated_t vx_message_base_t2vx_evt_media_stream_updated_t(vx_message_base_t msg) {
        return as(msg, vx_evt_media_stream_updated_t.class);
    }

    public static vx_evt_sessiongroup_added_t vx_message_base_t2vx_evt_sessiongroup_added_t(vx_message_base_t msg) {
        return as(msg, vx_evt_sessiongroup_added_t.class);
    }

    public static vx_evt_sessiongroup_removed_t vx_message_base_t2vx_evt_sessiongroup_removed_t(vx_message_base_t msg) {
        return as(msg, vx_evt_sessiongroup_removed_t.class);
    }

    public static vx_evt_sessiongroup_updated_t vx_message_base_t2vx_evt_sessiongroup_updated_t(vx_message_base_t msg) {
        return as(msg, vx_evt_sessiongroup_updated_t.class);
    }

    public static vx_evt_session_added_t vx_message_base_t2vx_evt_session_added_t(vx_message_base_t msg) {
        return as(msg, vx_evt_session_added_t.class);
    }

    public static vx_evt_session_updated_t vx_message_base_t2vx_evt_session_updated_t(vx_message_base_t msg) {
        return as(msg, vx_evt_session_updated_t.class);
    }

    public static vx_evt_session_removed_t vx_message_base_t2vx_evt_session_removed_t(vx_message_base_t msg) {
        return as(msg, vx_evt_session_removed_t.class);
    }

    public static vx_evt_participant_added_t vx_message_base_t2vx_evt_participant_added_t(vx_message_base_t msg) {
        return as(msg, vx_evt_participant_added_t.class);
    }

    public static vx_evt_participant_updated_t vx_message_base_t2vx_evt_participant_updated_t(vx_message_base_t msg) {
        return as(msg, vx_evt_participant_updated_t.class);
    }

    public static vx_evt_participant_removed_t vx_message_base_t2vx_evt_participant_removed_t(vx_message_base_t msg) {
        return as(msg, vx_evt_participant_removed_t.class);
    }

    // ---- the host side: a peer calling in and how callees answer

    /**
     * Raises an incoming call from callerId to the logged-in account, the way a peer would call:
     * sessiongroup_added, session_added (uri "sip:callerId@sip.voice.example") and media_stream_updated
     * ringing with incoming 1. session_media_connect answers it, session_media_disconnect refuses it.
     * Returns false when no account is logged in.
     */
    public static boolean raiseIncomingCall(final String callerId) {
        if (account == null || callerId == null) {
            return false;
        }
        server.execute(() -> {
            String acct = account;
            if (acct != null) {
                Session s = new Session(addGroup(acct, ""), 1);
                addSession(s, "sip:" + callerId + "@" + SIP_DOMAIN);
                media(s, vx_session_media_state.session_media_ringing, 0);
            }
        });
        return true;
    }

    /** How long the callees of placed calls ring before they answer (0 by default). */
    public static void setAnswerDelay(long ms) {
        answerDelayMs = ms;
    }

    /**
     * The callee of the next placed call does not answer: its ringing ends with media state 1 and
     * this status (603 declined, 486 busy, 408 or 480 no answer). Later calls are answered again.
     */
    public static void declineNextCall(int statusCode) {
        nextCallStatus = statusCode;
    }

    /** How many calls (sessions) the voice servers hold for the logged-in account, as its peers see them. */
    public static int activeCalls() {
        try {
            return server.submit(() -> groups.values().stream().mapToInt(Map::size).sum()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DTMF tones the peers of the calls now held heard, in the order sent. */
    public static String tonesHeard() {
        try {
            return server.submit(() -> {
                StringBuilder all = new StringBuilder();
                groups.values().forEach(sessions -> sessions.values().forEach(s -> all.append(s.tones)));
                return all.toString();
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the connector's microphone is muted (the peers hear nothing). */
    public static boolean isMicMuted() {
        return micMuted;
    }

    // ---- the servers' side, on the server thread

    private static void answer(vx_req_base_t req) {
        Object r = req.body;
        if (r instanceof vx_req_connector_create_t) {
            vx_resp_connector_create_t resp = new vx_resp_connector_create_t();
            resp.connector_handle = newHandle();
            resp.version_id = "voice-sdk-stand-in-1.0";
            micMuted = false;
            respond(resp.getBase(), req);
        } else if (r instanceof vx_req_connector_initiate_shutdown_t) {
            account = null;
            groups.clear();
            respond(new vx_resp_connector_initiate_shutdown_t().getBase(), req);
        } else if (r instanceof vx_req_account_authtoken_login_t) {
            vx_resp_account_authtoken_login_t resp = new vx_resp_account_authtoken_login_t();
            resp.account_handle = newHandle();
            account = resp.account_handle;
            respond(resp.getBase(), req);
            loginState(resp.account_handle, vx_login_state_change_state.login_state_logged_in);
        } else if (r instanceof vx_req_account_logout_t q) {
            respond(new vx_resp_account_logout_t().getBase(), req);
            if (q.account_handle != null && q.account_handle.equals(account)) {
                account = null;
                groups.clear();
                loginState(q.account_handle, vx_login_state_change_state.login_state_logged_out);
            }
        } else if (r instanceof vx_req_sessiongroup_create_t q) {
            respond(new vx_resp_sessiongroup_create_t().getBase(), req);
            String group = addGroup(q.account_handle, q.alias_username);
            vx_evt_sessiongroup_updated_t updated = new vx_evt_sessiongroup_updated_t();
            updated.sessiongroup_handle = group;
            post(updated.getBase());
        } else if (r instanceof vx_req_sessiongroup_add_session_t q) {
            vx_resp_sessiongroup_add_session_t resp = new vx_resp_sessiongroup_add_session_t();
            if (!groups.containsKey(q.sessiongroup_handle)) {
                respond(failed(resp.getBase()), req);
                return;
            }
            Session s = new Session(q.sessiongroup_handle, 0);
            resp.session_handle = s.handle;
            respond(resp.getBase(), req);
            addSession(s, q.uri);
            media(s, vx_session_media_state.session_media_connecting, 0);
            media(s, vx_session_media_state.session_media_ringing, 0);
            final int status = nextCallStatus;
            nextCallStatus = 0;
            server.schedule(() -> calleeReplies(s, status), answerDelayMs, TimeUnit.MILLISECONDS);
        } else if (r instanceof vx_req_sessiongroup_terminate_t q) {
            Map<String, Session> sessions = groups.remove(q.sessiongroup_handle);
            vx_resp_sessiongroup_terminate_t resp = new vx_resp_sessiongroup_terminate_t();
            if (sessions == null) {
                respond(failed(resp.getBase()), req);
                return;
            }
            respond(resp.getBase(), req);
            for (Session s : sessions.values()) {
                endSession(s);
            }
            vx_evt_sessiongroup_removed_t removed = new vx_evt_sessiongroup_removed_t();
            removed.sessiongroup_handle = q.sessiongroup_handle;
            post(removed.getBase());
        } else if (r instanceof vx_req_session_media_connect_t q) {
            Session s = find(q.sessiongroup_handle, q.session_handle);
            vx_resp_session_media_connect_t resp = new vx_resp_session_media_connect_t();
            respond(s == null ? failed(resp.getBase()) : resp.getBase(), req);
            if (s != null) {
                media(s, vx_session_media_state.session_media_connected, 0);
            }
        } else if (r instanceof vx_req_session_media_disconnect_t q) {
            Session s = find(q.sessiongroup_handle, q.session_handle);
            vx_resp_session_media_disconnect_t resp = new vx_resp_session_media_disconnect_t();
            respond(s == null ? failed(resp.getBase()) : resp.getBase(), req);
            if (s != null) {
                groups.get(s.group).remove(s.handle);
                endSession(s);
            }
        } else if (r instanceof vx_req_sessiongroup_set_tx_session_t) {
            respond(new vx_resp_sessiongroup_set_tx_session_t().getBase(), req);
        } else if (r instanceof vx_req_connector_mute_local_mic_t q) {
            micMuted = q.mute_level != 0;
            respond(new vx_resp_connector_mute_local_mic_t().getBase(), req);
        } else if (r instanceof vx_req_session_send_dtmf_t q) {
            for (Map<String, Session> sessions : groups.values()) {
                Session s = sessions.get(q.session_handle);
                if (s != null && q.dtmf_type != null) {
                    s.tones.append(q.dtmf_type == vx_dtmf_type.dtmf_star ? '*'
                            : q.dtmf_type == vx_dtmf_type.dtmf_pound ? '#' : (char) ('0' + q.dtmf_type.swigValue()));
                }
            }
            respond(new vx_resp_base_t(vx_response_type.resp_session_send_dtmf, null), req);
        }
    }

    /** The callee answers a call still ringing, or ends its ringing with the status set by declineNextCall. */
    private static void calleeReplies(Session s, int status) {
        if (s != find(s.group, s.handle) || s.media != vx_session_media_state.session_media_ringing) {
            return;
        }
        media(s, status == 0 ? vx_session_media_state.session_media_connected
                : vx_session_media_state.session_media_disconnected, status);
        String user = s.uri == null ? "" : s.uri.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
        if (status == 0 && user.endsWith("-msg")) {
            // a voicemail address: the voice server records the message under its user part
            standin.VoicemailServer.addRecording(user, RECORDING);
        }
    }

    private static String addGroup(String acct, String alias) {
        String group = newHandle();
        groups.put(group, new LinkedHashMap<>());
        vx_evt_sessiongroup_added_t added = new vx_evt_sessiongroup_added_t();
        added.account_handle = acct;
        added.sessiongroup_handle = group;
        added.alias_username = alias;
        post(added.getBase());
        return group;
    }

    private static void addSession(Session s, String uri) {
        s.uri = uri;
        groups.get(s.group).put(s.handle, s);
        vx_evt_session_added_t added = new vx_evt_session_added_t();
        added.session_handle = s.handle;
        added.sessiongroup_handle = s.group;
        added.incoming = s.incoming;
        added.uri = uri;
        added.alias_username = "";
        post(added.getBase());
    }

    /** Media disconnected (unless it already is), then session_removed. */
    private static void endSession(Session s) {
        if (s.media != vx_session_media_state.session_media_disconnected) {
            media(s, vx_session_media_state.session_media_disconnected, 0);
        }
        vx_evt_session_removed_t removed = new vx_evt_session_removed_t();
        removed.session_handle = s.handle;
        removed.sessiongroup_handle = s.group;
        post(removed.getBase());
    }

    private static void media(Session s, vx_session_media_state state, int status) {
        s.media = state;
        vx_evt_media_stream_updated_t e = new vx_evt_media_stream_updated_t();
        e.session_handle = s.handle;
        e.sessiongroup_handle = s.group;
        e.state = state;
        e.status_code = status;
        e.status_string = status == 0 ? "" : "Call ended with status " + status;
        e.durable_media_id = "media." + s.handle;
        e.incoming = s.incoming;
        post(e.getBase());
    }

    private static void loginState(String acct, vx_login_state_change_state state) {
        vx_evt_account_login_state_change_t e = new vx_evt_account_login_state_change_t();
        e.account_handle = acct;
        e.state = state;
        post(e.getBase());
    }

    private static Session find(String group, String session) {
        Map<String, Session> sessions = group == null ? null : groups.get(group);
        return sessions == null || session == null ? null : sessions.get(session);
    }

    private static vx_resp_base_t failed(vx_resp_base_t resp) {
        resp.status_code = NO_SUCH_HANDLE;
        resp.status_string = "No such session group or session";
        return resp;
    }

    private static String newHandle() {
        return Integer.toString(lastHandle.incrementAndGet());
    }

    private static void respond(vx_resp_base_t resp, vx_req_base_t req) {
        resp.setMessage(req);
        post(resp);
    }

    private static void post(vx_message_base_t msg) {
        queue.add(msg);
        messageCount.incrementAndGet();
        log("queued " + sdk_string_to_string(message_to_xml(msg)));
        notifyApp();
    }

    private static void notifyApp() {
        Method m = notificationHandler;
        if (m != null) {
            try {
                m.invoke(null);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    private static String subtypeName(vx_message_base_t msg) {
        if (msg instanceof vx_resp_base_t) {
            return ((vx_resp_base_t) msg).subtype.toString();
        }
        if (msg instanceof vx_evt_base_t) {
            return ((vx_evt_base_t) msg).subtype.toString();
        }
        return msg.body == null ? "" : msg.body.getClass().getSimpleName();
    }

    /** The stand-in's own lines are trace lines. */
    private static void log(String line) {
        Method m = logHandler;
        if (m == null || logLevel.swigValue() < vx_log_level.log_trace.swigValue()) {
            return;
        }
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) {
                args[i] = line;
            } else if (types[i] == int.class) {
                args[i] = vx_log_level.log_trace.swigValue();
            } else if (types[i] == long.class) {
                args[i] = System.currentTimeMillis();
            } else if (types[i] == vx_log_level.class) {
                args[i] = vx_log_level.log_trace;
            }
        }
        try {
            m.invoke(null, args);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
