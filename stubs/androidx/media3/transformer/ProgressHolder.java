// Stand-in for Media3, which no reachable registry serves: holds an export's progress.
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
