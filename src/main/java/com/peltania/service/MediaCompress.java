/*
 * Collects an upload in chunks into a cache temp file per sanitized id, then re-encodes it to
 * H.264/AAC with Media3 Transformer and PUT-uploads the result. begin must run before chunk, and
 * finish removes the session before any work starts. The sessions map is shared state and is
 * touched only from the synchronized public methods. Transcoding runs on the private
 * HandlerThread's looper, where progress is also polled; the upload runs on a separate thread.
 * Results reach the Callback from the caller's thread, the worker thread or the upload thread.
 */
package com.peltania.service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Codec;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原生后台压缩:分片写入临时文件,用 Media3 Transformer 转码,
 * 完成后 PUT 上传压缩文件,并通过 Callback 回报进度和结果。
 */
public class MediaCompress {
    /**
     * onProgress is called on the worker thread. onDone may run on the caller's thread (early
     * exits in finish), on the worker thread (transcode failures) or on the upload thread, so
     * implementations must not assume any particular thread.
     */
    public interface Callback {
        void onProgress(int pct);                                               // 0~100,转码进度
        void onDone(boolean ok, String publicUrl, long compressedBytes, long originalBytes, long ms, String err);
    }

    private final Context appCtx;
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Keys are ids after safeId, so ids that differ only in stripped characters share one temp
     * file.
     */
    private final Map<String, File> sessions = new HashMap<>();

    // 视频目标码率、音频码率上限与视频长边上限
    private static final int VIDEO_BITRATE = 5000000;   // 5Mbps
    private static final int AUDIO_BITRATE = 128000;    // 128kbps
    /**
     * Example: a 3840-wide source gives 1920 / 3840 = 0.5, so the output is scaled to half size.
     */
    private static final int MAX_DIM = 1920;            // 长边上限(原长边更大才缩)

