package standin;

/**
 * Starts the stand-ins for the calling app's outside servers, on this machine (the hosts file
 * given to the JVM points their hosts here):
 * - www.voice.example, voice.example: the account server {auth} (AccountServer);
 * - countries.example, api.ipinfodb.com: the countries list and country by IP (CountriesServer);
 * - www.analytics.example: analytics hits (AnalyticsServer);
 * - voicemail.example, recordings.example: voice message upload and recordings (VoicemailServer);
 * - short-links.example, links.example: short links (ShortLinkServer);
 * - reports.example: diagnostic reports (ReportServer);
 * - app.example: the server message page (ServerMessageServer);
 * - play.google.com: the store page of the update check (StoreServer);
 * - chat.facebook.com:5222: Facebook chat over XMPP (FacebookChatServer).
 * Each keeps its state in memory, for the life of the JVM or until reset().
 */
public final class CallingServers {
    private static boolean sStarted;

    private CallingServers() {
    }

    /** Starts the servers and registers the hosts, once per JVM. */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        StandInHttp.start();
        AccountServer account = new AccountServer();
        StandInHttp.register("www.voice.example", account);
        StandInHttp.register("voice.example", account);
        CountriesServer countries = new CountriesServer();
        StandInHttp.register("countries.example", countries);
        StandInHttp.register("api.ipinfodb.com", countries);
        StandInHttp.register("www.analytics.example", new AnalyticsServer());
        VoicemailServer voicemail = new VoicemailServer();
        StandInHttp.register("voicemail.example", voicemail);
        StandInHttp.register("recordings.example", voicemail);
        ShortLinkServer links = new ShortLinkServer();
        StandInHttp.register("short-links.example", links);
        StandInHttp.register("links.example", links);
        StandInHttp.register("reports.example", new ReportServer());
        StandInHttp.register("app.example", new ServerMessageServer());
        StandInHttp.register("play.google.com", new StoreServer());
        FacebookChatServer.start();
        sStarted = true;
    }

    /** Puts every calling-app server back in its first state. */
    public static void reset() {
        AccountServer.reset();
        CountriesServer.reset();
        AnalyticsServer.reset();
        VoicemailServer.reset();
        ShortLinkServer.reset();
        ReportServer.reset();
        ServerMessageServer.reset();
        StoreServer.reset();
        FacebookChatServer.reset();
    }
}
