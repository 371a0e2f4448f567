package app.packing;

public class Sample {

    /** Fixed length of this serialized record type in bytes. */
    public static final int LENGTH = 28;

    public static final byte KIND_A = (byte) 0;
    public static final byte KIND_B = (byte) 0;
    public static final byte KIND_C = (byte) 1;
    public static final byte KIND_D = (byte) 2;
    public static final byte KIND_E = (byte) 3;
    public static final byte KIND_F = (byte) 4;
    public static final byte KIND_G = (byte) 5;
    public static final byte KIND_H = (byte) 6;

    byte[] data;

    /**
     * Set the attributes to their default values.
     */
    private final void reset() {

        BigEndianCodec.zeroFill(this.data);

        this.setTypeId((byte) 0);
        this.setFlags((byte) 0);
        this.setLevel((byte) 10);
        this.setCount(0);
        this.setIndex(0);
        this.setOriginX(0.0f);
        this.setOriginY(0.0f);
        this.setRangeMin(1023.0f);
        this.setRangeMax(1023.0f);
    }

    /**
     * Return a String that contains the values of all fields of this record.
     */
    public final String toString() {

        StringBuffer buf = new StringBuffer();

        buf.append(decode("") + this.getTypeId());
        buf.append(decode("") + this.getFlags());
        buf.append(decode("") + this.getLevel());
        buf.append(decode("") + this.getCount());
        buf.append(decode("") + this.getIndex());
        buf.append(decode("") + this.getOriginX());
        buf.append(decode("") + this.getOriginY());
        buf.append(decode("") + this.getRangeMin());
        buf.append(decode("") + this.getRangeMax());

        return buf.toString();
    }

    // Typeid
    public final void setTypeId(byte typeid) {
        this.data[0] = typeid;
    }
    public final byte getTypeId() {
        return this.data[0];
    }

    public final void setFlags(byte flags) {
        this.data[1] = flags;
    }
    public final byte getFlags() {
        return this.data[1];
    }

    public final void setLevel(byte level) {
        this.data[2] = level;
    }
    public final byte getLevel() {
        return this.data[2];
    }

    public final void setCount(int count) {
        BigEndianCodec.writeInt(count, this.data, 4);
    }
    public final int getCount() {
        return BigEndianCodec.readInt(this.data, 4);
    }

    public final void setIndex(int index) {
        BigEndianCodec.writeInt(index, this.data, 8);
    }
    public final int getIndex() {
        return BigEndianCodec.readInt(this.data, 8);
    }

    public final void setOriginX(float originX) {
        BigEndianCodec.writeFloat(originX, this.data, 12);
    }
    public final float getOriginX() {
        return BigEndianCodec.readFloat(this.data, 12);
    }

    public final void setOriginY(float originY) {
        BigEndianCodec.writeFloat(originY, this.data, 16);
    }
    public final float getOriginY() {
        return BigEndianCodec.readFloat(this.data, 16);
    }

    public final void setRangeMin(float rangeMin) {
        BigEndianCodec.writeFloat(rangeMin, this.data, 20);
    }
    public final float getRangeMin() {
        return BigEndianCodec.readFloat(this.data, 20);
    }

    public final void setRangeMax(float rangeMax) {
        BigEndianCodec.writeFloat(rangeMax, this.data, 24);
    }
    public final float getRangeMax() {
        return BigEndianCodec.readFloat(this.data, 24);
    }

    /**
     * Return a copy of the bytes that contain the values of this record.
     */
    public final byte[] getData() {
        return (byte[])this.data.clone();
    }

    /**
     * Set the values of this record from a byte array.
     */
    public final void setData(byte[] data) {
        this.data = (byte[])data.clone();
    }

    /**
     * Read the data from an appropriately prepared array.
     */
    public final void readFrom(byte[] data, int offset) {
        this.data = new byte[LENGTH];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data[offset + i];
        }
    }

    /**
     * Write the data to an appropriately prepared array.
     */
    public final void writeTo(byte[] data, int offset) {
        for (int i = 0; i < LENGTH; i++) {
            data[offset + i] = this.data[i];
        }
    }

    /**
     * Create a Sample with default values.
     */
    public Sample() {
        this.data = new byte[LENGTH];
        this.reset();
    }

    /**
     * Create a Sample instance from an array of bytes.
     * 
     * @param data An array of LENGTH valid bytes.
     */
    public Sample(byte[] data) {
        this.setData(data);
    }

    /**
     * Create a Sample instance from an offset within an array of bytes.
     * 
     * @param data An array of bytes containing offset+LENGTH valid bytes.
     * @param offset The subscript of the first byte in the array to read or write.
     */
    public Sample(byte[] data, int offset) {
        this.readFrom(data, offset);
    }

    // Reverses the XOR obfuscation of string literals
    private static String decode(String s) {
        char[] ca = s.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 41; break;
                case 1: key = 10; break;
                case 2: key = 49; break;
                case 3: key = 115; break;
                default: key = 2; break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca);
    }
}
