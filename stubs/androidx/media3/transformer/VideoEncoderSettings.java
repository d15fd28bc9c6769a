// Stand-in for Media3, which no reachable registry serves: requested video encoder settings.
package androidx.media3.transformer;

import androidx.media3.common.Format;

public final class VideoEncoderSettings {
    public final int bitrate;

    private VideoEncoderSettings(int bitrate) { this.bitrate = bitrate; }

    public static final class Builder {
        private int bitrate = Format.NO_VALUE;

        public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }
        public VideoEncoderSettings build() { return new VideoEncoderSettings(bitrate); }
    }
}
