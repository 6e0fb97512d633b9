/*
 * Sets up and tears down each TestNG test's environment. configFactory picks by test type whether
 * to load only configuration and a Decryptor, or also to start a browser and open the configured
 * URL. beforeTest must run first, since loadConfiguration reads config for the headless flag and
 * the start URL. The driver field is shared by these methods and by subclasses: loadConfiguration
 * assigns it, and cleanup quits and clears it after the test. HUB_URL and ENCRYPTION_KEY come from
 * the process environment and must be set.
 */
package com.draletra.scoobydoo;

import com.draletra.scoobydoo.configuration.Configuration;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

public abstract class BaseTest {
    /**
     * Assigned by loadConfiguration and set back to null by cleanup, so a second cleanup does
     * nothing.
     */
    public RemoteWebDriver driver;
    public Configuration config;
    public LoggingHelper loggingHelper = new LoggingHelper();
    public Decryptor decryptor;

    public WebDriver getDriver() {
        return driver;
    }

    public Configuration getConfig() {
        return config;
    }

    @BeforeTest
    @Parameters(value = {"type", "environment", "browser", "aws"})
    public void configFactory(@Optional String type, String environment, @Optional String browser,
                              @Optional("disabled") String aws) throws Exception {
        // A missing or unknown type only logs, leaving config and driver unset.
        switch (type == null ? "" : type) {
            case "web":
            case "end":
                beforeTest(environment, aws);
                loadConfiguration(browser);
                break;
            case "api":
                beforeTest(environment, aws);
                break;
            default:
                loggingHelper.error("Opppppps no known type !!!", new IllegalArgumentException().getMessage());
        }
    }

    @Parameters(value = {"environment", "aws"})
    public void beforeTest(String environment, String aws) throws Exception {
        // Read outside the try, so a missing ENCRYPTION_KEY throws without closing any open
        // driver.
        String encryptionKey = loadEnvironmentVariable("ENCRYPTION_KEY");

        try {
            loggingHelper.info("Running in " + environment);
            decryptor = new Decryptor(encryptionKey);
            config = new Configuration(environment, aws);
        } catch (Exception e) {
            // A driver left from an earlier setup is closed and quit before rethrowing, so a
            // failed setup does not leave that browser session open.
            if (driver != null) {
                driver.close();
                driver.quit();
            }
            throw e;
        }
    }

    @Parameters(value = {"browser"})
    public void loadConfiguration(String browser) throws Exception {
        int retryCount = 0;
        int maxRetries = 3;

        String hubUrl = loadEnvironmentVariable("HUB_URL");

        if ("chrome".equalsIgnoreCase(browser)) {
            ChromeOptions chromeOptions = new ChromeOptions();
            chromeOptions.addArguments("--disable-dev-shm-usage");
            // The match is case-sensitive, so the value "Enabled" keeps a visible browser.
            if ("enabled".equals(config.getProperty("headlessMode"))) {
                chromeOptions.addArguments("--headless");
            }
            // With maxRetries at 3, the loop runs while retryCount is 0 to 5, so the hub gets up
            // to six attempts. If all of them fail, driver stays as it was and the null check
            // below throws.
            while (retryCount <= maxRetries + 2) {
                try {
                    driver = new RemoteWebDriver(new URL(hubUrl), chromeOptions);
                    driver.manage().timeouts().implicitlyWait(5L, TimeUnit.SECONDS);
                    break;
                } catch (Exception ex) {
                    if (driver != null) {
                        driver.navigate().refresh();
                    }
                    retryCount++;
                    loggingHelper.error("Retry Webdriver ", ex.getMessage());
                }
            }
        } else if ("firefox".equalsIgnoreCase(browser)) {
            // Firefox runs locally through geckodriver at a fixed path, not through HUB_URL. Any
            // other browser value leaves driver as it was before these calls, and an unset driver
            // fails below.
            System.setProperty("webdriver.gecko.driver", "/usr/local/bin/geckodriver");
            driver = new FirefoxDriver();
        }
        if (driver == null) {
            throw new IllegalStateException("No WebDriver could be created for browser [" + browser + "].");
        }
        // This repeats the implicit wait on the Chrome path and sets it for the only time on the
        // Firefox path. Pages get 60 seconds to load before driver.get throws TimeoutException,
        // which loadPage retries.
        driver.manage().timeouts().implicitlyWait(5L, TimeUnit.SECONDS);
        driver.manage().timeouts().pageLoadTimeout(60L, TimeUnit.SECONDS);
        loadPage(config.getData("url"), maxRetries);
    }

    protected void loadPage(String pageUrl, int maxRetries) {
        // Tries the URL up to maxRetries times and retries only on TimeoutException. Any other
        // exception propagates, and after the last timeout the method returns without throwing.
        // The finally block logs the elapsed milliseconds of each attempt, including the
        // successful one.
        for (int loadingPage = 0; loadingPage < maxRetries; loadingPage++) {
            long startTime = System.currentTimeMillis();
            try {
                driver.get(pageUrl);
                return;
            } catch (TimeoutException ex) {
                loggingHelper.info("Timeout Loading page");
                continue;
            } finally {
                long time = System.currentTimeMillis() - startTime;
                loggingHelper.info("Total Time for page load - " + time);
            }
        }

    }

    @AfterTest(alwaysRun = true)
    public void cleanup() {
        try {
            if (driver != null) {
                driver.manage().deleteAllCookies();
                driver.close();
                driver.quit();
                driver = null;
            }
        } catch (Exception ex) {
            loggingHelper.error("Error doing the cleanup with exception:", ex.getMessage());
            // Logs and rethrows, so a failed teardown still fails; driver keeps its value when an
            // earlier step throws.
            throw ex;
        }
    }

    private String loadEnvironmentVariable(String key) throws Exception {
        // Only an unset variable is rejected; an empty value is returned as is.
        if (System.getenv(key) == null){
            throw new IllegalArgumentException("Environment Variable "+ key + " is not defined !");
        }
        return System.getenv(key);
    }
}
