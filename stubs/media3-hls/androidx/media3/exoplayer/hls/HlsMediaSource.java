/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls, not served here): only
 * HlsMediaSource.Factory, which DefaultMediaSourceFactory loads by name for .m3u8 addresses, with
 * the constructor and the MediaSource.Factory members it calls. The source reads the playlist on a
 * Loader thread (for a master playlist, then its first variant's playlist) and plays the segments
 * in order as one window: a ConcatenatingMediaSource2 of progressive sources read by the served
 * extractors (TS, AAC, MP4, ...), each segment's #EXTINF length standing in until it is read.
 * Not done: encryption (#EXT-X-KEY), init sections (#EXT-X-MAP), live reloads, variant switching.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.exoplayer.upstream.ParsingLoadable;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource extends CompositeMediaSource<Void>
        implements Loader.Callback<ParsingLoadable<HlsMediaSource.Playlist>> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ProgressiveMediaSource.Factory segmentFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.segmentFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory());
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            segmentFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            segmentFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, segmentFactory);
        }
    }

    /** A media playlist's segments with their #EXTINF lengths, or a master playlist's first variant. */
    static final class Playlist {
        @Nullable Uri variant;
        final List<Uri> segments = new ArrayList<>();
        final List<Long> durationsMs = new ArrayList<>();
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final ProgressiveMediaSource.Factory segmentFactory;
    @Nullable private Loader loader;
    @Nullable private MediaSource segments;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ProgressiveMediaSource.Factory segmentFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.segmentFactory = segmentFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        loader = new Loader("HlsMediaSource");
        loadPlaylist(mediaItem.localConfiguration.uri);
    }

    private void loadPlaylist(Uri uri) {
        loader.startLoading(new ParsingLoadable<>(dataSourceFactory.createDataSource(), uri, C.DATA_TYPE_MANIFEST, HlsMediaSource::parse), this, 0);
    }

    @Override
    public void onLoadCompleted(ParsingLoadable<Playlist> loadable, long elapsedRealtimeMs, long loadDurationMs) {
        Playlist playlist = loadable.getResult();
        if (playlist.variant != null) {
            loadPlaylist(playlist.variant);
            return;
        }
        ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem);
        for (int i = 0; i < playlist.segments.size(); i++) {
            builder.add(segmentFactory.createMediaSource(MediaItem.fromUri(playlist.segments.get(i))), playlist.durationsMs.get(i));
        }
        segments = builder.build();
        prepareChildSource(null, segments);
    }

    @Override
    public void onLoadCanceled(ParsingLoadable<Playlist> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ParsingLoadable<Playlist> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        // Kept by the loader and thrown to the player from maybeThrowSourceInfoRefreshError.
        return Loader.DONT_RETRY_FATAL;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        super.maybeThrowSourceInfoRefreshError();
        if (loader != null) {
            loader.maybeThrowError();
        }
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return segments.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        segments.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        if (loader != null) {
            loader.release();
            loader = null;
        }
        segments = null;
    }

    /** Reads a playlist; segment and variant addresses are resolved against the playlist's own. */
    private static Playlist parse(Uri uri, InputStream in) throws IOException {
        Playlist playlist = new Playlist();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean variantNext = false;
        long durationMs = C.TIME_UNSET;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                variantNext = true;
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                durationMs = Math.round(Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim()) * 1000);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Uri resolved = UriUtil.resolveToUri(uri.toString(), line);
                if (variantNext) {
                    playlist.variant = resolved;
                    return playlist;
                }
                playlist.segments.add(resolved);
                playlist.durationsMs.add(durationMs);
                durationMs = C.TIME_UNSET;
            }
        }
        if (playlist.segments.isEmpty()) {
            throw ParserException.createForMalformedManifest("no segments or variants in " + uri, null);
        }
        return playlist;
    }
}
