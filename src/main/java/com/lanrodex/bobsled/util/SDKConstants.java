package com.lanrodex.bobsled.util;

/**
 * Numeric codes for session states, SDK events and SDK responses, plus a few string values. Event
 * codes (evt_) and response codes (resp_) are separate numbering spaces, so one number can mean
 * different things. For example, evt_session_notification and resp_sessiongroup_remove_session are
 * both 9, and evt_account_login_state_change and resp_connector_initiate_shutdown are both 2.
 * Check which kind of message a code arrived in before comparing it.
 */
public class SDKConstants {

	/**
	 * Session state values run 0 through 7 with no gaps. They are a third numbering space,
	 * independent of evt_ and resp_ codes; SESSION_CONNECTED is 2, the same number as
	 * resp_connector_initiate_shutdown.
	 */
	public static final int SESSION_MEDIA_NONE = 0;
	public static final int SESSION_DISCONNECT = 1;
	public static final int SESSION_CONNECTED = 2;
	public static final int SESSION_RINGING = 3;
	public static final int SESSION_MEDIA_HOLD = 4;
	public static final int SESSION_MEDIA_REFER = 5;
	public static final int SESSION_MEDIA_CONNECTING = 6;
	public static final int SESSION_DISCONNECTING = 7;
	
	//------------------------------------------------------------------------//
    // evt_none                                                      [fub]    //
    //                                                                        //
    // DESCRIPTION: This event is used internally on initialization to         //
    //              indicate no events have occured/been processed.           //
    //------------------------------------------------------------------------//
	public static  final int evt_none = 0;
	/**
	 * Response placeholder, 0 like evt_none. No response code in this class uses 0, so it can
	 * stand for "nothing received yet" without colliding.
	 */
	public static final int resp_none = 0;
	//------------------------------------------------------------------------//
    // resp_connector_create                                         [fub]    //
    //                                                                        //
    // DESCRIPTION: This response is sent when connector creation is           //
    //              complete. It can be used when the connector is being      //
    //              created asynchronously.                                   //
    //------------------------------------------------------------------------//
	public static final int resp_connector_create  =                  1;
	//------------------------------------------------------------------------//
    // resp_connector_initiate_shutdown                              [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the connector to indicate that it  //
    //              has completed shutdown. It can be used when the           //
    //              connector is being shutdown asynchronously, and the       //
    //              client wants to have notice of when the shutdown has      //
    //              completed.                                                //
    //------------------------------------------------------------------------//
	public static final int resp_connector_initiate_shutdown  =       2;
	//------------------------------------------------------------------------//
    // resp_account_login                                            [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the account to indicate that it   //
    //              has completed login.                                      //
    //------------------------------------------------------------------------//
	public static final int resp_account_login  =                     3;
	//------------------------------------------------------------------------//
    // resp_account_logout                                           [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the account to indicate that it   //
    //              has completed logout.                                     //
    //------------------------------------------------------------------------//
	public static final int resp_account_logout  =                    4;
	//------------------------------------------------------------------------//
    // resp_sessiongroup_add_session                                 [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the session group to indicate      //
    //              that it has added the session to the group or that it     //
    //              has failed to do so.                                      //
    //------------------------------------------------------------------------//
	public static final int resp_sessiongroup_add_session  =         8;
	//------------------------------------------------------------------------//
    // resp_sessiongroup_remove_session                              [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the session group to indicate      //
    //              that it has removed the session from the group or that    //
    //              it has failed to do so.                                   //
    //------------------------------------------------------------------------//
	public static final int resp_sessiongroup_remove_session  =       9;
	//------------------------------------------------------------------------//
    // resp_session_channel_invite_user                              [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the session to indicate that it   //
    //              has sent the invite to the channel user.                  //
    //------------------------------------------------------------------------//
	public static final int resp_session_channel_invite_user  =       25;
	//------------------------------------------------------------------------//
    // evt_session_notification                                      [fub]    //
    //                                                                        //
    // DESCRIPTION: The client will generate this notification.                //
    //                                                                        //
    // bstyCode: account_incoming_accepted, account_incoming_denied           //
    // session_handle: session handle at the client                           //
    // bstyCode: session_ended_by_remote                                      //
    // session_handle: mark for removing the session from the client          //
    // channel_uri: uri of the channel                                        //
    //------------------------------------------------------------------------//
	public static final int evt_session_notification  =              9;
	//------------------------------------------------------------------------//
    // evt_message                                                   [fub]    //
    //                                                                        //
    // DESCRIPTION: This message is sent by the account to disclose one of a   //
    //              selection of important information messages.              //
    //------------------------------------------------------------------------//
	public static final int evt_message  =                  10;
	//------------------------------------------------------------------------//
    // evt_account_login_state_change                                [fub]    //
    //                                                                        //
    // DESCRIPTION: This is the main message that is used to update the user   //
    //              of current status. This is sent as a result of a login    //
    //              or logout request.                                        //
    //------------------------------------------------------------------------//
	public static final int evt_account_login_state_change  =         2;
	//------------------------------------------------------------------------//
    // resp_max                                                      [ub]     //
    //                                                                        //
    // DESCRIPTION: One past the largest response message number. This enum    //
    //              constant can be used to implement a lookup table of       //
    //              response messages.                                        //
    //------------------------------------------------------------------------//
	public static final int resp_max  =                               133;
	//------------------------------------------------------------------------//
    // evt_max                                                       [ub]     //
    //                                                                        //
    // DESCRIPTION: One past the largest event message number. This enum       //
    //              constant can be used to implement a lookup table of       //
    //              event messages.                                           //
    //------------------------------------------------------------------------//
	public static final int evt_max  =                                40;
	
