package com.draletra.scoobydoo;

import java.util.concurrent.atomic.AtomicInteger;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Failing tests for the nested TestNG run of RetryTest, counting their runs; surefire does not pick them up by
 * their name.
 */
public class RetriedChecks {

    /**
     * Static so RetryTest can read the counts after the nested run; nothing resets them, so a
     * second nested run in the same JVM would add to them.
     */
    static final AtomicInteger PLAIN_RUNS = new AtomicInteger();
    static final AtomicInteger WAITING_FOR_ANALYSIS_RUNS = new AtomicInteger();
    static final AtomicInteger NOT_RETRIED_RUNS = new AtomicInteger();

    @Test
    public void plain() {
        PLAIN_RUNS.incrementAndGet();
        // Fails on every run so each retry is counted.
        Assert.fail("plain");
    }

    @Test
    @WaitForAnalysis
    public void waitingForAnalysis() {
        WAITING_FOR_ANALYSIS_RUNS.incrementAndGet();
        Assert.fail("waiting for analysis");
    }

    @Test
    @ShouldNotBeRetried
    public void notRetried() {
        NOT_RETRIED_RUNS.incrementAndGet();
        Assert.fail("not retried");
    }
}
