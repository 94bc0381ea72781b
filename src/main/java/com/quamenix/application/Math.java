package com.quamenix.application;

/**
 * This class has the same name as java.lang.Math, so it shadows it for unqualified uses in this
 * package.
 */
public class Math {
    /**
     * Rounds toward negative infinity. For -7/2, truncation gives -3; the signs differ and -3*2 !=
     * -7, so the result is -4. A y of 0 throws ArithmeticException.
     */
    public static int floorDiv(int x, int y) {
        int r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    public static long floorDiv(long x, long y) {
        long r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    public static int min(int a, int b) {
        return a <= b ? a : b;
    }
}
