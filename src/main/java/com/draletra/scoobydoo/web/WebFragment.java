package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.LoggingHelper;
import com.draletra.scoobydoo.configuration.Configuration;
import com.draletra.scoobydoo.utils.Utils;
import com.draletra.scoobydoo.utils.WebUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.testng.Assert;

public abstract class WebFragment {
    public RemoteWebDriver driver;
    public ScreenShotHelper screenShotHelper;
    public Configuration config;
    public WebUtils webUtils;

    public WebFragment(RemoteWebDriver driver, Configuration configuration) {
        // Fails fast with a NullPointerException and a hint about the suite type. The
        // configuration is not checked here, but most waits below dereference it.
        Objects.requireNonNull(driver,
                "Driver cannot be null. Please ensure that the 'type' value is 'end' or 'web' on the test suite file you are running.");
        this.driver = driver;
        this.config = configuration;
        this.screenShotHelper = new ScreenShotHelper(driver, configuration);
        this.webUtils = new WebUtils(driver, configuration);
    }

    public void assertElementDoesNotExist(By elementLocator) {
        // Checks presence in the DOM only. A hidden element still counts as existing and fails the
        // assertion.
        boolean elementExists;
        try {
            driver.findElement(elementLocator);
            elementExists = true;
        } catch (NoSuchElementException ignored) {
            elementExists = false;
        }

        MatcherAssert.assertThat("Element with locator [" + elementLocator + "] exists but it shouldn't.", elementExists, CoreMatchers.is(false));
    }

    @Deprecated
    public void assertElementHasVisibleText(By elementLocator, String expectedText) {
        assertElementHasVisibleText(driver.findElement(elementLocator), expectedText);
    }

    @Deprecated
    public void assertElementHasVisibleText(WebElement targetElement, String expectedText) {
        Assert.assertTrue(targetElement.isDisplayed());
        Assert.assertEquals(targetElement.getText(), expectedText);
    }

    public void assertElementHasVisibleTextValue(By elementLocator, String expectedText) {
        assertElementHasVisibleTextValue(driver.findElement(elementLocator), expectedText);
    }

    public void assertElementHasVisibleTextValue(WebElement targetElement, String expectedText) {
        Assert.assertTrue(targetElement.isDisplayed());
        // Compares the "value" attribute rather than the rendered text. This is what holds the
        // current contents of input fields, whose getText is usually empty.
        Assert.assertEquals(targetElement.getAttribute("value"), expectedText);
    }

    @Deprecated
    public void assertElementHasVisibleTextWithRegEx(By elementLocator, String expectedTextRegEx) {
        assertElementHasVisibleTextWithRegEx(driver.findElement(elementLocator), expectedTextRegEx);
    }

    @Deprecated
    public void assertElementHasVisibleTextWithRegEx(WebElement targetElement, String expectedTextRegEx) {
        Assert.assertTrue(targetElement.isDisplayed());
        String targetElementText = targetElement.getText();
        Assert.assertTrue(targetElementText.matches(expectedTextRegEx),
                "Target element text [" + targetElementText + "] does not matches expected RegEx [" + expectedTextRegEx
                        + "].");
    }

    @Deprecated
    public void assertElementIsDisplayed(final By locator) {
        Assert.assertTrue(isElementDisplayed(locator),
                "Element with locator [" + locator + "] should be displayed but it isn't.");
    }

    @Deprecated
    public void assertElementIsNotDisplayed(final By locator) {
        Assert.assertFalse(isElementDisplayed(locator),
                "Element with locator [" + locator + "] should not be displayed but it is.");
    }

    public boolean doesElementExists(final By locator) {
        // findElements returns an empty list instead of throwing, so no try/catch is needed here.
        return driver.findElements(locator).size() > 0;
    }

    @Deprecated
    public void forceClear(WebElementWrapper element) {
        // Ctrl+A selects the whole field and Delete removes the selection. The chord uses CONTROL,
        // so it relies on the platform mapping select-all to Control.
        element.sendKeys(Keys.chord(Keys.CONTROL, "a", Keys.DELETE));
    }

