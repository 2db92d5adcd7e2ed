// Stand-in for an obfuscated outside class (k0.f_2), written from its one use: the connected
// scanner, whose j(listener) triggers a scan. No code connects one (MainActivity's scanner stays
// null), so this is never made.
package k0;

import l0.a_2;

public class f_2 {
    public void j(a_2 listener) {
    }
}
