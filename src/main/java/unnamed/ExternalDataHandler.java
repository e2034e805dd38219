/*
 * Fetches external data records for address-book numbers and stores them as pending items, both on
 * app request and as background jobs. All of it depends on an externalId given at construction.
 * Without one, no API client is built, requests (112) get a service error, and messages 117 and
 * 142 are ignored. 117 scans the address book once for numbers without recent data, and 142
 * rechecks recent numbers every 2 h. Both use uploadExternalData, which works in batches and stops
 * at the first error. Missing network and unauthorized errors retry after 5 s; forbidden errors
 * ask the service to shut down.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.ArrayList;
import java.util.List;

public final class ExternalDataHandler extends ServiceHandler {

    private ExternalDataRequest externalApi;
    /**
     * When this is empty or null, externalApi stays null and the handler only answers requests
     * with a service error.
     */
    private String externalId;

    ExternalDataHandler(MessagingService service, HandlerManager manager, Looper looper, String serverUrl, String externalId) {
        super(service, manager, looper);
        this.externalId = externalId;
        if (!TextUtils.isEmpty(this.externalId)) {
            this.externalApi = new ExternalDataRequest(serverUrl, this.externalId, service.userAgent);
        }
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 112:
                AppRequest request = msg.getData().getParcelable("int_apprequest");
                if (request != null) {
                    // Requests are refused before the session check, so a handler without an
                    // externalId never reaches the API.
                    if (TextUtils.isEmpty(this.externalId) || this.externalApi == null) {
                        sendServiceError(request, msg, "Missing externalId in the AndroidManifest.xml meta-data");
                    } else if (!this.service.hasSession()) {
                        sendError(request, msg, "Not logged in");
                    } else {
                        switch (request.code) {
                            // 1280 fetches data for mobilenumberlist in a single call, unlike the
                            // batched background path, and saves the result before replying
                            // success.
                            case 1280:
                                ArrayList<String> mobileNumberList = request.extras.getStringArrayList("mobilenumberlist");
                                if (!isNetworkAvailable()) {
                                    sendFailure(request, msg, "isNetworkAvailable failed");
                                    break;
                                }

                                Session accessToken = this.service.getSession();
                                ApiResult response = this.externalApi.getExternalData(accessToken, mobileNumberList);
                                if (response.isSuccess()) {
                                    ArrayList externalDatas = (ArrayList) response.getObject("externaldata");
                                    StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);
                                    storageHandler.savePendingItems(externalDatas);
                                    sendSuccess(request, msg);
                                } else {
                                    sendResponse(request, response.error, msg);
                                }
                                break;

                            default:
                                // Unsupported codes are reported in their hex form from
                                // getCodeHex.
                                sendServiceError(request, msg, "Request not supported: " + request.getCodeHex());
                                break;
                        }
                    }
                }
                return;
        }

        // Without an externalId, background messages are skipped entirely and nothing is
        // rescheduled.
        if (!TextUtils.isEmpty(this.externalId)) {
            switch (msg.what) {
                case 117:
                    if (!isNetworkAvailable()) {
                        this.manager.postToExternalData(117, 5 * 1000L);
                        return;
                    }

                    ServiceError error = null;
                    StorageHandler storage = MainActivity.getStorageHandler(this.service);

                    User user = storage.getCurrentUser();
                    if (user == null) {
                        // A missing user counts as forbidden and leads to the shutdown request
                        // below.
                        error = ServiceError.createForbidden("Missing User from database");
                    } else {
                        AddressBookObserver addressBookObserver = AddressBookObserver.getInstance(this.service);
                        List<String> localNumbers = addressBookObserver.getPhoneNumbers(user.mobileNumber);
                        if (localNumbers.size() == 0) {
                            // An empty number list retries the scan in 10 s and leaves error null.
                            this.manager.postToExternalData(117, 10 * 1000L);
                        } else {
                            // Same filtering as the contacts scan, but against
                            // getExternalDataNumbersByRefreshTime for the last 6 h. There is no
                            // contacts-permission check on this path.
                            List<String> existing = storage.getExternalDataNumbersByRefreshTime(System.currentTimeMillis() - 21600000L, false);
                            ArrayList<String> unknownIds = new ArrayList<>();
                            List<String> userIdBatch = new ArrayList<>();
                            for (String contactId : localNumbers) {
                                // For example, local [A, B, A] with existing [A] requests only
                                // [B].
                                if (!unknownIds.contains(contactId) && !existing.contains(contactId)) {
                                    unknownIds.add(contactId);
                                }
                            }

                            error = uploadExternalData(storage, unknownIds);
                        }
                    }

                    // Success ends this one-off scan, as do errors other than unauthorized or
                    // forbidden; only unauthorized reposts 117.
                    if (error != null) {
                        new StringBuilder("Internal handleRefreshExternalData error: ").append(error);
                        if (error.isUnauthorized()) {
                            this.manager.postToExternalData(117, 5 * 1000L);
                        } else if (error.isForbidden()) {
                            this.service.requestShutdown();
                        }
                    }
                    break;

                case 142:
                    if (!isNetworkAvailable()) {
                        this.manager.postToExternalData(142, 5 * 1000L);
                        return;
                    }

                    StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);

                    // Numbers selected for the last 6 h with the true flag are requested again. A
                    // success repeats the job after 2 h.
                    ServiceError response = uploadExternalData(storageHandler, storageHandler.getExternalDataNumbersByRefreshTime(System.currentTimeMillis() - 21600000L, true));
                    if (response == null) {
                        this.manager.postToExternalData(142, 7200000L);
                    } else if (response.isUnauthorized()) {
                        this.manager.postToExternalData(142, 5 * 1000L);
                    } else if (response.isForbidden()) {
                        // Errors other than unauthorized or forbidden end the 142 cycle without a
                        // repost.
                        this.service.requestShutdown();
                    }
                    break;

                default:
                    new StringBuilder("Unknown message received: ").append(msg.what);
                    break;
            }
        }
    }

    // Requests the data in batches of 100 ids and stops at the first error
    private ServiceError uploadExternalData(StorageHandler handler, List<String> userIds) {
        ServiceError errorResponse = null;
        Session accessToken = this.service.getSession();
        int batch = 100;
        List<String> userIdBatch = new ArrayList<>();
        // Each pass takes at most 100 ids. For example, 101 ids make two calls, one of 100 and one
        // of 1, and an empty list returns null without a call.
        for (int startIndex = 0, size = userIds.size(); startIndex < size; ) {
            userIdBatch = userIds.subList(startIndex, Math.min(size, startIndex + batch));
            startIndex += userIdBatch.size();

            if (userIdBatch.size() == 0) {
                errorResponse = null;
            } else {
                ApiResult response = externalApi.getExternalData(accessToken, userIdBatch);
                // Success is judged by isError here. errorResponse stays null after a good batch,
                // so the next batch runs, and the items are saved only from responses without an
                // error.
                if (response.isError()) {
                    errorResponse = response.error;
                } else {
                    List externalDataUserIds = (List) response.getObject("externaldata");
                    handler.savePendingItems(externalDataUserIds);
                }
            }

            if (errorResponse != null) {
                return errorResponse;
            }
        }

        return errorResponse;
    }
}
