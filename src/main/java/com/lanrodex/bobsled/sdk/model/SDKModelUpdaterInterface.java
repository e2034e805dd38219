/*
 * Declares the callbacks an SDK model updater implements, one for each request sent, response
 * received or event delivered. Each callback takes the matching generated struct from the service
 * package and returns nothing. Connector creation, connector shutdown, media connect and media
 * disconnect each get a pair: one method takes the outgoing request and one takes its response.
 * The rest take a login response, a session-create response, or an event that adds, updates or
 * removes a session group, session, participant, media stream or account login state.
 */
package com.lanrodex.bobsled.sdk.model;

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

/*
 * Contracts for updating the SDK object model from requests, responses and events.
 */

public interface SDKModelUpdaterInterface {
	/**
	 * Takes the request before it is answered; connectorCreated below takes the matching response.
	 */
	public void connectorCreating(vx_req_connector_create_t req);
	public void connectorCreated(vx_resp_connector_create_t resp);
	public void connectorShuttingDown(vx_req_connector_initiate_shutdown_t req);
	public void connectorShutdown(vx_resp_connector_initiate_shutdown_t resp);
	public void accountAuthtokenLoggedIn(vx_resp_account_authtoken_login_t resp); 
	public void sessionGroupAdded(vx_evt_sessiongroup_added_t update); 
	public void sessionAdded(vx_evt_session_added_t update);
	public void sessionCreated(vx_resp_session_create_t resp);
	public void participantAdded(vx_evt_participant_added_t update); 
	public void sessionUpdated(vx_evt_session_updated_t update); 
	public void participantUpdated(vx_evt_participant_updated_t update); 
	/**
	 * The only callback with a second argument: the event struct comes with a session group handle
	 * that the caller supplies separately.
	 */
	public void mediaStreamUpdated(vx_evt_media_stream_updated_t update, String sessionGroupHandle); 
	public void sessionMediaDisconnect(vx_req_session_media_disconnect_t req); 
	public void sessionMediaDisconnected(vx_resp_session_media_disconnect_t resp); 
	public void sessionMediaConnect(vx_req_session_media_connect_t req); 
	public void sessionMediaConnected(vx_resp_session_media_connect_t resp); 	 
	public void sessionRemoved(vx_evt_session_removed_t update);
	public void sessionGroupRemoved(vx_evt_sessiongroup_removed_t update); 
	public void participantRemoved(vx_evt_participant_removed_t update); 
	public void accountLoginStateChange(vx_evt_account_login_state_change_t update); 
	

}
