/*
 * Page object for the greeting page. It types a visitor's name and presses the greet button, then
 * reads the greeting back once it contains "Hello"; it finds each element by its id through the
 * base page.
 */
package com.draletra.scoobydoo.example;

import com.draletra.scoobydoo.configuration.Configuration;
import com.draletra.scoobydoo.web.BaseWebPage;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;

public class GreetingPage extends BaseWebPage {

    private static final By VISITOR = By.id("visitor");
    private static final By GREET = By.id("greet");
    private static final By GREETING = By.id("greeting");

    public GreetingPage(RemoteWebDriver driver, Configuration config) {
        super(driver, config);
    }

    public void greet(String visitor) {
        getElement(VISITOR).clearAndSendKeys(visitor);
        getElement(GREET).click();
    }

    public String greeting() {
        // Waiting for "Hello" first means the returned text is the written greeting, not what the
        // element held before the click.
        waitForTextToContain(GREETING, "Hello");
        return getElement(GREETING).getText();
    }
}
