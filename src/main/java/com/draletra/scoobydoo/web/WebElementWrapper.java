/*
 * Wraps one element found by a locator so that each interaction is logged, optionally with a
 * screenshot, before it runs. The constructor finds the element at once and outlines it with a red
 * border. Every action ends by removing that border, so only the first action's screenshot shows
 * it. On failure, an action logs an error screenshot and rethrows the original exception. The
 * driver must also be a TakesScreenshot and a JavascriptExecutor, since both casts are made while
 * constructing.
 */
package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.configuration.Configuration;
import com.draletra.scoobydoo.LoggingHelper;

import java.time.Duration;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebElementWrapper {

    private final By locator;
    private final WebElement element;
    private final List<WebElement> elements;
    private final ScreenShotHelper screenShotHelper;

    private final WebDriver driver;
    private final LoggingHelper loggingHelper = new LoggingHelper();

    public WebElementWrapper(WebDriver driver, Configuration configuration, By locator) {
        this.locator = locator;
        this.driver = driver;
        // findElement throws at once if nothing matches, so the wrapper is never built without an
        // element. element and elements are looked up once here and never refreshed, so a later
        // page change can leave them stale.
        this.element = driver.findElement(locator);
        this.elements = driver.findElements(locator);
        this.screenShotHelper = new ScreenShotHelper((TakesScreenshot) driver, configuration, loggingHelper);
        // Unlike turnOffHighlight, a script failure here is not caught and fails the construction.
        turnOnHighlight();
    }

    /**
     * Waits up to timeout, polling every polling, for the element to be present, then wraps it.
     */
    public WebElementWrapper(WebDriver driver, Configuration configuration, By locator, Duration timeout, Duration polling) {
        // The wait runs inside the argument of this(...), the only place code can run before
        // delegating. It throws TimeoutException if nothing is present within timeout.
        this(waitForPresence(driver, locator, timeout, polling), configuration, locator);
    }

    private static WebDriver waitForPresence(WebDriver driver, By locator, Duration timeout, Duration polling) {
        new WebDriverWait(driver, timeout, polling).until(ExpectedConditions.presenceOfElementLocated(locator));
        return driver;
    }

    public WebElement getElement() {
        return element;
    }

    public List<WebElement> getElements() {
        return elements;
    }

    public void click() {
        try {
            // The screenshot is taken before the click, so it shows the page state the click acted
            // on.
            screenShotHelper.takesScreenshotOnAction("Clicking on element " + locator.toString());
            element.click();
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to click with the following exception:", e);
            throw e;
        } finally {
            // Runs after success or failure. After a click that leaves the page, the element is
            // stale, and turnOffHighlight swallows the script error so it does not replace the
            // result.
            turnOffHighlight();
        }
    }

    public boolean isDisplayed() {
        try {
            screenShotHelper.takesScreenshotOnAction("Displaying element " + locator.toString());
            return element.isDisplayed();
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to display with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

    public void sendKeys(CharSequence... keysToSend) {
        try {
            screenShotHelper.takesScreenshotOnAction("Send Keys to element " + locator.toString());
            element.sendKeys(keysToSend);
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to sendKeys to element with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

    public void clear() {
        try {
            screenShotHelper.takesScreenshotOnAction("Clear element " + locator.toString());
            element.clear();
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to clear element with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

    public String getText() {
        try {
            screenShotHelper.takesScreenshotOnAction("Get getText from element " + locator.toString());
            return element.getText();
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to getText to element with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

    public String getAttribute(String name) {
        try {
            screenShotHelper.takesScreenshotOnAction("Get attribute " + name + " from element " + locator.toString());
            return element.getAttribute(name);
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to get attribute " + name + " from element with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

    /**
     * These are two separate actions, so they produce two log lines or screenshots, and the border
     * is already gone for the second.
     */
    public void clearAndSendKeys(CharSequence... keysToSend) {
        clear();
        sendKeys(keysToSend);
    }

    private void turnOnHighlight() {
        scriptExecutor(driver, element, "arguments[0].style.border='3px solid red'");
    }

    private void turnOffHighlight() {
        try {
            // Catching here matters because this runs in finally blocks, where an escaping
            // exception would replace the action's own result or exception.
            scriptExecutor(driver, element, "arguments[0].style.border='none'");
        } catch (Exception e) {
            // between pages for instance
            loggingHelper.info("Between Pages!");
        }
    }

    private void scriptExecutor(WebDriver driver, WebElement element, String script) {
        JavascriptExecutor js = (JavascriptExecutor) driver;
        js.executeScript(script, element);
    }

    public void jsClick() {
        try {
            screenShotHelper.takesScreenshotOnAction("Clicking on element with javascript executor" + locator.toString());
            // Fires the DOM click through JavaScript in the page, bypassing WebDriver's native
            // click and its interactability checks.
            scriptExecutor(driver, element, "arguments[0].click()");
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Failed to click with javascript executor with the following exception:", e);
            throw e;
        } finally {
            turnOffHighlight();
        }
    }

}
