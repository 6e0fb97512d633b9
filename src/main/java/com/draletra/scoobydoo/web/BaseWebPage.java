/*
 * Base for page objects. The constructor binds the concrete page's WebElement fields through
 * PageFactory and sets up a 5-second wait. The class checks that image sources or link targets
 * answer over HTTP. It also keeps a login cookie across runs in a CSV file: writeCookieToCache
 * saves the browser's cookie, getCachedCookie rebuilds it from the file, and injectCookie puts it
 * into the browser. Both cookie methods read the file through getAllCachedCookies, which yields an
 * empty list when the file cannot be read.
 */
package com.draletra.scoobydoo.web;

import com.draletra.scoobydoo.LoggingHelper;
import com.draletra.scoobydoo.configuration.Configuration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.asserts.SoftAssert;

public abstract class BaseWebPage extends WebFragment {

    public WebDriverWait wait;
    public WebDriver driver;
    protected Configuration config;
    public LoggingHelper loggingHelper = new LoggingHelper();

    /**
     * Maps a tag name to the attribute that holds its URL. A tag not listed here yields a null
     * attribute name, and the failure that follows is swallowed for that element.
     */
    static final Map<String, String> ELEMENTS_LINK_ATTRIBUTES = new LinkedHashMap<String, String>();

    static {
        ELEMENTS_LINK_ATTRIBUTES.put("img", "src");
        ELEMENTS_LINK_ATTRIBUTES.put("a", "href");
    }

    public BaseWebPage(RemoteWebDriver driver, Configuration config) {
        super(driver, config);

        this.driver = driver;
        this.config = config;
        // Fills the concrete page's WebElement fields with proxies, so elements are located when
        // used, not here.
        PageFactory.initElements(driver, this);
        wait = new WebDriverWait(driver, 5L);
    }

    public void verifyElementsUrls(List<WebElement> featuredList) throws IOException {
        SoftAssert softAssert = new SoftAssert();

        // Only a 404 counts as a failure. Other codes such as 500 are neither logged nor asserted,
        // and any exception for one element, including a connection failure, skips that element
        // silently. The soft assert lets every element be checked before assertAll throws once for
        // all 404s.
        for (WebElement element : featuredList) {
            try {
                String tagName = element.getTagName();
                String elementAttribute = ELEMENTS_LINK_ATTRIBUTES.get(tagName);
                String elementUrl = element.getAttribute(elementAttribute);

                HttpURLConnection huc = (HttpURLConnection) new URL(elementUrl).openConnection();
                huc.setConnectTimeout(30000);
                huc.connect();
                if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    loggingHelper.info(elementUrl + " - " + huc.getResponseMessage());
                }
                if (huc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    loggingHelper.info(elementUrl + " - " + huc.getResponseMessage());
                    softAssert.assertTrue(false);
                }
                huc.disconnect();
            } catch (Exception e) {
            }
        }
        softAssert.assertAll();
    }

    public void verifyImages() throws IOException {
        verifyElementsUrls(getElementsByType("img"));
    }

    public void verifyLink() throws IOException {
        verifyElementsUrls(getElementsByType("a"));
    }

    private List<CSVRecord> getAllCachedCookies(String filePath) {
        List<CSVRecord> toReturn = new ArrayList<>();

        // The first row is taken as the header, header lookups ignore case and values are trimmed;
        // a missing or unreadable file gives an empty list.
        try (Reader reader = Files.newBufferedReader(Paths.get(filePath));
             CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT
                     .withFirstRecordAsHeader()
                     .withIgnoreHeaderCase()
                     .withTrim())) {
            for (CSVRecord csvRecord : csvParser) {
                toReturn.add(csvRecord);
            }
        } catch (IOException e) {
        }

        return toReturn;
    }

    protected Cookie writeCookieToCache(String filePath, String authCookieName) throws IOException {
        Cookie authCookie = getDriver().manage().getCookieNamed(authCookieName);
        // Rows are read before the writer opens, since opening it truncates the file; reversing
        // the order would lose the cache.
        List<CSVRecord> allCachedCookies = getAllCachedCookies(filePath);

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filePath));

             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT
                     .withHeader("Name", "Value", "Domain", "Path", "Expiry", "IsSecure"))
        ) {
            // Every cached row except those named authCookieName is rewritten, so the file ends
            // with exactly one row for that cookie. If the browser has no cookie of that name,
            // authCookie is null and the call throws after the other rows are written.
            for (CSVRecord record : allCachedCookies) {
                String name = record.get("Name");

                if (name.equals(authCookieName)) {
                    continue;
                }

                csvPrinter.printRecord(record);
            }

            // The expiry is always written as the latest one WebDriver accepts, 2^53 - 1 seconds,
            // whatever the browser's value, so the cached cookie does not expire. Date's text form
            // matches the pattern getCachedCookie parses.
            csvPrinter.printRecord(authCookie.getName(), authCookie.getValue(), authCookie.getDomain(), authCookie.getPath(),
                    new Date(((1L << 53) - 1) * 1000), authCookie.isSecure());

            csvPrinter.flush();
        }

        return authCookie;
    }

    protected Cookie getCachedCookie(String filePath, String cookieName) throws IOException {
        List<CSVRecord> allCachedCookies = getAllCachedCookies(filePath);

        // The first row whose name matches, case-sensitively, wins. An unparsable expiry is logged
        // and gives a cookie without an expiry, and no match returns null.
        for (CSVRecord record : allCachedCookies) {
            String name = record.get("Name");
            if (name.equals(cookieName)) {
                String value = record.get("Value");
                String domain = record.get("Domain");
                String path = record.get("Path");
                String expiryString = record.get("Expiry");
                Date expiry = null;
                try {
                    expiry = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(expiryString);
                } catch (ParseException e) {
                    loggingHelper.error("Invalid expiry " + expiryString, e.getMessage());
                }
                Boolean isSecure = Boolean.valueOf(record.get("IsSecure"));

                return new Cookie(name, value, domain, path, expiry, isSecure);
            }
        }

        return null;
    }

    protected void injectCookie(Cookie cookie) {
        // Deleting first makes the injected cookie replace any cookie of the same name. WebDriver
        // accepts it only for the domain of the page currently loaded.
        getDriver().manage().deleteCookieNamed(cookie.getName());
        getDriver().manage().addCookie(cookie);
    }

    public void refreshPage() {
        getDriver().navigate().refresh();
    }

}
