package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaParser;
import android.webkit.TracingConfig;

/**
 * These members use classes from newer Android API levels, so callers must check the running SDK
 * first.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {

    public static int m(MediaParser.InputReader mIr,byte[] mBuffer,int offset,int length) throws java.io.IOException {
        return mIr.read(mBuffer,offset,length);
    }

    public static long m(MediaParser.InputReader mIr){return mIr.getLength();}
    
    /**
     * Throws ClassCastException for any object that is not an InputReader.
     */
    public static MediaParser.InputReader m(Object mIr){
        return   (MediaParser.InputReader)mIr;
    }

    public static TracingConfig.Builder m(){
        return new TracingConfig.Builder();
    }

    public static void m(BitmapFactory.Options options,ColorSpace colorSpace){
        options.inPreferredColorSpace=colorSpace;
    }
}
