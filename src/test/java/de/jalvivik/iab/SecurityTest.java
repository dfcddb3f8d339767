/*
 * Signs purchase data with a fresh 2048-bit RSA key under SHA1withRSA and expects
 * Security.verifyPurchase, given the Base64 public key, to accept only the untouched data and
 * signature, and to reject changed data, a changed signature, and an empty key, data or signature.
 */
package de.jalvivik.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	@Test
	public void onlyAPurchaseSignedWithTheKeyPasses() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"orderId\":\"1\",\"productId\":\"coins\"}";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pair.getPrivate());
		s.update(data.getBytes(StandardCharsets.UTF_8));
		String sig = Base64.encodeToString(s.sign(), Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, data, sig));
		assertFalse(Security.verifyPurchase(key, data.replace("coins", "gold!"), sig));
		// Dropping the first four Base64 characters and appending four keeps the length, so the
		// signature still decodes to as many bytes, but different ones.
		assertFalse(Security.verifyPurchase(key, data, sig.substring(4) + "AAAA"));
		assertFalse(Security.verifyPurchase("", data, sig));
		assertFalse(Security.verifyPurchase(key, "", sig));
		assertFalse(Security.verifyPurchase(key, data, ""));
	}
}
