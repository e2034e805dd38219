package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The messaging store keeps conversations and messages as the service's handlers write them and gives
 * them back as the chat screens read them; MessageParser reads the server's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private static final List<MessageKind> SHOWN = Arrays.asList(MessageKind.TEXT, MessageKind.SYSTEM, MessageKind.ATTACHMENT);
    private StorageDatabase store;

    @Before
    public void openStore() {
        store = new StorageDatabase(RuntimeEnvironment.getApplication());
        store.open(); // as the service does first
        store.saveUser(new User("ann", "Ann", "Lee", null, "+16505550101", "US", "en"));
    }

    /** A conversation as ConversationApiClient reads it from the server. */
    private static Conversation fromServer(long modified, int unread) {
        Conversation conversation = new Conversation("c1", "Team", "bob", 1000, modified, null, null, true, null);
        conversation.setUnread(unread, SyncState.SYNCED);
        conversation.setMuted(false, SyncState.SYNCED);
        conversation.addMember("ann");
        conversation.addMember("bob");
        return conversation;
    }

    private List<ChatMessage> page() {
        return store.getMessagesPage("c1", null, -1L, 25, SHOWN);
    }

    @Test
    public void aPendingMessageIsReplacedByTheServersCopyOrMarkedFailed() {
        store.saveConversation(fromServer(2000, 0));
        long now = System.currentTimeMillis();
        // as AppRequestHandler queues a typed text
        store.saveMessage(ChatMessage.createText("tmp1", 0, "c1", "ann", null, now, now, null, MessageStatus.PENDING, "Hello"));
        store.saveMessage(ChatMessage.createText("tmp2", 0, "c1", "ann", null, now + 1, now + 1, null, MessageStatus.PENDING, "Bye"));
        assertEquals(2, store.queryMessages(MessageStatus.PENDING, Arrays.asList(MessageKind.TEXT)).size());

        // as ChatMessageHandler stores the server's answer to the first and gives up on the second
        ChatMessage sent = new MessageParser().parseMessageString("{\"id\":\"m1\",\"conversation_id\":\"c1\",\"created_at\":"
                + (now + 5) + ",\"client_ref\":\"tmp1\",\"sender_id\":\"ann\",\"body\":\"Hello\"}");
        sent.status = MessageStatus.SENT;
        store.replaceMessage("tmp1", false, sent);
        store.updateMessageStatus("c1", "tmp2", MessageStatus.FAILED);

        List<ChatMessage> shown = page();
        assertEquals(2, shown.size());
        assertEquals("m1 Hello SENT", shown.get(0).id + " " + shown.get(0).body + " " + shown.get(0).status);
        assertEquals("tmp2 Bye FAILED", shown.get(1).id + " " + shown.get(1).body + " " + shown.get(1).status);
        assertTrue(store.queryMessages(MessageStatus.PENDING, Arrays.asList(MessageKind.TEXT)).isEmpty());
    }

    @Test
    public void theUnreadCountIsTheServersUnlessTheChatWasReadSinceAndReadUpToIsKept() {
        store.saveConversation(fromServer(2000, 2));
        assertEquals(2, store.getConversation("c1", false).nrUnread);
        // the chat read here: the count set locally, waiting for the server
        store.updateUnreadCount("c1", 0, SyncState.PENDING, 2000);
        assertEquals(0, store.getConversation("c1", false).nrUnread);
        // a sync of the same server state leaves the local count, a newer one replaces it
        store.saveConversation(fromServer(2000, 2));
        assertEquals(0, store.getConversation("c1", false).nrUnread);
        store.saveConversation(fromServer(3000, 3));
        assertEquals(3, store.getConversation("c1", false).nrUnread);

        store.markRead("c1", "bob", 2500);
        assertEquals(2500, store.getConversation("c1", true).getReadTime("bob"));
        store.deleteConversation("c1"); // as leaving does
        assertNull(store.getConversation("c1", false));
    }

    @Test
    public void theParserReadsServerMessagesByTheirKind() {
        MessageParser parser = new MessageParser();
        ChatMessage sticker = parser.parseMessageString("{\"id\":\"m2\",\"conversation_id\":\"c1\",\"created_at\":5,\"sender_id\":\"bob\","
                + "\"sender_display_name\":\"Bob Ray\",\"client_ref\":\"r2\",\"attachment\":{\"url\":\"https://u.example/s.png\","
                + "\"content_type\":\"image/png;type=sticker\"}}");
        assertEquals(MessageKind.ATTACHMENT, sticker.type);
        assertEquals(PayloadType.STICKER, sticker.attachment.type);
        assertEquals("https://u.example/s.png", sticker.attachment.url);
        assertEquals("bob Bob Ray r2 5 5 RECEIVED", sticker.senderId + " " + sticker.senderName + " " + sticker.clientRefId
                + " " + sticker.createdOn + " " + sticker.modifiedOn + " " + sticker.status);

        ChatMessage video = parser.parseMessageString("{\"id\":\"m3\",\"conversation_id\":\"c1\",\"created_at\":6,\"sender_id\":\"bob\","
                + "\"attachment\":{\"url\":\"abc\",\"content_type\":\"video/x;source=youtube;reference=true\",\"thumbnail_url\":\"t\"}}");
        assertEquals(PayloadType.REFERENCE + " " + VideoSource.YOUTUBE + " t", video.attachment.type + " " + video.attachment.reference
                + " " + video.attachment.thumbnailUrl);
        ChatMessage place = parser.parseMessageString("{\"id\":\"m4\",\"conversation_id\":\"c1\",\"created_at\":7,\"sender_id\":\"bob\","
                + "\"attachment\":{\"url\":\"geo:1,2\",\"content_type\":\"x-idtm/place\"}}");
        assertEquals(PayloadType.PLACE, place.attachment.type);
        ChatMessage system = parser.parseMessageString("{\"id\":\"m5\",\"conversation_id\":\"c1\",\"created_at\":8,"
                + "\"message_type\":\"conversationjoin\",\"body\":\"Carol joined\"}");
        assertEquals(MessageKind.SYSTEM + " conversationjoin", system.type + " " + system.systemType);
        // without the time it was made, a message is not read
        assertNull(parser.parseMessageString("{\"id\":\"m6\",\"conversation_id\":\"c1\",\"body\":\"x\"}"));
    }

    @Test
    public void anAttachmentWithAnEmptyContentTypeIsReadAsARawAttachment() {
        ChatMessage file = new MessageParser().parseMessageString("{\"id\":\"m7\",\"conversation_id\":\"c1\",\"created_at\":9,"
                + "\"sender_id\":\"bob\",\"attachment\":{\"url\":\"https://u.example/f\",\"content_type\":\"\"}}");
        assertEquals(MessageKind.ATTACHMENT, file.type);
        assertEquals(PayloadType.RAW + " https://u.example/f", file.attachment.type + " " + file.attachment.url);
    }
}
