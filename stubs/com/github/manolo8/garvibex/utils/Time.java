// Stand-in for the host bot's time helper, which no registry serves.
package com.github.manolo8.garvibex.utils;

public class Time {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }
}
