package com.calterex.mesh;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class PacketCipher {

	/**
	 * Uses AES in CTR mode to encrypt a mesh packet.
	 * 
	 * @param packet The packet to be encrypted.
	 * @param key The key to encrypt with.
	 * @return The encrypted packet.
	 * @throws CryptoException If there was a problem in the encryption 
	 * process.
	 */
	static byte[] encrypt(byte[] packet, byte[] key) throws CryptoException {

		return crypt(packet, key, true);
    }
	
	/**
	 * Uses AES in CTR mode to decrypt a mesh packet.
	 * 
	 * @param packet The packet to be decrypted.
	 * @param key The key to decrypt with.
	 * @return The decrypted packet.
	 * @throws CryptoException If there was a problem in the decryption 
	 * process.
	 */
	static byte[] decrypt(byte[] packet, byte[] key) throws CryptoException {
	
		return crypt(packet, key, false);
    }
	
	private static byte[] crypt(byte[] packet, byte[] key, boolean encrypt) throws CryptoException {

		// Set up the IV
        byte[] iv = new byte[McpHandler.ZERO_PAD.length + 6 + 2];
        System.arraycopy(packet, 0, iv, 0, 3); // Packet seq
        System.arraycopy(packet, 3, iv, 4, 2); // Packet src
        System.arraycopy(McpHandler.ZERO_PAD, 0, iv, 6, McpHandler.ZERO_PAD.length); // Zero block

        // Extract the data to be crypted
        byte[] data = new byte[packet.length - 5];
        System.arraycopy(packet, 5, data, 0, data.length);

        // Output buffer
        byte[] crypted = new byte[packet.length];

        // Copy packet into output; the header is kept
        System.arraycopy(packet, 0, crypted, 0, crypted.length);

        byte[] res = null;

        if (encrypt) {
        	res = aesEcbEncrypt(data, key, iv);
        } else {
        	res = aesEcbEncrypt(data, key, iv);
        }

        if (res == null) {
        	throw new CryptoException("AES ECB encryption step failed.");
        }

        for (int i = 0; i < data.length; i++) {
            data[i] ^= res[i];
        }

        System.arraycopy(data, 0, crypted, 5, crypted.length - 5);

        return crypted;
	}

	private static byte[] aesEcbEncrypt(byte[] data, byte[] key, byte[] iv) {
        byte[] encrypted = null;

        try
		{
			Cipher encryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
			encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey);

			// Encrypt, and get message bytes
			encrypted = encryptCipher.doFinal(iv);
		}
        catch(Exception e) {}
        
        return encrypted;
    }
}
