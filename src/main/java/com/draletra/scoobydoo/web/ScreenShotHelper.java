/*
 * Logs a test action or error, attaching a screenshot of the current browser view when the
 * screenShotsToReport setting allows it. "Enabled" gives screenshots for both actions and errors,
 * "EnabledOnFailure" for errors only, and any other value gives plain log lines only. The match is
 * case-sensitive.
 */
package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.configuration.Configuration;
import com.draletra.scoobydoo.LoggingHelper;

import java.io.File;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

public class ScreenShotHelper {

    private final LoggingHelper loggingHelper;
    private final TakesScreenshot driver;
    private final Configuration configuration;

    public ScreenShotHelper(TakesScreenshot driver, Configuration configuration, LoggingHelper loggingHelper) {
        this.driver = driver;
        this.configuration = configuration;
        this.loggingHelper = loggingHelper;
    }

    public ScreenShotHelper(TakesScreenshot driver, Configuration configuration) {
        this(driver, configuration, new LoggingHelper());
    }

    public void takesScreenshotOnAction(String action) {
        if (configuration.getData("screenShotsToReport") != null && configuration.getData("screenShotsToReport").equals("Enabled")) {
            // The screenshot file's absolute path goes to the logger's screenshot form, which
            // carries it into the log entry.
            File screenShotOnAction = driver.getScreenshotAs(OutputType.FILE);
            String screenShot = screenShotOnAction.getAbsolutePath();
            loggingHelper.infoWithScreenshot(action, screenShot);
        } else {
            loggingHelper.info(action);
        }
    }

    public void takesScreenshotOnError(String error, Exception e) {
        if (configuration.getData("screenShotsToReport") != null &&
                (configuration.getData("screenShotsToReport").equals("Enabled") ||
                        configuration.getData("screenShotsToReport").equals("EnabledOnFailure"))) {
            File screenShotOnFailure = driver.getScreenshotAs(OutputType.FILE);
            String screenShot = screenShotOnFailure.getAbsolutePath();
            // The exception's toString, meaning its class name and message, is logged, not its
            // stack trace.
            loggingHelper.errorWithScreenshot(error, screenShot, e.toString());
        } else {
            loggingHelper.error(error, e.toString());
        }
    }

}
