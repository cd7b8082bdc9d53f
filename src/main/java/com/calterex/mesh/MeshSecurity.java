/*
 * Holds the static key material for the mesh. One part is a store of 16-byte keys derived by
 * SHA-256 from a passphrase and salt; the other is one ECDH key pair on prime192v1 with its public
 * coordinates. generateKeyPair must run before deriveSharedSecret, because it creates the shared
 * KeyAgreement. storeKey must run before computeAuthTag or getKey for the same ID, or they throw
 * IndexOutOfBoundsException. Public coordinates are kept as encoded and reversed on the way out,
 * and remote coordinates, the shared secret and HMAC output are also reversed, so callers see
 * little-endian arrays. All state is static and shared by every caller.
 */
package com.calterex.mesh;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

/**
 * Manages the ECDH handshake and key derivation for Mesh
 */
final class MeshSecurity {

	private static KeyPair keyPair;
	/**
	 * Set and initialised with the private key by generateKeyPair, which must run before
	 * deriveSharedSecret uses it.
	 */
	private static KeyAgreement keyAgreement;
	
	// Stores the network, device and other keys with their key IDs.
	private static HashMap<String, byte[]> keyStore = new HashMap<String, byte[]>();
	
	// The x and y coordinates of the device's ECDH public key.
	private static byte[] publicKeyX;
	private static byte[] publicKeyY;
	
	static {
		// Register Spongy Castle as the preferred provider
		Security.insertProviderAt(new BouncyCastleProvider(),1 );
		
		// 24 bytes is the coordinate size of the 192-bit curve chosen in generateKeyPair.
		publicKeyX = new byte[24];
		publicKeyY = new byte[24];
	}
	
	/**
	 * Computes an 8-byte HMAC-SHA256 over the data, prefixed by 8 padding
	 * bytes, using the Mesh key stored under the given ID.
	 * @param keyID key ID of the authorization key.
	 * @param data data to be authorized.
	 * @return authorization data.
	 */
	static byte[] computeAuthTag(String keyID, byte[] data) {
		
		// An unknown ID is rejected before any work, so no missing key reaches the MAC.
		if(!keyStore.containsKey(keyID)){
			throw new IndexOutOfBoundsException("Key with id " + keyID + "not found."); 
		}
		
		// Prefix the data with 8 padding bytes
		byte [] fdata = new byte[data.length + 8];
		// The data starts at offset 8. The first 8 bytes are filled from a fixed block chosen by
		// key ID, and for other IDs they stay as allocated. Example: 5 data bytes give a 13-byte
		// input and an 8-byte result.
		System.arraycopy(data, 0, fdata, 8, data.length);
		if (keyID.compareTo("MASPKEY") == 0){
			System.arraycopy(MaspHandler.ZERO_BLOCK, 0, fdata, 0, 8);
		}
		else if (keyID.compareTo("NETKEY") == 0){
			System.arraycopy(McpHandler.ZERO_PAD, 0, fdata, 0, 8);
		}
		
		byte[]key = keyStore.get(keyID);
		byte[] tag = null;
		try {
			// The InvalidKeyException is swallowed, so null is returned on that failure as well as
			// when HMAC-SHA256 is unavailable.
			tag = hmacTruncated(fdata, key, 8);
		} catch (InvalidKeyException e) {}
		return tag;
	}
	
	/**
	 * Creates a key from passphrase and salt.
	 * @param keyID ID to store the key under.
	 * @param passPhrase passPhrase to use as the key seed.
	 * @param salt salt to use as entropy.
	 */
	static void storeKey(String keyID, String passPhrase, String salt){
		
		// Create key
		byte[] key = sha256Key(passPhrase, salt);
	
		// Store into hashmap
		if(keyStore.containsKey(keyID)){
			keyStore.remove(keyID);
		}
		// The key is the last 16 bytes of SHA-256 over passPhrase followed by salt, reversed
		// before storage; any existing entry for the ID is replaced.
		ByteUtils.reverseBytes(key);
		keyStore.put(keyID, key);
	}
	
	static byte[] getKey(String keyID) {
		
		if(!keyStore.containsKey(keyID)){
			throw new IndexOutOfBoundsException("Key with id " + keyID + "not found."); 
		}
		
		// The stored array itself is returned, so a caller that modifies it changes the key used
		// by later calls.
		return keyStore.get(keyID);
	}
	
