/*
 * Converts server message JSON into ChatMessage objects. The three public entry points (array,
 * string, object) all funnel into buildMessage and differ only in how parse failures surface: the
 * array form drops bad elements, and the other two return null. buildMessage picks one of three
 * shapes: a system message when "message_type" has a value, an attachment message when
 * "attachment" has one, and plain text otherwise. Every parsed message starts with status
 * RECEIVED. Attachment payloads are chosen from the content type, with buildGenericAttachment as
 * the fallback.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParser extends JsonHelper {

    public final List<ChatMessage> parseMessageArray(JSONArray messages) throws JSONException {
        List<ChatMessage> msgs = new ArrayList<>();
        // A JSONException on an element, including an element that is not an object, only skips
        // that element, so the list can be shorter than the array. Other exception types still
        // propagate to the caller.
        for (int i = 0, l = messages.length(); i < l; i++) {
            try {
                msgs.add(buildMessage(messages.getJSONObject(i)));
            } catch (JSONException ignore) {
            }
        }
        return msgs;
    }

    public final ChatMessage parseMessageString(String message) {
        ChatMessage msg = null;
        // A null or empty string returns null without any parsing.
        if (!TextUtils.isEmpty(message)) {
            try {
                msg = buildMessage(new JSONObject(message));
            } catch (JSONException ignore) {
            }
        }
        return msg;
    }

    public final ChatMessage parseMessageObject(JSONObject message) {
        ChatMessage msg = null;
        try {
            msg = buildMessage(message);
        } catch (JSONException ignore) {
        }
        return msg;
    }

    private ChatMessage buildMessage(JSONObject message) throws JSONException {
        ChatMessage msg;
        String id, convId, clientRefId;
        long created, lastModified;
        id = getNonEmptyString("id", message);
        convId = getNonEmptyString("conversation_id", message);
        // "created_at" is required: a missing or non-numeric value throws, and no message is
        // produced. "modified_at" falls back to it, e.g. created 500 with no modified value gives
        // 500 for both.
        created = message.getLong("created_at");
        lastModified = message.optLong("modified_at", created);
        clientRefId = optString("client_ref", message, false);
        // Always RECEIVED here; MessageRequest overwrites it for messages echoed back after
        // sending.
        MessageStatus status = MessageStatus.RECEIVED;

        if (hasValue(message, "message_type")) {
            msg = ChatMessage.createSystem(id, 0, convId, created, lastModified, null, status, optString("message_type", message, false), getString("body", message, true));
        } else {
            if (hasValue(message, "attachment")) {
                String senderId;
                senderId = getString("sender_id", message, false);
                String senderDisplayName = optString("sender_display_name", message, false);
                JSONObject attachment = message.getJSONObject("attachment");
                String contentType = optString("content_type", attachment, false);
                ParameterString attachmentType = new ParameterString(TextUtils.isEmpty(contentType) ? null : contentType);
                MessageAttachment attachmentPayload;

                String type = attachmentType.lookup("type");
                // With no content type, the generic attachment gets a null type instead of the
                // parsed one.
                if (TextUtils.isEmpty(contentType)) {
                    attachmentPayload = buildGenericAttachment(attachment, null);
                } else if (!TextUtils.isEmpty(type)) {
                    // A "type" value that parseAttachmentType does not recognise becomes a generic
                    // attachment, as does any enum value not listed below.
                    PayloadType attachmentTypeEnum = MessageAttachment.parseAttachmentType(type);
                    if (attachmentTypeEnum == null) {
                        attachmentPayload = buildGenericAttachment(attachment, attachmentType);
                    } else {
                        switch (attachmentTypeEnum) {
                            case CALL:
                                attachmentPayload = MessageAttachment.createCall(attachmentType, getString("url", attachment, false));
                                break;
                            case CONTACT:
                                attachmentPayload = MessageAttachment.createContact(attachmentType, getString("url", attachment, false));
                                break;
                            case STICKER:
                                attachmentPayload = MessageAttachment.createSticker(optString("caption", attachment, false), attachmentType, getString("url", attachment, false), optString("thumbnail_url", attachment, false), null);
                                break;
                            case POPPER:
                                // Unlike the other cases, the popper payload requires a non-empty
                                // "app_descr" and takes no url.
                                String ap_desc=JsonHelper.getNonEmptyString("app_descr", attachment);
                                attachmentPayload = MessageAttachment.createPopper(attachmentType, null, null, ap_desc);
                                break;
                            default:
                                attachmentPayload = buildGenericAttachment(attachment, attachmentType);
                                break;
                        }
                    }
                } else if (!TextUtils.isEmpty(type = attachmentType.lookup("source"))) {
                    // Reached only when the "type" lookup was empty; the condition above reuses
                    // the variable type for the "source" value. An unrecognised source is recorded
                    // as VideoSource.UNKNOWN rather than failing.
                    VideoSource source = MessageAttachment.parseReference(type);
                    if (source == null) source = VideoSource.UNKNOWN;
                    attachmentPayload = MessageAttachment.createReference(optString("caption", attachment, false),
                            attachmentType, getString("url", attachment, false), optString("thumbnail_url", attachment, false), source);
                } else if ("x-idtm/place".equals(attachmentType.getFirstKey())) {
                    // Chosen when the content type's first key equals the literal above. The
                    // attachment "url" is passed in two argument positions.
                    attachmentPayload = MessageAttachment.createPlace(attachmentType, getString("url", attachment, false), optString("thumbnail_url", attachment, false), getString("url", attachment, false));
                } else
                    attachmentPayload = buildGenericAttachment(attachment, attachmentType);

                // Only CALL payloads become control messages, whose caption is the trimmed "body",
                // or null when it is missing or JSON null. Every other payload, generic ones
                // included, becomes an attachment message with no caption.
                switch (attachmentPayload.type) {
                    case CALL:
                        String caption = message.has("body") && !message.isNull("body") ? message.getString("body").trim() : null;
                        msg = ChatMessage.createControl(id, 0, convId, senderId, senderDisplayName, created, lastModified, null, status, caption, attachmentPayload);
                        break;
                    default:
                        msg = ChatMessage.createAttachment(id, 0, convId, senderId, senderDisplayName, created, lastModified, null, status, attachmentPayload, null);
                }
            } else {
                String senderId = getString("sender_id", message, false);
                String senderDisplayName = optString("sender_display_name", message, false);
                String body = optString("body", message, true);
                msg = ChatMessage.createText(id, 0, convId, senderId, senderDisplayName, created, lastModified, null, status, body);
            }
        }
        // Set after construction so that all three shapes carry the optional "client_ref" value.
        msg.clientRefId = clientRefId;
        return msg;
    }

    /**
     * Both url and thumbnail are optional here, so a generic attachment can be built from an
     * attachment object that has neither.
     */
    private static MessageAttachment buildGenericAttachment(JSONObject jsonAttachment, ParameterString type) throws JSONException {
        return MessageAttachment.createRaw(type, optString("url", jsonAttachment, false), optString("thumbnail_url", jsonAttachment, false));
    }
}
