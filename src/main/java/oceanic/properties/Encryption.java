/*
 * Wraps Jasypt password-based string encryption for setting values, with every call built on the
 * one fixed algorithm and password from makeConfig. decrypt and decryptIfEncrypted accept values
 * in the wrapped form that PropertyValueEncryptionUtils recognises, unwrap them and decrypt them.
 * On any failure they log at debug level and hand back the input instead of throwing, while
 * encrypt lets failures propagate.
 */
package oceanic.properties;

import oceanic.Messages;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimplePBEConfig;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import oceanic.jasypt.properties.PropertyValueEncryptionUtils;
import oceanic.logger.Logger;

public final class Encryption {
    private static final String MASKED_ENCRYPTED_TEXT = PropertyValueEncryptionUtils.wrap("********");
    private static final String ENCRYPTION_ALGORITHM = "PBEWITHMD5ANDDES";
    /**
     * The password is the eleven characters from index 15 to 25 of this literal.
     */
    private static final String ENCRYPTION_SEED = "IDgHW{Olqf[B\\{Ip%9y#k&yFm?wOgLndeH+B\\xcA5".substring(15, 26);
    private final Logger logger;

    public Encryption(Logger logger) {
        this.logger = logger;
    }

    /**
     * Static, so it works without a logger: wrapped encrypted values become a fixed wrapped run of
     * asterisks, and other values are returned unchanged.
     */
    public static String maskEncryptedText(String value) {
        return PropertyValueEncryptionUtils.isEncryptedValue(value) ? MASKED_ENCRYPTED_TEXT : value;
    }

    /**
     * Unlike decryptIfEncrypted, unwrapped input is still treated as ciphertext; on failure the
     * returned text is the inner value if unwrapping already happened.
     */
    public String decrypt(String encrypted) {
        try {
            if (PropertyValueEncryptionUtils.isEncryptedValue(encrypted)) {
                encrypted = PropertyValueEncryptionUtils.getInnerEncryptedValue(encrypted);
            }
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(encrypted);
        } catch (Throwable problem) {
            logException(problem);
            return encrypted;
        }
    }

    /**
     * Plain input is returned at once without touching the encryptor.
     */
    public String decryptIfEncrypted(String maybeEncrypted) {
        if (!PropertyValueEncryptionUtils.isEncryptedValue(maybeEncrypted)) {
            return maybeEncrypted;
        }
        try {
            maybeEncrypted = PropertyValueEncryptionUtils.getInnerEncryptedValue(maybeEncrypted);
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(maybeEncrypted);
        } catch (Throwable problem) {
            logException(problem);
            return maybeEncrypted;
        }
    }

    /**
     * The output is not wrapped, so decryptIfEncrypted will pass it through untouched unless a
     * caller wraps it first.
     */
    public String encrypt(String plain) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setConfig(makeConfig());
        return encryptor.encrypt(plain);
    }

    static SimplePBEConfig makeConfig() {
        SimplePBEConfig config = new SimplePBEConfig();
        config.setAlgorithm(ENCRYPTION_ALGORITHM);
        config.setPassword(ENCRYPTION_SEED);
        return config;
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private void logException(Throwable problem) {
        if (problem instanceof EncryptionOperationNotPossibleException) {
            logger.debug("Encryption operation is not possible. (Bad input or parameters)");
        } else {
            logger.debug(Messages.encryptionOperationFailed(problem.getMessage() != null ? problem.getMessage() : problem.getClass().getName()));
        }
    }
}
