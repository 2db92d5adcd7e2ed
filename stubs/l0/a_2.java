// Stand-in for an obfuscated outside class (l0.a_2), written from its one use: the scanner's
// property callback that MainActivity implements.
package l0;

import h0.b_2;
import h0.e_2;

public interface a_2 {
    void a(b_2 propertyInfo, e_2 value);
}
