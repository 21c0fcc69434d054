/*
 * The metrics session a track change was seen in; reported only while that one is current.
 */
package unnamed;

public final class PendingSession {
    public final String sessionId;

    public PendingSession(String sessionId) {
        this.sessionId = sessionId;
    }
}
