/*
 * Two-word static generator returning the sum of its words, then updating them with rotations,
 * shifts and xors; nextInt discards ten outputs once, under a lock, before returning values.
 */
package taltarix;

public class XoroShiroRandom {
  public static long s0 = 0;
  public static long s1 = 1;

  static {
    s0 = -8525206985014550966L;
    s1 = -8727293583264007376L;
  }

  /**
   * Java masks the shift distance to six bits, so a count of 0 gives value >>> 0 and returns value
   * unchanged.
   */
  public static long rotateLeft(long value, int count) {
    return value << count | value >>> (64 - count);
  }

  public static long nextLong() {
    // The locals copy the fields so the output and both new words are computed from the pre-call
    // state.
    long s0 = XoroShiroRandom.s0;
    long s1 = XoroShiroRandom.s1;
    long returnValue = s0 + s1;
    long s2 = s0 ^ s1;
    XoroShiroRandom.s0 = rotateLeft(s0, 55) ^ s2 ^ s2 << 14;
    XoroShiroRandom.s1 = rotateLeft(s2, 36);
    return returnValue;
  }

  public static boolean initialized = false;
  public static long output = 2;
  public static Object lock = new Object();

  public static int nextInt() {
    if (!initialized) {
      synchronized (lock) {
        if (!initialized) {
          for (long i = 0; i < 10; i++) {
            output = nextLong();
          }
          initialized = true;
        }
      }
    }
    output = nextLong();
    // The cast keeps only the low 32 bits.
    return (int) output;
  }
}
