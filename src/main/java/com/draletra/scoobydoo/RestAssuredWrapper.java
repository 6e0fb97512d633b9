/*
 * Runs HTTP requests through RestAssured from a settings builder. Each verb method fixes the HTTP
 * method, builds the settings and hands them to runMethod. runMethod attaches a
 * RestAssuredLogFilter set to the lower of the configured and per-request levels. It then adds
 * authentication, headers, content type, body and query parameters, dispatches on the method and
 * returns a validatable response. The configured level is kept in a static field that every
 * constructor call overwrites, so all instances use the most recently read value.
 */
package com.draletra.scoobydoo;

import com.draletra.scoobydoo.configuration.Configuration;

import io.restassured.http.Header;
import io.restassured.http.Headers;
import io.restassured.response.Response;
import io.restassured.response.ValidatableResponse;
import io.restassured.specification.RequestSpecification;

import java.util.ArrayList;
import java.util.List;

import static com.draletra.scoobydoo.LoggingHelper.info;
import static io.restassured.RestAssured.given;
import static io.restassured.http.Method.DELETE;
import static io.restassured.http.Method.GET;
import static io.restassured.http.Method.HEAD;
import static io.restassured.http.Method.PATCH;
import static io.restassured.http.Method.POST;
import static io.restassured.http.Method.PUT;

/**
 * Wrapper around RestAssured that runs HTTP requests described by {@link RestAssuredWrapperSettings},
 * adding authentication, headers, body, query parameters and request / response logging.
 *
 */
public class RestAssuredWrapper {

    /**
     * Static so the static runMethod can read it; it is shared by every wrapper instance.
     */
    private static LogLevel logLevelFromProperties;
    protected Configuration config;
    public LoggingHelper loggingHelper = new LoggingHelper();

    /**
     * Picks the credential runMethod applies; the last credential method called on the builder
     * decides it.
     */
    protected enum AuthType {
        ACCESS_TOKEN,
        API_TOKEN,
        PREEMPTIVE_BASIC
    }

    /**
     * Defines the possible levels to which the request / response should be logged.
     */
    public enum LogLevel {

        /**
         * This level provides no logging at all.
         */
        NONE("none", 0),

        /**
         * This level adds logging of the request, but not of the response.
         */
        REQUEST_ONLY("requestOnly", 1),

        /**
         * This level adds for both, the request and the response, their content to the logs.
         */
        ALL("all", 2);

        private final String propertyValue;
        /**
         * The rank behind all comparisons: NONE 0, REQUEST_ONLY 1, ALL 2.
         */
        private final int level;

        LogLevel(String propertyValue, int level) {
            this.propertyValue = propertyValue;
            this.level = level;
        }

        /**
         * The match is exact and case-sensitive: "all" gives ALL, but "ALL", null or unknown text
         * throws IllegalArgumentException.
         */
        public static LogLevel getLogLevel(String propertyValue) {
            for (LogLevel logLevel : LogLevel.values()) {
                if (logLevel.propertyValue.equals(propertyValue)) {
                    return logLevel;
                }
            }
            throw new IllegalArgumentException("No LogLevel found for propertyValue [" + propertyValue + "].");
        }

        /**
         * REQUEST_ONLY.isEqualOrAbove(REQUEST_ONLY) is true; REQUEST_ONLY.isEqualOrAbove(ALL) is
         * false.
         */
        public boolean isEqualOrAbove(LogLevel targetLevel) {
            return this.getLevel() >= targetLevel.getLevel();
        }

        /**
         * Returns the more restrictive level. On a tie it returns the second argument, which is
         * the same constant.
         */
        public static LogLevel min(LogLevel logLevelA, LogLevel logLevelB) {
            return logLevelA.getLevel() < logLevelB.getLevel() ? logLevelA : logLevelB;
        }

