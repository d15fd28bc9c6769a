// Stand-in for Media3, which no reachable registry serves: makes codecs that keep the format they
// were made for, video ones at the requested bitrate.
package androidx.media3.transformer;

import android.content.Context;

import androidx.media3.common.Format;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private final VideoEncoderSettings videoSettings;

    private DefaultEncoderFactory(VideoEncoderSettings videoSettings) { this.videoSettings = videoSettings; }

    @Override public Codec createForAudioEncoding(Format format) { return () -> format; }

    @Override public Codec createForVideoEncoding(Format format) {
        Format f = videoSettings == null || videoSettings.bitrate == Format.NO_VALUE ? format
                : format.buildUpon().setAverageBitrate(videoSettings.bitrate).build();
        return () -> f;
    }

    public static final class Builder {
        private VideoEncoderSettings videoSettings;

        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings s) { videoSettings = s; return this; }
        public Builder setEnableFallback(boolean enable) { return this; }
        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(videoSettings); }
    }
}
