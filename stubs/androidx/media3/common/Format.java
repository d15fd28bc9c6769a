// Stand-in for Media3, which no reachable registry serves: a track's format.
package androidx.media3.common;

/**
 * This stub keeps only the sample MIME type and the bitrate; Media3's Format also carries width,
 * height, frame rate and more.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int bitrate;

    private Format(Builder b) {
        sampleMimeType = b.sampleMimeType;
        bitrate = b.averageBitrate;
    }

    public Builder buildUpon() { return new Builder().setSampleMimeType(sampleMimeType).setAverageBitrate(bitrate); }

    public static final class Builder {
        private String sampleMimeType;
        private int averageBitrate = NO_VALUE;

        public Builder setSampleMimeType(String mimeType) { sampleMimeType = mimeType; return this; }
        public Builder setAverageBitrate(int bitrate) { averageBitrate = bitrate; return this; }
        public Format build() { return new Format(this); }
    }
}
