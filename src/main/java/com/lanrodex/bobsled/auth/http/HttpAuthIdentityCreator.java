/*
 * Builds an AuthIdentity from a parsed response map of string keys to loosely typed values.
 */
package com.lanrodex.bobsled.auth.http;

import com.lanrodex.bobsled.auth.AuthIdentity;

import java.util.Map;

public interface HttpAuthIdentityCreator {
    AuthIdentity authIdentityForHttpIdentityInfo(Map<String, Object> info); 
}
