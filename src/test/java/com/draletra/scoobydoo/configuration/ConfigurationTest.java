/*
 * Tests the Configuration for the test environment. It covers file values, overrides, timeouts,
 * and values decrypted with the ENCRYPTION_KEY variable. It also covers rejection of unknown
 * environments, wrong switch values, missing keys and empty values. Last comes the older
 * Configuration in the parent package, built from given Properties and a Decryptor.
 */
package com.draletra.scoobydoo.configuration;

import com.draletra.scoobydoo.Decryptor;

import java.time.Duration;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

public class ConfigurationTest {

    /**
     * Encrypts with jasypt's default settings and the ENCRYPTION_KEY variable, as Decryptor does,
     * so values round-trip.
     */
    static String encrypt(String text) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(System.getenv("ENCRYPTION_KEY"));
        return encryptor.encrypt(text);
    }

    @Test
    public void readsFileValuesEnvironmentOverridesAndEncryptedValues() {
        Configuration config = new Configuration("test", "disabled");

        assertEquals(config.getData("apiLogLevel"), "all");
        assertEquals(config.getData("overridden"), "fromEnvironment");
        assertEquals(config.getTimeout().FIND_ELEMENT_WAIT_TIMEOUT, Duration.ofSeconds(5));
        assertEquals(config.getProperty("awsParameterStore"), "disabled");
        assertEquals(config.getProperty("cookieRateLimit"), "cookieratelimit=abc");

        config.addProperty("secret", encrypt("s3cret"));
        assertEquals(config.getEncryptedData("secret"), "s3cret");
    }

    @Test
    public void rejectsUnknownEnvironmentsKeysSwitchesAndEmptyValues() {
        assertThrows(IllegalArgumentException.class, () -> new Configuration("nosuchenvironment", "disabled"));
        // The switch value is case sensitive: "Enabled" is rejected, while "enabled" and
        // "disabled" are accepted.
        assertThrows(IllegalArgumentException.class, () -> new Configuration("test", "Enabled"));

        Configuration config = new Configuration("test", "disabled");
        assertThrows(IllegalArgumentException.class, () -> config.getData("missingKey"));
        assertThrows(IllegalArgumentException.class, () -> config.addProperty("key", ""));
        // fromSsm is resolved through the parameter store, which is disabled here, so reading it
        // fails with an illegal state rather than as a missing key.
        assertThrows(IllegalStateException.class, () -> config.getData("fromSsm"));
        assertThrows(IllegalStateException.class, () -> config.setSsmParameter("/scoobydoo/name", "value", false));

        Properties withoutScriptTimeout = new Properties();
        withoutScriptTimeout.putAll(config.getConfiguration());
        withoutScriptTimeout.remove("timeoutScript");
        // Timeout fails at once when timeoutScript is absent, with a NullPointerException that
        // names the key.
        NullPointerException missingTimeout =
                expectThrows(NullPointerException.class, () -> new Configuration.Timeout(withoutScriptTimeout));
        assertTrue(missingTimeout.getMessage().contains("timeoutScript"));
    }

    @Test
    public void olderConfigurationReadsPlainAndEncryptedValues() {
        Properties properties = new Properties();
        properties.setProperty("plain", "value");
        properties.setProperty("secret", encrypt("s3cret"));
        com.draletra.scoobydoo.Configuration config =
                new com.draletra.scoobydoo.Configuration(properties, new Decryptor(System.getenv("ENCRYPTION_KEY")));

        assertEquals(config.getData("plain"), "value");
        assertEquals(config.getEncryptedData("secret"), "s3cret");
        config.addProperty("added", "later");
        assertEquals(config.getData("added"), "later");
        // The older class reports a missing key with a RuntimeException for both plain and
        // encrypted reads.
        assertThrows(RuntimeException.class, () -> config.getData("missing"));
        assertThrows(RuntimeException.class, () -> config.getEncryptedData("missing"));
    }
}
