/*
 * Checks WebElementWrapper, which is built for each use from the shared driver, the config and a
 * By.id locator. Before each test, index.html is reloaded and report screenshots are switched off.
 * The screenshot test switches them on and inspects the log captured by WebSupport.captureLog.
 */
package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.BaseTest;
import com.draletra.scoobydoo.WebSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotInteractableException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

public class WebElementWrapperTest {

    private BaseTest baseTest;

    @BeforeClass
    public void openBrowser() throws Exception {
        baseTest = WebSupport.openBrowser();
    }

    @BeforeMethod
    public void loadIndex() {
        baseTest.driver.get(WebSupport.BASE_URL + "index.html");
        // The config lives for the whole class, so it is reset here because
        // takesAndLogsScreenshotsWhenEnabled switches screenshots on.
        baseTest.config.addProperty("screenShotsToReport", "Disabled");
    }

    @AfterClass(alwaysRun = true)
    public void closeBrowser() {
        baseTest.cleanup();
    }

    private WebElementWrapper element(String id) {
        return new WebElementWrapper(baseTest.driver, baseTest.config, By.id(id));
    }

    @Test
    public void actsOnTheElement() {
        element("button").click();
        // A fresh wrapper locates the button again, so the text is read after the click has taken
        // effect.
        assertEquals(element("button").getText(), "clicked");

        WebElementWrapper name = element("name");
        name.clearAndSendKeys("new");
        assertEquals(name.getAttribute("value"), "new");

        // The reload restores the button's original text; otherwise "clicked" would already be
        // there and jsClick would prove nothing.
        loadIndex();
        element("button").jsClick();
        assertEquals(element("button").getText(), "clicked");
    }

    @Test
    public void takesAndLogsScreenshotsWhenEnabled() throws Exception {
        baseTest.config.addProperty("screenShotsToReport", "Enabled");

        String log = WebSupport.captureLog(() -> element("button").click());
        // Group 1 captures the path of the screenshot logged with the INFO line, and that file
        // must exist and be non-empty.
        Matcher screenshot = Pattern.compile("RP_MESSAGE#FILE#(\\S+\\.png)#INFO:Clicking on element By.id: button").matcher(log);
        assertTrue(screenshot.find(), log);
        assertTrue(Files.size(Path.of(screenshot.group(1))) > 0);

        String errorLog = WebSupport.captureLog(
                () -> assertThrows(ElementNotInteractableException.class, () -> element("hidden").sendKeys("text")));
        // The hidden field rejects the keys, and the failure must still log an ERROR line with a
        // screenshot; (?s) lets .* cross line breaks in the log.
        assertTrue(errorLog.matches("(?s).*RP_MESSAGE#FILE#\\S+\\.png#ERROR: Failed to sendKeys.*"), errorLog);
    }
}
