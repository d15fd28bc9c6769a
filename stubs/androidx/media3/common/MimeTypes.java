// Stand-in for Media3, which no reachable registry serves: the MIME types MediaCompress names.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {}
}
