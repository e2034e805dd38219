/*
 * Holds a user id and bearer token; every request method shown refuses to send when hasBearerToken
 * is false.
 */
package unnamed;

public final class Session {
    public String bearerToken;
    public String userId;

    public Session(String userId, String bearerToken) {
        this.userId = userId;
        this.bearerToken = bearerToken;
    }

    public final boolean hasBearerToken() {
        return bearerToken != null && bearerToken.length() > 0;
    }
}
