/*
 * Defines what the hosting activity must provide; ConvSettingsFragment casts its activity to this
 * type in onAttach.
 */
package unnamed;

public interface ConvSettingsHost {
    void setConversationId(String conversationId);
    String getConversationId();
    String getRemoteId();
    String getLocalUserId();
    void setHeaderTitle(String topic);
    boolean isTablet();
}
