/*
 * Holds a Properties object and a Decryptor, and returns values by key either as stored or passed
 * through the Decryptor. The Properties object is not copied, so addProperty changes the caller's
 * instance too.
 */
package com.draletra.scoobydoo;

import java.util.Properties;

public class Configuration {

    private final Properties properties;
    private final Decryptor decryptor;

    public Configuration(Properties properties, Decryptor decryptor){
        this.properties = properties;
        this.decryptor = decryptor;
    }

    public String getEncryptedData(String key) {
        // Uses get rather than getProperty, so the Properties object's defaults are not consulted
        // and a key found only there counts as missing.
        if (properties.get(key) == null) {
            throw new RuntimeException("Key " + key + " is missing on properties file");
        }
        return decryptor.decrypt(properties.get(key).toString());
    }

    public String getData(String key) {
        if (properties.get(key) == null) {
            throw new RuntimeException("Key " + key + " is missing on properties file");
        }
        return properties.get(key).toString();
    }

    public Properties getConfiguration() {
        return properties;
    }

    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
