/* Told, on the handler given with the release, that an AudioTrack is released. */
package unnamed;

public interface ReleaseListener {
    void onAudioTrackReleased();
}
