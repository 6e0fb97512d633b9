package com.draletra.scoobydoo.utils;

import com.draletra.scoobydoo.LoggingHelper;
import com.draletra.scoobydoo.configuration.Configuration;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.RemoteExecuteMethod;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.html5.RemoteWebStorage;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.asserts.SoftAssert;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WebUtils {

    protected final Configuration config;
    protected final RemoteWebDriver driver;

    /**
     * Create the Web utils class.
     */
    public WebUtils(final RemoteWebDriver driver, final Configuration configuration) {
        this.config = configuration;
        this.driver = driver;
    }

    public void assertJSBrowserLogs() {

        driver.manage().logs().get("browser"); // Clear the eventual stored previous logs.

        refreshBrowser(); // Refresh the page so the events are reproduced for the console.

        waitForPageToLoad();

        LogEntries logs = driver.manage().logs().get("browser");

        // The logs are read only once more. If they are still empty, the check passes with nothing
        // to assert.
        if (logs.getAll().isEmpty()) { // It might take a while for the logs to be picked up.

            waitForPageToLoad();
            logs = driver.manage().logs().get("browser");
        }

        final SoftAssert softAssertions = new SoftAssert();

        // Every entry is checked before assertAll throws, so all SEVERE messages are reported
        // together.
        for (LogEntry logEntry : logs) {

            if (logEntry.getLevel().getName().contains("SEVERE")) {
                softAssertions.fail("Error Message in Console: " + logEntry.getMessage());

            } else if (logEntry.getLevel().getName().contains("WARNING")) {
                LoggingHelper.warn("Warning Message in Console: " + logEntry.getMessage());

            } else {
                LoggingHelper.info("Information Message in Console: " + logEntry.getMessage());
            }
        }

        softAssertions.assertAll();
    }

    /**
     * Deletes all the cookies.
     */
    public void deleteAllCookies() {
        LoggingHelper.info("Delete all cookies.");
        // Deletion is repeated on every poll until the cookie jar reads empty. If it never does,
        // the wait throws once DEFAULT_TIMEOUT expires.
        this.waitForFunction(
                webDriver -> {
                    driver.manage().deleteAllCookies();
                    return driver.manage().getCookies().isEmpty();
                },
                config.getTimeout().DEFAULT_TIMEOUT,
                config.getTimeout().DEFAULT_POLLING
        );
    }

    /**
     * Empties the browsers cache and cookie jar.
     */
    public void deleteAllCookiesAndCache() {
        // Cookies are removed first, then session storage on the current page.
        deleteAllCookies();
        deleteCache();
    }

    /**
     * Empties the browsers session cache.
     */
    public void deleteCache() {

        // Only session storage is cleared; local storage and cookies are left as they are.
        if (!driver.getCurrentUrl().equals("data:,")) { // The browser starts on a "data:," URL, where the session storage is skipped.

            LoggingHelper.info("Deleting cache.");

            final RemoteExecuteMethod remoteExecuteMethod = new RemoteExecuteMethod(driver);
            final RemoteWebStorage storage = new RemoteWebStorage(remoteExecuteMethod);
            storage.getSessionStorage().clear();
        }
    }

    /**
     * Executes code that might open one or more popups; if it fails, the browser is refreshed to close them and the failure is rethrown.
     */
    public void executeCodeThatOpensPopUps(final Runnable runnable) {
        executeCodeThatOpensPopUps(runnable, Optional.empty());
    }

    /**
     * Overloaded function if a different instruction (instead of refreshing the browser) is needed to close the popup.
     */
    public void executeCodeThatOpensPopUps(final Runnable runnable, final Runnable resetBrowserInstruction) {
        executeCodeThatOpensPopUps(runnable, Optional.of(resetBrowserInstruction));
    }

    /**
     * Get the URL of the page that's currently loaded in the browser tab.
     */
    public String getCurrentUrl() {
        return driver.getCurrentUrl();
    }

    /**
     * Verifies if the current URL is the same as the one passed as a parameter.
     */
    public boolean isCurrentUrl(final String url) {
        return getCurrentUrl().equals(url);
    }

    /**
     * Makes the mouse wiggle by moving it in 2 steps, the first by an offset to the right and down, and then back to where it was.
     */
    public void jiggleMouse() {

        // The move is relative to the current pointer position, and the two moves cancel out, so
        // the pointer ends where it started.
        final int offset = 25;
        new Actions(driver).moveByOffset(offset, offset)
                .pause(Duration.ofMillis(500))
                .moveByOffset(Math.negateExact(offset), Math.negateExact(offset))
                .perform();
    }

    /**
     * Keep the session active to try to keep from being logged out.
     */
    public void keepSessionAlive() {

        LoggingHelper.info("Try to keep the session alive.");

        // Any driver command counts as activity on the session. The returned URL is not used.
        driver.getCurrentUrl();
    }

    public void navigateBack() {

        LoggingHelper.info("Navigate to the previous page.");

        driver.navigate().back();
    }

    /**
     * Open a given URL in the current browser tab.
     *
     * @param url The URL to open, it should be complete with https://{baseUrl}.
     */
    public void navigateTo(final String url) {

        LoggingHelper.info("Open page [" + url + "].");

        driver.navigate().to(url);
    }

    /**
     * Refresh the browser tab.
     */
    public void refreshBrowser() {

        LoggingHelper.info("Refresh the browser.");

        driver.navigate().refresh();
    }

    /**
     * Do a HEAD request to a URL.
     *
     * @return the status code.
     */
    public int requestLinkHeadStatusCode(final String urlLink) {

        final RequestSpecification requestSpecification = RestAssured.given();

        // A substring test on the link's host only, so ".draletra." in its path or query does not
        // match.
        final String host = URI.create(urlLink).getHost();
        if (host != null && host.contains(".draletra.")) { // Links to Draletra get the configured rate limit cookie.

            final String cookieRateLimit = config.getProperty("cookieRateLimit");

            if (cookieRateLimit != null) {
                // The property value is sent as the whole raw cookie header.
                requestSpecification.header("cookie", cookieRateLimit);
            }
        }

        return requestSpecification.head(urlLink).statusCode();
    }

    /**
     * Runs Before and After hook's code with retries, up to the configured maximum.
     */
    public void runConfigMethodWithRetries(final Runnable runnable) {

        // A missing or non-numeric value throws NumberFormatException before the runnable runs.
        final int maxRetries = Integer.parseInt(config.getData("maxRetriesForSetupAndTeardownMethods"));

        Utils.runMethodWithRetries(runnable, maxRetries);
    }

    /**
     * Scrolls the element into view, aligned with the bottom of the visible area.
     *
     * @param locator By element locator for the element of interest.
     */
    public void scrollIntoView(final By locator) {
        // findElement does not wait, so an element that is absent at this moment throws
        // NoSuchElementException.
        final WebElement targetElement = driver.findElement(locator);
        final String script = "arguments[0].scrollIntoView(false);";
        driver.executeScript(script, targetElement);
    }

    /**
     * Method to scroll to the bottom of the page using JavaScript.
     */
    public void scrollToBottom() {

        waitForPageToLoad(); // Scrolling before the page loads might not scroll to the bottom of the page.

        driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
    }

    public void scrollToTop() {
        driver.executeScript("window.scrollTo(0, 0);");
    }

    /**
     * Executes a condition for as long as the default timeout.
     */
    public <T> void waitForCondition(final ExpectedCondition<T> condition) {
        waitForCondition(config.getTimeout().DEFAULT_TIMEOUT, condition);
    }

    /**
     * Executes a condition for as long as the duration timeout.
     */
    public <T> void waitForCondition(final Duration timeout, final ExpectedCondition<T> condition) {
        // Falls back to LONG_POLLING as the polling interval.
        waitForCondition(timeout, config.getTimeout().LONG_POLLING, condition);
    }

    /**
     * Executes a condition for as long as the duration timeout that can ignore certain exceptions and polls the result after a polling interval.
     */
    public <T> void waitForCondition(final Duration timeout, final Duration polling, final ExpectedCondition<T> condition) {

        LoggingHelper.info("Wait for condition [" + condition.toString() + "] with a timeout of [" + timeout.toSeconds() + "] seconds.");

        // Ignoring AssertionError lets conditions that assert internally be retried until the
        // timeout. Once the timeout passes, the wait throws TimeoutException.
        new WebDriverWait(driver, timeout)
                .pollingEvery(polling)
                .ignoreAll(Arrays.asList(StaleElementReferenceException.class, NoSuchElementException.class, AssertionError.class))
                .until(condition);
    }

    /**
     * Waits until the function returns a non-null, non-false value for the driver.
     */
    public void waitForFunction(final Function<Object, Object> function, final Duration timeout, final Duration polling) {
        // No exceptions are ignored, so any exception thrown by the function ends the wait at
        // once.
        new FluentWait<>(driver)
                .withTimeout(timeout)
                .pollingEvery(polling)
                .until(function);
    }

    // Same as above, but exceptions of the given types are swallowed and polling continues.
    public void waitForFunction(final Function<Object, Object> function, final Duration timeout, final Duration polling, final Collection<Class<? extends Throwable>> ignore) {
        new FluentWait<>(driver)
                .withTimeout(timeout)
                .pollingEvery(polling)
                .ignoreAll(ignore)
                .until(function);
    }

    /**
     * Waits for the document.readyState attribute to be set to complete.
     */
    public void waitForPageToLoad() {
        waitForPageToLoad(config.getTimeout().PAGE_LOAD_TIMEOUT, config.getTimeout().LONG_POLLING);
    }

    /**
     * Waits for the document.readyState attribute to be set to complete within the timeout and polling interval.
     */
    public void waitForPageToLoad(final Duration timeout, final Duration polling) {

        // The check passes only once readyState is exactly "complete". "interactive" keeps
        // polling.
        waitForFunction(
                webDriver -> ((JavascriptExecutor) webDriver).executeScript("return document.readyState")
                        .equals("complete"),
                timeout,
                polling
        );

        LoggingHelper.info("Page is loaded.");
    }

    /**
     * Waits for a certain text to be part of the current URL.
     */
    public void waitForUrlToContain(final String url) {
        waitForUrlToContain(url, config.getTimeout().PAGE_LOAD_TIMEOUT, config.getTimeout().DEFAULT_POLLING);
    }

    /**
     * Waits for a certain text to be part of the current URL for a specific duration and polling time.
     */
    public void waitForUrlToContain(final String url, final Duration timeout, final Duration polling) {

        LoggingHelper.info("Waiting for the URL to contain [" + url + "].");

        // The lambda's driver argument is unused; the URL is read through getCurrentUrl on the
        // field.
        waitForFunction(
                webDriver -> getCurrentUrl().contains(url),
                timeout,
                polling
        );
    }

    public void waitForUrlToContainOneOf(final String... urls) {

        LoggingHelper.info("Waiting for the URL to contain one of [" + Arrays.toString(urls) + "].");

        // With no URLs given, anyMatch is always false, so this only ends when the timeout throws.
        waitForFunction(
                driver -> Arrays.stream(urls).anyMatch(url -> getCurrentUrl().contains(url)),
                config.getTimeout().PAGE_LOAD_TIMEOUT,
                config.getTimeout().DEFAULT_POLLING
        );
    }

    // Only Exception triggers the reset. An AssertionError passes straight through without closing
    // popups.
    private void executeCodeThatOpensPopUps(final Runnable runnable, final Optional<Runnable> resetBrowserInstruction) {

        try {
            runnable.run();

        } catch (Exception e) {

            LoggingHelper.error("Going to try to close popup since a test step, that could cause a popup to be stuck, failed.", e);

            if (resetBrowserInstruction.isPresent()) {
                resetBrowserInstruction.get().run();

            } else {
                refreshBrowser();
            }

            // The original exception is rethrown after the reset. If the reset itself throws, that
            // exception propagates instead.
            throw e;
        }
    }
}
