// Stand-in for Media3, which no reachable registry serves. It encodes nothing: on the given looper
// it reads the input, asks the encoder factory for its encoders, then copies the input's bytes to
// the output in steps, reporting progress, and tells the listener how that ended.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    private static final int STEP = 64 * 1024;

    public interface Listener {
        void onCompleted(Composition composition, ExportResult result);
        void onError(Composition composition, ExportResult result, ExportException exception);
    }

    private final Builder b;
    private volatile int total, written;

    private Transformer(Builder b) { this.b = b; }

    /**
     * Unlike Media3, this stub does not check that start is called on the looper's thread, and it
     * does not reject a start while an export is running.
     */
    public void start(MediaItem item, String outputPath) {
        final Composition composition = new Composition(item);
        final Handler h = new Handler(b.looper);
        h.post(() -> {
            byte[] data;
            FileOutputStream out;
            try {
                data = Files.readAllBytes(new File(item.uri.getPath()).toPath());
                b.encoderFactory.createForAudioEncoding(new Format.Builder().setSampleMimeType(b.audioMimeType).build());
                // This stub picks encoders by the output's .m4a suffix, where Media3 goes by the
                // input's tracks.
                if (!outputPath.endsWith(".m4a")) {
                    b.encoderFactory.createForVideoEncoding(new Format.Builder().setSampleMimeType(b.videoMimeType).build());
                }
                out = new FileOutputStream(outputPath);
            } catch (Exception e) {
                b.listener.onError(composition, new ExportResult(0), new ExportException(e.getMessage(), e));
                return;
            }
            total = data.length;
            writeStep(h, composition, data, out);
        });
    }

    private void writeStep(Handler h, Composition composition, byte[] data, FileOutputStream out) {
        try {
            int n = Math.min(STEP, data.length - written);
            out.write(data, written, n);
            written += n;
            if (written < data.length) {
                h.post(() -> writeStep(h, composition, data, out));
                return;
            }
            out.close();
            b.listener.onCompleted(composition, new ExportResult(data.length));
        } catch (IOException e) {
            try { out.close(); } catch (IOException ignored) {}
            b.listener.onError(composition, new ExportResult(written), new ExportException(e.getMessage(), e));
        }
    }

    /** While bytes are being written, the percent written. */
    public int getProgress(ProgressHolder holder) {
        // After an export ends, this stub still reports available at 100, where Media3 goes back
        // to not started.
        if (total <= 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = (int) (100L * written / total);
        return PROGRESS_STATE_AVAILABLE;
    }

    public static final class Builder {
        private String videoMimeType, audioMimeType;
        private Codec.EncoderFactory encoderFactory;
        private Looper looper;
        private List<Effect> videoEffects;
        private Listener listener;

        public Builder(Context context) {}

        public Builder setVideoMimeType(String mimeType) { videoMimeType = mimeType; return this; }
        public Builder setAudioMimeType(String mimeType) { audioMimeType = mimeType; return this; }
        public Builder setEncoderFactory(Codec.EncoderFactory factory) { encoderFactory = factory; return this; }
        public Builder setLooper(Looper l) { looper = l; return this; }
        /**
         * Stored but never applied in this stub; Media3 applies them to each video frame.
         */
        public Builder setVideoEffects(List<Effect> effects) { videoEffects = effects; return this; }
        public Builder setListener(Listener l) { listener = l; return this; }
        public Transformer build() { return new Transformer(this); }
    }
}
