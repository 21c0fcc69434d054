/* What stopped playback: the message of its cause. */
package unnamed;

public final class PlayerError {
    public final String message;

    public PlayerError(String message) {
        this.message = message;
    }
}
