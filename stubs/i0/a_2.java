// Stand-in for an obfuscated outside class (i0.a_2), written from its one use in
// MainActivity.configureFlutterEngine: a_2.l(context).c(false).a(), a builder that takes the
// context and a flag and is then started. There is no outside service to start here.
package i0;

import android.content.Context;

public class a_2 {
    public static a_2 l(Context context) {
        return new a_2();
    }

    public a_2 c(boolean flag) {
        return this;
    }

    public void a() {
    }
}
