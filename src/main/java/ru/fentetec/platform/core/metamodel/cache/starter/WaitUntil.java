/*
 * Tells whether more than one hour of wall-clock time has passed since this object was
 * constructed.
 */
package ru.fentetec.platform.core.metamodel.cache.starter;

import java.util.concurrent.TimeUnit;

public class WaitUntil {

    private static final long TIMEOUT = TimeUnit.HOURS.toMillis(1);

    private final long start = System.currentTimeMillis();

    public boolean passed() {
        return System.currentTimeMillis() - start > TIMEOUT;
    }
}
