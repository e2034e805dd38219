package com.obnezo.sdk.data;

import java.util.EnumSet;

import unnamed.MessageKind;
import unnamed.MessageStatus;

/**
 * Chat message object.
 */
public class ChatMessage {
    /**
     * Message specific
     */
    public MessageKind type;
    public String id;
    public String clientRefId;
    public int sequenceNr;
    public String conversationId;
    public long createdOn;
    public long modifiedOn;
    public String sound;

    public String body;
    public MessageAttachment attachment;
    public String systemType;

    public String taskId;

    /**
     * Delivery specific.
     */
    public MessageStatus status;
    public String senderId;
    public String senderName;

    /**
     * Sets only the shared fields. The factories fill in the kind-specific ones.
     */
    private ChatMessage(MessageKind type, String id, int sequenceNr, String conversationId,
                        String senderId, String senderName,
                        long createdOn, long modifiedOn, String sound, MessageStatus status) {
        this.type = type;
        this.id = id;
        this.sequenceNr = sequenceNr;
        this.conversationId = conversationId;

        this.senderId = senderId;
        this.senderName = senderName;

        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.sound = sound;
        this.status = status;
    }

    /**
     * Text messages carry only a body. Attachment, systemType and taskId stay null.
     */
    public static final ChatMessage createText(String id, int sequenceNr, String conversationId,
                                               String senderId, String senderName,
                                               long createdOn, long modifiedOn, String sound,
                                               MessageStatus status, String body) {
        ChatMessage msg = new ChatMessage(MessageKind.TEXT, id, sequenceNr,
                conversationId, senderId, senderName,
                createdOn, modifiedOn, sound, status);
        msg.body = body;
        return msg;
    }

    public static final ChatMessage createSystem(String id, int sequenceNr, String conversationId,
                                                 long createdOn, long modifiedOn, String sound,
                                                 MessageStatus status, String systemType, String body) {
        // System messages never carry a sender, so senderId and senderName stay null.
        ChatMessage msg = new ChatMessage(MessageKind.SYSTEM, id, sequenceNr,
                conversationId, null, null,
                createdOn, modifiedOn, sound, status);
        msg.systemType = systemType;
        msg.body = body;
        return msg;
    }

    public static final ChatMessage createAttachment(String id, int sequenceNr, String conversationId,
                                                     String senderId, String senderName,
                                                     long createdOn, long modifiedOn, String sound,
                                                     MessageStatus status, MessageAttachment attachment, String taskId) {
        ChatMessage msg = new ChatMessage(MessageKind.ATTACHMENT, id, sequenceNr,
                conversationId, senderId, senderName,
                createdOn, modifiedOn, sound, status);
        msg.attachment = attachment;
        msg.taskId = taskId;
        return msg;
    }

    /**
     * Control messages may carry both a body and an attachment.
     */
    public static final ChatMessage createControl(String id, int sequenceNr, String conversationId,
                                                  String senderId, String senderName,
                                                  long createdOn, long modifiedOn, String sound,
                                                  MessageStatus status, String body, MessageAttachment attachment) {
        ChatMessage msg = new ChatMessage(MessageKind.CONTROL, id, sequenceNr,
                conversationId, senderId, senderName,
                createdOn, modifiedOn, sound, status);
        msg.body = body;
        msg.attachment = attachment;
        return msg;
    }

    /**
     * Linear scan over all constants. Returns null when no constant's value matches.
     */
    public static final MessageStatus statusFromValue(String value) {
        EnumSet<MessageStatus> values = EnumSet.allOf(MessageStatus.class);
        for (MessageStatus v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Same lookup for message kinds. Returns null when nothing matches.
     */
    public static final MessageKind typeFromValue(String value) {
        EnumSet<MessageKind> values = EnumSet.allOf(MessageKind.class);
        for (MessageKind v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    public final boolean isAttachment() {
        return type == MessageKind.ATTACHMENT;
    }

    public final boolean isSystem() {
        return type == MessageKind.SYSTEM;
    }

    /**
     * Two null sender ids count as the same sender, for example between two system messages.
     */
    public final boolean isSameSender(ChatMessage other) {
        return (senderId == null && other.senderId == null) || (senderId != null && senderId.equals(other.senderId));
    }

    /**
     * Identity rests on id alone. Both this message's id and the other's must be non-null, and
     * hashCode relies on the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ChatMessage) {
            ChatMessage other = (ChatMessage) o;
            return other.id.equals(this.id);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * status must be non-null here, because its value is read.
     */
    @Override
    public String toString() {
        return "Message[id=" + id + ", clientRefId=" + clientRefId +
                ", sequenceNr=" + sequenceNr + ", type=" + type +
                ", conversationId=" + conversationId + ", createdOn=" + createdOn +
                ", modifiedOn=" + modifiedOn + ", sound=" + sound +
                ", body=" + body + ", systemType=" + systemType +
                ", status=" + status.getValue() + ", senderId=" + senderId +
                ", senderName=" + senderName + ", attachment=" + attachment +
                ", taskId=" + taskId + "]";

    }
}
