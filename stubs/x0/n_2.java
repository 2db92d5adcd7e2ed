// Stand-in for an obfuscated outside class (x0.n_2): a(first, second) makes a pair, handing on to
// Kotlin's Pair.
package x0;

import kotlin.Pair;

public final class n_2 {
    private n_2() {
    }

    public static <A, B> Pair<A, B> a(A first, B second) {
        return new Pair<>(first, second);
    }
}
