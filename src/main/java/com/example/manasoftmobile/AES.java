/*
 * Encrypts and decrypts short texts, such as the saved database password, with AES under one fixed
 * key, carrying the cipher text as Base64 without line breaks. Both directions return "" for null
 * or empty input and for any failure, which they log.
 */
package com.example.manasoftmobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    static final byte[] chave = "gArC0m-Ch4v3-AES".getBytes(StandardCharsets.UTF_8);

    /**
     * A new Cipher is built on each call and initialised for the given mode, so the two methods
     * share no cipher state.
     */
    static Cipher cifra(int modo) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(modo, new SecretKeySpec(chave, "AES"));
        return c;
    }

    public static String encryptcerto(String texto) {
        if (MU.isEmpty(texto)) return "";
        try {
            byte[] b = cifra(Cipher.ENCRYPT_MODE).doFinal(texto.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.log(e);
            return "";
        }
    }

    public static String decryptcerto(String texto) {
        if (MU.isEmpty(texto)) return "";
        try {
            byte[] b = cifra(Cipher.DECRYPT_MODE).doFinal(Base64.decode(texto, Base64.NO_WRAP));
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(e);
            return "";
        }
    }
}
