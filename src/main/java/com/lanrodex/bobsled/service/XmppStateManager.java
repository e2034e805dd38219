/*
 * Keeps the XMPP chat connection in step with network connectivity and the primary Facebook
 * account. Two sources feed onStateChanged: connectivity broadcasts through ConnectivityReceiver
 * and setConnectivityState, and account changes through update. onStateChanged compares the last
 * recorded connectivity, account and decoded token with the new ones. The pure function
 * handleStateChange picks the action, and onStateChanged then applies it to the XMPPManager
 * singleton. startTracking must run before stopTracking, because unregistering a receiver that was
 * never registered throws.
 */
package com.lanrodex.bobsled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.chat.XMPPManager;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.Nullable;

/**
 * Listens to connectivity changes and responds with Xmpp connects and disconnects.
 */
public class XmppStateManager implements Observer
{
	/** Our tag for logging. */
	private static final String TAG = XmppStateManager.class.getSimpleName();

	/** Application context. */
	private final Context mContext;

	/** Account manager. */
	private final AccountManager mAccountManager;

	/** Connectivity broadcast receiver. */
	private final BroadcastReceiver mConnectivityReceiver = new ConnectivityReceiver();

	/** True iff connected to an active network. */
	private boolean mHasConnectivity = false;

	/** Primary Facebook Account. */
	private FacebookAccount mPrimaryFacebookAccount;

	/** Current Network info. */
	private NetworkInfo mCurrentNetworkInfo;
	
	/** Facebook token decoded for xmpp connect. */
	private String mDecodedFacebookToken;

	/**
	 * Actions we can take on the Xmpp connection.
	 */
	private enum XmppAction
	{
		/** Log in to Xmpp with the given state. */
		Connect,

		/** Disconnect from Xmpp if it's connected. */
		Disconnect,

		/** Disconnect then reconnect if Xmpp is connected. */
		Reconnect,

		/** Do nothing. */
		Noop
	}

	/**
	 * Constructor.
	 *
	 * @param context The application context.
	 * @param manager The account manager.
	 */
	public XmppStateManager(Context context, AccountManager manager)
	{
		mContext = context.getApplicationContext();
		mAccountManager = manager;
	}

	/**
	 * The network-changed flag is passed through so that a connected XMPP session is rebuilt on
	 * the new network.
	 */
	private void setConnectivityState(boolean connected, boolean networkChanged)
	{
		onStateChanged(connected, networkChanged, mAccountManager.getPrimaryFacebookAccount());
		mHasConnectivity = connected;
	}

