package teldato.hk.ingenium.model;

/**
 * One CS key of a lamp: where it sits in the firmware image (byte offset and length) and, once read
 * from the lamp, its value.
 */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    /**
     * Allocated with the key's length, so a value read from the lamp can be copied straight in.
     */
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
