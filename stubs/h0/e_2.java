// Stand-in for an obfuscated outside class (h0.e_2), written from its one use: the value that a
// scanner's property callback (l0.a_2) reports.
package h0;

public class e_2 {
}
