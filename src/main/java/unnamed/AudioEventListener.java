/* Audio events on the app thread. SurfaceBridge implements it; this forwards to its player's listeners. */
package unnamed;

public interface AudioEventListener {
    default void onAudioSessionIdChanged(int audioSessionId) {
        for (PlayerListener l : ((SurfaceBridge) this).player.listeners) l.onAudioSessionIdChanged(audioSessionId);
    }
}
