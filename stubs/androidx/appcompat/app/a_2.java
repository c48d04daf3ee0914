// Stand-in beside AppCompatActivity for the small string helper that FontLoader calls: a(text)
// gives a StringBuilder that already holds the text, for the caller to append to.
package androidx.appcompat.app;

public class a_2 {
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
