/*
 * Encrypts a string with an RSA public key loaded from the app asset named public.key and returns
 * the ciphertext as Base64 text.
 */
package com.zalvadex.stresslocator.crypt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class RSACipher {

    public static String encrypt(String rawText, InputStream publicKeyStream, String asymmetricKeyCipher,
                                  String charset, Context activity)
            throws IOException, GeneralSecurityException {
        // The asset must hold the key's X.509 DER encoding, and a missing asset throws
        // IOException.
        byte[] encodedPublicPayload = IOUtils.toByteArray(activity.getAssets().open("public.key"));
        X509EncodedKeySpec specPublic = new X509EncodedKeySpec(encodedPublicPayload);
        Cipher cipher = Cipher.getInstance(asymmetricKeyCipher);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(specPublic));
        // The text is encoded with the named charset first; RSA limits input length by key size
        // and padding, so doFinal throws for longer text.
        return new String(Base64.encodeBase64(cipher.doFinal(rawText.getBytes(charset))));
    }

}
