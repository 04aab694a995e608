package com.dormelio.util.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Diffie-Hellman key agreement in the RFC 2409 1024-bit MODP group
 * (generator 2). Each side sends its challenge (its public value as hex)
 * and sets the peer's as the response; both then derive the same keys
 * for a path.
 */
public class DiffieHellman {
	/** The RFC 2409 second Oakley group prime */
	private static final BigInteger P = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
			+ "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
			+ "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
			+ "FFFFFFFFFFFFFFFF", 16);

	/** The group generator */
	private static final BigInteger G = BigInteger.valueOf(2);

	/** Length of a challenge: hex digits of a value below P */
	private static final int CHALLENGE_LENGTH = (P.bitLength() + 3) / 4;

	/** Length of a key in bytes */
	private static final int KEY_LENGTH = 16;

	private static SecureRandom random = new SecureRandom();

	/** This side's private exponent */
	private BigInteger x;

	/** This side's challenge */
	private String challenge;

	/** The shared secret, once the response is set */
	private byte[] secret = null;

	/**
	 * Create a new exchange with a fresh private value.
	 */
	public DiffieHellman() {
		// Random exponent of up to 1023 bits: 0 to 2^1023 - 1, below P.
		x = new BigInteger(P.bitLength() - 1, random);
		String hex = G.modPow(x, P).toString(16);
		StringBuffer buf = new StringBuffer(CHALLENGE_LENGTH);

		// Left-pad with zeros to (1024 + 3) / 4 = 256 hex digits; a value of 254 digits gets two
		// zeros.
		for (int i = hex.length(); i < CHALLENGE_LENGTH; i++) {
			buf.append('0');
		}
		challenge = buf.append(hex).toString();
	}

	/** @return the length in characters of a challenge */
	public static int getChallengeLength() {
		return CHALLENGE_LENGTH;
	}

	/** @return the length in bytes of a key */
	public static int getKeyLength() {
		return KEY_LENGTH;
	}

	/**
	 * @return this side's challenge (public value), <code>getChallengeLength()</code>
	 * hex digits.
	 */
	public String getChallenge() {
		return challenge;
	}

	/**
	 * Set the peer's challenge, which gives the shared secret.
	 * 
	 * @param	response	The peer's challenge.
	 */
	public void setResponse(String response) {
		BigInteger y;

		try {
			// A leading sign is accepted; negative values fall below 2 and are replaced below.
			y = new BigInteger(response, 16);
		} catch (NumberFormatException nfx) {
			y = BigInteger.ZERO;
		}
		if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
			// not hex or outside 2..p-2: a value no peer knows, so that no key of its matches
			y = new BigInteger(P.bitLength() - 1, random);
		}
		// toByteArray() gives the minimal two's-complement form, whose length varies with the
		// value (a leading zero byte when the top bit is set). Both sides get the same bytes from
		// the same secret, so their keys still match.
		secret = y.modPow(x, P).toByteArray();
	}

	/**
	 * Get the key for a path: the first <code>getKeyLength()</code> bytes of
	 * the SHA-256 digest of the shared secret and the path.
	 * 
	 * @param	path		The path the key is for.
	 * @return	The key.
	 */
	public byte[] getKey(String path) {
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsax) {
			throw new RuntimeException(nsax);
		}
		// Calling getKey() before setResponse() fails on the null secret.
		md.update(secret);
		md.update(path.getBytes(StandardCharsets.UTF_8));
		byte[] key = new byte[KEY_LENGTH];

		// The first 16 of the 32 SHA-256 bytes; a new digest per call keeps no state between
		// calls.
		System.arraycopy(md.digest(), 0, key, 0, KEY_LENGTH);
		return key;
	}

	/**
	 * Check a key the peer sent for a path.
	 * 
	 * @param	key			The key received.
	 * @param	path		The path the key is for.
	 * @return	true if it is the key for that path.
	 */
	public boolean checkKey(byte[] key, String path) {
		// isEqual() takes the same time wherever the bytes differ; a key of another length gives
		// false.
		return MessageDigest.isEqual(getKey(path), key);
	}
}
