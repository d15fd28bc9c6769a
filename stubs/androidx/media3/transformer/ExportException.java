// Stand-in for Media3, which no reachable registry serves: a failed export.
package androidx.media3.transformer;

public class ExportException extends Exception {
    public ExportException(String message, Throwable cause) { super(message, cause); }
}
