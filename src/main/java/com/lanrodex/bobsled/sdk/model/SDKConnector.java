package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_resp_connector_create_t;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A connector the SDK created, with the accounts logged in on it keyed by account handle. Ready
 * from its creation until a shutdown is requested.
 */
@ThreadSafe
public class SDKConnector {
    private String handle;
    private String versionId;
    private ConnectorState state = ConnectorState.READY;
    private Hashtable<String, SDKAccount> accounts = new Hashtable<String, SDKAccount>(1);

    public SDKConnector(vx_resp_connector_create_t response) {
        handle = response.getConnector_handle();
        versionId = response.getVersion_id();
    }

    public String getHandle() {
        return handle;
    }

    public ConnectorState getState() {
        return state;
    }

    public void setState(ConnectorState state) {
        this.state = state;
    }

    public boolean isReady() {
        return state == ConnectorState.READY;
    }

    /**
     * The first account, in no fixed order, that is logged in; null when none is.
     */
    @Nullable
    public SDKAccount getActiveAccount() {
        for (Enumeration<SDKAccount> e = accounts.elements(); e.hasMoreElements();) {
            SDKAccount account = e.nextElement();
            if (account.isLoggedIn()) {
                return account;
            }
        }
        return null;
    }

    @Nullable
    public SDKAccount getAccountByHandle(String accountHandle) {
        if (accountHandle == null) {
            return null;
        }
        return accounts.get(accountHandle);
    }

    /**
     * An account already stored under the same handle is replaced.
     */
    public void addReplaceAccount(SDKAccount account) {
        if (account == null || account.getHandle() == null) {
            throw new IllegalArgumentException("Invalid account");
        }
        accounts.put(account.getHandle(), account);
    }

    /**
     * The account holding the session group with this handle, or null.
     */
    @Nullable
    public SDKAccount findAccountWithSessionGroupHandle(String groupHandle) {
        for (Enumeration<SDKAccount> e = accounts.elements(); e.hasMoreElements();) {
            SDKAccount account = e.nextElement();
            if (account.getSessionGroupByHandle(groupHandle) != null) {
                return account;
            }
        }
        return null;
    }

    public void toStringBuffer(StringBuffer buf) {
        buf.append("CONNECTOR").append('\n');
        buf.append("Handle: ").append(handle).append('\n');
        buf.append("version: ").append(versionId).append('\n');
        buf.append("state: ").append(state).append('\n');
        buf.append("\n\n");
        for (Enumeration<SDKAccount> e = accounts.elements(); e.hasMoreElements();) {
            e.nextElement().toStringBuffer(buf);
            buf.append("\n\n");
        }
    }
}
