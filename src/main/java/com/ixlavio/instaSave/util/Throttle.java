/*
 * Returns true first on the fourth call, then once every 6 to 10 calls, since the count resets to
 * 5 through 9.
 */
package com.ixlavio.instaSave.util;

import java.util.Random;

public class Throttle {
    private static int remaining = 3;

    public static boolean tick() {
        int tock = new Random().nextInt(5) + 5;
        if (remaining == 0) {
            remaining = tock;
            return true;
        }
        remaining--;
        return false;
    }
}
