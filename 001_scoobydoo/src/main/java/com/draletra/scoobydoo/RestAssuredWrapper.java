package com.draletra.scoobydoo;

/**
 * Holds only a configuration and a logger; it defines no request methods.
 */
public class RestAssuredWrapper {

    public Configuration config;
    public LoggingHelper loggingHelper = new LoggingHelper();

    public RestAssuredWrapper(Configuration config) {
        this.config = config;
    }

}
