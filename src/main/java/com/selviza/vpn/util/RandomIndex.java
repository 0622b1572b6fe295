package com.selviza.vpn.util;

import java.util.Random;

public class RandomIndex {

    /**
     * A random index from lower (inclusive) to bound (exclusive).
     */
    public static int pick(int lower, int bound, Random random) {
        // bound must exceed lower, or nextInt throws; pick(1, 4, r) returns 1, 2 or 3.
        return lower + random.nextInt(bound - lower);
    }
}