	 //------------------------------------------------------------------------//
	// login_state_logged_out                                        [fub]    //
	//                                                                        //
	// DESCRIPTION: The SDK believes it is disconnected from the server.       //
	//------------------------------------------------------------------------//
	public static final int login_state_logged_out  =                 0;
	//------------------------------------------------------------------------//
	// login_state_logging_in                                        [fub]    //
	//                                                                        //
	// DESCRIPTION: The SDK is in the process of connecting to the server. A   //
	//              request has been sent, and the SDK is waiting for a       //
	//              response.                                                 //
	//------------------------------------------------------------------------//
	public static final int login_state_logging_in  =                 2;
	//------------------------------------------------------------------------//
	// login_state_logged_in                                         [fub]    //
	//                                                                        //
	// DESCRIPTION: The SDK believes it is connected to the server.            //
	//------------------------------------------------------------------------//
	public static final int login_state_logged_in  =                  1;
	//------------------------------------------------------------------------//
	// login_state_error                                             [fb]     //
	//                                                                        //
	// DESCRIPTION: The SDK is in an error state, and has halted attempts to   //
	//              login or recover a connection.                            //
	//------------------------------------------------------------------------//
	public static final int login_state_error  =                      100;
	//------------------------------------------------------------------------//
	// login_state_logging_out                                       [fub]    //
	//                                                                        //
	// DESCRIPTION: The SDK is in the process of disconnecting from the        //
	//              server. The SDK has sent a logout request and is waiting  //
	//              for a cancellation/conclusion.                            //
	//------------------------------------------------------------------------//
	public static final int login_state_logging_out  =                3;
	//------------------------------------------------------------------------//
	// login_state_resetting                                         [fb]     //
	//                                                                        //
	// DESCRIPTION: The SDK is resetting itself to a logged out state. A reset //
	//              request has been sent, and the SDK is waiting for a conclu//
	//              sion                                                      //
	//------------------------------------------------------------------------//
	public static final int login_state_resetting  =                  4;
	/**
	 * The login state values above are not in lifecycle order: logging_in is 2 while logged_in is
	 * 1, logging_out is 3, and error is 100. Comparisons with < or > therefore do not track login
	 * progress. The account channel responses that start here are not contiguous either (33 to 36,
	 * then 42 to 55), so cover them by name rather than by iterating a range.
	 */
	public static final int resp_account_channel_get_list  =          33;
	public static final int resp_account_channel_create  =            34;
	public static final int resp_account_channel_update  =            35;
	public static final int resp_account_channel_delete  =            36;
	public static final int resp_account_channel_favorites_get_list  =42;
	public static final int resp_account_channel_favorite_set  =      43;
	public static final int resp_account_channel_favorite_delete  =   44;
	public static final int resp_account_channel_favorite_group_set  = 45;
	public static final int resp_account_channel_favorite_group_delete = 46;
	public static final int resp_account_channel_get_info  =          47;
	public static final int resp_account_channel_search  =            48;
	public static final int resp_account_buddy_search  =              49;
	public static final int resp_account_channel_add_acl  =           53;
	public static final int resp_account_channel_remove_acl  =        54;
	public static final int resp_account_channel_get_acl  =           55;
	/**
	 * Session responses are declared out of numeric order (16, 21, 18, 19, 22, then 23 below), so
	 * match them by name, not by position in this file.
	 */
	public static final int resp_session_create  =                    16;
	public static final int resp_session_terminate  =                 21;
	public static final int resp_session_media_connect  =             18;
	public static final int resp_session_media_disconnect  =          19;
	public static final int resp_session_mute_local_speaker  =        22;
	//-------------------------------------------------------------------------//
	// resp_session_set_local_speaker_volume                         [fub]     //
	//                                                                         //
	// DESCRIPTION: This message is sent in response to a session_set_local_-  //
	//              speaker_volume request to indicate success or failure.     //
	//-------------------------------------------------------------------------//
	public static final int resp_session_set_local_speaker_volume  =  23;
	
