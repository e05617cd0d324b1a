/*
 * Checks that a Base64 signature over a data string was made with the RSA private key matching a
 * Base64, X.509-encoded public key, using SHA1withRSA. The public verify rejects null data or an
 * empty signature, builds the key through generatePublicKey, then hands off to the private verify.
 * The private verify turns every crypto or decoding error into false. A malformed key instead
 * throws IllegalArgumentException out of generatePublicKey and through the public verify.
 */
package com.nhn.android.appstore.iap.util;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/** AppStore License verify with Public Key
 */
public class AppstoreSecurity {
	private static final String TAG = "NIAP/AppstoreSecurity";

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Returns true only when the signature checks out; null signedData and a null or empty
	 * signature return false before the key is parsed.
	 */
	public static boolean verify(String publicKeyString, String signedData, String signature) {
		if (signedData == null) {
			Log.e(TAG, "결과 데이터가 비어(null) 있습니다.");
			return false;
		}
		boolean verified = false;
		if (TextUtils.isEmpty(signature)) {
			Log.e(TAG, "[Appstore Security] 서명 데이터가 비어 있습니다.");
			return false;
		}
		PublicKey key = generatePublicKey(publicKeyString);
		verified = verify(key, signedData, signature);
		if (!verified) {
			Log.w(TAG, "[Appstore Security] 서명이 일치하지 않습니다. data 확인이 필요합니다.");
			return false;
		}
		return true;
	}

	/**
	 * Decodes the Base64 text and reads the bytes as an X.509 RSA public key; key-spec and
	 * decoding errors are logged and rethrown as IllegalArgumentException.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "[Appstore Security] Invalid key specification.", e);
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Log.e(TAG, "[Appstore Security] Base64 decoding failed.", e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Hashes the data bytes with SHA-1 and checks them against the Base64-decoded signature bytes;
	 * each listed exception is logged and reported as false.
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// getBytes() with no charset uses the platform default, so these bytes must equal the
			// ones the signer hashed.
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				Log.e(TAG, "[Appstore Security] 서병 검증 도중 오류가 발생하였습니다.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "[Appstore Security] NoSuchAlgorithmException.", e);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "[Appstore Security] Invalid key specification.", e);
		} catch (SignatureException e) {
			Log.e(TAG, "[Appstore Security] Signature exception.", e);
		} catch (Base64DecoderException e) {
			Log.e(TAG, "[Appstore Security] Base64 decoding failed.", e);
		}
		return false;
	}

}
