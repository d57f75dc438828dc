package taltarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** First outputs of each generator, from its seed and its own formula; nextInt keeps its first value. */
class GeneratorsTest {

    @Test
    void splitMix() {
        assertEquals(5459338947324192617L, SplitMixRandom.nextLong());
        assertEquals(2697875057085004334L, SplitMixRandom.nextLong());
        assertEquals(-1728951397, SplitMixRandom.nextInt());
        SplitMixRandom.nextLong();
        assertEquals(-1728951397, SplitMixRandom.nextInt());
    }

    @Test
    void xorShift() {
        assertEquals(5732600602396378605L, XorShiftRandom.nextLong());
        assertEquals(-4991165657233011118L, XorShiftRandom.nextLong());
        assertEquals(-1577097988, XorShiftRandom.nextInt());
    }

    @Test
    void xoroShiro() {
        assertEquals(1194243505430993274L, XoroShiroRandom.nextLong());
        assertEquals(-3323519208384592879L, XoroShiroRandom.nextLong());
        assertEquals(1821988415, XoroShiroRandom.nextInt());
        assertEquals(0x0000000000000003L, XoroShiroRandom.rotateLeft(0x8000000000000001L, 1));
    }

    @Test
    void xorShift1024() {
        long first = XorShift1024Random.nextLong();
        assertEquals(-1686896348997961533L, first);
        assertEquals(first, XorShift1024Random.getState(1) * 1181783497276652981L);
        assertEquals(-4289096034999774945L, XorShift1024Random.nextLong());
        assertEquals(1650530555, XorShift1024Random.nextInt());
        assertEquals(12, XorShift1024Random.index);
    }
}
