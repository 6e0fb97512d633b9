/*
 * Checks BaseWebPage's element lookup, waits, hovering, link checking and cookie caching in one
 * shared browser. The implicit wait is set to zero, so any waiting seen in the tests comes from
 * BaseWebPage's own waits. Each test starts on index.html, which is loaded through the driver
 * directly rather than through the page under test.
 */
package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.BaseTest;
import com.draletra.scoobydoo.WebSupport;

import java.nio.file.Files;
import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;

public class BaseWebPageTest {

    private BaseTest baseTest;
    private BaseWebPage page;

    @BeforeClass
    public void openBrowser() throws Exception {
        baseTest = WebSupport.openBrowser();
        // Without BaseTest's implicit wait, only the library's own waits wait.
        baseTest.driver.manage().timeouts().implicitlyWait(Duration.ZERO);
        // An empty anonymous subclass gives a BaseWebPage instance without adding any behaviour to
        // it.
        page = new BaseWebPage(baseTest.driver, baseTest.config) {
        };
    }

    @BeforeMethod
    public void loadIndex() {
        baseTest.driver.get(WebSupport.BASE_URL + "index.html");
    }

    @AfterClass(alwaysRun = true)
    public void closeBrowser() {
        baseTest.cleanup();
    }

    @Test
    public void findsElementsAndWaitsForThem() {
        assertEquals(page.getElement(By.id("title")).getText(), "scoobydoo");
        // The element with id late is absent right after loading but appears within the 5-second
        // wait on the next line.
        assertThrows(NoSuchElementException.class, () -> page.getElement(By.id("late")));
        assertEquals(page.getElement(By.id("late"), Duration.ofSeconds(5), Duration.ofMillis(100)).getText(), "late");
        // An element that never appears gives a TimeoutException from the timed overload, unlike
        // the NoSuchElementException from the plain lookup.
        assertThrows(TimeoutException.class,
                () -> page.getElement(By.id("never"), Duration.ofMillis(300), Duration.ofMillis(100)));

        // After the reload, late is absent again at first, and the implicit wait is zero, so a
        // size of 1 requires getElements to do its own waiting.
        loadIndex();
        assertEquals(page.getElements(By.id("late")).size(), 1);
    }

    @Test
    public void hoversOverAnElement() {
        page.hoverMouseOverElement(By.id("hover"));
        assertEquals(page.getDriver().findElement(By.id("hover")).getText(), "hovered");
    }

    @Test
    public void verifyLinkReportsALinkThatAnswers404() throws Exception {
        // Every link on index.html must pass, while broken-link.html must raise an AssertionError.
        page.verifyLink();
        page.getDriver().get(WebSupport.BASE_URL + "broken-link.html");
        assertThrows(AssertionError.class, page::verifyLink);
    }

    @Test
    public void cachesAndInjectsCookies() throws Exception {
        // A new, empty temporary file, so only the writes below can be in the cache.
        String cacheFile = Files.createTempFile("cookies", ".csv").toString();
        WebDriver.Options browser = page.getDriver().manage();
        browser.addCookie(new Cookie("session", "abc123"));
        browser.addCookie(new Cookie("other", "kept"));
        page.writeCookieToCache(cacheFile, "session");
        page.writeCookieToCache(cacheFile, "other");
        browser.addCookie(new Cookie("session", "changed"));
        page.writeCookieToCache(cacheFile, "session");
        // With the browser's cookies gone, the values read afterwards can come only from the file:
        // the latest write for session wins, and other keeps its entry.
        browser.deleteAllCookies();

        assertEquals(page.getCachedCookie(cacheFile, "other").getValue(), "kept");
        // A name that was never written gives null rather than an exception.
        assertNull(page.getCachedCookie(cacheFile, "unknown"));
        page.injectCookie(page.getCachedCookie(cacheFile, "session"));
        assertEquals(browser.getCookieNamed("session").getValue(), "changed");
    }
}
