/*
 * Stand-in for Braintree's client-side encryption, which no registry serves: it only reads the key
 * as a Base64 X.509 RSA public key, and throws when it isn't one.
 */
package com.braintreegateway.encryption;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Braintree {

	public Braintree(String publicKey) throws GeneralSecurityException {
		KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
	}
}