	/**
	 * evt_subscription is 8, the same number as resp_sessiongroup_add_session. It is only distinct
	 * as an event code.
	 */
	public static final int evt_subscription  =                       8;
	
	//-------------------------------------------------------------------------//
	// evt_buddy_presence                                            [ub]      //
	//                                                                         //
	// DESCRIPTION: This event is injected in response to a change in presence //
	//              for a particular buddy.                                    //
	//-------------------------------------------------------------------------//
	
	public static final int evt_buddy_presence  =                     7;
	
	/* Auxilary external audio properties */
	//-------------------------------------------------------------------------//
	// evt_aux_audio_properties                                      [ub]      //
	//                                                                         //
	// Event that reports voice activity                                       //
	//-------------------------------------------------------------------------//
	public static final int evt_aux_audio_properties  =               11;
	
	
	
	/**
	 * The buddy events are declared in descending order (17, 16, 15) before continuing upward with
	 * 18 to 20. evt_media_completion jumps to 33.
	 */
	public static final int evt_buddy_and_group_list_changed  =      17;
	public static final int evt_buddy_group_changed  =               16;
	public static final int evt_buddy_changed  =                     15;
	public static final int evt_keyboard_mouse  =                    18;
	public static final int evt_idle_state_changed  =                19;
	public static final int evt_media_stream_updated  =              20;
	public static final int evt_media_completion  =                  33;
	
	
	
	
	/**
	 * INVITE, ANSWERING and CANCELED are strings declared among the int codes. Compare them with
	 * equals, since == on strings tests identity.
	 */
	public static final String INVITE = "invite";
	/**
	 * resp_session_send_dtmf is 118. It sits well above the other session responses, which are
	 * mostly in the 16 to 29 range.
	 */
	public static final int resp_session_send_dtmf  =                 118;
	public static final int evt_sessiongroup_updated  =               32;
	public static final int resp_account_list_buddies_and_groups = 71 ;
	public static final String ANSWERING = "answering";
	public static final String CANCELED = "canceled";
	/**
	 * The session group events are added 22, removed 23 and updated 32. Session events use updated
	 * 31, while added and removed are 24 and 25 below.
	 */
	public static final int evt_sessiongroup_removed = 23;
	public static final int evt_session_updated = 31;
	public static final int evt_text_stream_updated = 21; 
	public static final int evt_sessiongroup_added = 22; 
	public static final int resp_session_text_connect = 114;
	public static final int resp_session_text_disconnect = 115;
	public static final int resp_sessiongroup_terminate = 7;
	public static final int evt_network_message =  38;
	public static final int resp_channel_mute_all_users = 60;
	public static final int evt_server_app_data = 35;
	public static final int evt_user_app_data = 36;
	
