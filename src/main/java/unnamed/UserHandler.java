/*
 * Runs account operations for a messaging service. processMessage dispatches each message by its
 * what code, either to an app request unpacked from the message or to internal tasks: silent
 * re-login, user refresh, local wipe and contact discovery. Request paths call AccountClient or
 * AttachmentApi. On success they write the user to StorageHandler and the bearer token and
 * password to the service's SharedPreferences, then answer with an AppResponse carrying the
 * request serial. The lazily loaded session field is shared state that isLoggedIn, getSession and
 * saveSessionToken read and update. Internal tasks that need the network reschedule themselves
 * five seconds later when offline.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * Members used here but not declared here, such as service, manager, the send and deliver helpers
 * and isNetworkAvailable, are inherited from ServiceHandler.
 */
public final class UserHandler extends ServiceHandler {
   /**
    * Cached session, null until loadSession first runs. After that its bearerToken is kept equal
    * to the oauthsessiontoken preference by saveSessionToken.
    */
   private Session session;
   private AccountClient accountClient;
   private AttachmentApi mediaClient;
   /**
    * Used to encrypt the stored password and may be null. savePassword and loadPassword both check
    * for null, so whatever is written is read back the same way.
    */
   private StringCipher cipher;

   /**
    * Both clients share the base URL and the service's user agent. The metadata value read for the
    * cipher key is also used as the Session userId in loadSession.
    */
   UserHandler(MessagingService service, HandlerManager manager, Looper looper, String baseURL) {
      super(service, manager, looper);
      this.accountClient = new AccountClient(baseURL, service.userAgent);
      this.mediaClient = new AttachmentApi(baseURL, service.userAgent);
      String encryptionKey = MessagingManager.getMetaData(service, "idtm_consumer_key");

      // On failure the cipher stays null and passwords are stored unencrypted
      try {
         this.cipher = new StringCipher(encryptionKey);
      } catch (NoSuchPaddingException e) {
      } catch (InvalidAlgorithmParameterException e) {
      } catch (NoSuchAlgorithmException e) {
      } catch (InvalidKeySpecException e) {
      } catch (NoSuchProviderException e) {
      } catch (InvalidKeyException e) {
      }

   }

