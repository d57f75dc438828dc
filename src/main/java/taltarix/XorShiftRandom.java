/*
 * Two-word static generator: nextLong returns the sum of both words, then moves the second word
 * into the first and rebuilds the second from shifted and xored copies; nextInt discards ten
 * outputs once before use.
 */
package taltarix;

public class XorShiftRandom {
  public static long s0 = 0;
  public static long s1 = 1;

  static {
    s0 = -2224026696155713996L;
    s1 = 7956627298552092601L;
  }

  public static long nextLong() {
    long x = s0;
    long y = s1;
    // Taken from the words before they are updated; the addition wraps on overflow.
    long result = y + x;

    s0 = y;
    x ^= x << 23;
    s1 = x ^ y ^ (x >>> 18) ^ (y >>> 5);
    return result;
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
    return (int) output;
  }
}
