package com.draletra.scoobydoo;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Decrypts property values that were encrypted by jasypt with the encryption key as password.
 */
public class Decryptor {

    private final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

    public Decryptor(String encryptionKey) {
        encryptor.setPassword(encryptionKey);
    }

    public String decrypt(String encryptedText) {
        // jasypt initializes the encryptor on first use, so a wrong key fails only here, not in
        // the constructor.
        return encryptor.decrypt(encryptedText);
    }
}