	/**
	 * Registers for connectivity broadcasts and account changes, then runs update once. The
	 * current account and token are then applied before any event arrives.
	 */
	public void startTracking()
	{
		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mConnectivityReceiver, filter);
		mAccountManager.addObserver(XmppStateManager.this);
		// Pick up any state since the last time we were shut down.
		update(mAccountManager, null);
	}

	public void stopTracking()
	{
		mAccountManager.deleteObserver(this);
		mContext.unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Keeps the stored connectivity and passes networkChanged as false. Only an account or
		// token change can produce an action here.
		onStateChanged(mHasConnectivity, false, mAccountManager.getPrimaryFacebookAccount());
	}

	private static boolean areEqual(@Nullable Object lhs, @Nullable Object rhs)
	{
		// Equality that is safe with nulls: two nulls are equal, and a null never equals a
		// non-null value.
		return (lhs == rhs || (lhs != null && lhs.equals(rhs)));
	}

	/**
	 * Compares accounts by id, not by reference. Two null accounts count as the same.
	 */
	private static boolean areSameAccounts(@Nullable Account lhs, @Nullable Account rhs)
	{
		AccountId lhsId = null;
		AccountId rhsId = null;
		if (lhs != null)
		{
			lhsId = lhs.getId();
		}
		if (rhs != null)
		{
			rhsId = rhs.getId();
		}

		return areEqual(lhsId, rhsId);
	}

	private String describeNetwork(@Nullable NetworkInfo networkInfo)
	{
		if (networkInfo == null)
		{
			return "No network.";
		}

		return String.format("%s/%s, connected: %b, failover: %b, state: %s",
				networkInfo.getTypeName(), networkInfo.getSubtypeName(),
				networkInfo.isConnected(), networkInfo.isFailover(),
				networkInfo.getDetailedState() + "/" + networkInfo.getExtraInfo());
	}

	/**
	 * Decodes the new token, logs the old and new state, records the active network and asks
	 * handleStateChange for an action. It then stores the new values and performs the action.
	 */
	private void onStateChanged(boolean newConnectivity, boolean networkChanged, @Nullable FacebookAccount newPrimaryAccount)
	{
		String newToken = null;
		if (newPrimaryAccount != null)
		{
			newToken = newPrimaryAccount.getToken();
		}
		String newDecodedToken = null;
		if (newToken != null)
		{
			try
			{
				// URL-decodes the stored token, for example "a%2Bb" becomes "a+b". If decoding
				// fails the decoded token stays null, which the decision treats as having no
				// token.
				newDecodedToken = URLDecoder.decode(newToken, "utf-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				Log.e(TAG, "Failed to decode facebook token.", ex);
			}
		}
		
		final String oldMsg = String.format("connectivity = %b, account = %s, xmpp connected = %b",
				mHasConnectivity, mPrimaryFacebookAccount, XMPPManager.getInstance().isConnected());
		final String newMsg = String.format("connectivity = %b, account = %s, network changed = %b",
				newConnectivity, newPrimaryAccount, networkChanged);
		Log.d(TAG, "Xmpp old state: " + oldMsg);
		Log.d(TAG, "Xmpp new state: " + newMsg);

		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
		Log.d(TAG, "Xmpp old network: " + describeNetwork(mCurrentNetworkInfo));
		Log.d(TAG, "Xmpp new network: " + describeNetwork(currentNetwork));
		mCurrentNetworkInfo = currentNetwork;

		// This call must come before the fields are overwritten below, since it needs the previous
		// values to detect a change.
		final XmppAction action = handleStateChange(
				mHasConnectivity, newConnectivity, networkChanged, mPrimaryFacebookAccount, newPrimaryAccount,
				mDecodedFacebookToken, newDecodedToken, XMPPManager.getInstance().isConnected());

		mHasConnectivity = newConnectivity;
		mPrimaryFacebookAccount = newPrimaryAccount;
		mDecodedFacebookToken = newDecodedToken;

		Log.d(TAG, "Xmpp state action: " + action);

		switch (action)
		{
		case Connect:
			XMPPManager.getInstance().init(newDecodedToken);
			break;

		case Disconnect:
			XMPPManager.getInstance().disconnect();
			break;

		case Reconnect:
			// Reconnect first tears down the existing session, then logs in again with the new
			// decoded token.
			XMPPManager.getInstance().disconnect();
			XMPPManager.getInstance().init(newDecodedToken);
			break;

		case Noop:
			break;

		default:
			break;
		}
	}

	/**
	 * Connection requires connectivity, a logged-in account and a non-null token; without these, a
	 * connected session is disconnected. Example: online before and after, XMPP connected, network
	 * unchanged, same account and token gives Noop. A changed token gives Reconnect. If
	 * connectivity was previously false, the result is Connect even when XMPP reports connected.
	 */
	private static XmppAction handleStateChange(
			boolean oldConnectivity, boolean newConnectivity, boolean networkChanged,
			FacebookAccount oldAccount, FacebookAccount newAccount,
			String oldFacebookToken, String newFacebookToken, boolean xmppConnected)
	{
		XmppAction result;

		if (newConnectivity && newAccount != null && newAccount.isLoggedIn() && newFacebookToken != null)
		{
			if (oldConnectivity && xmppConnected)
			{
				if (networkChanged)
				{
					result = XmppAction.Reconnect;
				}
				else if (areSameAccounts(oldAccount, newAccount))
				{
					if (!areEqual(oldFacebookToken, newFacebookToken))
					{
						result = XmppAction.Reconnect;
					}
					else
					{
						result = XmppAction.Noop;
					}
				}
				else // Account changed.
				{
					result = XmppAction.Reconnect;
				}
			}
			else
			{
				result = XmppAction.Connect;
			}
		}
		else // They are logged out or have no connectivity.
		{
			if (xmppConnected)
			{
				result = XmppAction.Disconnect;
			}
			else
			{
				result = XmppAction.Noop;
			}
		}

		return result;
	}

	private class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				// The flag defaults to false, so a broadcast without the extra counts as
				// connected.
				final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				final boolean connected = !noConnectivity;
				setConnectivityState(connected, true);
			}
		}
	}
}
