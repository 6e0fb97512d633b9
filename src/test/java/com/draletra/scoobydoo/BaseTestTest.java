/*
 * Checks BaseTest's two setups. A web type opens the test pages in headless Chrome, and cleanup
 * ends the session and clears the driver. An api type only loads the configuration and leaves the
 * driver null. A missing environment file fails with the environment's name in the message.
 */
package com.draletra.scoobydoo;

import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

public class BaseTestTest {

    @Test
    public void webTypeOpensTheUrlInHeadlessChromeAndCleanupClosesIt() throws Exception {
        BaseTest baseTest = WebSupport.openBrowser();
        RemoteWebDriver driver = baseTest.driver;

        assertEquals(driver.getCurrentUrl(), WebSupport.BASE_URL + "index.html");
        assertEquals(driver.getTitle(), "scoobydoo");
        assertTrue(driver.executeScript("return navigator.userAgent").toString().contains("HeadlessChrome"));

        baseTest.cleanup();
        assertNull(baseTest.getDriver());
        // The old driver object still exists, so calling it shows that the session itself was
        // closed, not just the reference dropped.
        assertThrows(NoSuchSessionException.class, driver::getTitle);
    }

    @Test
    public void apiTypeLoadsOnlyTheConfiguration() throws Exception {
        BaseTest baseTest = new BaseTest() {
        };
        // The browser is null and the parameter store is disabled, so neither a driver nor the
        // store is needed.
        baseTest.configFactory("api", "test", null, "disabled");

        assertEquals(baseTest.getConfig().getData("apiLogLevel"), "all");
        assertNull(baseTest.getDriver());
    }

    @Test
    public void aMissingEnvironmentFileFailsWithItsOwnError() {
        BaseTest baseTest = new BaseTest() {
        };
        IllegalArgumentException error = expectThrows(IllegalArgumentException.class,
                () -> baseTest.configFactory("api", "no-such-environment", null, "disabled"));
        assertTrue(error.getMessage().contains("[no-such-environment]"));
    }
}