        /**
         * Get String from {@link LogLevel}.
         * @return String representation of the LogLevel.
         */
        @Override
        public String toString() {
            return propertyValue;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Throws IllegalArgumentException unless apiLogLevel is "none", "requestOnly" or "all".
     */
    public RestAssuredWrapper(Configuration configuration) {
        config = configuration;
        logLevelFromProperties = LogLevel.getLogLevel(config.getData("apiLogLevel"));
    }

    public ValidatableResponse delete(RestAssuredWrapperSettings.Builder settingsBuilder) {
        return runMethod(new RestAssuredWrapperSettings(DELETE, settingsBuilder));
    }

    public ValidatableResponse get(RestAssuredWrapperSettings.Builder settingsBuilder) {
        return runMethod(new RestAssuredWrapperSettings(GET, settingsBuilder));
    }

    public ValidatableResponse head(RestAssuredWrapperSettings.Builder settingsBuilder) {
        return runMethod(new RestAssuredWrapperSettings(HEAD, settingsBuilder));
    }

    public ValidatableResponse patch(RestAssuredWrapperSettings.Builder settingsBuilder) {
        return runMethod(new RestAssuredWrapperSettings(PATCH, settingsBuilder));
    }

    public ValidatableResponse post(RestAssuredWrapperSettings.Builder settingsBuilder) {
        return runMethod(new RestAssuredWrapperSettings(POST, settingsBuilder));
    }

    public ValidatableResponse put(RestAssuredWrapperSettings.Builder settingBuilder) {
        return runMethod(new RestAssuredWrapperSettings(PUT, settingBuilder));
    }

    private static ValidatableResponse runMethod(RestAssuredWrapperSettings settings) {
        String requestName = settings.getRequestName();
        if (requestName != null && !requestName.isBlank()) {
            info(settings.getRequestName());
        }

        RequestSpecification requestSpecification = given();
        // Example: configuration "requestOnly" with settings ALL gives REQUEST_ONLY, so the
        // request is logged but the response shows only its status code.
        LogLevel minLogLevel = LogLevel.min(logLevelFromProperties, settings.getLogLevel());
        requestSpecification.filter(new RestAssuredLogFilter(minLogLevel));
        requestSpecification.when();

        // A copy of the settings' list, so the api-token header added below stays out of the
        // builder and a reused builder sends it once.
        List<Header> headersList = new ArrayList<>(settings.getHeaders());
        // When no credential method was called on the builder, authType is null and no
        // authentication is added.
        if (settings.getAuthType() != null) {
            switch (settings.getAuthType()) {
                case ACCESS_TOKEN:
                    requestSpecification.auth().oauth2(settings.getAccessToken());
                    break;
                case API_TOKEN:
                    // Because this header's name contains "token", the log filter masks its value.
                    headersList.add(new Header("api-token", settings.getApiToken()));
                    break;
                case PREEMPTIVE_BASIC:
                    // Preemptive basic sends credentials without waiting for a challenge. The map
                    // must hold "username" and "password" keys.
                    requestSpecification
                            .auth()
                            .preemptive()
                            .basic(settings.getUserCredentials().get("username"),
                                    settings.getUserCredentials().get("password"));
                    break;
                default:
                    throw new IllegalArgumentException("No logic implemented for AuthType [" + settings.getAuthType() + "].");
            }
        }

        if (!headersList.isEmpty()) {
            requestSpecification.headers(new Headers(headersList));
        }

        if (settings.getContentType() != null) {
            requestSpecification.contentType(settings.getContentType());
        }

        if (settings.getBody() != null) {
            // With a mapper type, that mapper serializes the body; without one, RestAssured's
            // default serialization is used.
            if (settings.getBodyMapperType() != null) {
                requestSpecification.body(settings.getBody(), settings.getBodyMapperType());
            } else {
                requestSpecification.body(settings.getBody());
            }
        }

        if (!settings.getQueryParameters().isEmpty()) {
            requestSpecification.queryParams(settings.getQueryParameters());
        }

        if (!settings.getRepeatedQueryParameters().isEmpty()) {
            // Each entry calls queryParam with the whole collection, so the name repeats once per
            // value: ids with [1, 2] sends ids=1&ids=2.
            settings.getRepeatedQueryParameters().forEach(requestSpecification::queryParam);
        }

        String endpoint = settings.getEndpoint();
        Response response;
        // The method comes from the verb method that built the settings and overrides any
        // forAction value.
        switch (settings.getMethod()) {
            case DELETE:
                response = requestSpecification.delete(endpoint);
                break;
            case GET:
                response = requestSpecification.get(endpoint);
                break;
            case HEAD:
                response = requestSpecification.head(endpoint);
                break;
            case PATCH:
                response = requestSpecification.patch(endpoint);
                break;
            case POST:
                response = requestSpecification.post(endpoint);
                break;
            case PUT:
                response = requestSpecification.put(endpoint);
                break;
            default:
                throw new IllegalArgumentException("No implementation defined for HTTP method [" +
                        settings.getMethod().name() + "].");
        }

        // then() hands the caller a ValidatableResponse for assertions.
        return response.then();
    }

}
