/*
 * Example test that drives the greeting page with BaseTest's driver and config, then checks the
 * greeting for the name it typed.
 */
package com.draletra.scoobydoo.example;

import com.draletra.scoobydoo.BaseTest;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.annotations.Test;

public class GreetingTest extends BaseTest {

    @Test
    public void greetsTheVisitor(ITestContext context) {
        GreetingPage page = new GreetingPage(driver, config);
        // What TestListener reports when this test fails.
        context.setAttribute("SHOULD_LOG_PAGE_SOURCE", true);
        // These attributes must be set before any step that can fail, because they are read only
        // after a failure.
        context.setAttribute("WEB_DRIVER", driver);
        context.setAttribute("SCREENSHOT_HELPER", page.screenShotHelper);

        page.greet("Scooby");

        Assert.assertEquals(page.greeting(), "Hello, Scooby!");
    }
}
