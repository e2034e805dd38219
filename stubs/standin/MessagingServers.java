package standin;

/**
 * Starts the stand-ins of the messaging app's outside servers on this machine (through StandInHttp,
 * hosts pointed here by stubs/hosts): the messaging server and its upload host, and the others of
 * the messaging app registered below. Tests and the start command call start(); it runs once per JVM
 * (per class loader).
 */
public final class MessagingServers {
    private static boolean sStarted;

    private MessagingServers() {
    }

    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        try {
            StandInHttp.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers could not start", e);
        }
        // The messaging server (meta-data idtm_server_url) and its media store; push and SMS go
        // through PushService and MessagingServer's SMS outbox.
        StandInHttp.register(MessagingServer.HOST, new MessagingServer());
        StandInHttp.register(UploadServer.HOST, new UploadServer());

        // The other servers of the messaging app register here:
        // magic words (idtm_mw_server_url), Poppers (idtm_poppers_server_url), YouTube.
        MagicWordsServer.register();
        PoppersServer.register();
        YouTubeServer.register();

        sStarted = true;
    }
}
