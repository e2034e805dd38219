package unnamed;

/**
 * The user on whose behalf placeholders are created: who a dropped Poppers item comes from.
 */
public final class PlaceholderSource {
    public final String userId;
    public final String displayName;
    public final String firstName;
    public final String lastName;
    public final String phone;

    public PlaceholderSource(String userId, String displayName, String firstName, String lastName, String phone) {
        this.userId = userId;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
    }

    @Override
    public final String toString() {
        return "PlaceholderSource[userId=" + userId + ", displayName=" + displayName + ", phone=" + phone + "]";
    }
}
