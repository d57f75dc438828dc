/*
 * Checks each generator's first outputs from its seed. The calls are static, so each generator's
 * state carries over from call to call. The expected numbers hold only if nothing else in the same
 * JVM has drawn from that generator first.
 */
package taltarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** First outputs of each generator, from its seed and its own formula; each nextInt advances the generator. */
class GeneratorsTest {

    @Test
    void splitMix() {
        assertEquals(-5459338947065370775L, SplitMixRandom.nextLong());
        assertEquals(-9377288395970887L, SplitMixRandom.nextLong());
        assertEquals(-1892672543, SplitMixRandom.nextInt());
        assertEquals(-1674365879, SplitMixRandom.nextInt());
    }

    @Test
    void xorShift() {
        assertEquals(5732600602396378605L, XorShiftRandom.nextLong());
        assertEquals(-4991165657233011118L, XorShiftRandom.nextLong());
        assertEquals(921697825, XorShiftRandom.nextInt());
        assertEquals(100686992, XorShiftRandom.nextInt());
    }

    @Test
    void xoroShiro() {
        assertEquals(1194243505430993274L, XoroShiroRandom.nextLong());
        assertEquals(-3323519208384592879L, XoroShiroRandom.nextLong());
        assertEquals(-1405333921, XoroShiroRandom.nextInt());
        assertEquals(-1246099384, XoroShiroRandom.nextInt());
        // Rotating left by 1 moves the top bit to bit 0 and bit 0 to bit 1, which gives 0x3.
        assertEquals(0x0000000000000003L, XoroShiroRandom.rotateLeft(0x8000000000000001L, 1));
    }

    @Test
    void xorShift1024() {
        long first = XorShift1024Random.nextLong();
        assertEquals(1450422693446990019L, first);
        // The first output equals state slot 1 times the multiplier, with the long product
        // wrapping modulo 2^64.
        assertEquals(first, XorShift1024Random.getState(1) * 1181783497276652981L);
        assertEquals(3015519528059848143L, XorShift1024Random.nextLong());
        assertEquals(-955478842, XorShift1024Random.nextInt());
        assertEquals(1431835036, XorShift1024Random.nextInt());
        assertEquals(14, XorShift1024Random.index);
    }
}
