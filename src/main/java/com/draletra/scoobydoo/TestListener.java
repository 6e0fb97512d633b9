package com.draletra.scoobydoo;

import com.draletra.scoobydoo.web.ScreenShotHelper;

import java.util.Arrays;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * Listener for tests.
 * 
 * onTestFailure: takes screenshot and logs the page source.
 * onTestSkipped: logs the skip reason, logs the page source and takes screenshot.
 *
 */
public class TestListener implements ITestListener {

    /**
     * On test failure, print the current page source to the console and take a screenshot.
     *
     * @param result The result of the test.
     */
    @Override
    public void onTestFailure(ITestResult result) {
        logPageSource(result);
        takeScreenshot(result);
    }

    /**
     * On test skipped, print the reason of the skip, the current page source and take a screenshot.
     *
     * @param result The result of the test.
     */
    @Override
    public void onTestSkipped(ITestResult result) {
        logSkipReason(result);
        logPageSource(result);
        takeScreenshot(result);
    }

    private void logPageSource(ITestResult result) {
        // The flag is read from the test context. When it is absent, nothing is logged at all, not
        // even the disabled notice.
        Boolean shouldLogPageSource = (Boolean) result.getTestContext().getAttribute("SHOULD_LOG_PAGE_SOURCE");
        if (shouldLogPageSource != null) {
            if (shouldLogPageSource) {
                try {
                    // The cast or the page source call may throw, for example after the session
                    // has ended. Such errors are only logged, so the listener never fails the run.
                    RemoteWebDriver driver = (RemoteWebDriver) result.getTestContext().getAttribute("WEB_DRIVER");
                    if (driver != null) {
                        // The same "Test failed" text is also used for skipped tests.
                        LoggingHelper.info("Test failed. Last page source is: \n" + driver.getPageSource());
                    }
                } catch (Exception e) {
                    LoggingHelper.info("Failed to log the page source. Exception was: \n" + e);
                }
            } else {
                LoggingHelper.info("Page source logging is disabled.");
            }
        }
    }

    private void logSkipReason(ITestResult result) {
        try {
            // A skip may have no throwable, which would cause a NullPointerException here. That
            // exception is swallowed by the catch below.
            LoggingHelper.warn("Test skipped due to: " + result.getThrowable().getMessage() +
                    "\n" + Arrays.toString(result.getThrowable().getStackTrace()));
        } catch (Exception e) {
            //  Ignore any exceptions in this method. If we can't log them, there is nothing do be done.
        }
    }

    private void takeScreenshot(ITestResult result) {
        try {
            // The screenshot helper is optional. It is taken only when a ScreenShotHelper was
            // stored in the context.
            ScreenShotHelper screenShotHelper = (ScreenShotHelper) result.getTestContext().getAttribute("SCREENSHOT_HELPER");
            if (screenShotHelper != null) {
                screenShotHelper.takesScreenshotOnAction("Test failed. Taking screenshot of last visible screen (if possible).");
            }
        } catch (Exception e) {
            LoggingHelper.warn("Failed to take screenshot of (ironically) test failure. Exception was: \n" + e);
        }
    }

}
