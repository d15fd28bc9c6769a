/*
 * Static one-line overloads of m, told apart by parameter types, each forwarding to one Android
 * media, tracing or bitmap API.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaParser;
import android.webkit.TracingConfig;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    public static int m(MediaParser.InputReader reader,byte[] buffer,int offset,int length) throws java.io.IOException {
        // Returns the reader's own byte count; any IOException propagates unchanged.
        return reader.read(buffer,offset,length);
    }

    public static long m(MediaParser.InputReader reader){return reader.getLength();}
    
    public static MediaParser.InputReader m(Object object){
        // Throws ClassCastException when object is not an InputReader.
        return (MediaParser.InputReader) object;
    }

    public static TracingConfig.Builder m(){
        return new TracingConfig.Builder();
    }

    public static void m(BitmapFactory.Options options,ColorSpace colorSpace){
        // Mutates the caller's options in place.
        options.inPreferredColorSpace=colorSpace;
    }
}
