/*
 * Checks the Utils helpers case by case. They cover censoring, regex extraction, cursor encoding,
 * random text, blank-value checks, reading request payloads from files, retrying a method, and
 * running every teardown step before failing.
 */
package com.draletra.scoobydoo.utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

public class UtilsTest {

    @Test
    public void textHelpersFollowTheirRules() {
        assertNull(Utils.censorString(null));
        // The six-character value is hidden entirely as five stars, while the seven-character one
        // keeps its last three characters.
        assertEquals(Utils.censorString("abcdef"), "*****");
        assertEquals(Utils.censorString("abcdefg"), "*****efg");

        assertEquals(Utils.getSubstring("order id=42; total=7", "id=(\\d+)"), "42");
        // The first capture group is returned; with no match the result is an empty string, not
        // null.
        assertEquals(Utils.getSubstring("no order", "id=(\\d+)"), "");

        assertEquals(Utils.getEncodedCursor(25), "MjU=");

        assertTrue(Utils.getRandomText(12).matches("[a-z0-9]{12}"));
        // The text uses only lower-case letters and digits; a length of zero is rejected.
        assertThrows(IllegalArgumentException.class, () -> Utils.getRandomText(0));

        Utils.assertStringHasValue("value");
        assertThrows(IllegalArgumentException.class, () -> Utils.assertStringHasValue(null));
        assertThrows(IllegalArgumentException.class, () -> Utils.assertStringHasValue(" "));
    }

    @Test
    public void readsRequestPayloadsFromTheirFiles() {
        // trim ignores whitespace around the file's content.
        assertEquals(Utils.getAPIRequestPayloadFromJsonFilename("item.json").trim(), "{\"name\": \"scooby\"}");
        assertThrows(RuntimeException.class, () -> Utils.getAPIRequestPayloadFromJsonFilename("missing.json"));
    }

    @Test
    public void runMethodWithRetriesStopsAtTheFirstSuccessOrRethrows() {
        AtomicInteger attempts = new AtomicInteger();
        // Fails twice and passes on the third attempt, which stops the retries at three runs.
        Utils.runMethodWithRetries(() -> {
            if (attempts.incrementAndGet() < 3) {
                throw new AssertionError("not yet");
            }
        }, 3);
        assertEquals(attempts.get(), 3);

        AtomicInteger onlyAttempt = new AtomicInteger();
        IllegalStateException failure = new IllegalStateException("failed");
        // With zero retries the method runs once and the same exception object is rethrown, not
        // wrapped.
        IllegalStateException thrown = expectThrows(IllegalStateException.class, () -> Utils.runMethodWithRetries(() -> {
            onlyAttempt.incrementAndGet();
            throw failure;
        }, 0));
        assertSame(thrown, failure);
        assertEquals(onlyAttempt.get(), 1);
    }

    @Test
    public void runAllTeardownMethodsIgnoringExceptionsRunsAllThenFailsOnce() {
        AtomicInteger ran = new AtomicInteger();

        // Both kinds of failure are held back until every step has run; then a single
        // AssertionError is thrown.
        assertThrows(AssertionError.class, () -> Utils.runAllTeardownMethodsIgnoringExceptions(List.of(
                () -> {
                    ran.incrementAndGet();
                    throw new IllegalStateException("teardown failed");
                },
                () -> {
                    ran.incrementAndGet();
                    throw new AssertionError("teardown assertion failed");
                },
                ran::incrementAndGet)));
        assertEquals(ran.get(), 3);
    }
}