    public WebDriver getDriver() {
        return this.driver;
    }

    public WebElementWrapper getElement(By locator) {
        return new WebElementWrapper(driver, config, locator);
    }

    public WebElementWrapper getElement(By locator, Duration timeout, Duration polling) {
        return new WebElementWrapper(driver, config, locator, timeout, polling);
    }

    /**
     * @deprecated Do not use, will be removed.
     */
    @Deprecated
    public WebElementWrapper getElementWhenClickable(By by) {
        return getElementWhenClickable(by, config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT, config.getTimeout().DEFAULT_POLLING);
    }

    /**
     * @deprecated Do not use, will be removed.
     */
    @Deprecated
    public WebElementWrapper getElementWhenClickable(By by, Duration timeout, Duration polling) {
        String infoMessage = Utils.getWaitLogMessage(by, Utils.ElementProperty.CLICKABLE, timeout, polling);
        String errorMessage = Utils.getWaitErrorLogMessage(by, Utils.ElementProperty.CLICKABLE, timeout);
        waitForElementWithCondition(timeout, polling, ExpectedConditions.elementToBeClickable(by), infoMessage, errorMessage);
        return new WebElementWrapper(driver, config, by);
    }

    /**
     * @deprecated Do not use, will be removed.
     */
    @Deprecated
    public WebElementWrapper getElementWhenVisible(By locator) {
        // The wait only blocks until visible; its returned wrapper is discarded and a fresh one is
        // built for the same locator.
        getElementWhenVisibleWithConfigurableTimeout(locator, config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT, config.getTimeout().DEFAULT_POLLING);
        return new WebElementWrapper(driver, config, locator);
    }

    /**
     * @deprecated Do not use, will be removed.
     */
    @Deprecated
    public WebElementWrapper getElementWhenVisibleWithConfigurableTimeout(By locator, Duration timeout, Duration polling) {
        String infoMessage = Utils.getWaitLogMessage(locator, Utils.ElementProperty.VISIBLE, timeout, polling);
        String errorMessage = Utils.getWaitErrorLogMessage(locator, Utils.ElementProperty.VISIBLE, timeout);
        waitForElementWithCondition(timeout, polling, ExpectedConditions.visibilityOfElementLocated(locator), infoMessage, errorMessage);
        return new WebElementWrapper(driver, config, locator);
    }

    /**
     * @param locator By value that represents the selector to be used.
     * @return the elements matching the locator
     */
    public List<WebElement> getElements(final By locator) {
        // Returns at once if anything matches, whether visible or not. Only an empty result
        // triggers a wait for the first match to become visible, which throws on timeout instead
        // of returning an empty list.
        List<WebElement> elements = driver.findElements(locator);
        if (elements.isEmpty()) {
            waitForElementToBeVisible(locator);
            elements = driver.findElements(locator);
        }
        return elements;
    }

    public List<WebElement> getElementsByType(String elementType) {
        return driver.findElements(By.tagName(elementType));
    }

    public List<WebElement> getVisibleElementsByType(String elementType) {
        // Stream.toList returns an unmodifiable list, so callers cannot add to or remove from the
        // result.
        return getElementsByType(elementType).stream()
                .filter(WebElement::isDisplayed)
                .toList();
    }

    public void hoverMouseOverElement(final By locator) {
        // Waits for visibility first because moving the pointer to an element that is not rendered
        // fails.
        final WebElement targetElement = getElementWhenVisible(locator).getElement();
        final Action action = new Actions(getDriver()).moveToElement(targetElement).build();
        action.perform();
    }

    public boolean isCheckboxChecked(final By checkboxLocator) {
        // Treats any non-null "checked" attribute as checked, so this relies on the attribute
        // being absent for an unchecked box.
        return getElement(checkboxLocator).getAttribute("checked") != null;
    }

