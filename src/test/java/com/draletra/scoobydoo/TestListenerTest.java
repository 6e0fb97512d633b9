/*
 * Opens the browser on the test pages and runs FailingPageCheck in a nested TestNG run with a
 * TestListener. The captured log must then hold the page source and a screenshot file message.
 */
package com.draletra.scoobydoo;

import org.testng.TestNG;
import org.testng.annotations.Test;

import static org.testng.Assert.assertTrue;

public class TestListenerTest {

    /**
     * Static so that FailingPageCheck, run by the nested TestNG, can reach this driver and config.
     */
    static BaseTest baseTest;

    @Test
    public void logsThePageSourceAndAScreenshotOfAFailedTest() throws Exception {
        baseTest = WebSupport.openBrowser();
        try {
            // Turns screenshots on; the png message check below depends on it.
            baseTest.config.addProperty("screenShotsToReport", "Enabled");
            TestNG testng = new TestNG(false);
            testng.setTestClasses(new Class[]{FailingPageCheck.class});
            testng.addListener(new TestListener());

            String log = WebSupport.captureLog(testng::run);

            assertTrue(log.contains("Test failed. Last page source is:"));
            assertTrue(log.contains("<h1 id=\"title\">scoobydoo</h1>"));
            assertTrue(log.matches("(?s).*RP_MESSAGE#FILE#\\S+\\.png#INFO:Test failed\\. Taking screenshot.*"));
        } finally {
            baseTest.cleanup();
        }
    }
}
