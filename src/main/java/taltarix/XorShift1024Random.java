/*
 * Static generator whose 1024-bit state is sixteen longs reached through getState and setState by
 * number, with index naming the current word. Each nextLong reads the current word, steps index
 * forward modulo 16, mixes the two words, writes the result over the new current word and returns
 * it multiplied by a constant. nextInt, like the sibling generators, discards ten outputs once
 * under a lock before its first value.
 */
package taltarix;

public class XorShift1024Random {
  public static long state0 = 0;
  public static long state1 = 1;
  public static long state2 = 2;
  public static long state3 = 3;
  public static long state4 = 4;
  public static long state5 = 5;
  public static long state6 = 6;
  public static long state7 = 7;
  public static long state8 = 8;
  public static long state9 = 9;
  public static long state10 = 10;
  public static long state11 = 11;
  public static long state12 = 12;
  public static long state13 = 13;
  public static long state14 = 14;
  public static long state15 = 15;

  static {
    state0 = -7074526166166073345L;
    state1 = -4414888492530417757L;
    state2 = -1059854440560942333L;
    state3 = -8361462369204660336L;
    state4 = 999050864974495056L;
    state5 = 6366996769501426727L;
    state6 = 3780054835292576666L;
    state7 = -5229588220222091992L;
    state8 = 1317927273703070833L;
    state9 = 4775458916971302336L;
    state10 = 1928366732025232052L;
    state11 = -7290037771123911139L;
    state12 = -5348210376319845561L;
    state13 = -2290375603792100795L;
    state14 = 3811097522703188483L;
    state15 = -8264256641008137693L;
  }

  /**
   * Any index outside 0 to 15 yields 0 instead of throwing.
   */
  public static long getState(int i) {
    switch (i) {
    case 0:
      return state0;
    case 1:
      return state1;
    case 2:
      return state2;
    case 3:
      return state3;
    case 4:
      return state4;
    case 5:
      return state5;
    case 6:
      return state6;
    case 7:
      return state7;
    case 8:
      return state8;
    case 9:
      return state9;
    case 10:
      return state10;
    case 11:
      return state11;
    case 12:
      return state12;
    case 13:
      return state13;
    case 14:
      return state14;
    case 15:
      return state15;
    default:
      break;
    }
    return 0L;
  }

  /**
   * Any index outside 0 to 15 changes nothing.
   */
  public static void setState(int i, long value) {
    switch (i) {
    case 0:
      state0 = value;
      break;
    case 1:
      state1 = value;
      break;
    case 2:
      state2 = value;
      break;
    case 3:
      state3 = value;
      break;
    case 4:
      state4 = value;
      break;
    case 5:
      state5 = value;
      break;
    case 6:
      state6 = value;
      break;
    case 7:
      state7 = value;
      break;
    case 8:
      state8 = value;
      break;
    case 9:
      state9 = value;
      break;
    case 10:
      state10 = value;
      break;
    case 11:
      state11 = value;
      break;
    case 12:
      state12 = value;
      break;
    case 13:
      state13 = value;
      break;
    case 14:
      state14 = value;
      break;
    case 15:
      state15 = value;
    default:
      break;
    }
  }

  public static long nextLong() {
    long a, b, c;
    // a is the word at the current index, read before the index moves.
    a = getState(index);
    // The mask wraps the index, e.g. 15 becomes 0, so c is the word after a in the ring and index
    // now points at it.
    c = getState(index = (index + 1) & 15);
    b = c ^ c << 31;
    // The mixed value replaces c's slot, which becomes the starting word for the next call.
    setState(index, b ^ a ^ (b >>> 11) ^ (a >>> 30));
    // The product wraps modulo 2^64, so the returned value can be negative.
    return getState(index) * 1181783497276652981L;
  }

  public static boolean initialized = false;
  public static long output = 16;
  public static int index = 0;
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
