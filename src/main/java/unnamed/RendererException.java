/* A renderer failure found between playback steps, thrown by the next step. */
package unnamed;

public final class RendererException extends Exception {
    public RendererException(Throwable cause) {
        super(cause);
    }
}
