/*
 * Callback interface for player changes, with one method per kind of change: playback and loading
 * state, timeline and media items, tracks and selection, errors, audio and video properties,
 * surface size, cues and metadata.
 */
package unnamed;

public interface PlayerListener {

    void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason);

    void onAudioSessionIdChanged(int audioSessionId);

    void onAudioAttributesChanged(AudioSettings audioAttributes);

    void onRepeatModeChanged(int repeatMode);

    void onVideoSizeChanged(VideoSize videoSize);

    void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

    void onDeviceInfoChanged(DeviceInfo deviceInfo);

    void onDeviceVolumeChanged(int volume, boolean muted);

    void onPlaybackStateChanged(int state);

    void onLoadingChanged(boolean isLoading);

    /**
     * Timeline updates and onMediaMetadataChanged both carry a TimelineSnapshot.
     */
    void onTimelineChanged(TimelineSnapshot timeline);

    void onTracksChanged(TrackGroups trackGroups);

    void onPlayerError(PlayerError playerError);

    void onTrackSelectionParametersChanged(TrackSelectionParams parameters);

    void onMediaItemTransition(PlaylistItem mediaItem, int reason);

    void onIsPlayingChanged(boolean isPlaying);

    /**
     * The reason comes before the flag here, unlike most other methods, where the value comes
     * first.
     */
    void onPlayWhenReadyChanged(int reason, boolean playWhenReady);

    void onRenderedFirstFrame();

    /**
     * Both the position before the jump and the position after it are passed, together with the
     * reason.
     */
    void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition);

    void onPlaybackParametersChanged(PlaybackSettings playbackParameters);

    void onSurfaceSizeChanged(int width, int height);

    void onCues(SubtitleCues cues);

    void onMediaMetadataChanged(TimelineSnapshot mediaMetadata);

    void onMetadata(TimedMetadata metadata);
}
