package com.mitavio.util;

/**
 * Stand-in for the maker's TimeFairy (stubs/): a pause of a given length that counts from the
 * moment the object is made.
 */
public class TimeFairy {

    private final long end;

    public TimeFairy(long millis) {
        end = System.currentTimeMillis() + millis;
    }

    /** Sleeps for what is left of the pause, if anything is. */
    public void sleepIfNecessary() {
        long left = end - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
