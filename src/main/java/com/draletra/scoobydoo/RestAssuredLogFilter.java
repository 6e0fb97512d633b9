/*
 * Logs HTTP traffic for RestAssured as a filter in the request chain. filter logs the request,
 * passes it on with filterContext.next, and then logs either the full response or only its status
 * code, depending on the LogLevel fixed at construction. Each log is one multi-line string in
 * which every field goes through objectValidation. Headers whose name contains "token", and the
 * PLAY_SESSION and cookieratelimit cookie values, are reduced to "***" plus at most their last
 * three characters. Response bodies are pretty-printed when they parse as JSON.
 */
package com.draletra.scoobydoo;

import com.draletra.scoobydoo.RestAssuredWrapper.LogLevel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.restassured.filter.Filter;
import io.restassured.filter.FilterContext;
import io.restassured.http.Cookie;
import io.restassured.http.Cookies;
import io.restassured.http.Header;
import io.restassured.http.Headers;
import io.restassured.response.Response;
import io.restassured.specification.FilterableRequestSpecification;
import io.restassured.specification.FilterableResponseSpecification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.draletra.scoobydoo.LoggingHelper.info;
import static com.draletra.scoobydoo.RestAssuredWrapper.LogLevel.ALL;
import static com.draletra.scoobydoo.RestAssuredWrapper.LogLevel.REQUEST_ONLY;

/**
 * Logging filter for RestAssured.
 *
 */
public class RestAssuredLogFilter implements Filter {
    private final LogLevel logLevel;

