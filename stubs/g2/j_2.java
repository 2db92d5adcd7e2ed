// Stand-in for an obfuscated outside class (g2.j_2), written from its one use: an annotation on
// MainActivity.onPtrReceive naming the thread the callback is meant for. Nothing reads it here.
package g2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface j_2 {
    o_2 threadMode();
}
