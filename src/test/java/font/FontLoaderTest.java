/*
 * Checks how FontLoader maps font ids to typefaces: id 0 loads the bundled font, and other ids
 * give the default.
 */
package font;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    @Test
    public void idZeroIsTheBundledFontOnceAndOtherIdsTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface bundled = FontLoader.getTypeface(context, 0);
        assertNotNull(bundled);
        assertNotSame(Typeface.DEFAULT, bundled);
        // assertSame shows the bundled typeface is held and handed back, not loaded again on each
        // call.
        assertSame(bundled, FontLoader.getTypeface(context, 0));
        // Ids 1 and 7 show that any id other than 0 gives Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, FontLoader.getTypeface(context, 1));
        assertSame(Typeface.DEFAULT, FontLoader.getTypeface(context, 7));
    }
}
