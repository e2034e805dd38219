package com.obnezo.sdk.data;

import java.util.EnumSet;
import java.util.Set;

import unnamed.ParameterString;
import unnamed.PayloadType;
import unnamed.ProcessingResult;
import unnamed.VideoSource;

/**
 * Data model for description of attached media resource.
 */
public class MessageAttachment {

    /**
     * An attachment can be one of following types:
     * - reference
     * - place
     * - generic data
     * - sticker
     * - contact
     * - call
     * - raw
     * - popper
     */
    public PayloadType type;

    /**
     * Optional caption or description of the attached resource
     */
    public String caption;

    /**
     * MIME type of referenced resource
     */
    public ParameterString contentType;

    /**
     * Location of primary resource
     */
    public String url;

    /**
     * Location of thumbnail
     */
    public String thumbnailUrl;

    /**
     * For data attachments - resource size, -1 when unknown.
     */
    public int size;

    /**
     * Optional source of the referenced media resource
     */
    public VideoSource reference;

    /**
     * Optional value, used by place, sticker and popper attachments.
     */
    public String data0;

    /**
     * Current preprocessing state of attachment data.
     */
    public ProcessingResult preprocessorState;

    /**
     * Every factory starts here. preprocessorState starts as NONE and contentType wraps null, so
     * contentType is non-null unless a factory overwrites it with a null argument.
     */
    private MessageAttachment(PayloadType type) {
        this.preprocessorState = ProcessingResult.NONE;
        this.type = type;
        this.contentType = new ParameterString(null);
    }

    /**
     * Create instance of a reference attachment model
     *
     * @param contentType resource MIME type
     * @param resourceUrl resource URL
     * @return Reference attachment
     */
    public static final MessageAttachment createReference(String caption, ParameterString contentType, String resourceUrl, String thumbnailUrl, VideoSource reference) {
        MessageAttachment entity = new MessageAttachment(PayloadType.REFERENCE);
        entity.caption = caption;
        entity.contentType = contentType;
        entity.url = resourceUrl;
        entity.thumbnailUrl = thumbnailUrl;
        entity.reference = reference;
        return entity;
    }

    /**
     * Create instance of a place attachment model
     *
     * @param contentType place photo MIME type
     * @param resourceUrl URL of a place photo
     * @param iconUrl URL of place icon
     * @param json serialized place object
     * @return Reference to attached place info
     */
    public static final MessageAttachment createPlace(ParameterString contentType, String resourceUrl, String iconUrl, String json) {
        MessageAttachment entity = new MessageAttachment(PayloadType.PLACE);
        entity.url = resourceUrl;
        entity.thumbnailUrl = iconUrl;
        entity.contentType = contentType;
        // The place JSON goes into data0, and the icon URL is stored as the thumbnail.
        entity.data0 = json;
        return entity;
    }

    /**
     * Create data attachment placeholder when only mime type and url are known.
     *
     * @param contentType attachment MIME type
     * @param url Original attachment reference
     * @param busy Indicates if pending with scheduled attachment processing
     * @return DATA attachment placeholder
     */
    public static final MessageAttachment createDataAttachment(String contentType, String url, boolean busy) {
        // A size of -1 marks the size as unknown. Caption and thumbnail stay null until processing
        // fills them.
        ProcessingResult state = (busy) ? ProcessingResult.BUSY : ProcessingResult.NONE;
        return createData(null, new ParameterString(contentType), url, null, -1, state);
    }

    /**
     * Create instance of a generic data attachment model
     *
     * @param contentType data MIME type
     * @param url attachment URL
     * @return Reference to data attachment
     */
    public static final MessageAttachment createData(String caption, ParameterString contentType, String url, String thumbnail, int size, ProcessingResult state) {
        MessageAttachment entity = new MessageAttachment(PayloadType.DATA);
        entity.caption = caption;
        entity.contentType = contentType;
        // The data0 field stays null for DATA attachments.
        entity.url = url;
        entity.thumbnailUrl = thumbnail;
        entity.size = size;
        entity.preprocessorState = state; 
        return entity;
    }

    /**
     * Create instance of a sticker
     *
     * @param url URL of a sticker
     * @return Reference to sticker object
     */
    public static final MessageAttachment createSticker(String caption, ParameterString contentType, String url, String thumbnail, String json) {
        MessageAttachment entity = new MessageAttachment(PayloadType.STICKER);
        entity.caption = caption;
        entity.contentType = contentType;
        // The sticker URL goes into url and its JSON into data0.
        entity.url = url;
        entity.thumbnailUrl = thumbnail;
        entity.data0 = json;
        return entity;
    }

