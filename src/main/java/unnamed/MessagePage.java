/*
 * Pairs an index set at construction with a list of chat messages.
 */
package unnamed;

import com.obnezo.sdk.data.ChatMessage;

import java.util.List;

final class MessagePage
{

    int index;
    List<ChatMessage> messages;

    MessagePage(int i)
    {
        index = i;
    }
}
