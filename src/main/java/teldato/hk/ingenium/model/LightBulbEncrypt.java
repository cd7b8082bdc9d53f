package teldato.hk.ingenium.model;

import android.content.Context;

import com.google.common.base.Preconditions;

import teldato.hk.ingenium.R;

import java.nio.ByteBuffer;

/**
 * This is class for the encryption of lightbulbs' traffic.
 */
public class LightBulbEncrypt {
    private EncryptionKey encryptionKey;
    private Context context;
    private static LightBulbEncrypt instance;

    public static LightBulbEncrypt getInstance(Context context) {
        if (instance == null) {
            instance = new LightBulbEncrypt(Preconditions.checkNotNull(context));
        }
        return instance;
    }



    /**
     * Constructor of LightBulbEncrypt. It will generate a instance of encryption key, which is defined in the app resources.
     * @param context context used to read the key resources
     */
    public LightBulbEncrypt(Context context) {
        this.encryptionKey = new EncryptionKey(context);
    }

    /**
     * The function to do encryption for the input raw data array.
     * @param rawData Raw data array to be encrypted.
     * @return Retured the corresponding encrypted data array.
     */
    public ByteBuffer encrypt(byte[] rawData) {
        ILLargeInt encryptedCommand = new ILLargeInt(rawData);
        encryptedCommand.add(encryptionKey.addition);
        encryptedCommand.xor(encryptionKey.xor);

        return encryptedCommand.wrapBuffer();
    }

    /**
     * The function to do decryption for the input encrypted data array.
     * @param encryptedData The encrypted data array to be decrypted.
     * @return Retured the corresponding decrypted data array.
     */
    public ByteBuffer decrypt(byte[] encryptedData) {
        ILLargeInt raw = new ILLargeInt(encryptedData);
        raw.xor(encryptionKey.xor);
        raw.subtract(encryptionKey.addition);
        return raw.wrapBuffer();
    }

    /**
     * An inner class of LightBulbEncrypt used to do the encryption/decryption in more detail.
     * It defines a 20 byte long array for large number encryption.
     */
    public static class ILLargeInt {
        private byte[] bytes;

        public ILLargeInt(byte[] array) {
            this.bytes = new byte[20];
            for (int i = 0; i < array.length; i++) {
                this.bytes[i] = array[i];
            }
        }



        /**
         * Do xor operation to the 'bytes' array of the class instance and the input data array 'array'
         * @param array The input data array for xor operation
         */
        public void xor(byte[] array) {
            for (int i = 0; i < this.bytes.length; i++) {
                this.bytes[i] = (byte) (this.bytes[i] ^ array[i]);
            }
        }

        /**
         * Add the 'bytes' array of the class instance with the input data array 'array'
         * @param array The input data array for addition operation
         */
        public void add(byte[] array) {
            int carryBit = 0;

            for (int i = this.bytes.length - 1; i >= 0; i--) {
                int adding = (this.bytes[i] & 0xff) + (array[i] & 0xff) + carryBit;
                if (adding >= 256) {
                    carryBit = adding >> 8;
                    adding = adding - 256;
                } else {
                    carryBit = 0;
                }
                this.bytes[i] = (byte) adding;
            }
        }

        /**
         * Do subtraction between the 'bytes' array of the class instance and the input data array 'array'
         * @param array The input data array for subtraction operation
         */
        public void subtract(byte[] array) {
            int borrowBit = 0;

            for (int i = this.bytes.length - 1; i >= 0; i--) {
                int subtracting = (this.bytes[i] & 0xff) - (array[i] & 0xff) - borrowBit;
                if (subtracting < 0) {
                    borrowBit = 1;
                    subtracting = subtracting + 256;
                } else {
                    borrowBit = 0;
                }
                this.bytes[i] = (byte) subtracting;
            }
        }

        public ByteBuffer wrapBuffer() {
            return ByteBuffer.wrap(this.bytes);
        }
    }

    /**
     * An inner class of this class to create a instance of the encryption key.
     */
    private static class EncryptionKey {
        private byte[] addition;
        private byte[] xor;

        private EncryptionKey(Context context) {

            int[] keyAddition = context.getResources().getIntArray(R.array.encryption_key_addition);
            this.addition = new byte[keyAddition.length];
            for (int i = 0; i < keyAddition.length; i++) {
                this.addition[i] = (byte) keyAddition[i];
            }

            int[] keyXor = context.getResources().getIntArray(R.array.encryption_key_xor);
            this.xor = new byte[keyXor.length];
            for (int i = 0; i < keyXor.length; i++) {
                this.xor[i] = (byte) keyXor[i];
            }
        }
    }
}
