/*
 * Central test configuration: loads an environment's properties file, parses its timeout settings,
 * and resolves values from environment variables first, then the file, where a value may point at
 * an SSM parameter. The constructor's order matters: properties must exist before Timeout parses
 * them, and the SSM wrapper must be set up before setRateLimitCookieProperty, whose lookup may
 * resolve through SSM. Encrypted values go through the Decryptor, built from the required
 * ENCRYPTION_KEY environment variable. Derived switches such as awsParameterStore, cookieRateLimit
 * and headlessMode are written back into the same Properties object that later lookups read.
 */
package com.draletra.scoobydoo.configuration;

import com.draletra.scoobydoo.Decryptor;
import com.draletra.scoobydoo.LoggingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import software.amazon.awssdk.services.sts.model.ExpiredTokenException;

public class Configuration {
  private final Decryptor decryptor;
  private final Properties properties;
  /**
   * Null unless both AWS switches are enabled; every SSM operation checks it first.
   */
  private SsmClientWrapper ssmClientWrapper;
  private final Timeout timeout;

  /**
   * Holds the timeouts as Durations, filled once from the properties.
   */
  public static class Timeout {

    public Duration DEFAULT_TIMEOUT;
    public Duration DEFAULT_POLLING;
    public Duration ENDPOINT_MEDIUM_WAIT;
    public Duration ENDPOINT_HIGH_WAIT;
    public Duration ENDPOINT_MAX_WAIT;
    public Duration FIND_ELEMENT_WAIT_TIMEOUT;
    public Duration LONG_POLLING;
    public Duration LONG_WAIT_TIMEOUT;
    public Duration PAGE_LOAD_TIMEOUT;
    public Duration SCRIPT_TIMEOUT;

    /**
     * Each key is required and read as a whole number of seconds, so "30" becomes a 30-second
     * Duration. A missing key throws NullPointerException with the key in its message, and a
     * non-numeric value throws NumberFormatException.
     */
    public Timeout(Properties properties) {
      List<String> timeoutConfigKeys =
          Arrays.asList(
              "timeoutDefault",
              "timeoutPollingDefault",
              "timeoutEndpointMediumWait",
              "timeoutEndpointHighWait",
              "timeoutEndpointMaxWait",
              "timeoutFindElementWait",
              "timeoutLongPolling",
              "timeoutLongWait",
              "timeoutPageLoad",
              "timeoutScript");

      timeoutConfigKeys.forEach(
          key -> {
            String value =
                Objects.requireNonNull(
                    properties.getProperty(key), "Value for key [" + key + "] was not found.");
            Duration duration = Duration.ofSeconds(Long.parseLong(value));
            switch (key) {
              case "timeoutDefault":
                DEFAULT_TIMEOUT = duration;
                break;
              case "timeoutPollingDefault":
                DEFAULT_POLLING = duration;
                break;
              case "timeoutEndpointMediumWait":
                ENDPOINT_MEDIUM_WAIT = duration;
                break;
              case "timeoutEndpointHighWait":
                ENDPOINT_HIGH_WAIT = duration;
                break;
              case "timeoutEndpointMaxWait":
                ENDPOINT_MAX_WAIT = duration;
                break;
              case "timeoutFindElementWait":
                FIND_ELEMENT_WAIT_TIMEOUT = duration;
                break;
              case "timeoutLongPolling":
                LONG_POLLING = duration;
                break;
              case "timeoutLongWait":
                LONG_WAIT_TIMEOUT = duration;
                break;
              case "timeoutPageLoad":
                PAGE_LOAD_TIMEOUT = duration;
                break;
              case "timeoutScript":
                SCRIPT_TIMEOUT = duration;
                break;
              default:
                var errorMessage = "Key [" + key + "] was not expected.";
                var exception = new IllegalArgumentException(errorMessage);
                LoggingHelper.error(errorMessage, exception);
                throw exception;
            }
          });
    }
  }

  /**
   * Both arguments must be non-null. A missing ENCRYPTION_KEY environment variable makes
   * construction fail.
   */
  public Configuration(String environment, String aws) {
    Objects.requireNonNull(environment);
    Objects.requireNonNull(aws);
    properties = loadProperties(environment);
    timeout = new Timeout(properties);
    decryptor = new Decryptor(getEnvironmentVariableRawValue("ENCRYPTION_KEY", false));
    setAWSConfiguration(aws);
    setRateLimitCookieProperty();
    setHeadlessModeValue();
  }