    /**
     * The application context is kept so the object can outlive the caller's context. The worker
     * thread started here is stopped only by cleanup.
     */
    public MediaCompress(Context context) {
        appCtx = context.getApplicationContext();
        thread = new HandlerThread("py-media");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private static String safeId(String id) {
        // Keeps only ASCII letters, digits and underscore, e.g. "a-b.c" becomes "abc". A null id
        // maps to the fixed key "0".
        return id == null ? "0" : id.replaceAll("[^A-Za-z0-9_]", "");
    }

    private static void deleteQuiet(File f) {
        // Accepts null and swallows failures, so cleanup paths never throw.
        try { if (f != null && f.exists()) f.delete(); } catch (Exception ignored) {}
    }

    private static int toInt(String s) {
        // Null or non-numeric metadata becomes 0. scaleFactor then treats that as a small
        // dimension and does not scale.
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    // ---- 分片落盘:begin 新建空临时文件;chunk 追加写入 ----

    public synchronized void begin(String id) {
        // Any earlier file for the same id is deleted and replaced with an empty one. Errors are
        // swallowed, so a failed begin only shows up later as "session not found" in chunk.
        try {
            File f = new File(appCtx.getCacheDir(), "pyin_" + safeId(id) + ".tmp");
            deleteQuiet(f);
            new FileOutputStream(f, false).close();
            sessions.put(safeId(id), f);
        } catch (Exception ignored) {}
    }

    /**
     * The file is reopened in append mode on every call, so chunks must arrive in order. A chunk
     * without a prior begin, or after finish or cancel, throws.
     */
    public synchronized void chunk(String id, byte[] data) throws Exception {
        File f = sessions.get(safeId(id));
        if (f == null) throw new Exception("session not found");
        FileOutputStream out = new FileOutputStream(f, true);
        try { out.write(data); } finally { out.close(); }
    }

    public synchronized void cancel(String id) {
        deleteQuiet(sessions.remove(safeId(id)));
    }

    // ---- 压缩 + 上传(异步,进度/完成经 Callback 回报) ----

    public synchronized void finish(final String id, final String putUrl, final String publicUrl,
                                    final String contentType, final boolean isAudio, final Callback cb) {
        // The session is removed before validation, so after finish the id can no longer receive
        // chunks, whatever the outcome.
        final File inFile = sessions.remove(safeId(id));
        if (inFile == null || !inFile.exists() || inFile.length() == 0) {
            deleteQuiet(inFile);
            cb.onDone(false, null, 0, 0, 0, "no data");
            return;
        }
        // The input is known to be non-empty here, so its size is reported even though nothing is
        // transcoded.
        if (putUrl == null || putUrl.length() == 0) {
            long origSize = inFile.length();
            deleteQuiet(inFile);
            cb.onDone(false, null, 0, origSize, 0, "no url");
            return;
        }
        // finish returns at once. The Transformer must be built and started on the looper passed
        // to setLooper, so all transcoding work happens on the worker thread.
        handler.post(new Runnable() {   // Transformer 在工作线程的 Looper 上运行
            @Override public void run() {
                runTranscode(inFile, putUrl, publicUrl, contentType, isAudio, cb);
            }
        });
    }

    private void runTranscode(final File inFile, final String putUrl, final String publicUrl,
                              final String contentType, final boolean isAudio, final Callback cb) {
        final long t0 = System.currentTimeMillis();
        final long origSize = inFile.length();
        // The timestamp-based name makes each output file distinct from the pyin_ inputs while
        // still matching the prefix cleanup deletes.
        final File outFile = new File(appCtx.getCacheDir(),
                "pyout_" + System.currentTimeMillis() + (isAudio ? ".m4a" : ".mp4"));
        // One-element arrays let the anonymous listener and runnable share mutable state. They are
        // read and written only on the worker looper, and finished keeps onDone from being called
        // twice and stops the progress polling.
        final Transformer[] holder = new Transformer[1];
        final boolean[] finished = new boolean[1];
        final ProgressHolder progressHolder = new ProgressHolder();

        // 视频码率锁定;请求的编码设置不被支持时允许回退到可用设置
        VideoEncoderSettings vs = new VideoEncoderSettings.Builder()
                .setBitrate(VIDEO_BITRATE)
                .build();
        // With fallback enabled the device encoder may substitute supported settings, so the 5
        // Mbps target is a request, not a guarantee.
        final DefaultEncoderFactory defaultFactory = new DefaultEncoderFactory.Builder(appCtx)
                .setRequestedVideoEncoderSettings(vs)
                .setEnableFallback(true)
                .build();
        final Codec.EncoderFactory encoderFactory = new Codec.EncoderFactory() {
            @Override public Codec createForVideoEncoding(Format format) throws ExportException {
                return defaultFactory.createForVideoEncoding(format);
            }
            @Override public Codec createForAudioEncoding(Format format) throws ExportException {
                Format f = format;
                // Example: 256000 is lowered to 128000, 96000 is kept, and an unknown bitrate
                // becomes 128000.
                if (f.bitrate == Format.NO_VALUE || f.bitrate > AUDIO_BITRATE) {
                    f = f.buildUpon().setAverageBitrate(AUDIO_BITRATE).build();   // 音频锁 128kbps
                }
                return defaultFactory.createForAudioEncoding(f);
            }
            // Both tracks report needing encoding, so the export always re-encodes rather than
            // passing streams through.
            @Override public boolean audioNeedsEncoding() { return true; }
            @Override public boolean videoNeedsEncoding() { return true; }
        };

        Transformer.Builder b = new Transformer.Builder(appCtx)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory)
                .setLooper(thread.getLooper());
        // 视频长边超过 MAX_DIM 才按比例缩小
        if (!isAudio) {
            // Only video is probed, since scaling applies only to video tracks.
            float s = scaleFactor(inFile);
            if (s < 1f) {
                List<Effect> effects = new ArrayList<>();
                effects.add(new ScaleAndRotateTransformation.Builder().setScale(s, s).build());
                b.setVideoEffects(effects);
            }
        }

        // 转码期间每 500ms 轮询进度并回调
        final Runnable progressTick = new Runnable() {
            @Override public void run() {
                if (finished[0]) return;
                try {
                    Transformer t = holder[0];
                    // Progress is reported only when the Transformer says it is available. Other
                    // states are skipped without a callback.
                    if (t != null && t.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        cb.onProgress(progressHolder.progress);
                    }
                } catch (Exception ignored) {}
                // The poll reschedules itself every 500 ms until a listener or the start failure
                // sets finished.
                if (!finished[0]) handler.postDelayed(this, 500);
            }
        };

        b.setListener(new Transformer.Listener() {
            @Override public void onCompleted(Composition composition, ExportResult result) {
                if (finished[0]) return;
                finished[0] = true;
                final long ms = System.currentTimeMillis() - t0;
                // A zero length means Transformer reported success without usable output, which is
                // treated as a failure.
                final long compSize = outFile.length();
                if (compSize <= 0) {
                    deleteQuiet(inFile); deleteQuiet(outFile);
                    cb.onDone(false, null, 0, origSize, ms, "empty output");
                    return;
                }
                // The blocking PUT runs on its own thread so the worker looper stays free. onDone
                // is called only after the upload and the file deletion.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            upload(outFile, putUrl, contentType);
                            deleteQuiet(inFile); deleteQuiet(outFile);
                            cb.onDone(true, publicUrl, compSize, origSize, ms, "");
                        } catch (Exception e) {
                            deleteQuiet(inFile); deleteQuiet(outFile);
                            cb.onDone(false, null, compSize, origSize, ms, "upload: " + e.getMessage());
                        }
                    }
                }).start();
            }
            // If the transcode fails, both files are deleted and the input size is still reported
            // so the caller can show it.
            @Override public void onError(Composition composition, ExportResult result, ExportException ex) {
                if (finished[0]) return;
                finished[0] = true;
                final long ms = System.currentTimeMillis() - t0;
                deleteQuiet(inFile); deleteQuiet(outFile);
                cb.onDone(false, null, 0, origSize, ms, "transcode: " + (ex != null ? ex.getMessage() : "error"));
            }
        });

        try {
            holder[0] = b.build();
            holder[0].start(MediaItem.fromUri(Uri.fromFile(inFile)), outFile.getAbsolutePath());
            // The 1% report is sent before the first 500 ms poll so the caller sees activity
            // immediately.
            cb.onProgress(1);                 // 先回报 1% 表示已开始
            handler.postDelayed(progressTick, 500);
        } catch (Exception e) {
            // Setting finished here also stops a poll that may already have been scheduled if the
            // work after start threw.
            finished[0] = true;
            deleteQuiet(inFile); deleteQuiet(outFile);
            cb.onDone(false, null, 0, origSize, System.currentTimeMillis() - t0, "start: " + e.getMessage());
        }
    }

    // 长边 > MAX_DIM 才返回缩放因子,否则 1。
    // 旋转 90/270 度时宽高对调。
    private float scaleFactor(File in) {
        // Example: 2560x1440 gives a long edge of 2560 and a factor of 1920 / 2560 = 0.75.
        // Rotation 90 or 270 swaps width and height first.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(in.getAbsolutePath());
            int w = toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rot = toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rot == 90 || rot == 270) { int t = w; w = h; h = t; }
            int longEdge = Math.max(w, h);
            if (longEdge <= MAX_DIM) return 1f;       // 不超限放过
            return (float) MAX_DIM / longEdge;
        } catch (Throwable t) {
            return 1f;
        } finally {
            try { r.release(); } catch (Throwable ignored) {}
        }
    }

    // HttpURLConnection PUT 上传压缩后文件
    private void upload(File file, String putUrl, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(putUrl).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length streaming sends the file size as Content-Length and avoids buffering
            // the whole body in memory.
            conn.setFixedLengthStreamingMode(file.length());
            FileInputStream in = new FileInputStream(file);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } finally { out.close(); }
            } finally { in.close(); }
            // Reading the response code completes the request. Any status outside 200–299 becomes
            // an exception, which the caller reports as "upload: HTTP n".
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
        } finally {
            try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    // 清理会话临时文件及缓存目录中残留的 pyin_/pyout_ 文件,并结束工作线程
    public synchronized void cleanup() {
        // Every pyin_ and pyout_ file in the cache directory is deleted, including files still
        // used by a transcode or upload in progress.
        for (File f : sessions.values()) deleteQuiet(f);
        sessions.clear();
        try {
            File[] files = appCtx.getCacheDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    String n = f.getName();
                    if (n.startsWith("pyin_") || n.startsWith("pyout_")) deleteQuiet(f);
                }
            }
        } catch (Exception ignored) {}
        // quitSafely lets messages already due run, then stops the looper. Handler posts made
        // after this do not run, so a later finish does not report through onDone.
        try { thread.quitSafely(); } catch (Exception ignored) {}
    }
}