    /**
     * Create instance of a contact attachment model
     *
     * @param contentType data MIME type
     * @param url attachment URL
     * @return Reference to contact attachment
     */
    public static final MessageAttachment createContact(ParameterString contentType, String url) {
        MessageAttachment entity = new MessageAttachment(PayloadType.CONTACT);
        entity.contentType = contentType;
        entity.url = url;
        return entity;
    }

    /**
     * Create instance of a call history attachment model
     *
     * @param contentType data MIME type
     * @param url attachment URL
     * @return Reference to call history entry
     */
    public static final MessageAttachment createCall(ParameterString contentType, String url) {
        MessageAttachment entity = new MessageAttachment(PayloadType.CALL);
        entity.contentType = contentType;
        entity.url = url;
        return entity;
    }

    /**
     * Create instance of a raw attachment model
     *
     * @param contentType data MIME type, kept as empty when null
     * @param url attachment URL
     * @param thumbnailUrl stored as thumbnail URL
     * @return Reference to raw attachment
     */
    public static final MessageAttachment createRaw(ParameterString contentType, String url, String thumbnailUrl) {
        MessageAttachment entity = new MessageAttachment(PayloadType.RAW);
        // A null contentType keeps the constructor's empty ParameterString. The other factories
        // store whatever they are given.
        if (contentType != null) {
            entity.contentType = contentType;
        }
        entity.url = url;
        entity.thumbnailUrl = thumbnailUrl;
        return entity;
    }

    /**
     * Create instance of a popper attachment model
     *
     * @return Reference to popper attachment
     */
    public static final MessageAttachment createPopper(ParameterString contentType, String url, String thumbnailUrl, String data0) {
        MessageAttachment entity = new MessageAttachment(PayloadType.POPPER);
        entity.contentType = contentType;
        entity.url = url;
        entity.thumbnailUrl = thumbnailUrl;
        entity.data0 = data0;
        return entity;
    }

    /**
     * Create a new attachment entity from provided content type. If
     * the given content type corresponds to a popper, a popper attachment
     * is created, otherwise a data attachment is created.
     *
     * @param contentType Attachment content type. Should not be null
     *
     * @return A new Attachment entity
     */
    public static final MessageAttachment createFromContentType(ParameterString contentType, String url, String thumbnailUrl) {
        MessageAttachment entity;
        // A popper is created only when the first key is "x-idtm/json" and its "type" parameter
        // equals the popper wire value. Any other JSON type becomes DATA. getFirstKey is called
        // directly, so contentType must be non-null.
        if (("x-idtm/json".equals(contentType.getFirstKey()) && PayloadType.POPPER.getValue().equals(contentType.lookup("type")))) {
            entity = new MessageAttachment(PayloadType.POPPER);

        } else {
            entity = new MessageAttachment(PayloadType.DATA);
        }
        entity.contentType = contentType;
        entity.url = url;
        entity.thumbnailUrl = thumbnailUrl;
        return entity;
    }

    /**
     * Translate wire value to message attachment type
     *
     * @param type String value of attachment type
     *
     * @return Message attachment type or null
     */
    public static final PayloadType parseAttachmentType(String type) {
        PayloadType result = null;

        // This is a linear search over all enum values. Input that matches no wire value gives
        // null, and the caller must handle that.
        Set<PayloadType> types = EnumSet.allOf(PayloadType.class);
        for (PayloadType item : types) {
            if (item.getValue().equals(type)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Iterative element access
     *
     * @param index Element index, 1 to 3 return data0
     * @return      Requested element or null
     */
    public final String getData(int index) {
        switch (index) {
            case 1: return data0;
            case 2: return data0;
            case 3: return data0;
            default: return null;
        }
    }

    /**
     * Translate wire value to reference source
     *
     * @param value String value of reference source
     * @return Reference source or null
     */
    public static final VideoSource parseReference(String value) {
        VideoSource result = null;

        // As with parseAttachmentType, input that matches no wire value returns null rather than a
        // default.
        Set<VideoSource> types = EnumSet.allOf(VideoSource.class);
        for (VideoSource item : types) {
            if (item.getValue().equals(value)) {
                result = item;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MessageAttachment")
        .append("[type=").append(type)
        .append(", caption=").append(caption)
        .append(", contentType=").append(contentType)
        .append(", url=").append(url)
        .append(", thumbnailUrl=").append(thumbnailUrl)
        .append(", size=").append(size);

        // The reference is left out of the output entirely when it is null.
        if (reference != null) {
            sb.append(", reference=").append(reference);
        }

        sb.append(", data0=").append(data0)
        .append(", data1=").append((String) null)
        .append(", preprocessorState=").append(preprocessorState.toString())
        .append("]");

        return sb.toString();
    }
}
