package com.renbevo.plugins.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that Google Play signed a purchase: the signature is Base64 RSA (SHA1withRSA) over the
 * purchase's original JSON, under the app's Base64 X.509 public key.
 */
public class Security {
    private static final String TAG = "BillingSecurity";

    /**
     * Returns false when the key, data or signature is empty. A malformed key or a signature that
     * is not Base64 throws instead of returning false.
     */
    public static boolean verifyPurchase(String productId, String base64PublicKey, String signedData, String signature)
            throws GeneralSecurityException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase of " + productId + " is missing its data, key or signature");
            return false;
        }
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        // getBytes() uses the default charset, which is UTF-8 on Android. These must be the same
        // bytes the signer covered.
        verifier.update(signedData.getBytes());
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
