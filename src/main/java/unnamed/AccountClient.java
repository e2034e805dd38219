/*
 * Sends account requests to an HTTP service rooted at baseUrl/account, covering user-exists
 * checks, login, logout, deletion, signup and its confirmation, password reset and change, profile
 * reads and updates, and friend discovery. Each public method checks its arguments first and
 * returns an error ApiResult before any network work. It then appends path segments to baseUrl,
 * opens a connection with an inherited open helper, optionally adds the session's auth header,
 * passes the body to buildCurlCommand, writes the body and reads the status. On 200 the body is
 * read, logged and parsed into an ApiResult under a fixed key; any other status goes to
 * handleErrorResponse. Every call overwrites the inherited connection, inputStream and
 * outputStream fields, turns exceptions into results through toResult, and calls close() in
 * finally.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.data.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits its connection fields, open helpers, logging and result conversion from HttpApiClient
 * and declares no fields of its own, so all per-request state lives in the superclass.
 */
public final class AccountClient extends HttpApiClient {
    /**
     * Both values go to the superclass unchanged; baseUrl is later parsed with Uri.parse as the
     * root of every endpoint built below.
     */
    public AccountClient(String baseUrl, String consumerKey) {
        super(baseUrl, consumerKey);
    }

    /**
     * Issues GET baseUrl/account/{mobilenumber}/exists with the session's auth header. On success
     * the result holds a single "exists" entry taken from the response JSON.
     */
    public final ApiResult checkUserExists(Session session, String mobilenumber) {
        // Only a null session is rejected here; unlike logout, no bearer-token check runs before
        // addAuthHeader is called.
        if (session == null) {
            return errorResult("data cannot be null.");
        }

        if (TextUtils.isEmpty(mobilenumber)) {
            return errorResult("Mobilenumber cannot not be null or empty");
        }

        try {
            // appendPath encodes its argument as one segment, so characters such as "+" or "/" in
            // the number are percent-encoded (for example "+49" becomes "%2B49") and cannot split
            // the path.
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath(mobilenumber)
                    .appendPath("exists")
                    .build();

            this.connection = this.openGet(uri.toString());
            this.addAuthHeader(this.connection, session);
            // A null body is passed because a GET request here carries no payload.
            this.buildCurlCommand(null);

            // The timestamp is taken before connect() and handed to logResponse together with the
            // status and body.
            long startTime = System.currentTimeMillis();
            this.connection.connect();
            int statusCode = this.connection.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // treated as an error response.
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();

                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);

                    final JSONObject data = new JSONObject(jsonString);

                    final ApiResult result = new ApiResult();
                    // The result key matches the JSON key; the boolean comes from the inherited
                    // optBoolean helper.
                    result.put("exists", this.optBoolean("exists", data));
                    return result;
                default:
                    // No body is read on this path; handleErrorResponse receives the open
                    // connection instead, along with a label naming the operation.
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("userExists", statusCode, this.connection);
            }
        } catch (Exception e) {
            // Any exception thrown in the try, such as an IOException from connect or a
            // JSONException from a malformed body, becomes an ApiResult instead of propagating.
            return this.toResult(e);
        } finally {
            // Runs after the return value has been computed, on success, on error and on every
            // early return inside the try.
            this.close();
        }
    }

    /**
     * POSTs credentials to account/login with no auth header and returns the access token from the
     * response under "accesstoken". A password, an external token, or both may be sent.
     */
    public final ApiResult login(final Session session, final String mobileNumber,
                           String password, String externalToken) {
        if (session == null) {
            return errorResult("data cannot be null.");
        }

        if (TextUtils.isEmpty(mobileNumber)) {
            return errorResult("Mobilenumber cannot not be null or empty");
        }

        // A null password passes this check, but any non-null password shorter than three
        // characters fails. For example, "ab" is rejected, and so is "" because its length is 0.
        if (password != null && password.length() < 3) {
            return errorResult("password cannot have less then 3 characters");
        }

        // Because an empty password already failed the length check, this branch is reached only
        // when password is null, and it then requires a non-empty externalToken.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(externalToken)) {
            return errorResult("External authentication token cannot be empty if the password is empty");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("login")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("username", mobileNumber);
                // The consumer_key field is filled from session.userId, not from the consumer key
                // given to the constructor.
                object.put("consumer_key", session.userId);

                // Empty optional values are left out of the body rather than sent as empty
                // strings.
                if (!TextUtils.isEmpty(password)) {
                    object.put("password", password);
                }

                if (!TextUtils.isEmpty(externalToken)) {
                    object.put("external_auth_token", externalToken);
                }
                params = object.toString();
            } catch (JSONException e) {
                // Returning here still runs the finally block, so close() is called even
                // though no connection was opened for this request.
                return toResult(e);
            }

            this.connection = this.openPost(uri.toString());
            // grant_type travels as a request header, not as a field in the JSON body.
            this.connection.setRequestProperty("grant_type", "password");

            // Receives the exact body string that is written below, so whatever it produces
            // matches the bytes sent.
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            // With a standard URLConnection, getOutputStream already opens the connection, so the
            // later connect() call is ignored. The body therefore has to be written and the stream
            // closed before the response code is requested.
            this.outputStream = this.connection.getOutputStream();
            // The body is encoded explicitly as UTF-8, so non-ASCII characters in a password or
            // number are sent the same way whatever the platform's default charset is.
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    final JSONObject data = new JSONObject(jsonString);
                    final ApiResult result = new ApiResult();
                    // The response key access_token is stored under the result key "accesstoken",
                    // which the signup confirmation also uses.
                    result.put("accesstoken", JsonHelper.getString("access_token", data, false));
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("Login", statusCode, this.connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    /**
     * Calls GET account/logout with the bearer token. Success requires both status 200 and a
     * "status" field equal to "ok" in the body.
     */
    public final ApiResult logout(final Session session) {
        if (session == null) {
            return errorResult("data cannot be null");
        }

        // A session without a bearer token is refused locally with an unauthorized result, and no
        // request is made.
        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("logout")
                    .build();

            this.connection = this.openGet(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(null);


            long startTime = System.currentTimeMillis();
            this.connection.connect();
            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);

                    final JSONObject data = new JSONObject(jsonString);

                    final String status = JsonHelper.optString("status", data, false);
                    // "ok".equals(...) tolerates a missing status without throwing. Any other
                    // value yields error -17 carrying it; for example {"status":"failed"} gives
                    // "Incorrect logout status: failed".
                    if ("ok".equals(status)) {
                        // An ApiResult with no entries is this client's success value for calls
                        // that return no data.
                        return new ApiResult();
                    } else {
                        ServiceError error = new ServiceError(-17, "Incorrect logout status: " + status);
                        return new ApiResult(error);
                    }
                default:
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("Logout", statusCode, this.connection);
            }
        } catch (Exception e) {
            return this.toResult(e);
        } finally {
            this.close();
        }
    }

    /**
     * Sends DELETE account/me with the bearer token. The 200 body is read and logged but not
     * parsed, so any body with that status counts as success.
     */
    public final ApiResult deleteUser(final Session session) {
        if (session == null) {
            return errorResult("data cannot be null");
        }

        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            final Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();

            this.connection = this.openDelete(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(null);

            long startTime = System.currentTimeMillis();
            this.connection.connect();
            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    // The body is read only so that it can be logged; the returned result carries
                    // none of it.
                    this.logResponse(statusCode, startTime, jsonString);
                    return new ApiResult();
                default:
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("deleteUser", statusCode, this.connection);
            }
        } catch (Exception e) {
            return this.toResult(e);
        } finally {
            this.close();
        }
    }


    // ----------------------------------------------------------------
    // SIGNUP API
    // ----------------------------------------------------------------

    public final ApiResult requestSignup(final Session session, final String mobileNumber,
                                         String password, String externalToken) {
        // POSTs to account/signup without an auth header. It returns the parsed confirmation
        // details under "confirmdata", which has the same shape that resetPassword returns.
        if (session == null) {
            return errorResult("data cannot be null");
        }

        if (TextUtils.isEmpty(mobileNumber)) {
            return errorResult("Mobilenumber cannot not be null or empty");
        }

        // This uses the same rule as login: a null password is allowed, but "" or any value
        // shorter than three characters is rejected. Unlike login, there is no requirement here
        // for a password or a token, so a request with only msisdn and consumer_key is possible.
        if (password != null && password.length() < 3) {
            return errorResult("password cannot have less then 3 characters");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("signup")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("consumer_key", session.userId);
                object.put("msisdn", mobileNumber);

                if (!TextUtils.isEmpty(externalToken)) {
                    object.put("external_auth_token", externalToken);
                }

                if (!TextUtils.isEmpty(password)) {
                    object.put("password", password);
                }
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openPost(uri.toString());
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A response whose confirmation fields fail to parse throws a JSONException
                    // here, which the outer catch turns into an error result even though the HTTP
                    // status was 200.
                    final ConfirmData data = parseConfirmData(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("confirmdata", data);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("SignupRequestCode", statusCode, this.connection);
            }
        } catch (Exception e) {
            return this.toResult(e);
        } finally {
            this.close();
        }
    }

    /**
     * Confirms a signup by POSTing the number, the verification code and, optionally, a password
     * to account/confirm. It returns the access token under "accesstoken".
     */
    public final ApiResult verifySignupCode(final Session session, final String mobileNumber,
                                              String password, final String verificationCode) {
        if (session == null) {
            return this.errorResult("data cannot be null");
        }

        if (TextUtils.isEmpty(mobileNumber)) {
            return this.errorResult("Mobilenumber cannot not be null or empty");
        }

        // The code must be non-empty, but its format and length are not checked here.
        if (TextUtils.isEmpty(verificationCode)) {
            return this.errorResult("verificationCode cannot not be null or empty");
        }


        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("confirm")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("msisdn", mobileNumber);
                object.put("verification_code", verificationCode);
                object.put("consumer_key", session.userId);

                // This test equals !TextUtils.isEmpty(password). No minimum-length rule applies to
                // the password at this step, so a one-character password is sent as given.
                if (password != null && !password.isEmpty()) {
                    object.put("password", password);
                }
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openPost(uri.toString());
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);

                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The token is read with optString, whereas login uses getString for the same
                    // field.
                    String bearerToken = JsonHelper.optString("access_token", jsonObject, false);

                    ApiResult result = new ApiResult();
                    result.put("accesstoken", bearerToken);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("SignupVerifyCode", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    // ----------------------------------------------------------------
    // RESET PASSWORD API
    // ----------------------------------------------------------------

    public final ApiResult resetPassword(final String mobileNumber, final String password) {
        if (TextUtils.isEmpty(mobileNumber)) {
            return this.errorResult("Msisdn cannot not be null or empty");
        }

        if (TextUtils.isEmpty(password)) {
            return this.errorResult("Password cannot not be null or empty");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("resetpassword")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("msisdn", mobileNumber);
                object.put("password", password);
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openPost(uri.toString());
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The reset response is parsed into the same ConfirmData structure as signup,
                    // so the same confirmation_type, status and confirmation_via values must be
                    // valid.
                    final ConfirmData data = parseConfirmData(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("confirmdata", data);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("ResetPasswordRequest", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    /**
     * Sends the new password in a JSON PUT to account/me and returns the updated user under
     * "user".
     */
    public final ApiResult changePassword(final Session session, final String newPassword) {
        if (session == null) {
            return this.errorResult("OAuthData cannot be null");
        }

        // A null or short password is rejected, for example "ab" with length 2. This argument
        // check runs before the token check, so a short password without a bearer token reports
        // the argument error, not unauthorized.
        if (newPassword == null || newPassword.length() < 3) {
            return this.errorResult("newPassword cannot not be null or have less then 3 characters");
        }

        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("password", newPassword);
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openJsonPut(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Parsing the whole user from the response means a 200 reply that lacks the
                    // fields parseUser needs still ends as an error result.
                    final User response = parseUser(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("user", response);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("ChangePassword", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    // ----------------------------------------------------------------
    // USER API
    // ----------------------------------------------------------------
    public final ApiResult getUser(Session session) {
        if (session == null) {
            return this.errorResult("OAuthData cannot be null");
        }

        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            final Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();

            this.connection = this.openGet(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(null);

            long startTime = System.currentTimeMillis();
            this.connection.connect();
            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();

                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    final User user = parseUser(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("user", user);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("getUser", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    /**
     * Updates profile fields with a JSON PUT to account/me and returns the user as the server
     * sends it back.
     */
    public final ApiResult updateUser(final Session session,
                                        final String firstName, final String lastName,
                                        final String country, final String language) {
        if (session == null) {
            return this.errorResult("data cannot be null");
        }

        // The first name is mandatory; the other three fields are optional.
        if (TextUtils.isEmpty(firstName)) {
            return this.errorResult("First name cannot be empty");
        }

        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                if (firstName != null) {
                    object.put("firstname", firstName);
                }
                // A null optional field is omitted from the body, but a non-null empty string is
                // sent. For example, lastName "" produces "lastname":"" in the JSON.
                if (lastName != null) {
                    object.put("lastname", lastName);
                }
                if (country != null) {
                    object.put("country", country);
                }
                if (language != null) {
                    object.put("language", language);
                }

                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openJsonPut(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);

                    JSONObject jsonObject = new JSONObject(jsonString);
                    final User response = parseUser(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("user", response);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("updateUser", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    /**
     * Sends only avatar_url in a PUT to account/me; because no other profile fields are in the
     * body, they are not sent.
     */
    public final ApiResult updateUserAvatar(final Session session, final String avatarUrl) {
        if (session == null) {
            return this.errorResult("data cannot be null");
        }

        // The URL is required to be non-empty but is not parsed or checked for format before it is
        // sent.
        if (TextUtils.isEmpty(avatarUrl)) {
            return this.errorResult("Avatar url cannot be null or empty.");
        }

        if (!session.hasBearerToken()) {
            return unauthorizedResult("Missing access token");
        }

        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();

            String params;
            try {
                JSONObject object = new JSONObject();
                object.put("avatar_url", avatarUrl);
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openJsonPut(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    final User response = parseUser(jsonObject);
                    final ApiResult result = new ApiResult();
                    result.put("user", response);
                    return result;
                default:
                    this.logResponse(statusCode, startTime, null);
                    return handleErrorResponse("updateUserAvatar", statusCode, connection);
            }
        } catch (Exception e) {
            return toResult(e);
        } finally {
            close();
        }
    }

    /**
     * POSTs a list of phone numbers to account/friends and reports only success or failure; the
     * response body is logged and then discarded.
     */
    public final ApiResult discoverFriends(final Session session, final List<String> mobileNumbers) {
        if (session == null) {
            return this.errorResult("data cannot be null");
        }

        // Only a null or empty list is rejected; individual entries are not checked, so empty
        // strings pass through into the joined value.
        if (mobileNumbers == null || mobileNumbers.isEmpty()) {
            return this.errorResult("Msisdns cannot not be null or empty");
        }

        // This method checks for a null session but not for a bearer token; addAuthHeader is still
        // called below with whatever the session holds.
        try {
            Uri uri = Uri.parse(this.baseUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("friends")
                    .build();

            String params;

            try {
                JSONObject object = new JSONObject();

                // The numbers travel as one comma-separated string, not as a JSON array. For
                // example, ["111","222"] is sent as "msisdn":"111,222".
                String val = TextUtils.join(",", mobileNumbers);

                object.put("msisdn", val);
                params = object.toString();
            } catch (JSONException e) {
                return toResult(e);
            }

            this.connection = this.openPost(uri.toString());
            this.addAuthHeader(this.connection, session);
            this.buildCurlCommand(params);

            long startTime = System.currentTimeMillis();
            this.outputStream = this.connection.getOutputStream();
            this.outputStream.write(params.getBytes("UTF-8"));
            this.outputStream.close();
            this.connection.connect();

            int statusCode = this.connection.getResponseCode();
            switch (statusCode) {
                case 200:
                    this.inputStream = this.connection.getInputStream();
                    String jsonString = this.readStream(this.inputStream);
                    this.logResponse(statusCode, startTime, jsonString);
                    return new ApiResult();
                default:
                    this.logResponse(statusCode, startTime, null);
                    return this.handleErrorResponse("DiscoverFriends", statusCode, this.connection);
            }
        } catch (Exception e) {
            return this.toResult(e);
        } finally {
            this.close();
        }
    }

    // ----------------------------------------------------------------
    // UTILITIES
    // ----------------------------------------------------------------
    private static ConfirmData parseConfirmData(JSONObject jsonObject) throws JSONException {
        String msisdn = JsonHelper.getString("msisdn", jsonObject, false);
        String status = JsonHelper.getString("status", jsonObject, false);
        String via = JsonHelper.getString("confirmation_via", jsonObject, false);
        String type = JsonHelper.getString("confirmation_type", jsonObject, false);
        // optInt returns 0 when retry_count is absent or not numeric, and it coerces a numeric
        // string such as "3" to 3.
        int retryCount = jsonObject.optInt("retry_count", 0);

        // Stays null unless an authorization object is present, so callers must accept a
        // ConfirmData without a token.
        String authToken = null;

        VerificationType verificationType = ConfirmData.parseType(type);
        if (verificationType == null) {
            throw new JSONException("Invalid value for: confirmation_type, " + type);
        }

        ConfirmationStatus confirmationStatus = ConfirmData.parseStatus(status);
        if (confirmationStatus == null) {
            throw new JSONException("Invalid value for: status," + status);
        }

        VerificationChannel channel = ConfirmData.parseVia(via);
        if (channel == null) {
            throw new JSONException("Invalid value for: confirmation_via, " + via);
        }

        // getJSONObject throws if "authorization" exists but is not a JSON object. That exception
        // reaches the caller's catch like any other parse error.
        if (hasValue(jsonObject, "authorization")) {
            authToken = JsonHelper.getString("access_token", jsonObject.getJSONObject("authorization"), false);
        }

        return new ConfirmData(msisdn, verificationType, channel, confirmationStatus, retryCount, authToken);
    }

    /**
     * Reads id and msisdn with getNonEmptyString and the remaining fields with optString. Any
     * exception from these reads propagates to the calling request method, which converts it with
     * toResult.
     */
    private static User parseUser(JSONObject jsonObject) throws JSONException {
        String id = getNonEmptyString("id", jsonObject);
        String firstname = JsonHelper.optString("firstname", jsonObject, false);
        String lastName = JsonHelper.optString("lastname", jsonObject, false);
        String avatarUrl = JsonHelper.optString("avatar_url", jsonObject, false);
        String msisdn = getNonEmptyString("msisdn", jsonObject);
        String country = JsonHelper.optString("country", jsonObject, false);
        String language = JsonHelper.optString("language", jsonObject, false);

        return new User(id, firstname, lastName, avatarUrl, msisdn, country, language);
    }
}