	/**
	 * Takes the incoming data, performing the SHA-256 digest against it, before
	 * returning the last four bytes of the result as an integer, with the top
	 * bit cleared.
	 * @param incoming the data to be digested.
	 * @param asLittleEndian true to read the integer as little endian.
	 * @return the integer result of the digest.
	 */
	static int digestToInt(byte[] incoming, boolean asLittleEndian) {
		MessageDigest digest;
		int digestInts = 0;
		try {
			digest = java.security.MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {					
			// If SHA-256 is unavailable the result is 0.
			return digestInts;
		}
		digest.reset();
		byte[] resultSet = digest.digest(incoming);
		// Clears the top bit of the first of the last four digest bytes before they are read as a
		// 4-byte integer.
		resultSet[resultSet.length - 4] &= 127;
		digestInts = ByteUtils.readInt(resultSet, resultSet.length - 4, 4, asLittleEndian);
		return digestInts;
	}
	
	/**
	 * Generates a keypair and stores it.  The public key
	 * is stored as separate X and Y coordinates.
	 */
	static void generateKeyPair() {
		// The generator and the agreement both come from the SC provider registered in the static
		// block.
		ECGenParameterSpec ecParamSpec = new ECGenParameterSpec("prime192v1");
		
		KeyPairGenerator generator = null;
		try {
			generator = KeyPairGenerator.getInstance("ECDH", "SC");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		try {
			generator.initialize(ecParamSpec, new SecureRandom());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		keyPair = generator.generateKeyPair();
		
		try {
			keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MeshSecurity", "No such algorithm: ECDH");
		} catch (NoSuchProviderException e) {
			Log.e("MeshSecurity", "No such provider: Spongy Castle");
		}
		
		try {
			// The agreement is initialised once here with the new private key; deriveSharedSecret
			// completes it against a remote key.
			keyAgreement.init(keyPair.getPrivate());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		// The encoded public key ends with the uncompressed point, whose last 48 bytes are X then
		// Y, each 24 bytes big endian.
		byte[] genPk = keyPair.getPublic().getEncoded();
		
		// X is the 24 bytes before the last 24
		int startIdX = genPk.length - 48;
		// Y is the last 24 bytes
		int startIdY = genPk.length - 24;
		
		// Store X and Y
		System.arraycopy(genPk, startIdX, publicKeyX, 0, publicKeyX.length);
		System.arraycopy(genPk, startIdY, publicKeyY, 0, publicKeyY.length);
	}
	
	/**
	 * Retrieves the derived public key X point, as a little endian encoded value.
	 * @return X coordinate value.
	 */
	static byte[] getPublicKeyX() {
		// A copy is reversed, so the stored coordinate stays big endian for later calls.
		byte[] result =new byte[publicKeyX.length];
		System.arraycopy(publicKeyX, 0, result, 0, result.length);
		ByteUtils.reverseBytes(result);
		return result;
	}
	
	/**
	 * Retrieves the derived public key Y point, as a little endian encoded value.
	 * @return Y coordinate value.
	 */
	static byte[] getPublicKeyY() {
		byte[] result =new byte[publicKeyY.length];
		System.arraycopy(publicKeyY, 0, result, 0, result.length);
		ByteUtils.reverseBytes(result);
		return result;
	}
	
	/**
	 * Performs the xor-hash calculation, as required for part of the ECDH
	 * authentication.  (Aka: does incoming[n] ^ HMAC(label)[n] computation
	 * over the input key and label.)
	 * @param incoming the bytes to be xor'd.
	 * @param hmacKey the key used for the combination.
	 * @param label the part that is unique to this specific combination
	 * of incoming and key. (Eg: local/remote, public_x/public_y, etc.)
	 * @return the calculated value, as long as incoming.
	 * @throws InvalidKeyException 
	 */
	static byte[] xorWithHmac(byte[] incoming, byte[] hmacKey, String label)
			throws InvalidKeyException {
		// Each output byte is the input byte XORed with the HMAC of the label under hmacKey,
		// truncated to the input length. The input must not exceed 32 bytes, the size of the
		// HMAC-SHA256 output.
		byte[] result = new byte[incoming.length];
		byte[] hmac = hmacTruncated(label.getBytes(), hmacKey, incoming.length);
		for(int i = 0; i < result.length; i++) {
			result[i] = (byte)(incoming[i] ^ hmac[i]);
		}
		return result;
	}
	
	/**
	 * Performs shared key agreement with the remote public key.
	 * @param remoteX the bytes of the X part of the remote public key.
	 * @param remoteY the bytes of the Y part of the remote public key.
	 * @return the shared secret, or null on failure.  This number should be treated carefully.
	 */
	static byte[] deriveSharedSecret(byte[] remoteX, byte[] remoteY) {
		byte[] result = null;
		byte[] x = new byte[remoteX.length];
		byte[] y = new byte[remoteY.length];
		// The remote coordinates arrive little endian and are copied before reversal, so the
		// caller's arrays are left as given.
		System.arraycopy(remoteX, 0, x, 0, x.length);
		System.arraycopy(remoteY, 0, y, 0, y.length);
		ByteUtils.reverseBytes(x);
		ByteUtils.reverseBytes(y);
		
		// Create a ECPublicKey from public key values x and y
		ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("prime192v1");
		ECPoint publicPoint;
		try {
			// The point is rebuilt from X and the parity of Y, and decodePoint recomputes Y on the
			// curve. A point that does not decode returns null.
			publicPoint = parameterSpec.getCurve().decodePoint(compressPoint(x, y));
		} catch (RuntimeException ex) {
			return result;	
		}
		
		ECPublicKeySpec keySpec = new ECPublicKeySpec(publicPoint, parameterSpec);
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("ECDH", "SC");
		} catch (NoSuchAlgorithmException e1) {
			return result;
		} catch (NoSuchProviderException e1) {
			return result;
		}
		PublicKey publicKey;
		try {
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			return result;
		}
		
		try {
			// doPhase uses the agreement prepared by generateKeyPair; an invalid key or a state
			// error returns null.
			keyAgreement.doPhase(publicKey, true);
		} catch (InvalidKeyException e) {
			return result;
		} catch (IllegalStateException e) {
			return result;
		}
		result = keyAgreement.generateSecret();
		// The secret is reversed so it is returned little endian.
		ByteUtils.reverseBytes(result);
		return result;
	}
	
	/**
	 * Calculates the HMAC-SHA256 for a given incoming message for a desired number
	 * of output bytes.
	 * @param incoming the data to be encoded.
	 * @param key the key to be used for the encoding.
	 * @param numBytes the desired amount of output return/result bytes.
	 * @return the HMAC-SHA256 truncated to the desired length.  This resultant array
	 * is in little endian format.  (ie: The output needs to be treated as such.)
	 * @throws InvalidKeyException 
	 */
	static byte[] hmacTruncated(byte[] incoming, byte[] key, int numBytes) throws InvalidKeyException {
		byte[] truncatedHash = new byte[numBytes];
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e1) {
			Log.e("MeshSecurity", "No such algorithm: HMAC SHA256");
			return null;
		}
		
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		 
		byte[] newsig = mac.doFinal(incoming);
		// The tail of the 32-byte tag is kept and then reversed. Example: numBytes 8 takes tag
		// bytes 24 to 31 in reverse order. A numBytes above 32 makes the copy throw.
		System.arraycopy(newsig, newsig.length - truncatedHash.length, truncatedHash, 0, truncatedHash.length);
		ByteUtils.reverseBytes(truncatedHash);
		return truncatedHash;
	}
	
	/**
	 * Computes the SHA256 hash for a key by concatenating the incoming
	 * pass phrase and salt.  This takes the last 16 bytes of the hash and returns them.
	 * @param passPhrase the first part of the hashed text.
	 * @param salt the second part of the hashed text.
	 * @return the last 16 bytes of the hash, or null if SHA-256 is unavailable.
	 */
	private static byte[] sha256Key(String passPhrase, String salt) {
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MeshSecurity", "No such algorithm: SHA 256");
			return null;
		}
		
		// The two strings are concatenated before hashing, and getBytes encodes them with the
		// platform's default charset.
		String sfull = passPhrase + salt;
		digest.reset();
		
		byte[] resultSet = digest.digest(sfull.getBytes());
				
		byte[] result = new byte[16];
		// The last 16 of the 32 digest bytes form the key.
		System.arraycopy(resultSet, resultSet.length - 16, result, 0, 16);
		return result;
	}
	
	private static byte[] compressPoint(byte[] x, byte[] y) {
		byte[] result = new byte[x.length + 1];
		// The prefix is 2 plus the low bit of Y's last byte, which is the least significant in
		// big-endian order. Example: a Y ending in 0x07 gives 0x03.
		result[0] = (byte) (y[y.length - 1] & 1);
		result[0] += 2; // 0x02 for even y, 0x03 for odd y
		System.arraycopy(x, 0, result, 1, x.length);
		return result;
	}

}
