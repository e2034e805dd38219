/*
 * Keeps the server's contact, block and delivery data in step with the device address book, and
 * answers app requests about contacts. Message 112 carries an AppRequest parcel and is answered
 * through the send* replies. Every other message needs a session and runs a background job that
 * reposts itself to the contacts queue. Missing network and unauthorized errors retry after 5 s,
 * forbidden errors ask the service to shut down, and the periodic jobs wait 2 h after a success.
 * collectNewContacts feeds the batching uploadContacts, which stores delivery records, while
 * refreshContacts replaces the stored contact list.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.ArrayList;
import java.util.List;

public final class ContactsHandler extends ServiceHandler implements UriListener {

    /**
     * Client for the contact endpoints, built from the server URL and the service's user agent.
     */
    private ContactApiClient contactsApi;

    ContactsHandler(MessagingService service, HandlerManager manager, Looper looper, String serverUrl) {
        super(service, manager, looper);
        this.contactsApi = new ContactApiClient(serverUrl, service.userAgent);
    }

    @Override
    public void onUriResult(boolean success, Uri uri) {
        // Nothing is posted if the service is destroyed or waitForReady returns false. Otherwise
        // the contact scan (116), the external-data scan (117) and message 138 on the users queue
        // are all scheduled at once, whatever the success flag says.
        if (this.service.destroyed || !this.service.waitForReady()) {
            return;
        }

        this.service.handlerManager.postToContacts(116, 0L);
        this.service.handlerManager.postToExternalData(117, 0L);
        this.service.handlerManager.postToUsers(138, 0L);
    }

    @Override
    public void processMessage(Message msg) {
        // Message 112 is handled before the session check further down, so a missing session can
        // be reported back to the requester instead of being dropped without a reply.
        switch (msg.what) {
            case 112:
                AppRequest request = msg.getData().getParcelable("int_apprequest");
                // A 112 without an AppRequest parcel is ignored and gets no reply.
                if (request != null) {
                    if (!this.service.hasSession()) {
                        sendError(request, msg, "Not logged in");
                        return;
                    }

                    switch (request.code) {
                        // 513 blocks or unblocks one contact id taken from the extras. Local
                        // storage is changed only after the server call succeeds, so a failed call
                        // leaves the stored block state as it was.
                        case 513:
                            if (isNetworkAvailable()) {
                                String contactId = request.extras.getString("userid");
                                boolean block = request.extras.getBoolean("block");

                                Session accessToken = this.service.getSession();
                                ApiResult response;
                                if (block) {
                                    response = this.contactsApi.blockContact(accessToken, contactId);
                                } else {
                                    response = this.contactsApi.unblockContact(accessToken, contactId);
                                }

                                if (response.isSuccess()) {
                                    MainActivity.getStorageHandler(this.service).setBlocked(contactId, block);
                                    sendSuccess(request, msg);
                                } else {
                                    sendResponse(request, response.error, msg);
                                }
                            } else {
                                sendFailure(request, msg, "isNetworkAvailable failed");
                            }
                            return;

                        // 514 forces a full contact refresh and records the time. Because that
                        // time is stored, the periodic 141 job then skips its next run for up to 6
                        // h.
                        case 514:
                            if (isNetworkAvailable()) {
                                StorageHandler handler = MainActivity.getStorageHandler(this.service);
                                ServiceError errorResponse = refreshContacts(this.service.getSession(), handler);
                                if (errorResponse == null) {
                                    this.service.putLongPref("contactsrefreshedtime", System.currentTimeMillis());
                                    sendSuccess(request, msg);
                                } else {
                                    sendResponse(request, errorResponse, msg);
                                }
                            } else {
                                sendFailure(request, msg, "isNetworkAvailable failed");
                            }
                            return;

                        // 512 looks up delivery records for the numbers in mobilenumberlist.
                        // uploadContacts stops at the first failing batch, so batches before the
                        // failure stay saved.
                        case 512:
                            if (isNetworkAvailable()) {
                                ArrayList<String> contactIds = request.extras.getStringArrayList("mobilenumberlist");
                                ServiceError errorResponse = uploadContacts(MainActivity.getStorageHandler(this.service), contactIds);
                                if (errorResponse == null) {
                                    sendSuccess(request, msg);
                                } else {
                                    sendResponse(request, errorResponse, msg);
                                }
                            } else {
                                sendFailure(request, msg, "isNetworkAvailable failed");
                            }
                            return;

                        default:
                            sendServiceError(request, msg, "Request not supported: " + request.code);
                            return;
                    }
                }
                return;
        }

        // Every background job below needs a session; without one the message is dropped and not
        // rescheduled.
        if (!this.service.hasSession()) {
            return;
        }

        switch (msg.what) {
            // 116 is a one-off scan for address-book numbers not yet known. It reposts itself only
            // on missing network or an unauthorized error. collectNewContacts may itself schedule
            // 116 or 129 and still return null.
            case 116:
                if (!isNetworkAvailable()) {
                    this.manager.postToContacts(116, 5 * 1000L);
                    return;
                }

                ServiceError error = collectNewContacts();
                if (error != null) {
                    if (error.isUnauthorized()) {
                        this.manager.postToContacts(116, 5 * 1000L);
                        return;
                    } else if (error.isForbidden()) {
                        this.service.requestShutdown();
                    }
                }
                return;

            // 132 replaces the stored blocked list with the server's contactids. Network and
            // unauthorized errors retry after 5 s, and other errors end the job.
            case 132:
                if (!isNetworkAvailable()) {
                    this.manager.postToContacts(132, 5 * 1000L);
                    break;
                }

                Session accessToken = this.service.getSession();
                StorageHandler handler = MainActivity.getStorageHandler(this.service);
                ApiResult response = this.contactsApi.getBlockedContacts(accessToken);
                if (response.isSuccess()) {
                    ArrayList<String> blockedNumbers = (ArrayList<String>) response.getObject("contactids");
                    handler.setBlockedUsers(blockedNumbers);
                } else if (response.isNetworkError() || response.isUnauthorized()) {
                    this.manager.postToContacts(132, 5 * 1000L);
                } else if (response.error.isForbidden()) {
                    this.service.requestShutdown();
                }
                break;

            case 141:
                if (!isNetworkAvailable()) {
                    this.manager.postToContacts(141, 5 * 1000L);
                    return;
                }

                // Contacts are refreshed at most every six hours
                long contactsRefreshedTime = this.service.getLongPref("contactsrefreshedtime");
                // For example, a refresh made 3 h ago is under 21 600 000 ms, so the job only
                // reschedules itself for 2 h later without calling the server.
                if (System.currentTimeMillis() - contactsRefreshedTime < 21600000L) {
                    this.manager.postToContacts(141, 7200000L);
                    return;
                }

                StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);
                ServiceError contactsErrorResponse = refreshContacts(this.service.getSession(), storageHandler);
                if (contactsErrorResponse == null) {
                    this.service.putLongPref("contactsrefreshedtime", System.currentTimeMillis());
                    this.manager.postToContacts(141, 7200000L);
                } else if (contactsErrorResponse.isUnauthorized()) {
                    this.manager.postToContacts(141, 5 * 1000L);
                } else if (contactsErrorResponse.isForbidden()) {
                    this.service.requestShutdown();
                }
                // Errors other than unauthorized or forbidden end the 141 cycle without a repost.
                break;

            case 140:
                if (!isNetworkAvailable()) {
                    this.manager.postToContacts(140, 5 * 1000L);
                    return;
                }

                StorageHandler uploadStorageHandler = MainActivity.getStorageHandler(this.service);
                // Only numbers that getDeliveryNumbersByRefreshTime returns for the last 6 h with the
                // true flag are sent again. On success this repeats every 2 h.
                ServiceError uploadError = uploadContacts(uploadStorageHandler, uploadStorageHandler.getDeliveryNumbersByRefreshTime(System.currentTimeMillis() - 21600000L, true));
                // Errors other than unauthorized or forbidden end the 140 cycle without a repost.
                if (uploadError == null) {
                    this.manager.postToContacts(140, 7200000L);
                } else if (uploadError.isUnauthorized()) {
                    this.manager.postToContacts(140, 5 * 1000L);
                } else if (uploadError.isForbidden()) {
                    this.service.requestShutdown();
                }
                break;

            // 129 is the first contact collection. Its success marks msgdeliveriesinit and calls
            // postStartupTasks, so those startup tasks start only after collectNewContacts returns
            // null.
            case 129:
                if (!isNetworkAvailable()) {
                    this.manager.postToContacts(129, 5 * 1000L);
                    break;
                }

                ServiceError collectError = collectNewContacts();
                if (collectError == null) {
                    this.service.markPrefSet("msgdeliveriesinit");
                    this.service.postStartupTasks();
                } else if (collectError.isUnauthorized()) {
                    this.manager.postToContacts(129, 5 * 1000L);
                } else if (collectError.isForbidden()) {
                    this.service.requestShutdown();
                }
                break;

            default:
                new StringBuilder("Unknown message received: ").append(msg.what);
                break;
        }
    }

    /**
     * Returns null when the upload was not needed or every batch succeeded. When contacts
     * permission is missing or the address book is empty, it schedules a later retry (129 or 116
     * after 10 s) and also returns null, so callers cannot tell those cases apart from success.
     */
    private ServiceError collectNewContacts() {
        ServiceError result = null;
        StorageHandler handler = MainActivity.getStorageHandler(this.service);

        User user = handler.getCurrentUser();
        if (user == null) {
            // A missing current user is reported as forbidden, which makes the 116 and 129 callers
            // request shutdown.
            result = ServiceError.createForbidden("Missing user from database");
        } else if (ContextCompat.checkSelfPermission(this.service, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            this.manager.postToContacts(129, 10 * 1000L);
        } else {
            AddressBookObserver addressBookObserver = AddressBookObserver.getInstance(this.service);
            List<String> localNumbers = addressBookObserver.getPhoneNumbers(user.mobileNumber);
            // An empty number list retries the scan as 116 in 10 s.
            if (localNumbers.size() == 0) {
                this.manager.postToContacts(116, 10 * 1000L);
            } else {
                // Numbers returned for the last 6 h with the false flag are skipped, and
                // duplicates from the address book are sent once. For example, local [A, B, A, C]
                // with existing [B] uploads [A, C].
                List<String> existing = handler.getDeliveryNumbersByRefreshTime(System.currentTimeMillis() - 21600000L, false);
                ArrayList<String> unknowns = new ArrayList<>();
                for (String contactId : localNumbers) {
                    if (!unknowns.contains(contactId) && !existing.contains(contactId))
                        unknowns.add(contactId);
                }

                // An empty list makes uploadContacts return null without any server call.
                result = uploadContacts(handler, unknowns);
            }
        }
        return result;
    }

    // Sends the ids in batches of 100 and stops at the first error
    private ServiceError uploadContacts(StorageHandler handler, List<String> userIds) {
        ServiceError errorResponse = null;
        Session accessToken = this.service.getSession();
        int batch = 100;
        List<String> userIdBatch = new ArrayList<>();
        for (int startIndex = 0, size = userIds.size(); startIndex < size; ) {
            // subList gives a view of up to 100 ids. For example, 250 ids go out as 0–99, 100–199
            // and 200–249, which is three calls.
            userIdBatch = userIds.subList(startIndex, Math.min(size, startIndex + batch));
            startIndex += userIdBatch.size();

            if (userIdBatch.size() == 0) {
                errorResponse = null;
            } else {
                ApiResult response = this.contactsApi.fetchMessageDeliveries(accessToken, userIdBatch);
                if (response.isSuccess()) {
                    List messageDeliveries = (List) response.getObject("messagedeliveries");
                    // Deliveries are saved only from successful responses. The response's error
                    // field then becomes the batch result, and null lets the loop go on.
                    handler.saveDeliveries(messageDeliveries);
                }
                errorResponse = response.error;
            }
            if (errorResponse != null)
                return errorResponse;
        }
        // An empty list never enters the loop, so null is returned.
        return errorResponse;
    }

    /**
     * Stores the fetched contacts only when the call succeeds. It returns the response's error
     * field, and callers treat null as success.
     */
    private ServiceError refreshContacts(Session accessToken, StorageHandler handler) {
        ApiResult response = this.contactsApi.fetchContacts(accessToken, null);
        if (response.isSuccess()) {
            List contacts = (List) response.getObject("contacts");
            handler.updateContacts(contacts);
        }

        return response.error;
    }
}
