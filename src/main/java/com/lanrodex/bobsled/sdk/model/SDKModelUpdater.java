/*
 * Mirrors SDK traffic into an SDKObjectModel tree of connectors, accounts, session groups,
 * sessions, media streams and participants. Outgoing requests mark objects as pending (connector
 * SHUTTING_DOWN, stream CONNECTING or DISCONNECTING), the matching responses confirm them, and
 * asynchronous events add, update or remove objects. Most handlers check handles with
 * validateHandleOrThrow, walk down from the session group to the session, and log and return
 * without change if a level is missing. lastCallSummary is created in sessionAdded and read by
 * participantAdded and mediaStreamUpdated, so those need a sessionAdded first. Every successful
 * path ends by logging the whole model at verbose level.
 */
package com.lanrodex.bobsled.sdk.model;

import android.util.Log;

import com.lanrodex.bobsled.util.SDKErrorCodes;
import com.lanrodex.service.VxClientProxy;
import com.lanrodex.service.vx_evt_account_login_state_change_t;
import com.lanrodex.service.vx_evt_media_stream_updated_t;
import com.lanrodex.service.vx_evt_participant_added_t;
import com.lanrodex.service.vx_evt_participant_removed_t;
import com.lanrodex.service.vx_evt_participant_updated_t;
import com.lanrodex.service.vx_evt_session_added_t;
import com.lanrodex.service.vx_evt_session_removed_t;
import com.lanrodex.service.vx_evt_session_updated_t;
import com.lanrodex.service.vx_evt_sessiongroup_added_t;
import com.lanrodex.service.vx_evt_sessiongroup_removed_t;
import com.lanrodex.service.vx_req_connector_create_t;
import com.lanrodex.service.vx_req_connector_initiate_shutdown_t;
import com.lanrodex.service.vx_req_session_media_connect_t;
import com.lanrodex.service.vx_req_session_media_disconnect_t;
import com.lanrodex.service.vx_resp_account_authtoken_login_t;
import com.lanrodex.service.vx_resp_connector_create_t;
import com.lanrodex.service.vx_resp_connector_initiate_shutdown_t;
import com.lanrodex.service.vx_resp_session_create_t;
import com.lanrodex.service.vx_resp_session_media_connect_t;
import com.lanrodex.service.vx_resp_session_media_disconnect_t;

import javax.annotation.Nonnull;

public class SDKModelUpdater implements SDKModelUpdaterInterface {

    public static final String TAG = "SDKModel";

    /**
     * The model being mutated; it can be swapped with setModel, and later callbacks then act on
     * the new tree.
     */
    private SDKObjectModel model;
    /**
     * Replaced on each sessionAdded, so it always tracks the most recently added session; null
     * until the first one.
     */
    public SDKCallSummary lastCallSummary;

    public SDKModelUpdater(SDKObjectModel aModel) {
        this.model = aModel;
    }

    public SDKObjectModel getModel() {
        return this.model;
    }
    public void setModel(SDKObjectModel aModel) { this.model = aModel; }

    @Override
    public void connectorCreating(@Nonnull vx_req_connector_create_t req) {
        Log.i(TAG, "Connector Creating");
        // Set when the create request goes out and cleared in connectorCreated whatever the
        // response status, so it marks only that a create response is still outstanding.
        this.model.connectorRequestUnanswered = true;
    }

