/*
 * Robolectric tests that call the static m overloads of Trace$$ExternalSyntheticApiModelOutline0
 * directly and check what each leaves or throws.
 */
package androidx.tracing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceOutlineTest {
    @Test
    public void colourSpaceOutlineSetsPreferredColourSpace() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        Trace$$ExternalSyntheticApiModelOutline0.m(options, p3);
        // assertSame requires the very P3 instance passed in, not just an equal colour space.
        assertSame(p3, options.inPreferredColorSpace);
    }

    @Test
    public void castOutlineRejectsOtherObjects() {
        // The cast to Object selects the Object overload, and a String there is expected to throw
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> Trace$$ExternalSyntheticApiModelOutline0.m((Object) "not a reader"));
    }
}