	/**
	 * This is the largest event code here. evt_max is 40, one past it (39 + 1), so a new event
	 * above 39 needs evt_max raised, or lookup tables sized by it will be too short.
	 */
	public static final int evt_voice_service_connection_state_changed = 39;
    /**
     * Session and participant events form a contiguous block from 24 to 28, directly after
     * evt_sessiongroup_removed at 23.
     */
    public static final int evt_session_added = 24;
    public static final int evt_session_removed = 25;
    public static final int evt_participant_added = 26;
    public static final int evt_participant_removed = 27;
    public static final int evt_participant_updated = 28;
    
	/**
	 * This is the largest response code here. resp_max is 133, one past it (132 + 1), so a new
	 * response above 132 needs resp_max raised, or lookup tables sized by it will be too short.
	 */
	public static final int resp_account_authtoken_login = 132;
	public static final int resp_account_post_crash_dump = 104;
	public static final int resp_aux_diagnostic_state_dump = 129;
	public static final int resp_account_send_user_app_data = 128;
	
	/**
	 * 65 follows directly after the connector mute and volume responses, which are 61 to 64.
	 */
	public static final int resp_connector_get_local_audio_info = 65;
	
	//Audio Operations Constants
	public static final int resp_aux_get_capture_devices = 88;
	/**
	 * By number, render comes before capture: get render is 87 and get capture is 88, set render
	 * is 89 and set capture is 90. The declaration order lists capture first.
	 */
	public static final int resp_aux_get_render_devices = 87;
	public static final int resp_aux_set_capture_device = 90;
	public static final int resp_aux_set_render_device = 89;
	public static final int resp_aux_get_mic_level = 91;
	public static final int resp_aux_get_speaker_level = 92;
	/**
	 * The connector mute and volume responses are contiguous from 61 to 64, mic before speaker in
	 * each pair.
	 */
	public static final int resp_connector_mute_local_mic = 61;
	public static final int resp_connector_mute_local_speaker = 62;
	public static final int resp_connector_set_local_mic_volume = 63;
	public static final int resp_connector_set_local_speaker_volume = 64;
	/**
	 * The aux set levels are 93 and 94, directly after the get levels at 91 and 92, mic before
	 * speaker in both pairs.
	 */
	public static final int resp_aux_set_mic_level = 93;
	public static final int resp_aux_set_speaker_level = 94;
	public static final int resp_aux_render_audio_start = 95;
	public static final int resp_aux_render_audio_stop = 96;
	public static final int resp_aux_capture_audio_start = 97;
	public static final int resp_aux_capture_audio_stop = 98;
	public static final int resp_aux_start_buffer_capture = 109;
	public static final int resp_aux_play_audio_buffer = 110;
	public static final int resp_aux_render_audio_modify = 117;
	public static final int resp_aux_set_vad_properties = 120;
	public static final int resp_aux_get_vad_properties = 121;
	/**
	 * This is an event code (30) placed among the audio response codes. Compare it only against
	 * events.
	 */
	public static final int evt_sessiongroup_playback_frame_played = 30;
	
	public static final int resp_aux_connectivity_info = 86;
	
