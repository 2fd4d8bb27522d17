/*
 * Verifies a OneStore purchase signature against one process-wide public key. setPublicKey must
 * run before verifyPurchase, or every check returns false. The key text is Base64-decoded and
 * parsed on each call. Every error comes back as false, never as an exception.
 */
package com.draviza.sdk.pay.onestore;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a OneStore purchase was signed with the key pair whose public half the game passes
 * as onestore_public_key (Base64, X.509; SHA512withRSA signatures).
 */
public class AppSecurity {

    /**
     * Static, so it is shared by the whole process and null until setPublicKey is called.
     */
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * @return true only when the signature of the purchase data verifies with the public key
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // A missing key, empty data or empty signature returns false before any crypto runs.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(key);
            // The UTF-8 bytes must be exactly the bytes that were signed; any change to the JSON
            // text fails verification.
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