    @Override
    public void connectorShuttingDown(@Nonnull vx_req_connector_initiate_shutdown_t req) {

        String handle = req.getConnector_handle();
        Log.i(TAG, "Connector " + handle + " shutting down");
        // A missing connector is only logged; the pending handle is still cleared below either
        // way.
        SDKConnector c = model.getConnector(handle);
        if ( c != null) {
            c.setState(ConnectorState.SHUTTING_DOWN);
        } else {
            Log.e(TAG, "Requested shutdown of non existent connector");
        }
        this.model.pendingConnectorHandle = null;
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void connectorCreated(@Nonnull vx_resp_connector_create_t response) {
        // Cleared before the status check so a failed create does not leave the flag stuck.
        this.model.connectorRequestUnanswered = false;
        int statusCode = response.getBase().getStatus_code();
        if (SDKErrorCodes.ConnectorError.isErrorOK(statusCode)) {
            String handle = response.getConnector_handle();
            SDKObjectModel.validateHandleOrThrow(handle, "Invalid connectorCreated handle");
            // The connector is added only on an OK status; on failure the model is left as it was
            // and only logged.
            SDKConnector c = new SDKConnector(response);
            model.addConnector(c);
            // Recorded as pending here, then cleared by the shutdown request or shutdown response.
            model.pendingConnectorHandle = c.getHandle();
        }
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void connectorShutdown(@Nonnull vx_resp_connector_initiate_shutdown_t response) {
        int statusCode = response.getBase().getStatus_code();
        if (SDKErrorCodes.ConnectorError.isErrorOK(statusCode)) {
            // The response carries no handle that is read here, so the connector is found by its
            // SHUTTING_DOWN state set earlier in connectorShuttingDown.
            SDKConnector conn = model.findConnectorShuttingDown();
            if (conn == null) {
                Log.e(TAG, "Unable to locate connector on shut down, this could because the app just logged in again and didn't process the sdk's shutdown response");
                // Returns before the verbose dump, leaving pendingConnectorHandle untouched.
                return;
            }
            String handle = conn.getHandle();

            model.removeConnectorByHandle(handle);
            model.pendingConnectorHandle = null;
            Log.v(TAG, this.model.toString());
        } else {
            Log.e(TAG, "Error statusCode returned from connector shutdown response: " + statusCode + " returnCode: " + response.getBase().getReturn_code() );
        }

    }

    @Override
    public void sessionMediaConnect(@Nonnull vx_req_session_media_connect_t request) {
        Log.i(TAG, "sessionMediaConnect");
        String sessionHandle = request.getSession_handle();
        String groupHandle = request.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid sessionMediaConnect handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionMediaConnect group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        // ifNullLogState returns true when the object is null, after logging; the handler then
        // stops without change.
        if (SDKObjectModel.ifNullLogState(sessionGroup, "unable to find session group for handle "+groupHandle)) {
            return;
        }
        SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
        // A missing session is only a warning here, since the call may already have ended before
        // the request was seen.
        if (session == null) {
            Log.w(TAG, "unable to find session for handle for sessionMediaConnect. Perhaps call has already ended."+sessionHandle);
        } else {
            // A new stream replaces any stream the session already had, so its state restarts from
            // CONNECTING.
            SDKMediaStream ms = new SDKMediaStream();
            ms.setState(MediaStreamState.CONNECTING);
            session.setMediaStream(ms);
            Log.v(TAG, this.model.toString());
        }
    }

    @Override
    public void sessionMediaDisconnect(@Nonnull vx_req_session_media_disconnect_t request) {
        Log.i(TAG, "sessionMediaDisconnect");
        String sessionHandle = request.getSession_handle();
        String groupHandle = request.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid sessionMediaDisconnect handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionMediaDisconnect group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (sessionGroup == null) {
            Log.e(TAG, "Session Group missing when attempting to end call, perhaps check that the session group handle still exists before issuing the disconnect.");
        } else {
            SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
            if (session == null) {
                Log.i(TAG, "Session already gone on media disconnect");
            } else {
                SDKMediaStream mediaStream = session.getMediaStream();
                if (mediaStream == null) {
                    Log.e(TAG, "Unable to find mediaStream for sessionMediaDisconnect by handle "+sessionHandle);
                } else {
                    // Only marks the stream as going down; sessionMediaDisconnected moves it to
                    // DISCONNECTED once the response arrives.
                    mediaStream.setState(MediaStreamState.DISCONNECTING);
                    Log.v(TAG, this.model.toString());
                }
            }
        }
    }

    @Override
    public void accountAuthtokenLoggedIn(@Nonnull vx_resp_account_authtoken_login_t response) {
        int statusCode = response.getBase().getStatus_code();
        String handle = response.getAccount_handle();
        if (SDKErrorCodes.AccountError.isErrorOK(statusCode)) {
            SDKObjectModel.validateHandleOrThrow(handle, "Invalid account handle");
            // The account is tied to the active connector rather than to a handle in the response.
            SDKConnector connector = model.getActiveSDKConnection();
            if (SDKObjectModel.ifNullLogState(connector, "Unable to located connector for account login "+handle)) {
                return;
            }
            String connectorHandle = connector.getHandle();

            // Reuses the account already under this connector if the handle matches, so a repeated
            // login updates it instead of adding a second one.
            SDKAccount account = model.getAccountByHandleForConnector(handle, connectorHandle);
            if (account == null) {
                Log.i(TAG, "Creating account with handle: " + handle + " for connector: " + connectorHandle);
                account = new SDKAccount();
            }

            account.updateWithResponse(response);
            // The connector handle is set after updateWithResponse so the account is bound to the
            // active connector before it is added or replaced.
            account.setConnectorHandle(connectorHandle);
            connector.addReplaceAccount(account);
        } else {
            Log.e(TAG, "Account login error - code: " + statusCode + " ret: " + response.getBase().getReturn_code() + " msg: " + response.getBase().getStatus_string() + " ext msg: " + response.getBase().getExtended_status_info());
        }
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionCreated(@Nonnull vx_resp_session_create_t response) {
        // Model changes happen with the sessionAdded event below

        int statusCode = response.getBase().getStatus_code();
        String statusString = response.getBase().getStatus_string();
        int returnCode = response.getBase().getReturn_code();
        Log.e(TAG, "Created session with status: " + statusCode + " ret: " + returnCode + " msg: " + statusString);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionMediaConnected(@Nonnull vx_resp_session_media_connect_t response) {
        Log.i(TAG, "sessionMediaConnected");
        // The response does not carry the handles directly; they are read from the original
        // request recovered from the response's base message.
        vx_req_session_media_connect_t origRequest = VxClientProxy.vx_message_base_t2vx_req_session_media_connect_t(response.getBase().getMessage());
        String sessionHandle = origRequest.getSession_handle();
        String groupHandle = origRequest.getSessiongroup_handle();
        // Invalid handles in the recovered request only give a warning, and the model is left as
        // it was.
        if (!SDKObjectModel.isValidHandle(sessionHandle) || !SDKObjectModel.isValidHandle(groupHandle)) {
            Log.w(TAG, "Invalid handles, unable to respond to model update for sessionMediaConnected");
        } else {
            SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid sessionMediaConnected handle");
            SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionMediaConnected group handle");
            SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
            if (SDKObjectModel.ifNullLogState(sessionGroup, "unable to find session group for handle " + groupHandle)) {
                return;
            }
            SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
            if (SDKObjectModel.ifNullLogState(session, "unable to find session for handle " + sessionHandle)) {
                return;
            }
            // The stream should have been created in sessionMediaConnect; without it the response
            // is dropped.
            SDKMediaStream mediaStream = session.getMediaStream();
            if (mediaStream == null) {
                Log.e(TAG, "Unable to find mediaStream for sessionMediaDisconnect by handle " + sessionHandle);
                return;
            }

            // Set only when the response status is OK; an error status is logged and the state is left.
            int statusCode = response.getBase().getStatus_code();
            if (SDKErrorCodes.MediaStreamError.isErrorOK(statusCode)) {
                mediaStream.setState(MediaStreamState.CONNECTED);
            } else {
                Log.w(TAG, "Unable to complete media connect because of sdk error: " + statusCode + " ret " + response.getBase().getReturn_code() + " msg: " + response.getBase().getStatus_string());
            }
        }
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionMediaDisconnected(@Nonnull vx_resp_session_media_disconnect_t response) {
        Log.i(TAG, "sessionMediaDisconnected");
        // The handles come from the original request carried in the response's base message.
        vx_req_session_media_connect_t origRequest = VxClientProxy.vx_message_base_t2vx_req_session_media_connect_t(response.getBase().getMessage());
        int statusCode = response.getBase().getStatus_code();
        if (SDKErrorCodes.MediaStreamError.isErrorOK(statusCode)) {
            String sessionHandle = origRequest.getSession_handle();
            String groupHandle = origRequest.getSessiongroup_handle();

            if (!SDKObjectModel.isValidHandle(sessionHandle) || !SDKObjectModel.isValidHandle(groupHandle)) {
                // Without usable handles, the stream is found instead through
                // model.findMediaStreamShuttingDown; if none is found nothing changes.
                SDKMediaStream mediaStream = model.findMediaStreamShuttingDown();
                if (mediaStream != null) {
                    mediaStream.setState(MediaStreamState.DISCONNECTED);
                }
            } else {
                SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
                if (SDKObjectModel.ifNullLogState(sessionGroup, "unable to find session group for handle " + groupHandle)) {
                    return;
                }
                SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
                if (SDKObjectModel.ifNullLogState(session, "unable to find session for handle " + sessionHandle)) {
                    return;
                }
                SDKMediaStream mediaStream = session.getMediaStream();
                if (mediaStream == null) {
                    Log.e(TAG, "Unable to find mediaStream for sessionMediaDisconnect by handle " + sessionHandle);
                    return;
                }
                // Completes the DISCONNECTING state set in sessionMediaDisconnect; the session and
                // stream stay in the model until their own removal events.
                mediaStream.setState(MediaStreamState.DISCONNECTED);
            }
        } else {
            // On an error status the stream keeps its current state, e.g. DISCONNECTING, and only
            // the SDK's codes are logged.
            int ret = response.getBase().getReturn_code();
            String resp = response.getBase().getStatus_string();
            String extResp = response.getBase().getExtended_status_info();
            Log.w(TAG, "Unable to complete media disconnect because of sdk error: " + statusCode + " ret " + ret + " msg: " + resp + " extMsg: " + extResp);
        }
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionAdded(@Nonnull vx_evt_session_added_t event) {
        SDKObjectModel.validateHandleOrThrow(event.getSessiongroup_handle(), "Invalid sessionAdded handle");
        SDKObjectModel.validateHandleOrThrow(event.getSession_handle(), "Invalid sessionAdded group handle");
        SDKSession session = new SDKSession(event);
        // The model places the session itself, using the handles the new SDKSession took from the
        // event.
        model.addNewSession(session);
        // Starts a fresh call summary for this session, replacing the previous one.
        lastCallSummary = new SDKCallSummary(event);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionUpdated(@Nonnull vx_evt_session_updated_t event) {
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid sessionUpdated handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionUpdated group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (SDKObjectModel.ifNullLogState(sessionGroup, "Unable to locate session group to update session, handle "+groupHandle)) {
            return;
        }
        SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
        if (SDKObjectModel.ifNullLogState(session, "Unable to locate session by handle for update "+sessionHandle)) {
            return;
        }
        // Only existing sessions are updated; an update for an unknown session is logged and
        // dropped.
        session.updateWithEvent(event);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionRemoved(@Nonnull vx_evt_session_removed_t event) {
        Log.i(TAG, "sessionRemoved");
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid sessionRemoved handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionRemoved group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (SDKObjectModel.ifNullLogState(sessionGroup, "Unable to locate session group to remove session, handle "+groupHandle)) {
            return;
        }
        // Removes only the session; the group stays until a sessiongroup removed event.
        sessionGroup.removeSessionByHandle(sessionHandle);

        Log.i(TAG, "Session " + sessionHandle + " removed from group " + groupHandle);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void participantAdded(@Nonnull vx_evt_participant_added_t event) {
        assert(event != null);
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        String participantUri = event.getParticipant_uri();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid participantAdded handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid participantAdded group handle");
        // The model locates the participant's session itself; no group or session lookup is done
        // here.
        model.addNewParticipant(new SDKParticipant(event));
        // Fails if lastCallSummary is still null, i.e. if no sessionAdded has run yet.
        lastCallSummary.participantAddedWithUri(participantUri);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void participantUpdated(@Nonnull vx_evt_participant_updated_t event) {
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        String participantUri = event.getParticipant_uri();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid participantUpdated handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid participantUpdated group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (SDKObjectModel.ifNullLogState(sessionGroup, "Unable to locate session group for updating participant "+participantUri)) {
            return;
        }
        SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
        if (SDKObjectModel.ifNullLogState(session, "Unable to locate session for updating participant "+participantUri)) {
            return;
        }
        // Participants are keyed by URI within a session, so an update for an unknown URI is
        // logged and ignored.
        SDKParticipant p = session.getParticipantByUri(participantUri);
        if (SDKObjectModel.ifNullLogState(p, "Unable to locate participant for updating participant with URI "+participantUri)) {
            return;
        }
        p.updateWithEvent(event);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void participantRemoved(@Nonnull vx_evt_participant_removed_t event) {
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        String participantUri = event.getParticipant_uri();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid participantRemoved handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid participantRemoved group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (SDKObjectModel.ifNullLogState(sessionGroup, "Unable to locate session group for removing participant "+participantUri)) {
            return;
        }
        SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
        if (SDKObjectModel.ifNullLogState(session, "Unable to locate session for removing participant "+participantUri)) {
            return;
        }
        // Removal is by URI within the located session.
        session.removeParticipantByUri(participantUri);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void accountLoginStateChange(@Nonnull vx_evt_account_login_state_change_t event) {
        String handle = event.getAccount_handle();
        SDKObjectModel.validateHandleOrThrow(handle, "Invalid accountLoginStateChange handle");
        SDKConnector connector = model.findConnectorWithAccount(handle);
        // An event for an account under no known connector is dropped without any log.
        if (connector == null) {
            return;
        }
        SDKAccount account = connector.getAccountByHandle(handle);
        if (SDKObjectModel.ifNullLogState(account, "Unable to find account for state update")) {
            return;
        }
        account.updateWithEvent(event);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionGroupAdded(@Nonnull vx_evt_sessiongroup_added_t event) {
        String accountHandle = event.getAccount_handle();
        SDKObjectModel.validateHandleOrThrow(accountHandle, "Invalid sessionGroupAdded account handle");
        SDKObjectModel.validateHandleOrThrow(event.getSessiongroup_handle(), "Invalid sessionGroupAdded group handle");

        // The account is looked up across the model, not within a given connector.
        SDKAccount account = model.getAccountByHandle(accountHandle);
        if (SDKObjectModel.ifNullLogState(account, "Unable to find account for sessionGroupAdded with handle: " + accountHandle)) {
            return;
        }
        SDKSessionGroup newGroup = new SDKSessionGroup(event);
        // A group with the same handle is replaced rather than duplicated.
        account.addReplaceSessionGroup(newGroup);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void sessionGroupRemoved(@Nonnull vx_evt_sessiongroup_removed_t event) {
        String groupHandle = event.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid sessionGroupRemoved handle");
        // The model finds the group by handle; no account lookup is needed here.
        model.removeSessionGroupByHandle(groupHandle);
        Log.v(TAG, this.model.toString());
    }

    @Override
    public void mediaStreamUpdated(@Nonnull vx_evt_media_stream_updated_t event, @Nonnull String networkType) {
    	Log.i(TAG, "mediaStreamUpdated");
        String sessionHandle = event.getSession_handle();
        String groupHandle = event.getSessiongroup_handle();
        SDKObjectModel.validateHandleOrThrow(sessionHandle, "Invalid mediaStreamUpdated handle");
        SDKObjectModel.validateHandleOrThrow(groupHandle, "Invalid mediaStreamUpdated group handle");
        SDKSessionGroup sessionGroup = model.findSessionGroupByHandle(groupHandle);
        if (SDKObjectModel.ifNullLogState(sessionGroup, "Unable to locate session group for mediaStreamUpdated in group "+groupHandle)) {
            return;
        }
        SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
        if (SDKObjectModel.ifNullLogState(session, "Unable to locate session for mediaStreamUpdated in session "+sessionHandle)) {
            return;
        }
        SDKMediaStream mediaStream = session.getMediaStream();
        // An event for a session with no stream creates one, so a stream can exist without a prior
        // sessionMediaConnect.
        if (mediaStream == null) {
            Log.i(TAG, "Creating mediastream on media update for session " + sessionHandle);
            mediaStream = new SDKMediaStream();
        }
        mediaStream.updateWithEvent(event);
        // Set again even when the stream already existed, which also attaches a newly created one.
        session.setMediaStream(mediaStream);

        // Report the stream's call id to the call summary on connect, end the call on disconnect
        String callId = mediaStream.getCallId();
        // Derived from the event the same way updateWithEvent derives the stream's state, so it
        // matches mediaStream.getState().
        MediaStreamState state = MediaStreamState.fromInt(event.getState().swigValue());
        if (state.equals(MediaStreamState.CONNECTED)) {
            // Fails if lastCallSummary is null, i.e. no sessionAdded has run yet; other states
            // leave the summary untouched.
            lastCallSummary.callBeganWithCallId(callId, networkType);
        } else if (state.equals(MediaStreamState.DISCONNECTED)) {
            lastCallSummary.callEnded();
        }

        Log.v(TAG, this.model.toString());
    }
}
