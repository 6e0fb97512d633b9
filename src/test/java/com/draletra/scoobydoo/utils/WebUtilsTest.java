/*
 * Checks WebUtils against the local pages under WebSupport.BASE_URL, using one browser that is
 * opened once for the class and shared by every test. Before each test, WebUtils itself loads
 * index.html, so navigation is already under test in the setup. Tests read the browser directly
 * through baseTest.driver to confirm what WebUtils did.
 */
package com.draletra.scoobydoo.utils;

import com.draletra.scoobydoo.BaseTest;
import com.draletra.scoobydoo.WebSupport;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.TimeoutException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

public class WebUtilsTest {

    /**
     * Set once per class, so cookies and other browser state carry from one test to the next
     * unless a test clears them.
     */
    private BaseTest baseTest;
    private WebUtils webUtils;

    @BeforeClass
    public void openBrowser() throws Exception {
        baseTest = WebSupport.openBrowser();
        // WebUtils gets the same driver and config as baseTest, so changes it makes to the browser
        // can be checked through baseTest.driver.
        webUtils = new WebUtils(baseTest.driver, baseTest.config);
    }

    @BeforeMethod
    public void loadIndex() {
        // Each test therefore starts on index.html, and that page is in the history that
        // navigateBack relies on later.
        webUtils.navigateTo(WebSupport.BASE_URL + "index.html");
    }

    /**
     * alwaysRun makes TestNG call cleanup even after failed or skipped methods, so the browser
     * does not outlive the class.
     */
    @AfterClass(alwaysRun = true)
    public void closeBrowser() {
        baseTest.cleanup();
    }

    @Test
    public void navigatesAndWaitsForTheUrl() {
        webUtils.navigateTo(WebSupport.BASE_URL + "broken-link.html");
        webUtils.waitForUrlToContain("broken-link");
        // Going back returns to index.html only because loadIndex put it in the history before
        // broken-link.html.
        webUtils.navigateBack();
        webUtils.waitForUrlToContain("index");
        assertTrue(webUtils.isCurrentUrl(WebSupport.BASE_URL + "index.html"));
        // No URL ever contains "nowhere", so the wait polls about every 100 ms and gives up after
        // 500 ms.
        assertThrows(TimeoutException.class,
                () -> webUtils.waitForUrlToContain("nowhere", Duration.ofMillis(500), Duration.ofMillis(100)));
    }

    @Test
    public void deletesAllCookiesAndTheSessionStorage() {
        baseTest.driver.manage().addCookie(new Cookie("session", "abc123"));
        // Selenium's cookie calls do not reach web storage, so a script sets the entry that
        // deleteAllCookiesAndCache must also clear.
        baseTest.driver.executeScript("sessionStorage.setItem('key', 'value')");

        webUtils.deleteAllCookiesAndCache();

        assertTrue(baseTest.driver.manage().getCookies().isEmpty());
        // executeScript returns JavaScript whole numbers as Long, so the expected value has to be
        // 0L; an int 0 would not be equal.
        assertEquals(baseTest.driver.executeScript("return sessionStorage.length"), 0L);
    }

    @Test
    public void requestsTheHeadStatusCodeOfALink() {
        assertEquals(webUtils.requestLinkHeadStatusCode(WebSupport.BASE_URL + "index.html"), 200);
        assertEquals(webUtils.requestLinkHeadStatusCode(WebSupport.BASE_URL + "missing.html"), 404);
        // A query string that names another host must still give the local page's 200.
        assertEquals(webUtils.requestLinkHeadStatusCode(WebSupport.BASE_URL + "index.html?next=www.draletra.com"), 200);
        assertNull(WebSupport.lastHeadCookie);
    }

    @Test
    public void assertJSBrowserLogsFailsOnAConsoleError() {
        // This first call, on index.html, must pass, so the failure below can only come from
        // console-error.html.
        webUtils.assertJSBrowserLogs();
        webUtils.navigateTo(WebSupport.BASE_URL + "console-error.html");
        AssertionError error = expectThrows(AssertionError.class, webUtils::assertJSBrowserLogs);
        // The message must carry the logged console text, not just report that some error was
        // present.
        assertTrue(error.getMessage().contains("scoobydoo console error"));
    }

    @Test
    public void executeCodeThatOpensPopUpsRethrowsAfterItsReset() {
        RuntimeException failure = new RuntimeException("step failed");
        AtomicInteger resets = new AtomicInteger();

        RuntimeException thrown = expectThrows(RuntimeException.class,
                () -> webUtils.executeCodeThatOpensPopUps(() -> {
                    throw failure;
                }, resets::incrementAndGet));

        // assertSame requires the original exception, unwrapped, and the counter shows the reset
        // ran exactly once even though the code threw.
        assertSame(thrown, failure);
        assertEquals(resets.get(), 1);
    }

    @Test
    public void runConfigMethodWithRetriesTriesTheConfiguredNumberOfTimes() {
        AtomicInteger attempts = new AtomicInteger();

        assertThrows(IllegalStateException.class, () -> webUtils.runConfigMethodWithRetries(() -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("setup failed");
        }));
        // Three attempts are expected before the last IllegalStateException reaches the caller.
        assertEquals(attempts.get(), 3);
    }
}
