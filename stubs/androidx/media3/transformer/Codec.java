// Stand-in for Media3, which no reachable registry serves: an encoder and its factory.
package androidx.media3.transformer;

import androidx.media3.common.Format;

public interface Codec {
    /** The format the codec was made for. */
    Format getConfigurationFormat();

    interface EncoderFactory {
        Codec createForAudioEncoding(Format format) throws ExportException;
        Codec createForVideoEncoding(Format format) throws ExportException;
        default boolean audioNeedsEncoding() { return false; }
        default boolean videoNeedsEncoding() { return false; }
    }
}
