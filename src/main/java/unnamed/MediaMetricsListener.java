/*
 * Gathers playback statistics and track-change events for an android.media.metrics PlaybackSession
 * and hands each finished report to a background executor through MetricsReportTask. updateWindow
 * and reportTrackChange fill the per-session metricsBuilder and set metricsPending, and
 * finishSession builds and sends a PlaybackMetrics only when both a builder and pending data
 * exist. clearSession ends the current session when its id matches and drops that session's
 * dropped-frame and buffered-duration entries. The SessionManager made in the constructor points
 * back to this listener, and isCurrentSession reads its current id under the manager's lock.
 */
package unnamed;

import android.content.Context;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackSession;
import android.media.metrics.TrackChangeEvent;
import android.os.SystemClock;
import android.util.Pair;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class MediaMetricsListener {

    public final Context appContext;
    public final PlaybackSession playbackSession;
    public final Executor executor;
    public final SessionManager sessionManager;
    /**
     * updateWindow writes to this builder without a null check, so it must be set before
     * updateWindow is called.
     */
    public PlaybackMetrics.Builder metricsBuilder;

    /**
     * Scratch objects that timeline.getPeriod and getWindow overwrite on each updateWindow call;
     * their contents hold only until the next call.
     */
    public final TimelineWindow window;
    public final TimelinePeriod period;
    /**
     * Keyed by session id. A missing entry reads as 0 in finishSession, and clearSession removes
     * entries.
     */
    public final HashMap<String, Long> bufferedDurations;

    public final HashMap<String, Long> droppedFrameCounts;

    /**
     * Taken from elapsedRealtime, so event times passed to reportTrackChange must use the same
     * clock for the offset to make sense.
     */
    public final long startTimeMillis;

    public String sessionId;
    public int playbackType;
    public boolean isInitialized;
    public boolean metricsPending;
    public int pendingState;
    public int pendingReason;
    public int droppedFrames;
    public int rebufferCount;
    public TimelineSnapshot currentTimeline;
    public TrackFormat videoFormat;
    public TrackFormat audioFormat;
    public TrackFormat textFormat;
    public PendingSession videoSession;
    public PendingSession audioSession;
    public PendingSession textSession;
    public int windowIndex;
    public int periodIndex;
    public boolean isPaused;

    public MediaMetricsListener(Context context, PlaybackSession playbackSession) {
        appContext = context.getApplicationContext();
        this.playbackSession = playbackSession;
        executor = TimeUtils.backgroundExecutor();
        window = new TimelineWindow();
        period = new TimelinePeriod();
        bufferedDurations = new HashMap<>();
        droppedFrameCounts = new HashMap<>();
        startTimeMillis = SystemClock.elapsedRealtime();
        windowIndex = 0;
        periodIndex = 0;
        sessionManager = new SessionManager();
        sessionManager.listener = this;
    }

    /**
     * Returns false for a null session, or when the manager has no current id. The session's own
     * id must be non-null, since equals is called on it.
     */
    public final boolean isCurrentSession(PendingSession session) {
        if (session != null) {
            String id = session.sessionId;
            String currentSessionId;
            synchronized (sessionManager) {
                currentSessionId = sessionManager.currentSessionId;
            }
            return id.equals(currentSessionId);
        }
        return false;
    }

    public final void finishSession() {
        // Without a builder, or with nothing recorded since the last finish, nothing is reported,
        // but the per-session fields below are still reset.
        if (metricsBuilder != null && metricsPending) {
            PlaybackMetricsUtil.setPlaybackType(metricsBuilder, playbackType);
            PlaybackMetricsUtil.setDroppedFrames(metricsBuilder, droppedFrames);
            PlaybackMetricsUtil.setRebufferCount(metricsBuilder, rebufferCount);
            Long droppedCount = droppedFrameCounts.get(sessionId);
            long dropped = droppedCount == null ? 0 : droppedCount;
            PlaybackMetricsUtil.setSessionDroppedFrames(metricsBuilder, dropped);
            Long bufferedDuration = bufferedDurations.get(sessionId);
            long duration = bufferedDuration == null ? 0 : bufferedDuration;
            PlaybackMetricsUtil.setBufferedDuration(metricsBuilder, duration);
            // The buffered flag is 1 only for a recorded duration above zero: for example, 1500
            // gives duration 1500 and flag 1, while a missing entry gives 0 and 0.
            PlaybackMetricsUtil.setBuffered(metricsBuilder, bufferedDuration != null && duration > 0 ? 1 : 0);
            PlaybackMetrics metrics = metricsBuilder.build();
            // 20 is the report kind passed to MetricsReportTask; reportTrackChange uses 17.
            executor.execute(new MetricsReportTask(this, metrics, 20));
        }
        metricsBuilder = null;
        sessionId = null;
        playbackType = 0;
        droppedFrames = 0;
        rebufferCount = 0;
        videoFormat = null;
        audioFormat = null;
        textFormat = null;
        metricsPending = false;
    }

    public final void updateWindow(final PlaybackTimeline timeline, final PeriodId mediaPeriodId) {
        // A null period id or a period the timeline does not know leaves the builder and
        // metricsPending unchanged.
        if (mediaPeriodId == null) {
            return;
        }
        // This local index shadows the periodIndex field, which stays untouched.
        int periodIndex = timeline.getIndexOfPeriod(mediaPeriodId.periodUid);
        if (periodIndex == -1) {
            return;
        }
        int type;
        timeline.getPeriod(periodIndex, period, false);
        timeline.getWindow(period.windowIndex, window);
        if (window.mediaItem.drmConfig == null) {
            type = 0;
        } else {
            final DrmConfig drm = window.mediaItem.drmConfig;
            // The scheme index is remapped: 0 becomes 3, 1 becomes 5, 2 becomes 4, and any other
            // index becomes 1, while content with no DRM config reports 0.
            type = PlayerUtil.schemeIndex(drm.scheme, drm.variant);
            if (type == 0) {
                type = 3;
            } else if (type == 1) {
                type = 5;
            } else if (type == 2) {
                type = 4;
            } else {
                type = 1;
            }
        }
        PlaybackMetricsUtil.setDrmType(metricsBuilder, type);
        // The media duration is set only when it is known and the window is final, not dynamic and
        // not live. -9223372036854775807 is Long.MIN_VALUE + 1, which this check treats as an
        // unset duration.
        if (window.durationUs != -9223372036854775807L && !window.isPlaceholder && !window.isDynamic && !window.isLive()) {
            PlaybackMetricsUtil.setMediaDuration(metricsBuilder, PlayerUtil.toMillis(window.durationUs));
        }
        // Non-live windows report duration type 1 and live ones report 2.
        PlaybackMetricsUtil.setDurationType(metricsBuilder, !window.isLive() ? 1 : 2);
        metricsPending = true;
    }

    public final void clearSession(final PlaybackEventTime eventTime, final String targetSessionId) {
        // Events inside an ad period never end the session. The per-session map entries are
        // removed in every case, and targetSessionId must be non-null.
        if ((eventTime.periodId == null || !eventTime.periodId.isAd()) && targetSessionId.equals(sessionId)) {
            finishSession();
        }
        droppedFrameCounts.remove(targetSessionId);
        bufferedDurations.remove(targetSessionId);
    }

    /**
     * trackState 1, 2 and 3 become reasons 2, 3 and 4, and any other value becomes 1. A null
     * format reports the track as switched off.
     */
    public final void reportTrackChange(int type, long eventTime, TrackFormat format, int trackState) {
        TrackChangeEvent.Builder builder = TrackChangeEventUtil.newBuilder(type)
                .setTimeSinceCreatedMillis(eventTime - startTimeMillis);

        if (format != null) {
            TrackChangeEventUtil.setTrackOn(builder);
            int trackChangeReason = 1;
            if (trackState == 1) {
                trackChangeReason = 2;
            } else if (trackState == 2) {
                trackChangeReason = 3;
            } else if (trackState == 3) {
                trackChangeReason = 4;
            }
            TrackChangeEventUtil.setTrackChangeReason(builder, trackChangeReason);
            String containerMimeType = format.containerMimeType;
            if (containerMimeType != null) {
                TrackChangeEventUtil.setContainerMimeType(builder, containerMimeType);
            }
            String sampleMimeType = format.sampleMimeType;
            if (sampleMimeType != null) {
                TrackChangeEventUtil.setSampleMimeType(builder, sampleMimeType);
            }
            String codecs = format.codecs;
            if (codecs != null) {
                TrackChangeEventUtil.setCodecName(builder, codecs);
            }
            int bitrate = format.bitrate;
            // -1 marks an unknown value here and in the checks below, and such fields are left out
            // of the event.
            if (bitrate != -1) {
                TrackChangeEventUtil.setBitrate(builder, bitrate);
            }
            int width = format.width;
            if (width != -1) {
                TrackChangeEventUtil.setWidth(builder, width);
            }
            int height = format.height;
            if (height != -1) {
                TrackChangeEventUtil.setHeight(builder, height);
            }
            int channelCount = format.channelCount;
            if (channelCount != -1) {
                TrackChangeEventUtil.setChannelCount(builder, channelCount);
            }
            int sampleRate = format.sampleRate;
            if (sampleRate != -1) {
                TrackChangeEventExtras.setAudioSampleRate(builder, sampleRate);
            }
            String language = format.language;
            if (language != null) {
                // Language tag is split into language and optional region.
                String[] parts = language.split("-", -1);
                // "en-US" gives language "en" and region "US", "en" gives no region, and
                // "zh-Hant-TW" keeps only "zh" and "Hant". Because the limit is -1, "en-" yields
                // an empty region string, which is still set.
                Pair<String, String> pair = Pair.create(parts[0], parts.length >= 2 ? parts[1] : null);
                TrackChangeEventExtras.setLanguage(builder, pair.first);
                if (pair.second != null) {
                    TrackChangeEventUtil.setLanguageRegion(builder, pair.second);
                }
            }
            float frameRate = format.frameRate;
            if (frameRate != -1.0F) {
                TrackChangeEventUtil.setVideoFrameRate(builder, frameRate);
            }
        } else {

            TrackChangeEventUtil.setTrackOff(builder);
        }
        // Set for both the on and off branches, so a later finishSession will send a report.
        metricsPending = true;
        final TrackChangeEvent trackChangeEvent = builder.build();
        executor.execute(new MetricsReportTask(this, trackChangeEvent, 17));
    }
}
