/*
 * Creates text and attachment placeholder messages by sending requests through the message
 * delivery handler, and records each returned request id in pendingRequestIds. The callback later
 * matches each response's code against that set, so it handles only responses to requests sent
 * here. For a matched response it takes the stored placeholder request with the same code. On
 * error it delivers a failure response to that request's listener. On success it either sends the
 * real text or attachment linked to the new placeholder id, or delivers a success response
 * carrying that id.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.obnezo.app.MainActivity;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.User;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link PlaceholderManager} which creates placeholder messages
 * in a conversation. On completion, also delivers the responses to the caller.
 */
public class MessageRequestSender extends PlaceholderManager {

    static {
        String tag = "app_" + MessageRequestSender.class.getSimpleName();
    }

    /**
     * Needed by uploadImage; while it is null, no upload happens and null is returned.
     */
    public Context context;

    /**
     * Ids of the requests sent to messaging service.
     */
    Set<Integer> pendingRequestIds = new HashSet<>();

    /**
     * Responses are identified by response.code, which must equal a request id that a create
     * method added to pendingRequestIds.
     */
    public ConversationListener callback = new ConversationListener() {

        @Override
        public final void onResponse(AppResponse response) {
            // Removing the code filters out responses to requests not sent here and makes each one
            // handled once; a later response with the same code is ignored.
            if (pendingRequestIds.remove(response.code)) {
                if (response.hasError()) {
                    int code = response.code;
                    String message = response.error.toString();
                    String format = "failed to create placeholder for messaging request: ";
                    new StringBuilder(format).append(code).append(", with error: ").append(message);
                    // The stored request is removed with the same code, so it is answered at most
                    // once; when none was stored, nothing is delivered.
                    PoppersMessagePlaceholderRequest placeholderRequest = placeholderRequests.remove(code);
                    if (placeholderRequest != null) {
                        // notify failure
                        String messageText = TextUtils.isEmpty(message)
                                ? "Placeholder creation failed" : "messaging error: " + message;
                        // The failure response carries code 604 and the error text after a prefix,
                        // or a fixed message when the error text is empty.
                        PoppersResponse poppersResponse =
                                new PoppersResponse(604, messageText);
                        PoppersManager.getInstance().deliverResponse(placeholderRequest.listenerId,
                                placeholderRequest.requestId, poppersResponse);
                    }
                } else {
                    // created
                    String placeholderId = response.extras.getString("key_client_ref_id");
                    int code = response.code;
                    String format = "notifyPlaceHolderCreated: ";
                    new StringBuilder(format).append(code).append(", ").append(placeholderId);
                    PoppersMessagePlaceholderRequest placeholderRequest = placeholderRequests.remove(code);
                    if (placeholderRequest != null) {
                        // When the request asked to send after creation, the message goes out at
                        // once tied to the new placeholder id, and the listener and request ids
                        // are passed on to the send call instead of being answered here.
                        if (placeholderRequest.sendAfterPlaceholderCreation) {
                            // send message
                            if ("text/plain".equals(placeholderRequest.contentType)) {
                                // Only a content type exactly equal to "text/plain" is sent as
                                // text; any other type, null included, is sent as an attachment
                                // from the request's url.
                                PoppersManager.getInstance()
                                        .sendText(placeholderRequest.appDescriptor.id, placeholderRequest.messageBody,
                                                placeholderId,
                                                placeholderRequest.listenerId, placeholderRequest.requestId);
                            } else {
                                PoppersManager.getInstance()
                                        .sendAttachment(placeholderRequest.appDescriptor.id,
                                                placeholderRequest.url,
                                                placeholderRequest.contentType, placeholderId,
                                                placeholderRequest.listenerId, placeholderRequest.requestId);
                            }
                        } else {
                            // notify success
                            JsonObject data = new JsonObject();
                            // The success payload is a JSON object such as {"client_ref":"abc"},
                            // where the value is the placeholder id from the response extras.
                            data.addProperty("client_ref", placeholderId);
                            PoppersResponse poppersResponse = new PoppersResponse(200);
                            poppersResponse.jsonData = data.toString();
                            PoppersManager.getInstance().deliverResponse(placeholderRequest.listenerId,
                                    placeholderRequest.requestId, poppersResponse);
                        }
                    }
                }
            }
        }

    };

    /**
     * Checks only the conversation id, so an empty message body is still sent. Returns the
     * handler's request id after recording it so that the callback will accept its response.
     */
    @Override
    public final int createTextPlaceholder(@NonNull String conversationId, @NonNull String message) {
        ConversationService conversationService = MessagingManager.getMessageDeliveryHandler();
        // Validations
        if (TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversation id cannot be null or empty.");
        }
        AppRequest appRequest = new AppRequest(1028);
        Bundle extras = appRequest.extras;
        extras.putString("conversationid", conversationId);
        extras.putString("msgbody", message);
        int requestId = conversationService.sendRequest(appRequest, true);

        pendingRequestIds.add(requestId);
        return requestId;
    }

    /**
     * Throws IllegalArgumentException when the conversation id, mime type or thumbnail location is
     * empty. The thumbnail location is sent as both the attachment url and the thumbnail url.
     */
    @Override
    public final int createAttachmentPlaceholder(@NonNull String conversationId,
                                                    @NonNull String mimetype, @NonNull String thumbnailLocation) {
        ConversationService conversationService = MessagingManager.getMessageDeliveryHandler();
        // Validations
        // Validate conversation id.
        if (TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversation id cannot be null or empty.");
        }
        // Validate mime type
        if (TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        // Validate thumbnail location
        if (TextUtils.isEmpty(thumbnailLocation)) {
            throw new IllegalArgumentException("Thumbnail url cannot be null or empty.");
        }

        if (TextUtils.isEmpty(thumbnailLocation)) {
            throw new IllegalArgumentException("Url cannot be null or empty.");
        }
        AppRequest appRequest = new AppRequest(1029);

        Bundle extras = appRequest.extras;
        extras.putString("conversationid", conversationId);
        extras.putString("atturl", thumbnailLocation);
        extras.putString("attthumbnailurl", thumbnailLocation);
        extras.putString("mimetype", mimetype);

        int requestId = conversationService.sendRequest(appRequest, true);
        pendingRequestIds.add(requestId);
        return requestId;
    }

    @Nullable
    @Override
    public final String uploadImage(@NonNull Bitmap image) {
        // Delegates to the main activity's upload using the stored context.
        return context == null ? null : MainActivity.uploadImage(context, image);
    }

    @Nullable
    @Override
    public final PlaceholderSource getPlaceholderSource() {
        // Returns null when no current user exists; otherwise builds the source from the user's
        // id, full, first and last names and mobile number.
        PlaceholderSource source = null;
        // Fetch user
        User user = UserService.getCurrentUser();
        if (user != null) {
            String userId = user.id;
            String displayName = user.getFullName();
            String firstName = user.firstName;
            String lastName = user.lastName;
            String email = user.email;
            String phone = user.mobileNumber;
            source = new PlaceholderSource(userId, displayName, firstName, lastName, phone);
        }
        return source;
    }

}
