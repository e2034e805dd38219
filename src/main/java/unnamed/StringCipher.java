package unnamed;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Provides symmetric encryption and decryption The {@link StringCipher#encrypt(String)} method
 * takes a string as input to encrypt. Use {@link StringCipher#decrypt(String)} method to decrypt
 * the string. Uses 8 byte salt and pass phrase for encryption
 */
public final class StringCipher {

    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};

    // Cipher to implement PBEWithMD5AndDES encryption algorithm.
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Initializes encrypter and decrypter.
     */
    public StringCipher(String encryptionKey) throws InvalidKeySpecException,
        NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
        InvalidAlgorithmParameterException, NoSuchProviderException {
        int iterations = 19; // Iteration count

        // Create the key
        KeySpec keySpec = new PBEKeySpec(encryptionKey.toCharArray(), salt, iterations);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES", "BC")
            .generateSecret(keySpec);
        encryptCipher = Cipher.getInstance(key.getAlgorithm(), "BC");
        decryptCipher = Cipher.getInstance(key.getAlgorithm(), "BC");

        // Prepare the parameter to the ciphers
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);

        // Create the ciphers
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    }

    /**
     * Encrypts a string.
     */
    public final String encrypt(String str) {
        if (str != null) {
            try {
                // Encode the string into bytes using utf-8
                byte[] utf8 = ClientUtils.toUtf8Bytes(str);

                // Encrypt
                byte[] enc = encryptCipher.doFinal(utf8);

                // Encode bytes to base64 to get a string
                str = Base64.encodeToString(enc, Base64.DEFAULT);
            } catch (IllegalBlockSizeException
                | BadPaddingException e) {
            }
        }
        return str;
    }

    /**
     * Decrypts a string.
     */
    public final String decrypt(String str) {
        if (str != null) {
            try {
                if (str == null) {
                    throw new IllegalArgumentException("Cannot decrypt DES with null value");
                }
                // Decode base64 to get bytes
                byte[] dec = Base64.decode(str, Base64.DEFAULT);

                // Decrypt
                byte[] utf8 = decryptCipher.doFinal(dec);

                // Decode using utf-8
                str = ClientUtils.fromUtf8Bytes(utf8);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
            }
        }
        return str;
    }
}
