/*
 * Keeps one Facebook chat XMPP connection for the app and runs connect, disconnect and send work
 * on a single-thread executor, so these jobs run one at a time in the order they were submitted.
 * init stores the token and queues a disconnect and then a ConnectTask. Sends queue
 * SendChatRunnables, which retry once after reinit. Smack listener callbacks deliver new chats,
 * incoming messages and roster presence; messages are filtered and passed to the chat listeners,
 * and presence is written to the contacts table and broadcast to Observers. A second executor runs
 * a delayed reconnect after the connection closes, checking mQueuedConnectAttemptCount so that
 * attempts do not pile up.
 */
package com.facebook.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.facebook.android.fbutil.FacebookConst;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class XMPPManager extends Observable implements ConnectionListener, ChatManagerListener, MessageListener {
	private static final String TAG = XMPPManager.class.getSimpleName();

	/**
	 * Created lazily on the first getInstance call, and getInstance returns the same object every
	 * time after that.
	 */
	private static XMPPManager mInstance;
	private XMPPConnection mXmppConnection;
	/**
	 * Keyed by the full participant address. Each login replaces the whole table, so chats from an
	 * earlier connection are not reused.
	 */
	private Hashtable<String, Chat> mChatList = new Hashtable<String, Chat>();
	public XMPPChatListener mChatListener;
	private XMPPChatUpdateListener mChatUpdateListener;
	private String mCurrentChatId;
	private String mToken;
	private ContentResolver mContentReolver;
	/**
	 * Set by disconnect and cleared by the disconnect task when it finishes; unblockQueueIfHung
	 * reads it to detect a stuck queue.
	 */
	private Future mDisconnectFuture;
	/**
	 * init increments this under mCountLock before submitting a ConnectTask, and each ConnectTask
	 * run decrements it when it ends. A positive value means a connect is still queued or running.
	 */
	private Integer mQueuedConnectAttemptCount = new Integer(0);
	/**
	 * Held for the whole check-and-login step, so two ConnectTasks can never build connections at
	 * the same time.
	 */
	private Object mLoginLock = new Object();
	private final Object mCountLock = new Object();
	/**
	 * Kept separate from mExecutor so that the eight-second reconnect wait does not hold up queued
	 * sends or connects.
	 */
	private ExecutorService mReconnectingService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Waits 8000 ms, then calls reinit only if the connection is still down, the primary Facebook
	 * account is logged in, and no connect is pending. The count is checked and reinit is called
	 * under the same lock, so init's increment cannot slip in between.
	 */
	private Runnable xmpReconnectorTask = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(1000 * 8);
				if (mXmppConnection == null || !mXmppConnection.isConnected()) {
					AccountManager accMngr = BobsledApp.getAccountManager();
					if (accMngr != null) {
						Account facebookAcc = accMngr.getPrimaryFacebookAccount();
						if (facebookAcc != null && facebookAcc.isLoggedIn()) {
							synchronized (mCountLock) {
								if (mQueuedConnectAttemptCount <= 0) {
									reinit();
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	private XMPPManager() {
	}

	public static XMPPManager getInstance() {
		if (mInstance == null) {
			mInstance = new XMPPManager();
		}
		return mInstance;
	}

	private ExecutorService mExecutor = newExecutorService();

	private ExecutorService newExecutorService() {
		return Executors.newSingleThreadExecutor();
	}

	/**
	 * Builds a fresh single-thread executor after unblockQueueIfHung has shut the old one down, so
	 * later submissions still have somewhere to run.
	 */
	public ExecutorService getExecutor() {
		if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
			mExecutor = newExecutorService();
		}
		return mExecutor;
	}

	public void setXMPPChatListener(Context context, XMPPChatListener listener) {
		mChatListener = listener;
	}

	/**
	 * Only one update listener is kept. The chat id is compared with ids produced by
	 * parserParticipantId to decide whether the open chat screen should refresh.
	 */
	public void setXMPPChatUpdateListener(String chatId, XMPPChatUpdateListener listener) {
		mChatUpdateListener = listener;
		mCurrentChatId = chatId;
	}

	public void reinit() {
		init(mToken);
	}

	public void init(String token) {
		Log.i(TAG, "init(): TID = " + android.os.Process.myTid());

		unblockQueueIfHung();

		// With the same token there are three cases. If connected, it disconnects and then
		// reconnects. If not connected and a connect is pending, it returns without doing
		// anything. If not connected and nothing is pending, it connects without a disconnect. A
		// new token is stored first and always queues a disconnect.
		if (mToken != null && mToken.equals(token)) {
			if (isConnected()) {
				Log.i(TAG, "init(): reconnecting with same token");
				disconnect();
			} else if (mQueuedConnectAttemptCount > 0) {
				Log.i(TAG, "init(): skipping connect task because connection is in progress, will retry if failure.");
				return;
			}
		} else {
			mToken = token;
			Log.i(TAG, "init(): reconnecting with new token");
			disconnect();
		}

		// The resolver is taken here and later used by updatePresence, so presence writes depend
		// on init having run.
		mContentReolver = BobsledApp.getContext().getContentResolver();
		Log.i(TAG, "init(): Submitting connect task...");
		synchronized (mCountLock) {
			// Incremented before the submit so that the ConnectTask's decrement cannot run first
			// and leave the count off by one.
			mQueuedConnectAttemptCount++;
		}

		// The executor has one thread, so any disconnect queued above finishes before this connect
		// starts.
		getExecutor().submit(new ConnectTask(token, true));
	}

	/**
	 * System messages are sent like user messages but are not reported to the chat listeners.
	 */
	public void sendSystemChatMessage(String id, String message) {
		Log.i(TAG, "queueing sendSystemChatMessage");
		unblockQueueIfHung();
		getExecutor().submit(new SendChatRunnable(id, message, true, true));
	}

	public void sendChatMessage(String id, String message) {
		Log.i(TAG, "queueing sendChatMessage");
		unblockQueueIfHung();
		getExecutor().submit(new SendChatRunnable(id, message, false, true));
	}

	private Runnable mDisconnectTask = new Runnable() {
		public void run() {
			Log.i(TAG, "disconnect(): TID = " + android.os.Process.myTid());
			if (mXmppConnection != null && mXmppConnection.isConnected()) {
				try {
					Log.i(TAG, "Xmpp disconnecting...");
					mXmppConnection.disconnect();
					Log.i(TAG, "Xmpp disconnected.");
				} catch (Exception e) {
					Log.e(TAG, "Xmpp disconnect failed", e);
				}
				// Cleared so that isConnected reports false and the next ConnectTask builds a new
				// connection.
				mXmppConnection = null;
			}

			mDisconnectFuture = null;
		}
	};

	public void disconnect() {
		unblockQueueIfHung();
		Log.i(TAG, "queueing disconnect");
		mDisconnectFuture = getExecutor().submit(mDisconnectTask);
	}

	public boolean isConnected() {
		return mXmppConnection != null && mXmppConnection.isConnected();
	}

	/**
	 * Only presence changes are acted on; changes to roster entries are ignored.
	 */
	private RosterListener mRosterListener = new RosterListener() {
		@Override
		public void presenceChanged(Presence presence) {
			updatePresence(presence);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
		}

		@Override
		public void entriesAdded(Collection<String> addresses) {
		}
	};

	/**
	 * init submits tasks with retryOnFailure true, and every retry is submitted with false, so
	 * each init causes at most one extra attempt.
	 */
	private class ConnectTask implements Runnable {
		private String token;
		private boolean retryOnFailure;

		public ConnectTask(String token, boolean retyOnFailure) {
			this.token = token;
			this.retryOnFailure = retyOnFailure;
		}

		@Override
		public void run() {
			try {
				synchronized (mLoginLock) {
					if (!isConnected()) {
						if (NetworkUtil.hasConnectivity()) {
							// Logs in with the current mToken, not the token captured when the
							// task was created. The captured token is passed only to the retry
							// task.
							callXmppLogin(mToken, FacebookConst.FACEBOOK_APP_SECRET);
							Log.i(TAG, "doInBackground(): success.");
						} else if (retryOnFailure) {
							Log.i(TAG, "No network, try once");
							getExecutor().submit(new ConnectTask(token, false));
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "doInBackground(): XMPP Login Fail " + e.toString());
				// Tears down the half-built connection before retrying, so a failed attempt leaves
				// nothing connected.
				try {
					if (mXmppConnection != null) {
						mXmppConnection.disconnect();
					}
				} catch (Exception disconnectError) {
					Log.e(TAG, "doInBackground(): Failed to disconnect from XMPP after error.", disconnectError);
				}
				if (retryOnFailure) {
					Log.d(TAG, "Failed. Retrying...");
					// retry once
					getExecutor().submit(new ConnectTask(token, false));
				}
			}

			// Runs after success, failure or skip alike, so every ConnectTask run lowers the count
			// by one.
			synchronized (mCountLock) {
				mQueuedConnectAttemptCount--;
			}
		}
	};


	/**
	 * Creates a new connection to chat.facebook.com on port 5222 with SASL enabled, and registers
	 * the X-FACEBOOK-PLATFORM mechanism at index 0, the first choice in Smack's preference list.
	 * It then logs in with the app key as the user name and the token as the password. Listeners
	 * are added only after login succeeds, so a failed login leaves the abandoned connection
	 * without them.
	 */
	private void callXmppLogin(String token, String scre) throws XMPPException {
		Log.i(TAG, "CallXMPPLogin(): TID = " + android.os.Process.myTid());
		ConnectionConfiguration connConfig = new ConnectionConfiguration("chat.facebook.com", 5222);
		connConfig.setSASLAuthenticationEnabled(true);
		mXmppConnection = new XMPPConnection(connConfig);

		mChatList = new Hashtable<String, Chat>();

		// packet debugging would write the access token to the log
		XMPPConnection.DEBUG_ENABLED = false;
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);

		mXmppConnection.connect();
		mXmppConnection.login(FacebookConst.FACEBOOK_APP_KEY, token, "Application");

		mXmppConnection.addConnectionListener(this);
		mXmppConnection.getChatManager().addChatListener(this);
		mXmppConnection.getRoster().addRosterListener(mRosterListener);
		Log.d(TAG, "XMPP Login Success");
	}

	private void sendMess(String participentnum, String message) throws XMPPConnetionException {
		Log.i(TAG, "sendMess(): TID = " + android.os.Process.myTid());
		if (mXmppConnection == null) {
			throw new XMPPConnetionException();
		}

		if (!mXmppConnection.isConnected()) {
			throw new XMPPConnetionException();
		}

		Chat sendChat;
		// An existing chat is reused. Otherwise a new one is created with this manager as its
		// message listener, and chatCreated is where chats get stored in mChatList.
		if (mChatList.containsKey(participentnum)) {
			sendChat = mChatList.get(participentnum);
		} else {
			ChatManager chatmanager = mXmppConnection.getChatManager();
			sendChat = chatmanager.createChat(participentnum, this);
		}

		// Any send failure is rethrown as XMPPConnetionException, which SendChatRunnable uses as
		// its signal to retry.
		if (sendChat != null) {
			try {
				sendChat.sendMessage(message);
			} catch (Exception e) {
				Log.e(TAG, "Failed to send message.", e);
				throw new XMPPConnetionException();
			}
		}
	}

	public interface XMPPChatListener {
		public void sendChatMessage(String participantId, String chatMessage);

		public void receivedChatMessage(String participantId, String chatMessage, boolean shouldNotifiy);

		public void showChatNotification(String participantId, String chatMessage);
	}

	public interface XMPPChatUpdateListener {
		public void update();
	}

	private String parserParticipantId(String participentnum) {
		String _id = null;
		if (participentnum != null) {
			_id = participentnum.substring(1, participentnum.indexOf("@"));
		}
		return _id;
	}

	private class SendChatRunnable implements Runnable {
		private final String id;
		private final String message;
		private final boolean isSystemChat;
		private final boolean replayOnFailure;

		public SendChatRunnable(String id, String message, boolean isSystemChat, boolean replayOnFailure) {
			this.id = id;
			this.message = message;
			this.isSystemChat = isSystemChat;
			this.replayOnFailure = replayOnFailure;
		}

		public void run() {
			Log.i(TAG, "sendChatMessage(): TID = " + android.os.Process.myTid());
			try {
				sendMess(id, message);
				// Only user messages are reported to mChatListener. The open chat screen refreshes
				// only when its id matches this recipient.
				if (!isSystemChat) {
					String participanId = parserParticipantId(id);
					if (mChatListener != null) {
						mChatListener.sendChatMessage(participanId, message);
					}
					if (mChatUpdateListener != null && mCurrentChatId != null && mCurrentChatId.equals(participanId)) {
						mChatUpdateListener.update();
					}
				}
			} catch (XMPPConnetionException e) {
				Log.e(TAG, "Error sending sms message", e);
				// reinit either reconnects or finds a connect already pending. The resend is
				// queued behind that work and carries replayOnFailure set to false, so a message
				// is tried at most twice.
				if (replayOnFailure) {
					reinit();
					getExecutor().submit(new SendChatRunnable(id, message, isSystemChat, false));
				}
			}
		};
	}

	/**
	 * A set disconnect future that is not done means the disconnect task has not finished (a done
	 * one was left set when the task ended before submit returned). shutdownNow interrupts that
	 * task and discards queued connects and sends, and the counter reset lets init connect again.
	 */
	private void unblockQueueIfHung() {
		if (mDisconnectFuture != null && !mDisconnectFuture.isDone()) {
			mExecutor.shutdownNow();
			mDisconnectFuture = null;
			mQueuedConnectAttemptCount = 0;
		}
	}

	@Override
	public void connectionClosed() {
		Log.i(TAG, "connectionClosed(): TID = " + android.os.Process.myTid());

		try {
			mReconnectingService.submit(xmpReconnectorTask);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionClosedOnError(Exception exception) {
		Log.i(TAG, "connectionClosedOnError(): TID = " + android.os.Process.myTid());

		try {
			Log.i(TAG,"Xmpp is being reconnected (because old connection was closed with error)");

			if (mXmppConnection != null && NetworkUtil.hasConnectivity()) {
				try {
					mReconnectingService.submit(xmpReconnectorTask);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Reconnection failed.", e);
		}

	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d(TAG, "reconnectingIn(): TID = " + android.os.Process.myTid());
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed(): TID = " + android.os.Process.myTid());
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful(): TID = " + android.os.Process.myTid());
	}

	@Override
	public void processMessage(Chat chat, Message message) {
		Log.i(TAG, "processMessage(): TID = " + android.os.Process.myTid());
		if (mChatListener != null && message != null) {

			String participentnum = chat.getParticipant();
			String msg = message.getBody();

			String id = parserParticipantId(participentnum);
			if (msg != null && !isMissedCallMsg(msg) && !isVoiceMailUrl(msg)) {

				boolean calculatedacknoledgeFlag = false;
				// check chat UI and update
				if (mChatUpdateListener != null && mCurrentChatId != null && mCurrentChatId.equals(id)) {
					calculatedacknoledgeFlag = true;
				}

				boolean acknoledgeFlag = calculatedacknoledgeFlag;
				mChatListener.receivedChatMessage(id, msg, !acknoledgeFlag);
				if (acknoledgeFlag) {
					mChatUpdateListener.update();
				} else {
					mChatListener.showChatNotification(id, msg);
				}
			}
		}
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.i(TAG, "chatCreated(): TID = " + android.os.Process.myTid());
		if (chat != null) {
			String participentNum = chat.getParticipant();
			mChatList.put(participentNum, chat);
			chat.addMessageListener(this);
		}
	}

	/**
	 * True when the body contains either of two fixed phrases anywhere in the text.
	 */
	private boolean isMissedCallMsg(String message) {
		Log.i(TAG, "isMissedCallMsg(): TID = " + android.os.Process.myTid());
		boolean missCallMsg = false;
		if (message != null) {
			if (message.contains("I am using ExampleApp by ExampleCarrier. Click the link below to call me back for free:\n\nFor more info go to:\nwww.carrier.example/app\n\n")
					|| message.contains("you've missed a call from")) {
				missCallMsg = true;
			}
		}
		return missCallMsg;
	}

	/**
	 * True when the lowercased body contains "links.example" anywhere.
	 */
	private boolean isVoiceMailUrl(String message) {
		boolean status = false;
		if (message != null) {
			String matcher = "links.example";
			message = message.toLowerCase();
			matcher = matcher.toLowerCase();
			if (message.contains(matcher)) {
				status = true;
			}
		}
		return status;
	}

	private void updatePresence(Presence presence) {
		Log.i(TAG, "updatePresence(): TID = " + android.os.Process.myTid());
		String contactId = parserParticipantId(presence.getFrom());
		Presence.Type type = presence.getType();

		if(type != null){
			ContentValues values = new ContentValues();
			// Only the available type counts as "online"; every other presence type, unavailable
			// included, is stored as "offline".
			String sts = type.compareTo(Presence.Type.available) == 0 ? "online" : "offline";
			Log.d(TAG, "presence for id ("+contactId+"): " + sts);
			values.put("online", sts);
	
			AccountManager accManager = BobsledApp.getAccountManager();
			FacebookAccount facebookAcc = accManager.getPrimaryFacebookAccount();
			// The contact row is updated only when a primary Facebook account exists, but
			// observers are notified either way.
			if (facebookAcc != null) {
				long accId = accManager.getAccountDatabaseId(facebookAcc);
				final String where = "account_id = ? AND type = ? AND uid = ?";
				final String[] whereArgs = { Long.toString(accId), Integer.toString(1), contactId };
				mContentReolver.update(DBConstants.URI_CONTACTS, values, where, whereArgs);
			}
	
			// setChanged is required because Observable.notifyObservers does nothing unless the
			// changed flag is set; observers receive the parsed contact id.
			setChanged();
			notifyObservers(contactId);
		}
	}
}
