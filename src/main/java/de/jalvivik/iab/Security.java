package de.jalvivik.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of in-app billing purchase data.
 */
public class Security {
	private static final String TAG = "IABSecurity";
	
	/**
	 * Verifies that signedData was signed (SHA1withRSA) with the key matching base64PublicKey.
	 * @param base64PublicKey the Base64 X.509 encoded RSA public key
	 * @param signedData the purchase JSON as received
	 * @param signature the Base64 signature of signedData
	 * @return true only if the signature is valid; false for an empty argument or any error
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData,
			String signature) {
		// TextUtils.isEmpty is also true for null, so null arguments return false here.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
				|| TextUtils.isEmpty(signature)) {
			Log.w(TAG, "Purchase verification failed: missing data");
			return false;
		}
		
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(keyBytes));
			
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// These must be exactly the bytes that were signed, so signedData is used as received
			// and not re-serialized.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			
			// A signature of the right form that does not match gives false. Malformed Base64
			// throws and ends in the catch below.
			boolean valid = sig.verify(Base64.decode(signature, Base64.DEFAULT));
			if (!valid) {
				Log.w(TAG, "Purchase signature does not match");
			}
			return valid;
		} catch (Exception e) {
			// Bad Base64, an invalid key or signature, or a missing algorithm.
			Log.w(TAG, "Purchase verification failed", e);
			return false;
		}
	}
}
