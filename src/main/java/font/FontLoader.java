/*
 * Maps an item id to a Typeface: 0 returns a bundled asset font cached in a static field, and
 * every other id returns the system default.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public class FontLoader {

   /**
    * Static cache for the asset font; null until id 0 is first requested.
    */
   public static Typeface typeface;

   public static Typeface getTypeface(Context context, int checkItemId) {
      Typeface font;

      if (checkItemId != 0) {
         if (checkItemId != 1) {
            font = null;
         } else {
            font = Typeface.DEFAULT;
         }
      } else {
         // The bundled asset font is loaded once and cached
         if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts" + File.separator + "Zfull-GB.ttf");
         }
         font = typeface;
      }

      // Ids other than 0 and 1 reach here with null, so any id such as 5 also yields the default.
      if (font == null) {
         font = Typeface.DEFAULT;
      }
      return font;
   }

}
