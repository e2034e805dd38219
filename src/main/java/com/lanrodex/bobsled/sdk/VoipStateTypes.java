package com.lanrodex.bobsled.sdk;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;

/**
 * class for all types related to Voip state and events that drive it
 */
public class VoipStateTypes {
    /**
     *
     * The set of global states.
     *
     */
    public enum VoipState {
        // /////////////////////////////////////////////////////////////
        // ready: we have VoIP services successfully initialized
        // for making/receiving voip calls
        ready_state(0, R.string.voip_state_ready),

        // ////////////////////////////////////////////////////////////
        // outgoing voip call state
        // call is in progress - on way to target, ringing not yet connected
        trying_call(1, R.string.voip_state_trying_call),
    
        
        // incoming voip call state
        getting_call(2, R.string.voip_state_getting_call),  
        // answering the incoming call
        answering_call(3, R.string.voip_state_answering_call),

        // call is in progress, on the line talking with someone
        in_call(4, R.string.voip_state_in_call),

        // we are currently hanging up the call
        ending_call(5, R.string.voip_state_ending_call),

        // we are currently trying to connect a vmail call
        trying_vmail(6, R.string.voip_state_trying_vmail),

        // we are currently trying to connect to voicemail
        connecting_vmail(7, R.string.voip_state_connecting_call),

        // we are currently on a call with voice mail
        in_vmail_call(8, R.string.voip_state_in_vmail),

        // hanging up a voice mail call
        ending_vmail_call(9, R.string.voip_state_ending_vmail),

        // composing voice mail
        trying_internal_vmail(10, R.string.voip_state_trying_internal_vmail),

        // uploading voice mail
        uploading_internal_vmail(11, R.string.voip_state_uploading_vmail),
        
        
        /**
         * Checked by SDKState.isGivingCall(), and counted with trying_call by
         * isAttemptingNonPSTNCall().
         */
        giving_call(12,R.string.voip_state_giving_call),
        
        // connecting a call
        connecting_call(13, R.string.voip_state_connecting_call),
        

        // the call has ended
        call_ended(14, R.string.voip_state_call_ended);

        
        /**
         * Numbers 0 to 14 follow declaration order. intVal() returns this field rather than
         * ordinal(), so reordering the constants keeps the values.
         */
        private int mVal;

        private String mMsg;

        /**
         * Runs during class initialization, so the app context must be available before the first
         * use of VoipState. The strings are resolved once, in the locale current at that time.
         */
        VoipState(int val, int humanReadableResId) {
            this.mVal = val;
            // connecting_vmail and connecting_call share one string resource, so their
            // descriptions are equal.
            this.mMsg = BobsledApp.getContext().getResources().getString(humanReadableResId);
        }

        // returns the localized description of this state; the argument is not used
        public String getHumanReadableString(VoipState val) {
            return this.mMsg;
        }

        public int intVal() {
            return this.mVal;
        }

        @Override
        public String toString() {
            // Includes the number and the localized text, for example "VoipState: 4 " followed by
            // the in_call text. SDKState logs states in this form.
            return "VoipState: " + this.mVal + " " + this.mMsg;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // State transition operators
    // (pure messages that move us from one state to the next)
    public enum StateOperator {
        // states: trying_call, ready_state
        initialize,

        // states: from ready to trying_call
        // waiting for other end to connect
        make_call,

        // states: from trying_call back to ready_state
        // call timed out, never got connection to other end
        call_timeout,

        // state from trying call back to ready state
        // we manually hang up the call before connected
        call_canceled,

        // state from trying_call to in_call
        call_answered,

        // state from ready_state to getting call
        receive_call,

        // state from getting_call to answering_call
        answer_call,

        // state from receiving_call to ready
        ignore_call,

        // state from answering call to ready
        answer_timeout,

        // states: from in_call to ending_call
        // when we hang up an existing call
        hang_up_call,

        // state from trying_call to in_vmail_call
        call_failover,

        // state from in_vmail_call to trying_vmail
        invite_vmail_prompt,

        // state from trying vmail call to ready state
        post_vmail,


        // state from ready state to trying_vmail (trying to vmail call)
        make_vmail_call,

        // state from ready state to trying_internal_vmail (composing internal vmail)
        make_vmail,

        // state from trying_internal_vmail to ready state
        // ending the internal vmail
        upload_vmail,


        // out call
        channel_created,
        // in call
        session_added,
        // logging in
        account_logged_in,
        // logging out
        account_logged_out,
        // media stream updated
        mediastream_updated,
        // participant added: ourselves
        participant_added_self,
        // participant added: the other party
        participant_added_other,
        // participant removed: the other party
        participant_removed_other,

        // receive a call invite
        invite_received,
        // we've been told to cancel our call by the other end
        cancel_received,

        // userdata payload sent successfully
        userdata_success,
        // Userdata message sent failed
        userdata_failed
    }


}
