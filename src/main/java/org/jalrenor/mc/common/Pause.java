// Stand-in for the platform's common module: only what the REST client calls.
package org.jalrenor.mc.common;

import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;

/**
 * Sleeps the current thread; an interrupt ends the pause early and leaves the thread's interrupt flag set.
 */
@UtilityClass
public class Pause {

    public void millis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag. Setting it again lets callers further
            // up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public void pause(int seconds) {
        millis(TimeUnit.SECONDS.toMillis(seconds));
    }
}
