/*
 * Throttles refreshes of client-side objects. touch records the time of the last refresh, and
 * isUpToDate reports whether less than the repetition delay has passed since then; the default
 * delay is 100 ms.
 */
package org.bradetia.rest.client;

import java.time.Duration;
import java.time.Instant;

import org.apache.log4j.Logger;

public abstract class AbstractClientObjectImpl {

    private final static Logger log = Logger.getLogger(AbstractClientObjectImpl.class);

    final static Duration DEFAULT_REQUEST_REPETION_DELAY = Duration.ofMillis(100);

    private Instant lastUpdate;
    private final Duration repetitionDelay;

    protected AbstractClientObjectImpl() {
        this(DEFAULT_REQUEST_REPETION_DELAY);
    }

    protected AbstractClientObjectImpl(Duration repetitionDelay) {
        this.repetitionDelay = repetitionDelay;
        // Starting at the epoch keeps a new object out of date until its first touch.
        this.lastUpdate = Instant.EPOCH;
    }

    protected void touch() {
        lastUpdate = Instant.now();
    }

    public boolean isUpToDate() {
        Instant now = Instant.now();
        // The comparison is strict: with 100 ms and a touch at t, a check at t+99 ms is true and a
        // check at t+100 ms is false.
        boolean upToDate = lastUpdate.plus(repetitionDelay).isAfter(now);
        log.info("lastUpdate " + lastUpdate + ", now " + now + ": up-to-date " + upToDate);
        return upToDate;
    }

}
