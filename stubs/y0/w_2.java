// Stand-in for an obfuscated outside class (y0.w_2): e(pairs) makes a map, handing on to Kotlin's
// mapOf.
package y0;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class w_2 {
    private w_2() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> e(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
