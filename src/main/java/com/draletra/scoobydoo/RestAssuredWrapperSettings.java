/*
 * Collects the parts of one HTTP request for RestAssuredWrapper. Callers chain Builder methods,
 * and the wrapper's verb methods turn the builder into settings through the two-argument
 * constructor, which sets the method last. Settings take the builder's header list and query maps
 * by reference, so a builder and every settings object built from it share them. Scalar fields are
 * copied at construction. Cookies are not held separately but merged into one Cookie header in the
 * header list.
 */
package com.draletra.scoobydoo;

import com.draletra.scoobydoo.RestAssuredWrapper.AuthType;
import com.draletra.scoobydoo.RestAssuredWrapper.LogLevel;

import io.restassured.http.ContentType;
import io.restassured.http.Header;
import io.restassured.http.Method;
import io.restassured.mapper.ObjectMapperType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Cookie;

import static com.draletra.scoobydoo.RestAssuredWrapper.AuthType.ACCESS_TOKEN;
import static com.draletra.scoobydoo.RestAssuredWrapper.AuthType.API_TOKEN;
import static com.draletra.scoobydoo.RestAssuredWrapper.AuthType.PREEMPTIVE_BASIC;

public class RestAssuredWrapperSettings {
    /**
     * Only one auth type is kept. Credentials set earlier by other methods stay in their fields,
     * but the wrapper ignores them.
     */
    private final AuthType authType;
    private final String accessToken;
    private final String apiToken;
    private final Map<String, String> userCredentials;
    private final String requestName;
    private final String endpoint;
    /**
     * Not final because the two-argument constructor overwrites it after delegating.
     */
    private Method method;
    private final List<Header> headers;
    private final Object body;
    private final ObjectMapperType bodyMapperType;
    private final ContentType contentType;
    private final Map<String, String> queryParameters;
    private final Map<String, Collection<String>> repeatedQueryParameters;
    private final LogLevel logLevel;

    public static class Builder {
        private AuthType authType;
        private String accessToken;
        private String apiToken;
        private Map<String, String> userCredentials;
        private String requestName;
        private String endpoint;
        private Method method;
        private final List<Header> headers;
        private Object body;
        private ObjectMapperType bodyMapperType;
        private ContentType contentType;
        private final Map<String, String> queryParameters;
        private final Map<String, Collection<String>> repeatedQueryParameters;
        /**
         * With this default, the configured level alone decides unless a caller lowers it.
         */
        private LogLevel logLevel = LogLevel.ALL;

        public Builder() {
            this.headers = new ArrayList<>();
            this.queryParameters = new HashMap<>();
            this.repeatedQueryParameters = new HashMap<>();
        }

        /**
         * A null token leaves the builder untouched, so an optional token can be passed without a
         * check.
         */
        public Builder withApiToken(String apiToken) {
            if (apiToken != null) {
                this.authType = API_TOKEN;
                this.apiToken = apiToken;
            }
            return this;
        }

        /**
         * Null is ignored here as well; the wrapper reads the "username" and "password" entries.
         */
        public Builder withAuthenticationBasic(Map<String, String> userCredentials) {
            if (userCredentials != null) {
                this.authType = PREEMPTIVE_BASIC;
                this.userCredentials = userCredentials;
            }
            return this;
        }

        /**
         * The wrapper sends this as an OAuth2 bearer token; null is ignored.
         */
        public Builder withAuthenticationToken(String accessToken) {
            if (accessToken != null) {
                this.authType = ACCESS_TOKEN;
                this.accessToken = accessToken;
            }
            return this;
        }

        /**
         * Content type and mapper type are left as they were, so values from an earlier withBody
         * call still apply.
         */
        public Builder withBody(Object body) {
            this.body = body;
            return this;
        }

        /**
         * No mapper type is set here, so the wrapper sends the string through body(Object) with
         * this content type.
         */
        public Builder withBody(ContentType contentType, String body) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        public Builder withBody(Object body, ObjectMapperType bodyMapperType) {
            this.body = body;
            this.bodyMapperType = bodyMapperType;
            return this;
        }

        public Builder toEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder addHeader(Header header) {
            this.headers.add(header);
            return this;
        }

        /**
         * Headers are appended in order, and duplicate names are all kept.
         */
        public Builder addHeaders(Header... headers) {
            this.headers.addAll(Arrays.asList(headers));
            return this;
        }

