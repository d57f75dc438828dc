/*
 * Single static 64-bit generator: each nextLong adds a fixed increment to the shared state and
 * scrambles it with xor-shifts and multiplies; nextInt discards ten outputs once, under a lock,
 * before returning values.
 */
package taltarix;

public class SplitMixRandom {
  public static long state = 0;

  static {
    state = 8911604227685338009L;
  }

  public static long nextLong() {
    state += -7046029254386353131L;
    long z;
    z = (state ^ state >>> 30) * -4658895280553007687L;
    z = (z ^ z >>> 27) * -7723592293110705685L;
    return z ^ z >>> 31;
  }

  public static boolean initialized = false;
  public static long output = 1;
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
    // The cast keeps only the low 32 bits of the 64-bit output.
    return (int) output;
  }
}
