// Stand-in for Media3, which no reachable registry serves: what an export produced.
package androidx.media3.transformer;

public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
