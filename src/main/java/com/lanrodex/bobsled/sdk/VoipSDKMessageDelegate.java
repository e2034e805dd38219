package com.lanrodex.bobsled.sdk;

import com.lanrodex.bobsled.auth.AuthException;

import java.io.IOException;

/**
 * <p>General structure defining the callback methods to receive
 * messages from the Voip SDK; these are the immediate results of api commands
 * and async events coming from the server.</p>
 */
public interface VoipSDKMessageDelegate {
    
        // synchronous operations (results of api calls)
        public void connectorCreated(boolean retry) throws IOException, AuthException;
        /**
         * Unlike connectorCreated(), which may throw IOException or AuthException to its caller,
         * these results throw nothing.
         */
        public void channelInvite();
        public void participantRemoved(String sipUri);
        public void participantAdded(String aSipUri,boolean aIsLocal);
        public void participantUpdated(String sipUri, int i, double volumeDB);
        public void channelCreate(String sessionGroupHandle);
        public boolean tryAnonymousLogout(String aJunk);
        public void channelKickUser();
        /**
         * loggedIn reports the new login state of the account.
         */
        public void accountLoginStateChange(boolean loggedIn);
        public void sessionCreate();
        public void sessionGroupTerminate();
        public void accountAuthTokenLoggedIn();
        
        // async events (from the server)
        // session
        public void sessionAdded();               // received
        public void sessionRemoved();             // received
        public void mediaStreamUpdated();         // received
        public void sessionGroupAdded();          // received
        public void sessionGroupRemoved();        // received
        public void textStreamUpdated();          // received
        
        /**
         * Report whether sending user app data succeeded. userAppDataReceived delivers an incoming
         * payload together with its message type.
         */
        public void userAppDataSuccess();
        public void userAppDataFailure();
        public void userAppDataReceived(String payload, String messageType);
}
