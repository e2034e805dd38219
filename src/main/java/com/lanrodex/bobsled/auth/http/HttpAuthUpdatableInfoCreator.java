/*
 * Turns account update info into HTTP name-value parameters to send with an update request.
 */
package com.lanrodex.bobsled.auth.http;

import com.lanrodex.bobsled.auth.AuthUpdatableInfo;

import java.util.List;

import org.apache.http.NameValuePair;

public interface HttpAuthUpdatableInfoCreator {
    List<NameValuePair> httpAuthInfoForUpdatableInfo(AuthUpdatableInfo info);
}
