package com.draletra.scoobydoo.utils;

import com.draletra.scoobydoo.LoggingHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.testng.asserts.SoftAssert;

@SuppressWarnings("WeakerAccess")
public class Utils {

    public static class ElementProperty {

        public static final String CLICKABLE = "clickable";
        public static final String VISIBLE = "visible";
    }

    private Utils() {
        throw new AssertionError("Utils class should not be instantiated.");
    }

    /**
     * Throws if a String is blank, null or empty.
     */
    public static void assertStringHasValue(final String targetString) {

        // isBlank also covers the empty string, so whitespace-only text throws too. The null check
        // must stay first or isBlank would throw NullPointerException instead.
        if (targetString == null || targetString.isBlank() || targetString.isEmpty()) {
            throw new IllegalArgumentException("String cannot be null or empty.");
        }
    }

    /**
     * Censors the String, keeping only its last 3 characters when it has at least 7 characters.
     */
    public static String censorString(final String value) {

        if (value == null) {
            return null;
        }

        // The mask is always five stars whatever the input length, so the output never shows how
        // long the value was.
        String censoredValue = "*****";

        // For "abcdefgh" (8 chars) this gives "*****fgh". For anything shorter than 7 only "*****"
        // is returned.
        if (value.length() >= 7) {
            censoredValue += value.substring(value.length() - 3);
        }

        return censoredValue;
    }

    /**
     * Gets the API payload from a file.
     *
     * @param fileName the JSON file's name.
     *
     * @return the payload.
     */
    public static String getAPIRequestPayloadFromJsonFilename(final String fileName) {

        // The path is relative to the working directory the tests run from.
        final String jsonFilePath = "src/test/resources/payloads/" + fileName;

        try {
            // The bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(Paths.get(jsonFilePath)));
        } catch (Exception e) {

            LoggingHelper.error("Could not get payload from file: [" + jsonFilePath + "].", e);

            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes the cursor to be used in API queries.
     */
    public static String getEncodedCursor(final int cursor) {

        // Example: cursor 25 becomes the text "25", encoded as "MjU=".
        return Base64.getEncoder().encodeToString(String.valueOf(cursor).getBytes());
    }

    /**
     * Extract a substring from a String based on the pattern.
     */
    public static String getSubstring(final String inputString, final String regexPattern) {

        final Pattern pattern = Pattern.compile(regexPattern);
        final Matcher matcher = pattern.matcher(inputString);

        // Only the first match counts. The pattern needs at least one capturing group or group(1)
        // throws. No match gives "".
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Gets the error log message for a wait methods.
     */
    public static String getWaitErrorLogMessage(final By locator, final String property, final Duration timeout) {

        // getSeconds drops the sub-second part, so 1500 ms is reported as 1.
        return String.format("Element [%s] was not [%s] after a timeout of [%s] seconds.",
                locator.toString(),
                property,
                timeout.getSeconds()
        );
    }

    /**
     * Gets the log message for a wait methods, using the given timeout and polling values.
     */
    public static String getWaitLogMessage(final By locator, final String property, final Duration timeout, final Duration polling) {

        return String.format(
                "Wait for element [%s] to be [%s] with a timeout of [%s] seconds and polling [%s] milliseconds.",
                locator.toString(),
                property,
                timeout.getSeconds(),
                polling.toMillis()
        );
    }

    /**
     * Gets random lowercase letters or numbers.
     */
    public static String getRandomText(final int numberOfChars) {

        if (numberOfChars <= 0) {
            throw new IllegalArgumentException("Number of characters must be greater than zero.");
        }

        final StringBuilder randomText = new StringBuilder(numberOfChars);
        final Random random = new Random();
        final String characters = "abcdefghijklmnopqrstuvwxyz0123456789";

        // Each position is picked uniformly from the 36 characters above.
        for (int i = 0; i < numberOfChars; i++) {
            randomText.append(characters.charAt(random.nextInt(characters.length())));
        }

        return randomText.toString();
    }

    /**
     * Runs all the methods, logging any of their failures, and fails at the end if any of them failed.
     */
    public static void runAllTeardownMethodsIgnoringExceptions(final List<Runnable> teardownMethods) {

        // Failures are only recorded here, so every method still runs. An empty list passes.
        final SoftAssert softAssertions = new SoftAssert();

        for (final Runnable method : teardownMethods) {

            try {
                method.run();

            } catch (Exception | AssertionError e) { // Failed assertions are caught as well as exceptions.

                softAssertions.fail();

                LoggingHelper.error("Failed while running teardown method", e);
            }
        }

        // Throws once, after all methods ran, if any of them failed.
        softAssertions.assertAll();
    }

    /**
     * Runs a method, running it again when it fails, and rethrows the failure once the number of attempts reaches maxRetries.
     */
    public static void runMethodWithRetries(final Runnable runnable, final int maxRetries) {

        // maxRetries 0 or 1 runs the method once. With 3, it runs up to three times and the third
        // failure is rethrown.
        int attempt = 0;
        while (attempt <= maxRetries) {

            try {
                runnable.run();
                break;

            } catch (AssertionError | Exception e) {

                LoggingHelper.error("Failed while trying to run method.", e);

                attempt++;

                if (attempt >= maxRetries) {
                    // The original failure is rethrown unchanged.
                    throw e;
                }
            }
        }
    }
}
