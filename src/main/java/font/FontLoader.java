package font;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public class FontLoader {

   public static Typeface typeface;

   public static Typeface getTypeface(Context context, int checkItemId) {
      Typeface pyramid;

      // Id 0 selects the bundled asset font and id 1 the system default.
      if (checkItemId != 0) {
         if (checkItemId != 1) {
            pyramid = null;
         } else {
            pyramid = Typeface.DEFAULT;
         }
      } else {
         // The bundled asset font is loaded once and cached
         if (typeface == null) {
            String separator = File.separator;
            typeface = Typeface.createFromAsset(context.getAssets(), androidx.appcompat.app.a_2.a("fonts").append(separator).append("Zfull-GB.ttf").toString());
         }
         pyramid = typeface;
      }

      // Ids other than 0 and 1 arrive here as null, and this fallback means callers never get
      // null.
      if (pyramid == null) {
         pyramid = Typeface.DEFAULT;
      }
      return pyramid;
   }

}
