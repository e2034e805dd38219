/*
 * Turns credentials into HTTP name-value parameters; the email implementations differ only in the
 * parameter names they emit.
 */
package com.lanrodex.bobsled.auth.http;

import com.lanrodex.bobsled.auth.AuthCredentials;

import java.util.List;

import org.apache.http.NameValuePair;

public interface HttpAuthCredentialsInfoCreator {
    List<NameValuePair> httpAuthInfoForCredentials(AuthCredentials creds);
}