    /**
     * The constructor, using the LogLevel to define to which extend the request / response should be logged.
     *
     * @param logLevel The provided {@link LogLevel}.
     */
    public RestAssuredLogFilter(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Runs once per request and returns the response as it came back from the rest of the chain.
     */
    @Override
    public Response filter(FilterableRequestSpecification filterableRequestSpecification,
                           FilterableResponseSpecification filterableResponseSpecification,
                           FilterContext filterContext) {
        // If provided LogLevel is above or equal to REQUEST_ONLY, then create logs for the request.
        if (logLevel.isEqualOrAbove(REQUEST_ONLY)) {
            logRequest(filterableRequestSpecification);
        }
        // Perform the actual request.
        Response response = filterContext.next(filterableRequestSpecification, filterableResponseSpecification);
        // If provided LogLevel is ALL, then create logs for the response.
        if (logLevel.isEqualOrAbove(ALL)) {
            logResponse(response);
        } else {
            // Any level below ALL takes this branch, NONE included, so even NONE still logs this
            // one status-code line.
            info("Response status code: [" + response.getStatusCode() +
                    "]. Further logging of the Response was deactivated.");
        }
        return response;
    }

    /**
     * For each name, the regex captures the text after "name=" up to the first ";" or the end of
     * the string, and only the first match per name is masked. Example: "PLAY_SESSION=abcdef; x=1"
     * becomes "PLAY_SESSION=***def; x=1". A null input returns null.
     */
    private String getCensoredCookiesValue(String cookieText, String... cookieToCensorNames) {
        if (cookieText == null) {
            return null;
        }
        String censoredCookieText = cookieText;
        for (String cookieName : cookieToCensorNames) {
            Pattern pattern = Pattern.compile(cookieName + "=(.*?)(;|$)");
            Matcher matcher = pattern.matcher(censoredCookieText);
            if (matcher.find()) {
                String valueToCensor = matcher.group(1);
                censoredCookieText = censoredCookieText.replace(valueToCensor, censorValue(valueToCensor));
            }
        }
        return censoredCookieText;
    }

    /**
     * "abcdef" gives "***def". Values of three characters or fewer, such as "abc" or "", give just
     * "***", so a short value is never shown in full.
     */
    private String censorValue(String value) {
        if (value == null) {
            return null;
        }
        String censoredValue = "***";
        if (value.length() > 3) {
            censoredValue += value.substring(value.length() - 3);
        }
        return censoredValue;
    }

    /**
     * Only a cookie named exactly PLAY_SESSION (case-sensitive) is replaced, and the replacement
     * carries only the name and the masked value. All other cookies are added unchanged.
     */
    private Cookies formatCookies(Cookies cookies) {
        List<Cookie> cookiesToReturn = new ArrayList<>();
        for (Cookie cookie : cookies) {
            String cookieName = cookie.getName();
            if (cookieName.equals("PLAY_SESSION")) {
                String censoredValue = censorValue(cookie.getValue());
                cookie = new Cookie.Builder(cookieName, censoredValue).build();
            }
            cookiesToReturn.add(cookie);
        }
        return new Cookies(cookiesToReturn);
    }

    private String formatHeaders(Headers headers) {
        if (headers.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            Header header = headers.asList().get(0);
            stringBuilder.append(headerToString(header));
            for (int i = 1; i < headers.size(); i++) {
                header = headers.asList().get(i);
                stringBuilder.append("\n\t\t").append(headerToString(header));
            }
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * A missing or blank body gives null. The fixed not-found text is passed through as it is.
     * Anything else is parsed and re-serialized with the default pretty printer.
     */
    private String getPrettyPrintBody(Response response) {
        if (response.getBody() == null) {
            return null;
        }

        String bodyText = response.getBody().asString();
        if (bodyText == null || bodyText.isBlank()) {
            return null;
        } else if (bodyText.equals("The requested resource could not be found.")) {
            return bodyText;
        } else {
            try {
                return new ObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(new ObjectMapper().readTree(bodyText));
            } catch (JsonProcessingException e) {
                // Any body that is not JSON, such as plain text or HTML, is logged as this fixed
                // notice instead of its content.
                return "<WARN: The response body message was expected to be in JSON format but it wasn't. " +
                        "Please check the console / CircleCI logs to see the original message.>";
            }
        }
    }

    /**
     * Two masking passes run in order: censorValue for any header whose name contains "token" in
     * any case, then cookie masking on every header value, which covers Cookie and Set-Cookie
     * lines.
     */
    private String headerToString(Header header) {
        String name = header.getName();
        String value = header.getValue();
        if (name.toLowerCase().contains("token")) {
            value = censorValue(value);
        }
        value = getCensoredCookiesValue(value, "cookieratelimit", "PLAY_SESSION");
        return (name + "=" + value);
    }

    /**
     * Only headers and cookies are masked here; the parameters, multiparts and body are printed
     * through toString.
     */
    private void logRequest(FilterableRequestSpecification filterableRequestSpecification) {
        String requestBuilderLogs = "Request:" +
                "\nRequest method:\t" + objectValidation(filterableRequestSpecification.getMethod()) +
                "\nRequest URI:\t" + objectValidation(filterableRequestSpecification.getURI()) +
                "\nProxy:\t\t" + objectValidation(filterableRequestSpecification.getProxySpecification()) +
                "\nRequest params:\t" + objectValidation(filterableRequestSpecification.getRequestParams()) +
                "\nQuery params:\t" + objectValidation(filterableRequestSpecification.getQueryParams()) +
                "\nForm params:\t" + objectValidation(filterableRequestSpecification.getFormParams()) +
                "\nPath params:\t" + objectValidation(filterableRequestSpecification.getPathParams()) +
                "\nHeaders:\t" + objectValidation(formatHeaders(filterableRequestSpecification.getHeaders())) +
                "\nCookies:\t" + objectValidation(formatCookies(filterableRequestSpecification.getCookies())) +
                "\nMultiparts:\t" + objectValidation(filterableRequestSpecification.getMultiPartParams()) +
                "\nBody:\n" + objectValidation(filterableRequestSpecification.getBody());
        LoggingHelper.info(requestBuilderLogs);
    }

    /**
     * getDetailedCookies supplies Cookie objects, so formatCookies can rebuild the PLAY_SESSION
     * cookie.
     */
    private void logResponse(Response response) {
        String responseBuilderLogs = "Response:" +
                "\nStatus Code:\t" + objectValidation(response.getStatusCode()) +
                "\nStatus Line:\t" + objectValidation(response.getStatusLine()) +
                "\nCookies:\t" + objectValidation(formatCookies(response.getDetailedCookies())) +
                "\nContent Type:\t" + objectValidation(response.getContentType()) +
                "\nHeaders:\t" + objectValidation(formatHeaders(response.getHeaders())) +
                "\nBody:\n" + objectValidation(getPrettyPrintBody(response));
        LoggingHelper.info(responseBuilderLogs);
    }

    private String objectValidation(Object o) {
        if (o == null) {
            return "<none>";
        } else {
            return o.toString();
        }
    }
}