   @Override
   public final void processMessage(Message msg) {
      // Set only in the login case, where it records whether the caller supplied an external auth
      // token.
      boolean promptLogin = false;
      String phoneNumber;
      String password;
      String accessToken;
      StorageHandler handler;
      ApiResult apiResult;
      switch(msg.what) {
      case 112:
         // Messages with what 112 carry an AppRequest under int_apprequest. If that parcel is
         // null, nothing is sent back.
         AppRequest request = (AppRequest)msg.getData().getParcelable("int_apprequest");
         if (request != null) {
            switch(request.code) {
            // Login with a mobile number plus either a password or an external token. A number
            // that fails the E.164 check gets a silent error, and when offline the request fails
            // before any server call.
            case 256:
               phoneNumber = request.extras.getString("mobilenumber");
               password = request.extras.getString("password");
               accessToken = request.extras.getString("extauthtoken");
               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  apiResult = this.accountClient.login(this.getSession(), phoneNumber, password, accessToken);
                  if (apiResult.isSuccess()) {
                     // The check reads the caller's external token before accessToken is
                     // overwritten with the token the server returned.
                     promptLogin = !TextUtils.isEmpty(accessToken);
                     accessToken = apiResult.getString("accesstoken");
                     // A token login without a password reuses the stored password. If none is
                     // stored, a random one is generated and set on the server with the new token,
                     // so completeLogin has a password to save for the silent re-login in case
                     // 128.
                     if (promptLogin && TextUtils.isEmpty(password)) {
                        password = this.loadPassword();
                        if (TextUtils.isEmpty(password)) {
                           Session session = this.getSession();
                           session.bearerToken = accessToken;
                           password = ClientUtils.randomAlphanumeric();
                           ApiResult changeResult = this.accountClient.changePassword(session, password);
                           if (changeResult.isError()) {
                              this.sendResponse(request, changeResult.error, msg, false);
                              // Breaks out of the request switch before completeLogin, so nothing
                              // is saved when the password change fails.
                              break;
                           }
                        }
                     }

                     this.completeLogin(request, password, msg, accessToken, (ConfirmData)null);
                  } else {
                     this.sendResponse(request, apiResult.error, msg, false);
                  }
               }
               break;
            // Logout is rejected when there is no bearer token. Otherwise clearSession wipes the
            // token and password, notifies the server and shuts down handlers.
            case 257:
               if (!this.isLoggedIn()) {
                  this.sendError(request, msg, "Not logged in");
               } else {
                  this.clearSession();
                  this.sendSuccess(request, msg);
               }
               break;
            case 258:
               phoneNumber = request.extras.getString("mobilenumber");
               password = request.extras.getString("password");
               accessToken = request.extras.getString("extauthtoken");
               // With no password supplied, a random one is generated, so the account always has a
               // password that can be stored for later re-login.
               if (TextUtils.isEmpty(password)) {
                  password = ClientUtils.randomAlphanumeric();
               }

               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  apiResult = this.accountClient.requestSignup(this.getSession(), phoneNumber, password, accessToken);
                  if (!apiResult.isSuccess()) {
                     this.sendResponse(request, apiResult.error, msg, false);
                  } else {
                     // Saved before confirmation so that case 259 can load it once the
                     // verification code is accepted.
                     this.savePassword(password);
                     ConfirmData confirmData = (ConfirmData)apiResult.getObject("confirmdata");
                     // If the server confirms at once, login completes with the token from
                     // ConfirmData. Otherwise the ConfirmData is returned so the caller can later
                     // submit a code.
                     if (confirmData.status == ConfirmationStatus.CONFIRMED) {
                        this.completeLogin(request, password, msg, confirmData.accessToken, confirmData);
                     } else {
                        AppResponse appResponse = new AppResponse(request.serial);
                        appResponse.extras.putParcelable("key_confirmdata", confirmData);
                        this.deliver(request, appResponse, msg);
                     }
                  }
               }
               break;
            case 259:
               phoneNumber = request.extras.getString("mobilenumber");
               // Here password holds the verification code. The password saved during signup is
               // loaded only after the code is accepted.
               password = request.extras.getString("verificationcode");
               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  // The password argument is null here, unlike the password-reset confirmation in
                  // case 262.
                  apiResult = this.accountClient.verifySignupCode(this.getSession(), phoneNumber, null, password);
                  if (apiResult.isSuccess()) {
                     accessToken = apiResult.getString("accesstoken");
                     password = this.loadPassword();
                     this.completeLogin(request, password, msg, accessToken, (ConfirmData)null);
                  } else {
                     this.sendResponse(request, apiResult.error, msg, false);
                  }
               }
               break;
            case 260:
               if (!this.isLoggedIn()) {
                  this.sendError(request, msg, "Not logged in");
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  // Account deletion wipes local state only after the server succeeds.
                  // saveSessionToken(null) is still needed before clearPreferences because it also
                  // clears the cached session's bearer token, which makes isLoggedIn return false.
                  apiResult = this.accountClient.deleteUser(this.getSession());
                  if (apiResult.isSuccess()) {
                     handler = MainActivity.getStorageHandler(this.service);
                     handler.clearAll();
                     this.saveSessionToken(null);
                     this.savePassword(null);
                     this.clearPreferences();
                     this.service.shutdownHandlers();
                     this.sendSuccess(request, msg);
                  } else {
                     this.sendResponse(request, apiResult.error, msg);
                  }
               }
               break;
            case 261:
               phoneNumber = request.extras.getString("mobilenumber");
               password = request.extras.getString("password");
               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  // Password reset is sent without a session and returns ConfirmData for the
                  // caller to use in the follow-up confirmation request.
                  apiResult = this.accountClient.resetPassword(phoneNumber, password);
                  if (apiResult.isSuccess()) {
                     ConfirmData confirmData = (ConfirmData)apiResult.getObject("confirmdata");
                     AppResponse appResponse = new AppResponse(request.serial);
                     appResponse.extras.putParcelable("key_confirmdata", confirmData);
                     this.deliver(request, appResponse, msg);
                  } else {
                     this.sendResponse(request, apiResult.error, msg, false);
                  }
               }
               break;
            case 262:
               phoneNumber = request.extras.getString("mobilenumber");
               // Locals are shuffled here: password holds the verification code and accessToken
               // holds the new password. completeLogin therefore stores the new password along
               // with the token returned by the server.
               password = request.extras.getString("verificationcode");
               accessToken = request.extras.getString("password");
               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  apiResult = this.accountClient.verifySignupCode(this.getSession(), phoneNumber, accessToken, password);
                  if (apiResult.isSuccess()) {
                     phoneNumber = apiResult.getString("accesstoken");
                     this.completeLogin(request, accessToken, msg, phoneNumber, (ConfirmData)null);
                  } else {
                     this.sendResponse(request, apiResult.error, msg, false);
                  }
               }
               break;
            case 263:
               if (!this.isLoggedIn()) {
                  this.sendError(request, msg, "Not logged in");
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  // phoneNumber holds the new password, which is saved locally only after the
                  // server accepts it.
                  phoneNumber = request.extras.getString("password");
                  apiResult = this.accountClient.changePassword(this.getSession(), phoneNumber);
                  if (apiResult.isSuccess()) {
                     User user = (User)apiResult.getObject("user");
                     handler = MainActivity.getStorageHandler(this.service);
                     this.saveUser(handler, user);
                     this.savePassword(phoneNumber);
                     this.sendSuccess(request, msg);
                  } else {
                     this.sendResponse(request, apiResult.error, msg);
                  }
               }
               break;
            case 264:
               if (!this.isLoggedIn()) {
                  this.sendError(request, msg, "Not logged in");
               } else {
                  // phoneNumber, password and accessToken hold first name, last name and country
                  // here.
                  phoneNumber = request.extras.getString("firstname");
                  password = request.extras.getString("lastname");
                  accessToken = request.extras.getString("country");
                  String langCode = request.extras.getString("language");
                  if (!this.isNetworkAvailable()) {
                     this.sendFailure(request, msg, "isNetworkAvailable failed");
                  } else {
                     apiResult = this.accountClient.updateUser(this.getSession(), phoneNumber, password, accessToken, langCode);
                     if (apiResult.isSuccess()) {
                        User user = (User)apiResult.getObject("user");
                        handler = MainActivity.getStorageHandler(this.service);
                        this.saveUser(handler, user);
                        AppResponse appResponse = new AppResponse(request.serial);
                        appResponse.extras.putParcelable("key_user", user);
                        this.deliver(request, appResponse, msg);
                     } else {
                        this.sendResponse(request, apiResult.error, msg);
                     }
                  }
               }
               break;
            case 265:
               if (!this.isLoggedIn()) {
                  this.sendError(request, msg, "Not logged in");
               } else {
                  // phoneNumber holds the avatar content location, which is read as bytes below.
                  phoneNumber = request.extras.getString("useravatar");
                  request.extras.getString("mimetype");
                  MimeTypeMap mimeType = MimeTypeMap.getSingleton();
                  handler = MainActivity.getStorageHandler(this.service);
                  // The local user gets this location as avatarUrl and is saved before any upload.
                  // After a successful upload the user returned by the server replaces it.
                  User user = handler.getCurrentUser();
                  user.avatarUrl = phoneNumber;
                  this.saveUser(handler, user);
                  // If reading fails with out-of-memory, a security or an I/O error, an internal
                  // error is sent and the break skips the upload.
                  byte[] data = new byte[0];

                  try {
                     data = this.readContentBytes(phoneNumber);
                  } catch (OutOfMemoryError e) {
                     this.sendInternalError(request, msg, e);
                     break;
                  } catch (SecurityException e) {
                     this.sendInternalError(request, msg, e);
                     break;
                  } catch (IOException e) {
                     this.sendInternalError(request, msg, e);
                     break;
                  }

                  // The file extension comes from the platform MIME map. The upload is always
                  // declared as image/jpeg.
                  String extension = mimeType.getExtensionFromMimeType("image/jpeg");
                  if (!this.isNetworkAvailable()) {
                     this.sendFailure(request, msg, "isNetworkAvailable failed");
                  } else {
                     // The upload takes three calls: one gets an upload URL and an object URL, one
                     // sends the bytes to the upload URL, and one sets the avatar to the object
                     // URL, held in accessToken. Each failure forwards that step's own error.
                     apiResult = this.mediaClient.requestUploadUrl(this.getSession(), extension, "image/jpeg");
                     if (apiResult.isSuccess()) {
                        String uploadUrl = apiResult.getString("uploadurl");
                        accessToken = apiResult.getString("objecturl");
                        ApiResult uploadResult = this.mediaClient.uploadBytes(this.getSession(), uploadUrl, "image/jpeg", data);
                        if (uploadResult.isSuccess()) {
                           ApiResult avatarResult = this.accountClient.updateUserAvatar(this.getSession(), accessToken);
                           if (avatarResult.isSuccess()) {
                              User updatedUser = (User)avatarResult.getObject("user");
                              handler = MainActivity.getStorageHandler(this.service);
                              this.saveUser(handler, updatedUser);
                              AppResponse appResponse = new AppResponse(request.serial);
                              appResponse.extras.putParcelable("key_user", updatedUser);
                              this.deliver(request, appResponse, msg);
                           } else {
                              this.sendResponse(request, avatarResult.error, msg);
                           }
                        } else {
                           this.sendResponse(request, uploadResult.error, msg);
                        }
                     } else {
                        this.sendResponse(request, apiResult.error, msg);
                     }
                  }
               }
               break;
            case 266:
               phoneNumber = request.extras.getString("mobilenumber");
               if (!MainActivity.isE164Number(phoneNumber)) {
                  this.sendSilentError(request, msg, "E164 format error: " + phoneNumber);
               } else if (!this.isNetworkAvailable()) {
                  this.sendFailure(request, msg, "isNetworkAvailable failed");
               } else {
                  apiResult = this.accountClient.checkUserExists(this.getSession(), phoneNumber);
                  if (apiResult.isSuccess()) {
                     // exists stays false unless the response holds a Boolean under exists. For
                     // example, a missing key or the string "true" both give false.
                     boolean exists = false;
                     Object existsValue = apiResult.data.get("exists");
                     if (existsValue != null && existsValue instanceof Boolean) {
                        exists = ((Boolean)existsValue).booleanValue();
                     }

                     AppResponse appResponse = new AppResponse(request.serial);
                     appResponse.extras.putBoolean("key_userexists", exists);
                     this.deliver(request, appResponse, msg);
                  } else {
                     this.sendResponse(request, apiResult.error, msg, false);
                  }
               }
               break;
            default:
               // Unknown request codes are answered with a service error that names the code in
               // hex.
               this.sendServiceError(request, msg, "Request is not supported: " + request.getCodeHex());
            }
         }
         break;
      case 128:
         // Silent re-login: it needs both a stored password and a current user, and otherwise
         // clears the session. Here accessToken first holds the stored password.
         handler = MainActivity.getStorageHandler(this.service);
         User currentUser = handler.getCurrentUser();
         accessToken = this.loadPassword();
         if (!TextUtils.isEmpty(accessToken) && currentUser != null) {
            // Other handlers are shut down before re-login and restarted through startSync only on
            // success.
            this.service.shutdownHandlers();
            if (!this.isNetworkAvailable()) {
               // When offline, the same message is posted again after 5000 ms, and this repeats
               // until the network returns.
               this.sendEmptyMessageDelayed(128, 5000L);
            } else {
               apiResult = this.accountClient.login(this.getSession(), currentUser.mobileNumber, accessToken, null);
               if (apiResult.isSuccess()) {
                  accessToken = apiResult.getString("accesstoken");
                  Session session = this.getSession();
                  session.bearerToken = accessToken;
                  apiResult = this.accountClient.getUser(session);
                  if (apiResult.isSuccess()) {
                     User user = (User)apiResult.getObject("user");
                     // The token and password are saved only after a clear caused by a changed
                     // user, because clearPreferences would wipe them.
                     this.clearIfUserChanged(handler, user);
                     this.saveUser(handler, user);
                     this.saveSessionToken(accessToken);
                     // Drops any queued retries of this message, since the login has now
                     // succeeded.
                     this.removeMessages(128);
                     this.service.startSync();
                  } else if (apiResult.isNetworkError()) {
                     this.sendEmptyMessageDelayed(128, 5000L);
                  } else {
                     // A non-network failure, such as rejected credentials, logs out instead of
                     // retrying.
                     this.clearSession();
                  }
               } else if (apiResult.isNetworkError()) {
                  this.sendEmptyMessageDelayed(128, 5000L);
               } else {
                  this.clearSession();
               }
            }
         } else {
            this.clearSession();
         }
         break;
      // Refreshes the stored user when logged in. Network errors retry after 5000 ms, unauthorized
      // responses request a service shutdown, and other errors are ignored.
      case 131:
         if (this.isLoggedIn()) {
            if (!this.isNetworkAvailable()) {
               this.sendEmptyMessageDelayed(131, 5000L);
            } else {
               handler = MainActivity.getStorageHandler(this.service);
               apiResult = this.accountClient.getUser(this.getSession());
               if (apiResult.isSuccess()) {
                  User user = (User)apiResult.getObject("user");
                  this.saveUser(handler, user);
               } else if (apiResult.isNetworkError()) {
                  this.sendEmptyMessageDelayed(131, 5000L);
               } else if (apiResult.isUnauthorized()) {
                  this.service.requestShutdown();
               }
            }
         }
         break;
      // Wipes local data, token, password and preferences with no server call, and only when
      // logged in.
      case 133:
         if (this.isLoggedIn()) {
            handler = MainActivity.getStorageHandler(this.service);
            handler.clearAll();
            this.saveSessionToken(null);
            this.savePassword(null);
            this.clearPreferences();
            this.service.shutdownHandlers();
         }
         break;
      case 138:
         this.syncMessages();
         break;
      case 143:
         this.periodicSync();
         break;
      default:
         new StringBuilder("Unknown message received: ").append(msg.what);
      }

   }

   public final boolean isLoggedIn() {
      // Loads the session on first use. The result is true only when the cached session has a
      // bearer token.
      if (this.session == null) {
         this.loadSession();
      }

      return this.session.hasBearerToken();
   }

   /**
    * Returns a new Session built from the cached fields. Callers such as completeLogin can then
    * set bearerToken on it without changing the cached session before saveSessionToken runs.
    */
   public final Session getSession() {
      if (this.session == null) {
         this.loadSession();
      }

      return new Session(this.session.userId, this.session.bearerToken);
   }

   /**
    * Synchronized, with a second null check inside, so two first calls create only one Session.
    * The token preference may be null when no one is logged in.
    */
   private synchronized void loadSession() {
      if (this.session == null) {
         this.session = new Session(MessagingManager.getMetaData(this.service, "idtm_consumer_key"), this.service.getPref("oauthsessiontoken"));
      }

   }

   /**
    * Clears local storage and all preferences when the stored user id is missing or differs. For
    * example, a stored id a and a new id b trigger the clear, while matching ids leave everything
    * in place.
    */
   private void clearIfUserChanged(StorageHandler handler, User newUser) {
      String savedUserId = handler.getCurrentUserId();
      if (savedUserId == null || !savedUserId.equals(newUser.id)) {
         handler.clearAll();
         this.clearPreferences();
      }

   }

   /**
    * Fetches the user with a session copy that carries the new token, so nothing is persisted if
    * that fetch fails. On success the order is: clear if the user changed, save the user, then the
    * token and password, then reply, then start sync.
    */
   private void completeLogin(AppRequest request, String password, Message msg, String accessToken, ConfirmData confirmData) {
      Session session = this.getSession();
      session.bearerToken = accessToken;
      ApiResult apiResult = this.accountClient.getUser(session);
      if (apiResult.isSuccess()) {
         User user = (User)apiResult.getObject("user");
         StorageHandler handler = MainActivity.getStorageHandler(this.service);
         this.clearIfUserChanged(handler, user);
         this.saveUser(handler, user);
         this.saveSessionToken(accessToken);
         this.savePassword(password);
         AppResponse appResponse = new AppResponse(request.serial);
         if (confirmData != null) {
            appResponse.extras.putParcelable("key_confirmdata", confirmData);
         }

         appResponse.extras.putParcelable("key_user", user);
         this.deliver(request, appResponse, msg);
         this.service.startSync();
      } else {
         this.sendResponse(request, apiResult.error, msg, false);
      }

   }

   private void clearSession() {
      // The session copy is taken before the token is cleared, so the logout call still carries
      // the old bearer token.
      Session session = this.getSession();
      this.saveSessionToken(null);
      this.savePassword(null);
      this.accountClient.logout(session);
      this.service.shutdownHandlers();
   }

   private void syncMessages() {
      // Runs the contact number discovery once. If logged out or there is no current user, it
      // stops without rescheduling.
      if (this.isLoggedIn()) {
         StorageHandler handler = MainActivity.getStorageHandler(this.service);
         User currentUser = handler.getCurrentUser();
         if (currentUser != null) {
            if (!currentUser.hasUsername()) {
               // Until the user has a username, or while offline, it retries through the manager
               // every 5000 ms.
               this.manager.postToUsers(138, 5000L);
            } else if (!this.isNetworkAvailable()) {
               this.manager.postToUsers(138, 5000L);
            } else {
               List<MessageDelivery> deliveries = handler.getDeliveries();
               List<String> contactIds = handler.getFriendDiscoveryNumbers();
               AddressBookObserver observer = AddressBookObserver.getInstance(this.service);
               List<String> addressNumbers = observer.getPhoneNumbers(currentUser.mobileNumber);
               List<String> numbersToStore = new ArrayList<>();

               // Only address-book numbers not yet sent for discovery are considered. For example,
               // with numbers A, B and C where A was sent earlier, B has an IP delivery and C only
               // has a delivery of another type, just B is sent.
               for (String number : addressNumbers) {
                  if (!contactIds.contains(number)) {
                     MessageDelivery delivery = findDelivery(number, deliveries);
                     // Skip numbers already reached by a delivery other than IP or SMS
                     if (delivery != null && !delivery.isDeliveredVia(DeliveryType.IP) && !delivery.isDeliveredVia(DeliveryType.SMS)) {
                        continue;
                     }
                     numbersToStore.add(number);
                  }
               }

               // Skips the server call when nothing new was found.
               if (!numbersToStore.isEmpty()) {
                  this.storeNewMessages(handler, numbersToStore);
               }
            }
         }
      }

   }

   /**
    * Same filtering as syncMessages, but the run is skipped rather than retried when there is no
    * username or no network.
    */
   private void periodicSync() {
      if (this.isLoggedIn()) {
         StorageHandler handler = MainActivity.getStorageHandler(this.service);
         User currentUser = handler.getCurrentUser();
         if (currentUser != null) {
            if (currentUser.hasUsername() && this.isNetworkAvailable()) {
               List<MessageDelivery> deliveries = handler.getDeliveries();
               List<String> contactIds = handler.getFriendDiscoveryNumbers();
               AddressBookObserver observer = AddressBookObserver.getInstance(this.service);
               List<String> addressNumbers = observer.getPhoneNumbers(currentUser.mobileNumber);
               List<String> numbersToStore = new ArrayList<>();

               for (String number : addressNumbers) {
                  if (!contactIds.contains(number)) {
                     MessageDelivery delivery = findDelivery(number, deliveries);
                     // Skip numbers already reached by a delivery other than IP or SMS
                     if (delivery != null && !delivery.isDeliveredVia(DeliveryType.IP) && !delivery.isDeliveredVia(DeliveryType.SMS)) {
                        continue;
                     }
                     numbersToStore.add(number);
                  }
               }

               if (!numbersToStore.isEmpty()) {
                  this.storeNewMessages(handler, numbersToStore);
               }
            }

            // Posted again after 21600000 ms, six hours, whenever a logged-in current user exists,
            // even if the work above was skipped.
            this.manager.postToUsers(143, 21600000L);
         }
      }

   }

   /**
    * Linear search that returns the first delivery whose mobileNumber equals the given number, or
    * null when none matches or the list is empty. Each delivery's mobileNumber must be non-null.
    */
   private static MessageDelivery findDelivery(String mobileNumber, List<MessageDelivery> deliveries) {
      Iterator<MessageDelivery> iterator = deliveries.iterator();

      MessageDelivery delivery;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         delivery = iterator.next();
      } while(!delivery.mobileNumber.equals(mobileNumber));

      return delivery;
   }

   private void storeNewMessages(StorageHandler handler, List<String> numbers) {
      // Uses the service's session rather than this handler's getSession. The numbers are recorded
      // only on success, so numbers from a failed call are tried again on the next run.
      if (this.accountClient.discoverFriends(this.service.getSession(), numbers).isSuccess()) {
         handler.saveFriendDiscoveryNumbers(numbers);
      }

   }

   /**
    * Updates the cached session and the stored preference together, so isLoggedIn and the next
    * loadSession agree. A null value logs the handler out.
    */
   private void saveSessionToken(String value) {
      if (this.session == null) {
         this.loadSession();
      }

      this.session.bearerToken = value;
      SharedPreferences sharedPrefs = this.service.getPrefs();
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString("oauthsessiontoken", value);
      // commit writes synchronously, so the token is stored before the caller replies or starts
      // sync.
      editor.commit();
   }

   private void saveUser(StorageHandler handler, User user) {
      // A null user is ignored. Otherwise the hasusername preference is kept in step with the
      // saved user.
      if (user != null) {
         handler.saveUser(user);
         SharedPreferences sharedPrefs = this.service.getPrefs();
         SharedPreferences.Editor editor = sharedPrefs.edit();
         boolean hasUsername = user.hasUsername();
         editor.putBoolean("hasusername", hasUsername);
         editor.commit();
      }

   }

   private void savePassword(String password) {
      SharedPreferences sharedPrefs = this.service.getPrefs();
      SharedPreferences.Editor editor = sharedPrefs.edit();
      String value = password;
      // Null is written as is, which removes the preference key.
      if (password != null && this.cipher != null) {
         value = this.cipher.encrypt(password);
      }

      editor.putString("password", value);
      editor.commit();
   }

   /**
    * Removes every preference, including token and password, but leaves the cached session
    * untouched.
    */
   private void clearPreferences() {
      SharedPreferences sharedPrefs = this.service.getPrefs();
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.clear();
      editor.commit();
   }

   private String loadPassword() {
      // Returns null when no password is stored. Otherwise the value is decrypted only if the
      // cipher exists.
      String value = this.service.getPrefs().getString("password", null);
      if (value != null && this.cipher != null) {
         value = this.cipher.decrypt(value);
      }

      return value;
   }
}