	/**
	 * The session group 3D position (106) and the session 3D position (28 below) are different
	 * responses for different targets.
	 */
	public static final int resp_sessiongroup_set_session_3d_position = 106;
	public static final int resp_session_set_participant_volume_for_me = 26;
	public static final int resp_sessiongroup_create = 6;
	public static final int resp_session_set_3d_position = 28;
	
	public static final int resp_session_set_participant_mute_for_me = 27;
	/**
	 * Recording and playback control are declared out of numeric order: recording is 111, set
	 * playback options 113, and control playback 112.
	 */
	public static final int resp_sessiongroup_control_recording = 111;
	public static final int resp_sessiongroup_set_playback_options = 113;
	public static final int resp_sessiongroup_control_playback = 112;
	public static final int resp_sessiongroup_control_audio_injection = 124;
	
	public static final int resp_account_anonymous_login = 131;  


	public static final int resp_aux_set_idle_timeout = 100;
	public static final int resp_session_set_voice_font = 29;  
	public static final int resp_account_channel_get_participants = 126;	   
	public static final int resp_account_channel_get_moderators = 52;
	
	public static final int resp_account_web_call = 130;
	
	public static final int resp_session_send_message = 72;
	public static final int resp_session_send_notification = 75;
	/**
	 * The focus and transmit responses run from 10 to 15: set focus 10, unset 11, reset 12, then
	 * the three transmit-target choices 13 to 15.
	 */
	public static final int resp_sessiongroup_unset_focus = 11;
	public static final int resp_sessiongroup_reset_focus=12;
	public static final int resp_sessiongroup_set_focus = 10; 
	public static final int resp_sessiongroup_set_tx_session = 13;
	public static final int resp_sessiongroup_set_tx_all_sessions = 14;
	public static final int resp_sessiongroup_set_tx_no_session = 15;
	
	/**
	 * Channel moderation responses are 56 to 59 in a block. Lock mode (116) and change owner (125)
	 * lie far outside that block.
	 */
	public static final int resp_channel_set_lock_mode  =        116;
	public static final int resp_channel_mute_user  =            56;
	public static final int resp_channel_ban_user  =             57;
	public static final int resp_channel_get_banned_users  =     58;
	public static final int resp_channel_kick_user  =            59;
	public static final int resp_account_channel_change_owner  =      125;
	public static final int resp_account_channel_add_moderator  =     50;
    public static final int resp_account_channel_remove_moderator  =  51;
	
	
	public static final int resp_account_get_account = 83; 
	public static final int resp_account_send_subscription_reply = 74;	
	public static final int resp_account_set_login_properties = 5;
	public static final int resp_account_buddy_set = 67;
	public static final int resp_account_buddy_delete = 68;
	public static final int resp_account_buddygroup_set = 69;
	public static final int resp_account_buddygroup_delete = 70;
	public static final int resp_account_set_presence = 73;
	public static final int resp_account_create_block_rule = 76;
	public static final int resp_account_delete_block_rule = 77;
	public static final int resp_account_list_block_rules = 78;
	public static final int resp_account_create_auto_accept_rule = 79;
	public static final int resp_account_delete_auto_accept_rule = 80;
	public static final int resp_account_list_auto_accept_rules = 81;
	public static final int resp_account_update_account = 82;
	public static final int resp_account_send_sms = 84;
	public static final int resp_account_get_session_fonts = 107;
	public static final int resp_account_get_template_fonts = 108;
	
	/**
	 * The aux account administration responses are 99 and 101 to 105. 100 is
	 * resp_aux_set_idle_timeout and 104 is resp_account_post_crash_dump.
	 */
	public static final int resp_aux_global_monitor_keyboard_mouse = 99;
	public static final int resp_aux_create_account = 101;
	public static final int resp_aux_reactivate_account = 102;
	public static final int resp_aux_deactivate_account = 103;
	public static final int resp_aux_reset_password = 105;
	
}