  /**
   * Rejects null or empty keys and values, logging before it throws; an existing key is
   * overwritten.
   */
  public void addProperty(String key, String value) {
    if (key == null || value == null || key.isEmpty() || value.isEmpty()) {
      var illegalArgumentException = new IllegalArgumentException("Key or value is empty.");
      LoggingHelper.error("Error adding property.", illegalArgumentException);
      throw illegalArgumentException;
    }
    this.properties.setProperty(key, value);
  }

  /**
   * Returns the live Properties object, so changes made through it affect every later lookup.
   */
  public Properties getConfiguration() {
    return properties;
  }

  public String getData(String key) {
    return getData(key, false);
  }

  public String getEncryptedData(String key) {
    return getData(key, true);
  }

  /**
   * Reads the file value directly and decrypts it, with no environment override and no ssm:
   * resolution.
   */
  public String getEncryptedProperty(String key) {
    return getDecryptedValue(properties.getProperty(key), true);
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Passes canBeNull as true, so a missing parameter comes back as null rather than an exception.
   */
  public String getSsmParameter(String key, Boolean encrypted) {
    assertSsmClientIsDefined();
    return ssmClientWrapper.getParameter(key, encrypted, true);
  }

  public Timeout getTimeout() {
    return timeout;
  }

  /**
   * Resolves the value through getData, then requires it to be exactly "enabled" or "disabled".
   */
  public boolean isSwitchConfigValueOn(String parameterName) {
    return isSwitchConfigValueOn(getData(parameterName), parameterName);
  }

  /**
   * AWS_PARAMETER_STORE defaults to "enabled" when unset, so only the aws argument has to opt in.
   * Both switches must be "enabled" for the SSM client to be created and its token probed. In
   * every other case the property is marked "disabled", and any wrapper created earlier is left as
   * it is.
   */
  public void setAWSConfiguration(String aws) {
    String awsParameterStoreConfiguration =
        getEnvironmentVariableValue("AWS_PARAMETER_STORE", false);
    if (awsParameterStoreConfiguration == null) {
      awsParameterStoreConfiguration = "enabled";
    }
    boolean awsConfigIsEnabled = isSwitchConfigValueOn(aws, "aws");
    boolean awsParameterStoreConfigurationIsEnabled =
        isSwitchConfigValueOn(awsParameterStoreConfiguration, "awsParameterStoreConfiguration");
    if (awsConfigIsEnabled && awsParameterStoreConfigurationIsEnabled) {
      addProperty("awsParameterStore", "enabled");
      ssmClientWrapper = getSsmClient();
      assertAWSTokenHasNotExpired();
    } else {
      addProperty("awsParameterStore", "disabled");
    }
  }

  public void setRateLimitCookieProperty() {
    try {
      // getData throws IllegalArgumentException when the key is missing both from the environment
      // and from the file; that case is only logged. Other failures, such as an empty SSM value,
      // still propagate.
      String cookieRateLimit = "cookieratelimit=" + getData("cookieRateLimitSsm");
      addProperty("cookieRateLimit", cookieRateLimit);
    } catch (IllegalArgumentException ignored) {
      LoggingHelper.info("Cookie Rate Limit was not found in the configuration file and will not be set.");
    }
  }

  public void setSsmParameter(String key, String value, Boolean secure) {
    assertSsmClientIsDefined();
    ssmClientWrapper.putParameter(key, value, secure);
  }

  /**
   * Probes SSM with a parameter read. A result of not found counts as a valid token; only
   * ExpiredTokenException is logged and rethrown, and other exceptions propagate unchanged.
   */
  private void assertAWSTokenHasNotExpired() {
    try {
      ssmClientWrapper.getParameter("justToTestIfTokenHasExpired", false, true);
    } catch (ExpiredTokenException e) {
      LoggingHelper.error(
          "The AWS token has expired. Login (or re-login) in AWS and try again.", e);
      throw e;
    } catch (ParameterNotFoundException ignored) {
    }
  }

  private void assertSsmClientIsDefined() {
    if (ssmClientWrapper == null) {
      var errorMessage =
          "The SSM Client wrapper was not configured and therefore it does not exist, so no SSM operations are possible.";
      IllegalStateException exception = new IllegalStateException(errorMessage);
      LoggingHelper.error(errorMessage, exception);
      throw exception;
    }
  }

  /**
   * Checks the environment variable first and falls back to the properties file only when it is
   * absent.
   */
  private String getData(String key, boolean isEncrypted) {
    // Environment variables take precedence over the configuration file.
    String valueFromEnvFile = getEnvironmentVariableValue(key, isEncrypted);
    if (valueFromEnvFile != null) {
      return valueFromEnvFile;
    }
    return getDataFromConfigurationFile(key, isEncrypted);
  }

  /**
   * A value such as "ssm:db/password" reads SSM parameter "db/password"; only the text between the
   * first and second colon is used as the name. Any other value is used as is, or decrypted when
   * requested. A null or empty result is an error either way.
   */
  private String getDataFromConfigurationFile(String key, boolean isEncrypted) {
    Object value = properties.get(key);
    if (value == null) {
      IllegalArgumentException illegalArgumentException =
          new IllegalArgumentException("Property [" + key + "] is not defined on the properties file.");
      LoggingHelper.error("Error getting key." + key, illegalArgumentException);
      throw illegalArgumentException;
    }
    String valueStr = value.toString();
    String[] valueSpliced = valueStr.split(":");

    String outputValue;
    // Values of the form "ssm:<name>" are read from the SSM parameter store.
    if (valueSpliced[0].equals("ssm")) {
      outputValue = getSsmParameter(valueSpliced[1], isEncrypted);
      if (outputValue == null || outputValue.isEmpty()) {
        var errorMessage = "SSM value for key [" + key + "] was empty.";
        var exception = new RuntimeException(errorMessage);
        LoggingHelper.error(errorMessage, exception);
        throw exception;
      }
    } else {
      outputValue = getDecryptedValue(valueStr, isEncrypted);
      if (outputValue == null || outputValue.isEmpty()) {
        var errorMessage = "Value for key [" + key + "] was empty.";
        var exception = new RuntimeException(errorMessage);
        LoggingHelper.error(errorMessage, exception);
        throw exception;
      }
    }
    return outputValue;
  }

  private String getDecryptedValue(String value, boolean isEncrypted) {
    if (isEncrypted) {
      return decryptor.decrypt(value);
    } else {
      return value;
    }
  }

  /**
   * Uppercases the key, so getData("cookieRateLimitSsm") reads the environment variable
   * COOKIERATELIMITSSM.
   */
  private String getEnv(String key) {
    return System.getenv(key.toUpperCase());
  }

  // Throws if the environment variable is missing, unless canBeNull is set.
  private String getEnvironmentVariableRawValue(String key, boolean canBeNull) {
    String value = getEnv(key);

    if (!canBeNull && value == null) {
      var errorMessage = "Environment Variable [" + key + "] is not defined.";
      var exception = new IllegalArgumentException(errorMessage);
      LoggingHelper.error("Error getting environment variable.", exception);
      throw exception;
    }

    return value;
  }

  /**
   * Returns null when the variable is absent, so callers can fall back; present values are
   * decrypted if requested.
   */
  private String getEnvironmentVariableValue(String key, boolean isEncrypted) {
    String value = getEnvironmentVariableRawValue(key, true);
    if (value == null) {
      LoggingHelper.debug(
          "No environment variable found for value [" + key + "]. Going to search for it on the configuration file.");
      return null;
    }
    return getDecryptedValue(value, isEncrypted);
  }

  private SsmClientWrapper getSsmClient() {
    return new SsmClientWrapper(getEnvironmentVariableRawValue("AWS_PROFILE", false));
  }

  /**
   * The check is case-sensitive: "Enabled" throws instead of counting as on.
   */
  private boolean isSwitchConfigValueOn(String value, String valueName) {
    if (value == null) {
      throw new IllegalArgumentException("No value was found for parameter [" + valueName + "].");
    }
    if (!value.equals("enabled") && !value.equals("disabled")) {
      throw new IllegalArgumentException(
          "Invalid value ["
              + value
              + "] for parameter ["
              + valueName
              + "]. It should be [enabled] or [disabled] (case-sensitive).");
    }
    return value.equals("enabled");
  }

  /**
   * Resolved against the working directory: environment "qa" reads
   * src/test/resources/qa.properties. I/O failures are rethrown as IllegalArgumentException.
   */
  private Properties loadProperties(String environment) {
    try (InputStream input =
          Files.newInputStream(
              Paths.get("src/test/resources/" + environment + ".properties"))) {
      Properties properties = new Properties();
      properties.load(input);
      return properties;
    } catch (IOException e) {
      var errorMessage = "Failed to load properties file for environment [" + environment
          + "]. Check if the target environment and corresponding file exist.";
      LoggingHelper.error(errorMessage, e);
      throw new IllegalArgumentException(errorMessage, e);
    }
  }

  /**
   * Only an exact "enabled" turns headless mode on; an unset or other value becomes "disabled"
   * without validation and overrides any headlessMode entry in the file.
   */
  private void setHeadlessModeValue() {
    String headlessMode = getEnvironmentVariableValue("HEADLESS_MODE", false);
    String status = (headlessMode != null && headlessMode.equals("enabled")) ? "enabled" : "disabled";
    properties.setProperty("headlessMode", status);
  }
}
