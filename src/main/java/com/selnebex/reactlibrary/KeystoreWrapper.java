/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android keystore under one
 * fixed alias. The constructor opens the keystore. encryptString creates the pair through
 * generateKeyPair on first use, encrypts with the certificate's public key and returns Base64
 * text. decryptString reverses this with the private key. All methods catch their own exceptions
 * and print them, and the two string methods report failure by returning null, so callers must
 * check for null.
 */
package com.selnebex.reactlibrary;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeystoreWrapper {

    private Context context;
    /**
     * Opened once per instance. It stays null if the provider cannot be obtained, and then every
     * string call throws inside its try block and returns null.
     */
    private KeyStore keyStore;
    /**
     * Generation, encryption and decryption all share this one alias, so every instance of this
     * class uses the same key pair.
     */
    private static final String alias = "UniTerm";

    /**
     * Constructor
     * @param context caller context
     */
    public KeystoreWrapper(Context context) {
        this.context = context;

        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before it can be queried. It takes no stream or
            // password because the keys live in the system store.
            this.keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate a RSA keypair to encrypt and decrypt data with
     */
    public void generateKeyPair() {
        try {
            // The certificate wrapping the public key is valid from the moment of generation for
            // one calendar year.
            Calendar notBefore = Calendar.getInstance();
            Calendar notAfter = Calendar.getInstance();
            notAfter.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=UniTerm, O=Example Vendor"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(notBefore.getTime())
                    .setEndDate(notAfter.getTime())
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            // The returned KeyPair is not kept, because generating with the AndroidKeyStore
            // provider stores the pair under the alias, where the later getEntry calls find it.
            generator.generateKeyPair();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypt a string using the RSA keypair
     * @param plainText String to be encrypted
     * @return Encrypted value as a base64 encoded string
     */
    public String encryptString (String plainText) {
        try {
            // Creates the pair on first encryption. If generation failed, getEntry below yields no
            // entry, dereferencing it throws, and the method returns null.
            if (!this.keyStore.containsAlias(alias)) {
                this.generateKeyPair();
            }

            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)this.keyStore.getEntry(alias, null);
            // Encryption needs only the public key taken from the stored certificate.
            RSAPublicKey publicKey = (RSAPublicKey)keyEntry.getCertificate().getPublicKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // Closing the stream finishes the cipher and flushes the final block into
            // outputStream, so reading the bytes before close would miss the output.
            cipherOutputStream.close();

            byte [] vals = outputStream.toByteArray();
            // DEFAULT Base64 inserts line breaks; decryptString decodes with the same flag.
            return Base64.encodeToString(vals, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Used to decrypt a string encrypted with the RSA keypair
     * @param encrypted Encrypted value as a base64 encoded string
     * @return Decrypted string value
     */
    public String decryptString (String encrypted) {
        String decrypted = null;

        try {
            // Unlike encryption, decryption never creates a key. Without the alias nothing stored
            // earlier can be decrypted, so it returns null at once.
            if (!this.keyStore.containsAlias(alias)) {
                return null;
            }

            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)this.keyStore.getEntry(alias, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyEntry.getPrivateKey());

            // The stream decrypts as it is read. Bytes are collected one at a time because the
            // total length is not known in advance.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            // Copies the boxed bytes into a primitive array for the String constructor.
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            // Decoded as UTF-8, the same encoding encryptString used.
            decrypted = new String(bytes, 0, bytes.length, "UTF-8");

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null if any step above threw, for example on malformed Base64 or on ciphertext
        // from another key.
        return decrypted;
    }
}
