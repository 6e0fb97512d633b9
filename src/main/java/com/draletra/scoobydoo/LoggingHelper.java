/*
 * Static wrappers over one SLF4J logger. The screenshot variants log a message of the form
 * RP_MESSAGE#FILE#<path>#<text>, which ReportPortal's logging integration reads as a file attached
 * to the entry.
 */
package com.draletra.scoobydoo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(LoggingHelper.class);

    public static void info(String data) {
        LOGGER.info(data);
    }

    public static void infoWithScreenshot(String data, String screenshotPath) {
        // For data "Opened" and path "/tmp/s.png" the entry reads
        // RP_MESSAGE#FILE#/tmp/s.png#INFO:Opened; the debug and warn variants use the same INFO:
        // prefix.
        LOGGER.info("RP_MESSAGE#FILE#{}#{}", screenshotPath, "INFO:" + data);
    }

    public static void error(String errorData, String exceptionData) {
        LOGGER.error(errorData + " with exception : " + exceptionData);
    }

    public static void errorWithScreenshot(String errorData, String screenshotPath, String exceptionData) {
        LOGGER.error("RP_MESSAGE#FILE#{}#{}", screenshotPath,
                "ERROR: " + errorData + " with exception : " + exceptionData);
    }

    /**
     * Unlike the String overload, this passes the Throwable itself, so the logger records its
     * stack trace.
     */
    public static void error(String errorData, Throwable exception) {
        LOGGER.error(errorData, exception);
    }

    public static void debug(String data) {
        LOGGER.debug(data);
    }

    public static void debugWithScreenshot(String data, String screenshotPath) {
        LOGGER.debug("RP_MESSAGE#FILE#{}#{}", screenshotPath, "INFO:" + data);
    }

    public static void warn(String data) {
        LOGGER.warn(data);
    }

    public static void warnWithScreenshot(String data, String screenshotPath) {
        LOGGER.warn("RP_MESSAGE#FILE#{}#{}", screenshotPath, "INFO:" + data);
    }

}
