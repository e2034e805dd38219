/*
 * Holds the SDK's in-memory object tree, rooted in a table of connectors keyed by handle, and
 * answers lookups by walking it from connector to account, session group, session and participant.
 * Most finders enumerate the connectors, stop at the first match and leave the inner search to
 * SDKConnector and SDKAccount. addNewSession and addNewParticipant first locate the parent through
 * these finders, and only log when it is missing. The static helpers check handles and log the
 * serialized model state, read from the SDKDelegate singleton, when a check or lookup fails.
 */
package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * 
 * The object model is maintained by the SDK and allows us to query the SDK 
 * for the current state of objects in memory. 
 * 
 */
public class SDKObjectModel {

	public boolean connectorRequestUnanswered;
	public String pendingConnectorHandle;
	private Hashtable<String, SDKConnector> connectors
	= new Hashtable<String,SDKConnector>(4,.75f);

	/**
	 * Replaces any connector already stored under the same handle; a null handle from getHandle
	 * makes the Hashtable throw NullPointerException.
	 */
	public void addConnector(@Nonnull SDKConnector connector) {
		connectors.put(connector.getHandle(), connector);
	}

	public void removeConnector(@Nonnull SDKConnector connector) {
		connectors.remove(connector.getHandle());
	}

	public void removeConnectorByHandle(@Nonnull String handle) {
		connectors.remove(handle);
	}

	public SDKConnector getConnector(@Nonnull String handle) {
		return connectors.get(handle);
	}

	@Nullable
	public SDKAccount getActiveAccount() {
		SDKAccount result = null;
		SDKConnector con = getActiveSDKConnection();
		if(con != null) {
			result = con.getActiveAccount();
		}
		return result;
	}

	/**
	 * Returns the first connector that reports isReady. Hashtable enumeration order is
	 * unspecified, so when several connectors are ready, which one is returned is not fixed.
	 */
	@Nullable
	public SDKConnector getActiveSDKConnection() {
		SDKConnector result = null;
		SDKConnector con;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			con = e.nextElement();
			if(con != null) {
				if(con.isReady()) {
					result = con;
					break;
				}
			} else break;

		}
		return result;
	}

	@Nullable
	public SDKConnector findConnectorWithAccount(@Nonnull String accountHandle) {
		SDKConnector result = null;
		SDKConnector con;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			con = e.nextElement();
			if(con != null) {
				if(con.getAccountByHandle(accountHandle) != null) {
					result = con;
					break;
				}
			} else break;

		}
		return result;
	}

	/**
	 * Works in two passes: findConnectorWithAccount locates the owning connector, then the account
	 * is fetched from that connector again.
	 */
	@Nullable
	public SDKAccount getAccountByHandle(@Nonnull String handle) {
		SDKAccount result = null;

		SDKConnector con = findConnectorWithAccount(handle);
		if(con != null) {
			result = con.getAccountByHandle(handle); 	
		} 	
		return result;
	}

	@Nullable
	public SDKAccount getAccountByHandleForConnector(@Nonnull String ahandle, @Nonnull String connectorHandle) {
		SDKAccount result = null;
		SDKConnector con = getConnector(connectorHandle);
		if(con == null) {
			Log.e("SDKModel", "unable to locate connector by handle for account lookup: " + ahandle + " " + connectorHandle);
		} else {
			result = con.getAccountByHandle(ahandle);
		}
		return result;
	}

	/**
	 * Unlike the finders, this keeps enumerating after a match, so it calls removeSessionByHandle
	 * on the matching account of every connector that holds this group handle.
	 */
	public void removeSessionGroupByHandle (@Nonnull String handle) {
		SDKAccount account;
		SDKConnector con;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			con = e.nextElement();
			if(con != null) {
				if((account = con.findAccountWithSessionGroupHandle(handle)) != null) {
					account.removeSessionByHandle(handle);
				}
			} else break;
		}
	}

	@Nullable
	public SDKSessionGroup findSessionGroupByHandle(@Nonnull String handle) {
		SDKSessionGroup result = null;
		SDKAccount account;
		SDKConnector con;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			con = e.nextElement();
			if(con != null) {
				if((account = con.findAccountWithSessionGroupHandle(handle)) != null) {
					if((result = account.getSessionGroupByHandle(handle)) != null) {
						break;
					}
				}
			} else break;
		}

		return result;
	}

	public void addNewSession(@Nonnull SDKSession session) {
		SDKSessionGroup grp = findSessionGroupByHandle(session.getSessionGroupHandle());
		if(grp != null) {
			grp.addReplaceSession(session);
			Log.i("SDKModel", "Added session with handle " + session.getHandle() + " to group handle: " + session.getSessionGroupHandle());
		} else Log.e("SDKModel", "Unable to find session group with handle " + session.getSessionGroupHandle());   

	}

	/**
	 * ifNullLogState returns true on a miss, so the participant is stored only when both its
	 * session group and its session are found. Otherwise the failure and the whole model state are
	 * logged and nothing changes.
	 */
	public void addNewParticipant(@Nonnull SDKParticipant p) {
		SDKSessionGroup sg = findSessionGroupByHandle(p.getSessionGroupHandle());
		if(!ifNullLogState(sg, "Unable to locate session group for adding new participant")) {
			SDKSession s = sg.getSessionByHandle(p.getSessionHandle());
			if(!ifNullLogState(s, "Unable to locate session for adding new participant")) {
				s.addReplaceParticipant(p);
			}
		}
	}

	@Nullable
	public SDKConnector findConnectorShuttingDown() {
		SDKConnector result = null;
		SDKConnector c;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			c = e.nextElement();
			if(c != null) {
				if(c.getState().equals(ConnectorState.SHUTTING_DOWN)) {
					result = c;
					break;
				}
			} else break;
		}
		return result;
	}

	@Nullable
	public SDKMediaStream findMediaStreamShuttingDown() {
		SDKAccount account = getActiveAccount();
		return (account != null) ? account.findDisconnectingMediaStream() : null ;
	}

	/**
	 * A handle counts as valid only if Integer.parseInt accepts it: "42" and "-7" pass, while
	 * null, "", "abc" and "3000000000" (beyond int range) fail. A failure throws AssertionError,
	 * which is an Error, so catch blocks for Exception do not intercept it.
	 */
	public static void validateHandleOrThrow(String handle, String check) {
		if(!isValidHandle(handle)) {
			Log.e("SDKModel", check);
			SDKDelegate d = SDKDelegate.getInstance();
			Log.e("SDKModel", d.state.getSerializedModelState());
			throw new AssertionError(check);
		}
	}

	public static boolean isValidHandle(String handle) {
		boolean result = false;
		if(handle != null) { 		
			try {
				Integer.parseInt(handle);
				result = true;
			} catch (NumberFormatException e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns true when object is null, after logging check as an error and the serialized model
	 * state at info level; callers go on only when it returns false.
	 */
	public static boolean ifNullLogState(Object object, String check) {
		boolean result = false;
		if(object == null) {
			Log.e("SDKModel", check);
			Log.i("SDKModel",SDKDelegate.getInstance().state.getSerializedModelState());
			result = true;
		}
		return result;
	}

	/**
	 * Writes each connector's own dump followed by a blank line, in Hashtable enumeration order.
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer(512);
		SDKConnector con;
		for(Enumeration<SDKConnector> e = connectors.elements() ; e.hasMoreElements() ;) {
			con = e.nextElement();
			if(con != null) {
				con.toStringBuffer(buf);
				buf.append("\n\n");
			} else break;
		}
		return buf.toString();

	}

}