    public boolean isElementDisplayed(final By locator) {
        try {
            // A missing element yields false instead of an exception; a stale reference is not
            // caught and still propagates.
            return driver.findElement(locator).isDisplayed();
        } catch (NoSuchElementException ignored) {
            return false;
        }
    }

    /**
     * Runs the action on a fresh lookup up to 20 times, sleeping 500 ms before every attempt,
     * including the first. A run that always fails therefore sleeps about 10 s in total, plus
     * lookup time, before returning false. Only missing, timed-out or stale elements are retried;
     * any other exception thrown by the consumer propagates at once.
     */
    public boolean retryStaleElement(By by, Consumer<WebElement> consumer) throws InterruptedException {
        int attempts = 0;
        while (attempts < 20) {
            try {
                // Pause before each attempt so the page can settle before the action runs
                Thread.sleep(500);
                WebElement element = getDriver().findElement(by);
                consumer.accept(element);
                return true;
            } catch (NoSuchElementException | TimeoutException | StaleElementReferenceException e) {
                attempts++;
            }
        }
        return false;
    }

    public boolean retryStaleElementClick(By by) {
        try {
            return retryStaleElement(by, WebElement::click);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public boolean retryStaleElementDisplay(By by) {
        try {
            // The boolean from isDisplayed is discarded. This returns true as soon as the element
            // is found and the call does not throw, even when the element is hidden.
            return retryStaleElement(by, WebElement::isDisplayed);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public void scrollDown() {
        JavascriptExecutor js = (JavascriptExecutor) getDriver();
        // Scrolls 1000 pixels down from the current position, not to an absolute offset.
        js.executeScript("window.scrollBy(0,1000)");
    }

    public WebElementWrapper waitForElementToBeVisible(final By locator) {
        return waitForElementToBeVisible(locator, config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT);
    }

    public WebElementWrapper waitForElementToBeVisible(final By locator, Duration timeout) {
        webUtils.waitForCondition(
                timeout,
                ExpectedConditions.visibilityOfElementLocated(locator));
        return getElement(locator);
    }

    public void waitForElementWithCondition(Duration timeout, Duration polling, ExpectedCondition<WebElement> expectedCondition, String infoMessage, String errorMessage) {
        try {
            // The screenshot is taken before waiting, so it shows the page state at the start of
            // the wait.
            screenShotHelper.takesScreenshotOnAction(infoMessage);
            // Stale and missing element errors are swallowed while polling, so a re-rendering
            // element does not end the wait early. Only the timeout or another exception escapes.
            new FluentWait(driver).withTimeout(timeout)
                    .pollingEvery(polling)
                    .ignoreAll(Arrays.asList(StaleElementReferenceException.class, NoSuchElementException.class))
                    .until(expectedCondition);
        } catch (Exception e) {
            // Any failure gets an error screenshot and is then rethrown unchanged, so callers
            // still see the original exception type.
            screenShotHelper.takesScreenshotOnError(errorMessage, e);
            throw e;
        }

    }

    /**
     * @deprecated Use {@link #waitForPageToLoad() waitForPageToLoad} instead. It will be removed in later versions.
     */
    @Deprecated
    public void waitPageToLoad(){
        waitForPageToLoad();
    }

    /**
     * @deprecated Use {@link #waitForPageToLoad(Duration) waitForPageToLoad} instead. It will be removed in later versions.
     * @param timeout timeout for waiting for JS
     */
    @Deprecated
    public void waitPageToLoad(Duration timeout){
        waitForPageToLoad(timeout);
    }

    /**
     * This will wait for readyState to become completed. The max timeout is equal to the
     * configured page load timeout and the polling interval is equal to the configured long polling.
     */
    public void waitForPageToLoad(){
        waitForPageToLoad(config.getTimeout().PAGE_LOAD_TIMEOUT, config.getTimeout().LONG_POLLING);
    }

    /**
     * Wait until document.ready state becomes equals to complete. Polling interval is equal to the
     * configured long polling.
     * @param timeout timeout for waiting for JS
     */
    public void waitForPageToLoad(Duration timeout){
        waitForPageToLoad(timeout, config.getTimeout().LONG_POLLING);
    }

    public void waitForPageToLoad(Duration timeout, Duration polling) {
        webUtils.waitForFunction(
                webDriver -> ((JavascriptExecutor)webDriver).executeScript("return document.readyState").equals("complete"),
                timeout,
                polling);
        LoggingHelper.info("Page is loaded.");
    }

    /**
     * Simple wrapper for {@link ExpectedConditions#textToBe(By, String) textToBe}.
     * When run {@link WebDriver#findElement(By) findElement} on the given locator.
     * Default timeout is the configured find element timeout.
     * @param locator By value that represents the selector to be used.
     * @param targetText string that we are compare to.
     */
    public void waitForTextToBe(final By locator, final String targetText) {
        waitForTextToBe(locator, targetText, config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT);
    }

    /**
     * Simple wrapper for {@link ExpectedConditions#textToBe(By, String) textToBe}.
     * When run {@link WebDriver#findElement(By) findElement} on the given locator.
     * @param locator By value that represents the selector to be used.
     * @param targetText string that we are compare to.
     * @param timeout maximum time to wait on condition
     */
    public void waitForTextToBe(final By locator, final String targetText, Duration timeout) {
        webUtils.waitForCondition(
                timeout,
                ExpectedConditions.textToBe(locator, targetText));
    }

    /**
     * Simple wrapper for {@link ExpectedConditions#textToBePresentInElementLocated(By, String) textToBePresentInElementLocated}.
     * When run {@link WebDriver#findElement(By) findElement} on the given locator.
     * Default timeout is the configured find element timeout.
     * @param locator By value that represents the selector to be used.
     * @param targetSubstring string that we want to be comprised on the web element's text.
     */
    public void waitForTextToContain(final By locator, final String targetSubstring) {
        waitForTextToContain(locator, targetSubstring, config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT);
    }

    /**
     * Simple wrapper for {@link ExpectedConditions#textToBePresentInElementLocated(By, String) textToBePresentInElementLocated}.
     * When run {@link WebDriver#findElement(By) findElement} on the given locator.
     * @param locator By value that represents the selector to be used.
     * @param targetSubstring string that we want to be comprised on the web element's text.
     * @param timeout maximum time to wait on condition
     */
    public void waitForTextToContain(final By locator, final String targetSubstring, Duration timeout) {
        webUtils.waitForCondition(
                timeout,
                ExpectedConditions.textToBePresentInElementLocated(locator, targetSubstring));
    }

    /**
     * Wrapper for {@link #waitUntilElementDisappears(By, Duration, Duration) waitUntilElementDisappears} with the
     * configured long wait timeout and the configured long polling.
     * @param selector the By selector of the element to wait for
     */
    public void waitUntilElementDisappears(final By selector) {
        waitUntilElementDisappears(selector, config.getTimeout().LONG_WAIT_TIMEOUT, config.getTimeout().LONG_POLLING);
    }

    /**
     * Wait for the specified element to be removed from the DOM using
     * {@link #getDriver()}.{@link WebDriver#findElements(By) findElements()} not being able
     * to find it.
     * @param selector the By selector of the element to wait for
     * @param timeout the maximum time to wait for
     * @param polling frequency with which to check for the element
     */
    public void waitUntilElementDisappears(By selector, Duration timeout, Duration polling) {
        try {
            // The screenshot is taken before polling starts; on failure a second one records the
            // state after the timeout.
            screenShotHelper.takesScreenshotOnAction("Wait for element [" + selector + "] to disappear.");
            // Checks removal from the DOM, not visibility. An element that is merely hidden keeps
            // this waiting until the timeout.
            webUtils.waitForFunction(
                    webDriver -> getDriver().findElements(selector).size() == 0,
                    timeout,
                    polling);
        } catch (Exception e) {
            screenShotHelper.takesScreenshotOnError("Element [" + selector + "] did not disappear.", e);
            throw e;
        }
    }
}