        /**
         * Only the name and value of the Selenium cookie are used; its other attributes are not
         * sent.
         */
        public Builder addCookie(Cookie cookie) {
            this.addCookie(cookie.getName(), cookie.getValue());
            return this;
        }

        public Builder addCookie(String name, String value) {
            this.addCookie(name + "=" + value);
            return this;
        }

        /**
         * Appends to the first header named "cookie" in any case, joined by ";", or adds a new
         * Cookie header if there is none. Example: addCookie("a", "1") then addCookie("b", "2")
         * leaves one header with value "a=1;b=2".
         */
        public Builder addCookie(String cookie) {
            boolean foundCookieHeader = false;
            for (int i = 0; !foundCookieHeader && i < this.headers.size(); i++) {
                Header header = this.headers.get(i);
                String headerName = header.getName();
                if (headerName.equalsIgnoreCase("cookie")) {
                    String existingCookieValue = header.getValue();
                    headers.set(i, new Header(headerName, existingCookieValue + ";" + cookie));
                    foundCookieHeader = true;
                }
            }
            if (!foundCookieHeader) {
                this.addHeader(new Header("Cookie", cookie));
            }
            return this;
        }

        /**
         * The wrapper's verb methods replace this value, so it only matters for settings made with
         * build().
         */
        public Builder forAction(Method method) {
            this.method = method;
            return this;
        }

        /**
         * Null or empty maps are ignored; an entry with an existing key overwrites it.
         */
        public Builder querying(Map<String, String> queryParameters) {
            if (queryParameters != null && !queryParameters.isEmpty()) {
                this.queryParameters.putAll(queryParameters);
            }
            return this;
        }

        /**
         * A later call with the same key replaces the earlier value; queryingRepeatedParameter is
         * the way to send a key more than once.
         */
        public Builder querying(String key, String value) {
            this.queryParameters.put(key, value);
            return this;
        }

        // The parameter is sent once for each of the given values.
        public Builder queryingRepeatedParameter(String parameterName, Collection<String> values) {
            // Calling again with the same name replaces the earlier collection rather than adding
            // to it.
            this.repeatedQueryParameters.put(parameterName, values);
            return this;
        }

        /**
         * Set the LogLevel. Defaults to LogLevel.ALL.
         * <br><br>
         * If a more restricted LogLevel is set in the configuration, then that more restricted LogLevel will be used.
         * @param logLevel The provided {@link LogLevel}.
         *
         * @return This builder object.
         */
        public Builder withLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder withName(String requestName) {
            this.requestName = requestName;
            return this;
        }

        /**
         * The method is whatever forAction set, possibly null.
         */
        public RestAssuredWrapperSettings build() {
            return new RestAssuredWrapperSettings(this);
        }
    }

    public RestAssuredWrapperSettings(Builder builder) {
        this.accessToken = builder.accessToken;
        this.apiToken = builder.apiToken;
        this.authType = builder.authType;
        this.body = builder.body;
        this.bodyMapperType = builder.bodyMapperType;
        this.contentType = builder.contentType;
        this.endpoint = builder.endpoint;
        // The same list and map instances as the builder, not copies.
        this.headers = builder.headers;
        this.logLevel = builder.logLevel;
        this.method = builder.method;
        this.queryParameters = builder.queryParameters;
        this.repeatedQueryParameters = builder.repeatedQueryParameters;
        this.requestName = builder.requestName;
        this.userCredentials = builder.userCredentials;
    }

    /**
     * The method argument wins over the builder's forAction value.
     */
    public RestAssuredWrapperSettings(Method method, Builder builder) {
        this(builder);
        this.method = method;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getApiToken() {
        return this.apiToken;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public Object getBody() {
        return this.body;
    }

    public ObjectMapperType getBodyMapperType() {
        return this.bodyMapperType;
    }

    public ContentType getContentType() {
        return this.contentType;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public List<Header> getHeaders() {
        return this.headers;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Method getMethod() {
        return this.method;
    }

    public Map<String, String> getQueryParameters() {
        return this.queryParameters;
    }

    public Map<String, Collection<String>> getRepeatedQueryParameters() {
        return this.repeatedQueryParameters;
    }

    public String getRequestName() {
        return this.requestName;
    }

    public Map<String, String> getUserCredentials() {
        return this.userCredentials;
    }
}
