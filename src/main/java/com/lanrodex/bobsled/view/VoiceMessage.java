/*
 * Runs one screen that records a short voice message for a friend, lets the user play it back, and
 * then uploads it and posts a link on the friend's Facebook wall. onCreate reads the friend from
 * the launching intent and binds the views. It also starts a cursor loader that later refreshes
 * the friend's online icon. The record button toggles record(), which drives startRecording and
 * clearRecorder; stopping reveals the player and the record-again and send buttons. Play creates a
 * MediaPlayer on the single file at mPath and polls its position on a thread to move the seek bar.
 * Send uploads that file on a background thread, turns the JSON reply into links, and publishes a
 * wall post whose result closes the screen or offers a start-over.
 */
package com.lanrodex.bobsled.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.fbutil.FacebookPublisher;
import com.facebook.android.fbutil.VmailUrlGeneratorCallBack;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.DialogUtil;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.util.InCallProxy;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.widget.CustomAlert;
import com.lanrodex.bobsled.widget.CustomAlert.OnButtonEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*
 * VoiceMessage Load friend's Profile picture, profile message and manages
 * recording and playing voice message
 */
public class VoiceMessage extends BaseActivity implements OnClickListener, OnSeekBarChangeListener,
        OnCompletionListener, LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id passed to initLoader in onCreate and matched in onCreateLoader; any other id gets
     * no loader.
     */
    private static final int FRIEND_DATA_LOADER_ID = 1;
    /**
     * Minimum gap, in milliseconds, between cursor updates delivered by the loader, applied in
     * onCreateLoader.
     */
    private static final long LOADER_THROTTLE_TIMEOUT = 2000; // 2 seconds
	/**
	 * Static, so the recorder, the player and the file path are shared by every instance of this
	 * activity; clearRecorder and clearAudioPlayer release them and set them back to null.
	 */
	private static MediaRecorder mAudioRecorder = null;
	private static MediaPlayer mAudioPlayer = null;
	/**
	 * Set in onCreate to a fixed file in the app's data directory; each recording overwrites it,
	 * the player and uploader read it, and deleteMedia removes it.
	 */
	private static String mPath = null;
	private ImageView mProfilePict = null;
	private TextView mFriend_Name = null;
	private TextView mStatusMsg = null;
	private TextView mMessage = null;
	private ImageView mGuideText_img = null;
	private ImageButton mRecordBtn = null;
	private ImageView mOnlineSts = null;
	private RelativeLayout mPlayerLayout = null;
	private ImageButton mPlay = null;
	private SeekBar mPlayerSeek = null;
	private LinearLayout mLayout_RecodingCompleted = null;
	private ImageButton mRecordAgain = null;
	private ImageButton mSendMessage = null;
	private TextView mNoteText = null;
	private Chronometer mRecording_Timer = null;
	private TextView mPlayertimer = null;
	private ImageButton mMute = null;
    private ProgressBar mProgressBar = null;
	private CustomAlert mStartOverDialog = null;
	private CustomAlert mDiscardDialog = null;
	private FriendsData mFriendsData = null;
	private Typeface mTypeFace = null;
	private Typeface mTypeFace_child = null;
	/**
	 * Last playback position in milliseconds, written by the seek bar polling thread.
	 */
	private long mCurrent = 0;
	/**
	 * True only between a successful recorder start and clearRecorder, so stop() is called only on
	 * a recorder that actually started.
	 */
	private boolean isRecording = false;
	/**
	 * Set once a recording starts and kept after it stops, until deleteMedia clears it; it
	 * triggers the discard prompt on back and logout and is reported to DataMngr as the voice mail
	 * flag.
	 */
	private boolean isVM_Available = false;
	/**
	 * Set by onCompletion; it ends the polling loop, and the next play rewinds to the start.
	 */
	private boolean PlaybackCompleted = false;
	/**
	 * Lets the discard dialog tell a logout request from a back press.
	 */
	private boolean isLogoutPressed = false;
	private DialogUtil mProgress = null;
	/**
	 * Pads to two digits, so 5 becomes "05" and 12 stays "12", for the MM:SS player time.
	 */
	private DecimalFormat mDecimalFormatter = new DecimalFormat("#00");
	private InCallProxy mInMsgProxy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemessage);
		BobsledApp.getAnalyticsReporter().reportSendVmsg(AnalyticsReportHelper.getAnalyticsUID());
		// One fixed file name, so only one recording exists at a time.
		mPath = getApplicationInfo().dataDir + "/test.3gp";
		init();
		mInMsgProxy = new InCallProxy(this);

        // The loader callbacks below reload this friend's contact row and update the online icon.
        getSupportLoaderManager().initLoader(FRIEND_DATA_LOADER_ID, null, this);
	}

	/**
	 * Precondition: the launching intent must carry a serializable FriendsData under
	 * "profileinfo"; the name, status text and later the upload recipient all come from it.
	 */
	private void init() {
		mTypeFace = DataMngr.getMngr().getTitleTextType();
		mTypeFace_child = DataMngr.getMngr().getSubTextType();
		mProfilePict = (ImageView) findViewById(R.id.msg_Image);
		mFriend_Name = (TextView) findViewById(R.id.msg_NAME);
		mStatusMsg = (TextView) findViewById(R.id.Msg_status);
		mMessage = (TextView) findViewById(R.id.message);
		mOnlineSts = (ImageView) findViewById(R.id.Msg_onlineSts);
		mProgressBar = (ProgressBar)findViewById(R.id.vm_progress);
		mGuideText_img = (ImageView) findViewById(R.id.Record_text_img);
		mMute = (ImageButton) findViewById(R.id.Msg_loud);
		mMute.setOnClickListener(this);
		mRecordBtn = (ImageButton) findViewById(R.id.Record_btn);
		mPlayerLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mPlay = (ImageButton) findViewById(R.id.Msg_play);
		mPlayerSeek = (SeekBar) findViewById(R.id.msg_seekbar);
		mPlayerSeek.setOnSeekBarChangeListener(this);
		mLayout_RecodingCompleted = (LinearLayout) findViewById(R.id.Recording_complete);
		mRecordAgain = (ImageButton) findViewById(R.id.Record_again);
		mSendMessage = (ImageButton) findViewById(R.id.SendMEssage);
		mNoteText = (TextView) findViewById(R.id.note_text);
		mRecording_Timer = (Chronometer) findViewById(R.id.Recording_timer);
		mPlayertimer = (TextView) findViewById(R.id.Msg_playtimer);
		mRecordBtn.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		mRecordAgain.setOnClickListener(this);
		mSendMessage.setOnClickListener(this);
		mFriendsData = (FriendsData) getIntent().getExtras().getSerializable("profileinfo");
		mFriend_Name.setText(mFriendsData.name);
		mStatusMsg.setText(mFriendsData.sts);
		// A null font leaves the view's default typeface in place.
		if (mTypeFace != null) {
			mFriend_Name.setTypeface(mTypeFace);
		}
		if (mTypeFace_child != null) {
			mStatusMsg.setTypeface(mTypeFace_child);
			mMessage.setTypeface(mTypeFace_child);
			mNoteText.setTypeface(mTypeFace);
		}
		mProfilePict.setTag(mFriendsData.BigimageUrl);

        updateOnlineStatus();
       // Loads the small profile picture, with the progress bar shown while it loads.
       ImageLoader.getInstance().DisplayImage(mFriendsData.profileimageUrl, this, mProfilePict, mProgressBar);

		// The start-over dialog is built once here; its positive button runs startOver.
		mStartOverDialog = createDialog(R.string.Dialog_title_StartOver, R.string.Dialog_StartOver, R.string.btn_continue,
                R.string.btn_cancel, mDialogStartOverListner);
	}

	@Override
	public void onClick(View v) {

		// Each toggle button's selected state records which mode it is in: a selected record
		// button means recording, and a selected play button means playing.
		switch (v.getId()) {
			case R.id.Record_btn: {
				// Passes true while recording, so the same button both starts and stops.
				record(v.isSelected());
			}
				break;

			case R.id.Msg_play: {
				if (mPlay != null)
					startPlay(mPlay.isSelected());
			}
				break;

			case R.id.Msg_loud: {
				// Flips the mute toggle first, then applies the new state to the player volume.
				mMute.setSelected(!mMute.isSelected());
				boolean isSeleted = mMute.isSelected();
				setVoliume(isSeleted);
			}
				break;

			case R.id.Record_again: {
				// Playback is paused before the start-over prompt or the upload, so audio does not
				// keep running behind the dialog.
				pause(mPlay.isSelected());
				if (mStartOverDialog != null)
					mStartOverDialog.show();
			}
				break;

			case R.id.SendMEssage: {
				pause(mPlay.isSelected());
				BobsledApp.getAnalyticsReporter().reportVmailDialogOpen(AnalyticsReportHelper.getAnalyticsUID());
				postTowall();
			}
				break;

			default:
				break;
		}
	}

	/**
	 * A selected mute button sets both channels to 0, otherwise to 1; with no player yet, only the
	 * icon changes.
	 */
	private void setVoliume(boolean isSeleted) {
		try {
			mMute.setImageResource(isSeleted ? R.drawable.btn_loudspeaker_off : R.drawable.btn_loudspeak_on);
			if (isSeleted) {
				if (mAudioPlayer != null)
					mAudioPlayer.setVolume(0, 0);
			} else {
				if (mAudioPlayer != null)
					mAudioPlayer.setVolume(1, 1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * It pause Voice Player
	 */
	private void pause(boolean isSlected) {
		// Acts only when the button shows playing and the player really is playing, then returns
		// the button to its play state.
		if (isSlected && mAudioPlayer != null && mAudioPlayer.isPlaying()) {
			mAudioPlayer.pause();
			mPlay.setSelected(!isSlected);
			mPlay.setImageResource(R.drawable.btn_play);
		}
	}

	/*
	 * It manages two steps 1. Record 2. Stop Recording @isSelected check Record
	 * button is pressed or Recoding button is pressed.
	 */
	private void record(boolean isSelected) {
		Log.i("lanrodex", "Record");
		// While a call is in progress, neither starting nor stopping a recording is allowed.
		if (DataMngr.getMngr().isCallInProgress()) {
			Toast.makeText(VoiceMessage.this, R.string.call_in_progress, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Reads the chronometer's visible text to decide whether enough time has passed to
				// allow a stop.
				String secondsText = mRecording_Timer.getText().toString();
				String split[] = secondsText.split(":");

				if (isSelected) {
					// The Chronometer shows "MM:SS". A stop
					// request is ignored while it reads below "00:02", so at "00:01" the method returns
					// and recording goes on. If parsing fails, the error is only logged and the
					// stop goes ahead.
					if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) < 2) {
						Log.i("lanrodex", "Time " + Integer.parseInt(split[1]));
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mRecordBtn != null) {
				// The button toggles: stopping deselects it with the normal icon, starting selects
				// it with the pressed icon.
				mRecordBtn.setSelected(isSelected ? false : true);
				mRecordBtn.setImageResource(isSelected ? R.drawable.record_normal : R.drawable.record_pressed);
			}

			// Runs on both paths: on stop it finishes and closes the file, and on start it
			// releases any leftover recorder; it also hides the timer, which the start path shows
			// again.
			clearRecorder();
			if (isSelected) {
				// CONTROL Stop recording
				mRecordBtn.setVisibility(View.GONE);
				mRecording_Timer.setVisibility(View.GONE);
				Log.i("lanrodex", "isSelected");
				mPlayerLayout.setVisibility(View.VISIBLE);
				mLayout_RecodingCompleted.setVisibility(View.VISIBLE);
				// After a stop, the record button and timer are hidden, and the player and the
				// record-again and send row take their place.
				mGuideText_img.setImageResource(R.drawable.vm_recording_complete);
				BobsledApp.getAnalyticsReporter().reportVmailRecordStop(AnalyticsReportHelper.getAnalyticsUID());
			} else {
				// CONTROL Start recording
				mGuideText_img.setImageResource(R.drawable.vm_stop_recording_text);
				mRecording_Timer.setVisibility(View.VISIBLE);
				mLayout_RecodingCompleted.setVisibility(View.GONE);				
				mPlayerLayout.setVisibility(View.GONE);
				mRecordBtn.setVisibility(View.VISIBLE);
				BobsledApp.getAnalyticsReporter().reportVmailRecordStart(AnalyticsReportHelper.getAnalyticsUID());
				// If the recorder fails to start, startRecording puts the button and guide image
				// back to idle.
				startRecording();
				// The seek bar starts from 0 for the new recording.
				mPlayerSeek.setProgress(0);

			}
		}
	}

	/*
	 * It reset retording is start from initial state again comes when press on
	 * RECORD AGIAN button
	 */
	private void startOver() {
		// Releases the player and deletes the file, which clears isVM_Available, then returns
		// every view to the state shown before any recording.
		clearAudioPlayer();
		deleteMedia();
		mPlay.setImageResource(R.drawable.btn_play);
		mPlay.setSelected(false);
		mRecordBtn.setSelected(false);
		mPlayerLayout.setVisibility(View.GONE);
		mRecordBtn.setImageResource(R.drawable.record_normal);
		mRecordBtn.setVisibility(View.VISIBLE);
		mGuideText_img.setImageResource(R.drawable.record_vm_text);
		mRecording_Timer.setVisibility(View.GONE);
		mLayout_RecodingCompleted.setVisibility(View.GONE);
		// isVM_Available is false after deleteMedia here, so DataMngr learns that no message is
		// pending.
		DataMngr.getMngr().setVoiceMailOn(isVM_Available);
		PlaybackCompleted = false;

	}

	/*
	 * It start recording
	 */
	private void startRecording() {

		// MediaRecorder requires this order: audio source, then output format, then encoder, all
		// set before prepare().
		mAudioRecorder = new MediaRecorder();
		mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Caps a recording at 60000 ms, one minute; reaching it fires mInfoListener.
		mAudioRecorder.setMaxDuration(60000);
		mAudioRecorder.setOutputFile(mPath);
		mAudioRecorder.setOnInfoListener(mInfoListener);

		if (mAudioRecorder != null) {
			try {
				mAudioRecorder.prepare();
				mAudioRecorder.start();
				DataMngr.getMngr().setVoiceMailOn(true);
				
				// Resets the chronometer base to now, so it counts from 00:00, which the stop
				// guard in record() reads.
				mRecording_Timer.setBase(SystemClock.elapsedRealtime());
				mRecording_Timer.start();

				isRecording = true;
				// Set only after start() succeeds, so a failed start leaves no message marked as
				// available.
				isVM_Available = true;
			} catch (Exception e) {
				e.printStackTrace();
				// isRecording is still false here, so clearRecorder releases the recorder without
				// calling stop().
				clearRecorder();
				mRecordBtn.setSelected(false);
				mRecordBtn.setImageResource(R.drawable.record_normal);
				mGuideText_img.setImageResource(R.drawable.record_vm_text);
			}
		}
	}
	
	/*
	 * It play play recording @isSlected check play button is pressed 
     *  or stop button is pressed
	 */
    public void startPlay(boolean isSlected)
    {
    	// Three cases: blocked during a call, pause when the button shows playing, otherwise
    	// resume the existing player or create one.
    	try{
    		if (DataMngr.getMngr().isCallInProgress()) {
    			Toast.makeText(VoiceMessage.this, R.string.call_in_progress, Toast.LENGTH_SHORT).show();
    		} else if (isSlected) {
    			if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
    				mAudioPlayer.pause();
    				mPlay.setSelected(isSlected ? false : true);
    				mPlay.setImageResource(R.drawable.btn_play);
    			}
    		} else {
    			if (mAudioPlayer != null) {
    				mPlay.setSelected(isSlected ? false : true);
    				mPlay.setImageResource(R.drawable.stop);
    				mAudioPlayer.start();
    				BobsledApp.getAnalyticsReporter().reportRecordVoicemailPlayBack(AnalyticsReportHelper.getAnalyticsUID());
    				// After a finished playback, the player is rewound to the start before the
    				// seek bar thread starts again.
    				if (PlaybackCompleted)
    					mAudioPlayer.seekTo(0);
    				PlaybackCompleted = false;
    				startSeekBar();
    			}
    			else {
    				mPlay.setSelected(isSlected ? false : true);
    				mPlay.setImageResource(R.drawable.stop);
    				// On the first play there is no player yet; createPlayer builds one and starts
    				// it once prepared.
    				createPlayer();
    			}
    		}
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }	
	
	/*
	 * It create record recording player
	 */
    private void createPlayer()
    {
        try 
        {        		        	
            mAudioPlayer = new MediaPlayer();
            
            // The file descriptor is handed to the player, and the stream is closed right after,
            // which MediaPlayer allows once setDataSource returns.
            FileInputStream fis = new FileInputStream(new File(mPath));
            try {
                mAudioPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            mAudioPlayer.setOnCompletionListener(this);
            // When the prepared callback runs, playback starts from 0 and MAX takes the clip
            // length in milliseconds for the seek bar.
            mAudioPlayer.setOnPreparedListener(new OnPreparedListener() {					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mAudioPlayer.seekTo(0);
						mAudioPlayer.start();
		            	MAX = mAudioPlayer.getDuration();
						startSeekBar();	
					}
				});
            mAudioPlayer.prepare();
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } 
        catch (Exception e) 
        {
            // If setup fails, the half-built player is released and the play button returns to its
            // idle state.
            e.printStackTrace();
            clearAudioPlayer();
            mPlay.setSelected(false);
            mPlay.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Clip length in milliseconds: the seek bar maximum, the polling loop's upper bound, and the
     * progress set on completion.
     */
    private int MAX = 0;
    
    /*
     * It handles seekbar while playing message
     */
    private void startSeekBar()
    {    
    	if(mPlayerSeek != null)
    		mPlayerSeek.setMax(MAX);
        
        // Polls the player's position in a loop and copies it to the seek bar until playback
        // pauses, completes, or passes MAX; each progress change also reaches onProgressChanged,
        // which updates the time text.
        new Thread(new Runnable() {	        	
			@Override
			public void run() {
				try {
					mCurrent = 0;
					if (mAudioPlayer != null)
						mCurrent = mAudioPlayer.getCurrentPosition();
					
					while (MAX >= mCurrent && !PlaybackCompleted && mAudioPlayer.isPlaying()) {
						if (mAudioPlayer != null)	{
							if (mAudioPlayer.isPlaying())
								mCurrent = mAudioPlayer.getCurrentPosition();
						}
											
						if (mPlayerSeek != null)	{
							if (mAudioPlayer.isPlaying())
								mPlayerSeek.setProgress((int) mCurrent);
						}
						Log.i("lanrodex", "Playing" + MAX + " current" + mCurrent);
					}
					
					Log.e("lanrodex", "Stoped");			
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }

	/*
	 * Listen when recording time reached maximum limit
	 */
	private OnInfoListener mInfoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			// 800 is MediaRecorder's max-duration-reached code; with the button selected,
			// record(true) takes the stop path, and the two-second guard passes because the timer
			// reads about 01:00.
			if (what == 800 && mRecordBtn.isSelected()) {
				record(mRecordBtn.isSelected());
				Toast.makeText(VoiceMessage.this, "You can record maximum one minute voice message!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Releases the player and recorder and deletes the file; after deleteMedia isVM_Available
		// is false, so DataMngr is told no message remains.
		clearAudioPlayer();
		clearRecorder();
		deleteMedia();
		mStartOverDialog = null;
		mDiscardDialog = null;
		DataMngr.getMngr().setVoiceMailOn(isVM_Available);
        mInMsgProxy.clearProxy();
		mInMsgProxy = null;
		super.onDestroy();
	}

	/*
	 * It cleared prevues player or exist player if exits.
	 */
	private void clearAudioPlayer() {
		// Stops only a player that is playing, then resets and releases it; an exception is
		// printed and the field may stay set.
		try {
			if (mAudioPlayer != null) {
				if(mAudioPlayer.isPlaying()) 
					mAudioPlayer.stop();
				
				mAudioPlayer.reset();
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * It cleared prevues recorder or exist recorder if exits.
	 */
	private void clearRecorder() {
		try {
			if (mAudioRecorder != null) {
				// stop() is called only after a successful start, because MediaRecorder throws
				// IllegalStateException when stopped without starting.
				if (isRecording)
					mAudioRecorder.stop();
				
				isRecording = false;
				mAudioRecorder.reset();
				mAudioRecorder.release();
				mAudioRecorder = null;
			}
			// The timer is stopped and hidden whether or not a recorder existed.
			if (mRecording_Timer != null) {
				mRecording_Timer.stop();
				mRecording_Timer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * It delete recorded message
	 */
	private void deleteMedia() {
		// Deletes only when a recording was made; the flag is cleared first, so a second call does
		// nothing.
		try {
			if (isVM_Available) {
				isVM_Available = false;
				File file = new File(mPath);
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// Only drags by the user seek the player; programmatic progress from the polling
			// thread just updates the text.
			if (fromUser && mAudioPlayer != null) {
				mAudioPlayer.seekTo(progress);
			}
			// Example: progress 75400 ms gives 75400 % 3600000 = 75400, minutes 1, remainder
			// 15400, seconds 15, shown as "01:15"; hours are dropped.
			int milli = progress % (1000 * 60 * 60);
			int minuts = milli / (1000 * 60);
			milli = milli % (1000 * 60);
			int seconds = milli / 1000;
			String convert = String.format("%s:%s", mDecimalFormatter.format(minuts), mDecimalFormatter.format(seconds));
			mPlayertimer.setText(convert);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// EMPTY
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// EMPTY
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Pins the seek bar at the end, stops the polling loop through PlaybackCompleted, and
		// resets the play button.
		try {
			Log.d("lanrodex", "onComplete");
			mPlayerSeek.setProgress(MAX);
			PlaybackCompleted = true;
			if (mPlay != null)	{
				mPlay.setImageResource(R.drawable.btn_play);
				mPlay.setSelected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so the upload thread can dismiss the progress
	 * dialog through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 	{
			if (mProgress != null) {
				mProgress.dismissProgress();
			}
		}
	};
	

	
	/**
	 * Reads the primary Facebook account's id and token on the calling thread, then builds and
	 * sends a multipart POST on a new thread.
	 */
	private void uploadMediaFile() {
		final String senderId;
		final String accessToken;

        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
		String userId = (account != null) ? account.getUserId() : null;
		if (account != null)
			accessToken = account.getToken();
		else
			accessToken = null;
		senderId = userId;

		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient sClient = null;
				try {

					// Creating HTTP post to upload the recorded voice message
					String finalurl = "https://voicemail.example/app/common/uploadVoiceMail.php";
					Log.i("LANRODEX", "finalurl " + finalurl);

					MultipartEntity mpEntity = new MultipartEntity();

					mpEntity.addPart("sender", new StringBody(senderId, (Charset) null));
					mpEntity.addPart("recipient", new StringBody(mFriendsData._id, (Charset) null));
					mpEntity.addPart("private", new StringBody("0", (Charset) null));
					mpEntity.addPart("access_token", new StringBody(accessToken, (Charset) null));
					mpEntity.addPart("domain", new StringBody("voice.example", (Charset) null));

					ContentBody cbFile = null;
					File uploadFile = new File(mPath);

					// If the file cannot be read, the request still goes out, but without the
					// audio part.
					if (uploadFile != null && uploadFile.canRead()) {
						cbFile = new FileBody(uploadFile, "audio/3gp");
						Log.i("LANRODEX", "uploadfilename=" + uploadFile);
						mpEntity.addPart("vmailmessage", cbFile);
					}

					// create new instance of Default http Client
					sClient = new DefaultHttpClient();

					// create new Http post
					HttpPost request = new HttpPost(finalurl);

					// set post entity
					request.setEntity(mpEntity);

					// Execute the request to get response
					HttpResponse res = sClient.execute(request);

					// get Status Code
					if (res.getStatusLine().getStatusCode() == 200) {
						try {
							// Runs on the upload thread, and only for a 200 response; other
							// statuses post nothing.
							finishuploadFile(read(res.getEntity().getContent()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (sClient != null) {
						// Releases the client's connections whether the request succeeded or
						// failed.
						sClient.getConnectionManager().shutdown();
					}
					if (mHandler != null) {
						// The progress dialog is dismissed in every outcome through the
						// main-thread handler.
						mHandler.sendEmptyMessage(0);						
					}
				}
			}
		}).start();
	}


	/**
	 * Reads the whole stream line by line and returns the lines joined
	 * without line separators.
	 * 
	 * @throws IOException
	 * 
	 */
	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Receives the links built by Utils.createFBRedirectLink, then, unless the user cancelled or
	 * no account exists, publishes a wall post to that id through mFbPublishDialogListner.
	 */
	private VmailUrlGeneratorCallBack mGeneratorCallBack = new VmailUrlGeneratorCallBack() {
		@Override
		public void onUrlGenerated(String link, String playerlink, String fbid) {
			if (mProgress != null)
				mProgress.dismissProgress();
			FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
			if (!isCancelled && account != null) {
				String myFacebookId = account.getUserId();
				String token = account.getToken();
				// Fills in the sender's user id first and the target id second.
				String getStartedLink =  String.format("http://calling.example/start/?mt=pst&tu=Viral&s=%s&u=%s&st1=AppAnnouncement&st2=PostToCallerWall&st3=AndroidHDN",
						myFacebookId, fbid);

				String action = null;
				try {
					// Builds {"name":"Get Started","link":...}; if that fails, action stays null
					// and the post is still published.
					action = new JSONStringer().object().key("name").value("Get Started").key("link").value(getStartedLink).endObject().toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}


				FacebookPublisher.publish(VoiceMessage.this, token, fbid, "Bobsled Voice Message", "Bobsled by Acme Telecom",
						"Bobsled lets you make free calls to your friends",
						"I left you a voice message. Click here to listen.", link, playerlink,
						action, mFbPublishDialogListner);
			}
		}
	};

	private void finishuploadFile(String responseString) {
		
		// A null reply, or one that does not parse as JSON, ends the flow without a wall post.
		if (responseString != null) {
			try {
				JSONObject obj = new JSONObject(responseString);
				Utils.createFBRedirectLink(this, obj, mFriendsData._id,
						true, mGeneratorCallBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void postTowall() {
		// Clears any cancel left from an earlier send before this upload starts.
		isCancelled = false;
		// Without a network connection, nothing is shown or uploaded.
		if (isNetworkConnectionOn()) {
			if (mProgress == null)
				mProgress = new DialogUtil();
			
			// The progress dialog is created once and reused for later sends.
			mProgress.showProgress("Uploading Voice Message...", this);
			mProgress.setOnCancelListener(mPogressCancel);
			uploadMediaFile();
		}
	}
		
	private boolean isCancelled = false;
	private OnCancelListener mPogressCancel = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel blocks the later publish in onUrlGenerated and immediately shows the
			// start-over prompt through the publish listener's onCancel.
			isCancelled = true;
			if(mFbPublishDialogListner != null)
				mFbPublishDialogListner.onCancel();
		}
	};



	private com.facebook.android.Facebook.DialogListener mFbPublishDialogListner = new com.facebook.android.Facebook.DialogListener() {
		@Override
		public void onFacebookError(FacebookError e) {
            // Publish errors only show their message; the activity stays open.
            Toast.makeText(VoiceMessage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(DialogError e) {
            Toast.makeText(VoiceMessage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Bundle values) {
			// A returned post_id means the post was made: a success toast is shown, the activity
			// closes through finishHandler, and the share and a purchase event are reported;
			// without it, the result is treated like a cancel.
			if (values.getString("post_id") != null) {
                Toast.makeText(VoiceMessage.this, R.string.Fb_post_success, Toast.LENGTH_SHORT).show();
				finishHandler.sendEmptyMessage(0);
				BobsledApp.getAnalyticsReporter().reportShareVmailToCalleeWallClick(AnalyticsReportHelper.getAnalyticsUID());
                // Reports a purchase event with an empty name, a value of 0 and currency "USD".
                FiksuTrackingManager.uploadPurchaseEvent(VoiceMessage.this, "", 0, "USD");
			} else {
				if (mStartOverDialog != null)
					mStartOverDialog.show();
				
				BobsledApp.getAnalyticsReporter().reportCancelVmailClick(AnalyticsReportHelper.getAnalyticsUID());
			}
		}

		@Override
		public void onCancel() {
			if (mStartOverDialog != null)
				mStartOverDialog.show();
			BobsledApp.getAnalyticsReporter().reportCancelVmailClick(AnalyticsReportHelper.getAnalyticsUID());
		}
	};
	
	/**
	 * Closes the activity from a posted message.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	private OnButtonEvent mDialogStartOverListner = new OnButtonEvent() {

        @Override
        public void onButtonClick(int btnId) {
            // 1 is the positive button
            if (1 == btnId) {
                // Only the positive button restarts; any other button id does nothing here.
                startOver();
            }
        }
    };

	/**
	 * Builds a cancelable dialog from string resource ids, with the given listener for both
	 * buttons.
	 */
	public CustomAlert createDialog(int titile, int msg, int btnP, int btnN, OnButtonEvent listner) {
        CustomAlert dialog = new CustomAlert(this);
        dialog.setTitle(titile);
        dialog.setMessage(msg);
        dialog.setCancelable(true);
        dialog.setPositiveBtnText(btnP);
        dialog.setOnButtonEvent(listner);
        dialog.setNegativeBtnText(btnN);
        return dialog;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a message pending pauses playback, shows the discard dialog (created on first
		// use) and consumes the key; for any other key, or with no message, a cancel is reported
		// before default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && isVM_Available) {
			pause(mPlay.isSelected());
			if (mDiscardDialog == null)
				mDiscardDialog = createDialog(R.string.Dialog_title_discard, R.string.Dialog_discard, R.string.btn_yes,
						R.string.btn_no,
						mDiscardMsgListner);
			mDiscardDialog.show();
			return true;
		} else {
			BobsledApp.getAnalyticsReporter().reportCancelVmailClick(AnalyticsReportHelper.getAnalyticsUID());
			return super.onKeyDown(keyCode, event);
		}
		
	}

	private OnButtonEvent mDiscardMsgListner = new OnButtonEvent() {

        @Override
        public void onButtonClick(int btnId) {
            // 1 is the positive button
            if (1 == btnId) {
                // Yes after a logout request goes on to the logout confirmation; yes after back
                // closes this screen.
                if (isLogoutPressed) {
                    showLogoutConfirm();
                } else {
                    finish();
                }
            } else {
                // No clears the logout request, so a later back-key discard just finishes.
                isLogoutPressed = false;
            }
        }
    };

	@Override
	protected void onPause() {
		// Keeps DataMngr's voice mail flag in step with whether a recording is pending each time
		// the screen pauses.
		DataMngr.getMngr().setVoiceMailOn(isVM_Available);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection pauses playback first.
		pause(mPlay.isSelected());
		if (item.getItemId() == R.id.logout && isVM_Available) {
			// Marks the discard as coming from logout, so a yes leads to the logout confirmation.
			isLogoutPressed = true;
			if (mDiscardDialog == null)
				mDiscardDialog = createDialog(R.string.Dialog_title_discard, R.string.Dialog_discard, R.string.btn_yes, R.string.btn_no,
						mDiscardMsgListner);
			mDiscardDialog.show();
			return true; 
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    private void updateOnlineStatus() {
        int iconRes;
        // Shows the online or offline icon from the friend's current online state.
        if (mFriendsData.isOnline()) {
            iconRes = R.drawable.online;
        } else {
            iconRes = R.drawable.offline;
        }
        mOnlineSts.setImageResource(iconRes);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;

        if (FRIEND_DATA_LOADER_ID == id) {
            // Queries contact rows for the friend's uid with type 1, sorted by name.
            loader = new CursorLoader(this, DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
                    "type = ? AND uid = ?",
                    new String[]{Integer.toString(1), mFriendsData._id},
                    "name ASC");
        }

        if (null != loader) {
            loader.setUpdateThrottle(LOADER_THROTTLE_TIMEOUT);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is used; an empty cursor keeps the data from the intent.
        if (cursor.moveToFirst()) {
            // Replaces the friend data, so a later upload's recipient and the online icon come
            // from the fresh row.
            mFriendsData = FriendsData.fromContactsCursor(this, cursor);
            updateOnlineStatus();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // no-op;
    }

}
