// Stand-in for an obfuscated outside class (g2.o_2), written from its one use: the thread modes
// that j_2 names.
package g2;

public enum o_2 {
    MAIN
}
