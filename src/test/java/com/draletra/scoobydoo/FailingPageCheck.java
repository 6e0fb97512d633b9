package com.draletra.scoobydoo;

import com.draletra.scoobydoo.web.ScreenShotHelper;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.annotations.Test;

/**
 * A failing test for the nested TestNG run of TestListenerTest; surefire does not pick it up by its name.
 */
public class FailingPageCheck {
    @Test
    public void failsOnThePage(ITestContext context) {
        // The attributes are set before the failure so the listener finds the driver and helper
        // when it handles the failed test.
        context.setAttribute("SHOULD_LOG_PAGE_SOURCE", true);
        context.setAttribute("WEB_DRIVER", TestListenerTest.baseTest.driver);
        context.setAttribute("SCREENSHOT_HELPER", new ScreenShotHelper(TestListenerTest.baseTest.driver, TestListenerTest.baseTest.config));
        // This failure is intended. The nested run expects this test to fail.
        Assert.fail("page check failed");
    }
}
