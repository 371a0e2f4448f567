/*
 * Holds one fixed-size record as a private byte array, with each getter and setter reading or
 * writing a field at a fixed offset, through BigEndianCodec for ints, floats and fixed-width
 * strings or by direct indexing for single bytes. The no-argument constructor allocates the array
 * and runs setDefaults, while the byte-array constructor and setRawBytes adopt a copy of existing
 * bytes without checking it. Eight Sample sub-records of 28 bytes each sit back to back from
 * offset 196 and are copied in and out by setSample and getSample. isValid compares the first int
 * with MAGIC_VALUE, and toString walks the getters to build a text dump.
 */
package app.packing;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Profile {

    /** Fixed length of this serialized record type in bytes. */
    public static final int SIZE = 2048;

    /** Magic value stored at the start of a serialized profile. */
    public static final int MAGIC_VALUE = -2144706601;

    /**
     * Eight consecutive codes from 0 to 7; no method in this class reads or writes them.
     */
    public static final byte TYPE_A = (byte) 0;
    public static final byte TYPE_B = (byte) 1;
    public static final byte TYPE_C = (byte) 2;
    public static final byte TYPE_D = (byte) 3;
    public static final byte TYPE_E = (byte) 4;
    public static final byte TYPE_F = (byte) 5;
    public static final byte TYPE_G = (byte) 6;
    public static final byte TYPE_H = (byte) 7;

    /**
     * Candidate values for the mode byte at offset 192; DefaultProfile passes MODE_A to setMode.
     */
    public static final byte MODE_A = (byte) 0;
    public static final byte MODE_B = (byte) 1;
    public static final byte MODE_C = (byte) 2;

    public static final byte OPTION_A = (byte) 0;
    public static final byte OPTION_B = (byte) 1;
    public static final byte OPTION_C = (byte) 2;
    public static final byte OPTION_D = (byte) 3;
    public static final byte OPTION_E = (byte) 4;
    public static final byte OPTION_F = (byte) 5;
    public static final byte OPTION_G = (byte) 6;

    /**
     * Stored as signed bytes, so -127 to -122 read back as 129 to 134 only when masked with 0xFF.
     */
    public static final byte LEVEL_A = (byte) -127;
    public static final byte LEVEL_B = (byte) -126;
    public static final byte LEVEL_C = (byte) -125;
    public static final byte LEVEL_D = (byte) -124;
    public static final byte LEVEL_E = (byte) -123;
    public static final byte LEVEL_F = (byte) -122;

    /**
     * FLAG_A equals FLAG_C (0) and FLAG_B equals FLAG_D (1), so a stored byte cannot tell which
     * name of a pair was used.
     */
    public static final byte FLAG_A = (byte) 0;
    public static final byte FLAG_B = (byte) 1;
    public static final byte FLAG_C = (byte) 0;
    public static final byte FLAG_D = (byte) 1;

    /**
     * The only state of a Profile; every accessor works on it in place, and getRawBytes,
     * setRawBytes and the byte-array constructor each clone, so callers never hold this array.
     */
    private byte[] raw;

    /**
     * Return a String that contains the values of all fields of this record.
     */
    public final String toString() {

        // Each append pairs a decode() prefix with one getter, in the same order as the record
        // layout.
        StringBuffer buf = new StringBuffer();

        buf.append(decode("") + this.isValid());
        buf.append(decode("") + this.getVersion());
        buf.append(decode("") + this.getWidth());
        buf.append(decode("") + this.getHeight());
        buf.append(decode("") + this.getDepth());
        buf.append(decode("") + this.getFrameCount());
        buf.append(decode("") + this.getName() + "");
        buf.append(decode("") + this.getDescription() + "");
        buf.append(decode("") + this.getAuthor() + "");
        buf.append(decode("") + this.getCreated() + "");
        buf.append(decode("") + this.getMode());
        buf.append(decode("") + this.getFlags());
        // All eight slots are printed; each getSample call builds a fresh Sample copy whose own
        // toString supplies the text.
        for (int i = 0; i < 8; i++) buf.append(decode("") + i + decode("") + this.getSample(i));
        buf.append(decode("") + this.getPositionX() + decode("") + this.getPositionY() + "");
        buf.append(decode("") + this.getOffsetX() + decode("") + this.getOffsetY() + "");
        buf.append(decode("") + this.getScaleX() + decode("") + this.getScaleY() + "");
        buf.append(decode("") + this.getRangeMin() + decode("") + this.getRangeMax() + "");
        buf.append(decode("") + this.getLabel() + "");
        buf.append(decode("") + this.getKeyA());
        buf.append(decode("") + this.getKeyB());
        buf.append(decode("") + this.getKeyC());
        buf.append(decode("") + this.getKeyD());
        buf.append(decode("") + this.getTicks());
        buf.append(decode("") + this.getTimeout());
        buf.append(decode("") + this.getCounter() + decode("") + this.getLimit() + "");
        buf.append(decode("") + this.getTitle() + "");
        buf.append(decode("") + this.getCode() + "");
        buf.append(decode("") + this.getSerial() + "");
        buf.append(decode("") + this.getNote() + "");
        buf.append(decode("") + this.getUser() + "");
        buf.append(decode("") + this.getHost() + "");
        buf.append(decode("") + this.getThreshold() + decode("") + this.getGain() + "");
        buf.append(decode("") + this.getBias());
        buf.append(decode("") + this.getStateA());
        buf.append(decode("") + this.getStateB());
        buf.append(decode("") + this.getStateC());
        buf.append(decode("") + this.getStateD());
        buf.append(decode("") + this.getRetries());
        buf.append(decode("") + this.getTimeoutMs());
        buf.append(decode("") + this.getOwner() + "");
        buf.append(decode("") + this.getPriority());
        buf.append(decode("") + this.getWeight());
        buf.append(decode("") + this.getAlias() + "");
        buf.append(decode("") + this.getComment() + "");

        return buf.toString();
    }

    public final boolean isValid() {
        // Only the first four bytes matter here, so a record with a matching magic and arbitrary
        // bytes elsewhere still counts as valid.
        return this.getMagic() == MAGIC_VALUE;
    }

    // Set defaults all values at once
    private final void setDefaults() {
        // One Date is taken up front so the author and created strings are formatted from the same
        // instant.
        Date _dt = new Date();

        // Besides the fields set below, this call governs the bytes no setter reaches: 156 to 191,
        // 194 to 195, 652 to 679, 692 to 711, 984 to 1023 and 1308 onward.
        BigEndianCodec.zeroFill(this.raw);

        // Makes isValid true for every profile built with the no-argument constructor.
        this.setMagic(MAGIC_VALUE);
        this.setVersion(2048);
        this.setWidth(1024);
        this.setHeight(1024);
        this.setDepth(0);
        this.setFrameCount(0);
        this.setName(decode(""));
        this.setDescription("");
        // Author and created each have only 12 bytes, so how a longer formatted date fits depends
        // on writeFixedString.
        this.setAuthor(new SimpleDateFormat(decode("")).format(_dt) );
        this.setCreated(new SimpleDateFormat(decode("")).format(_dt) );
        this.setMode((byte)0);
        this.setFlags((byte)0);
        // Each slot receives a new Sample with Sample's own defaults, copied into the record at
        // 196 + 28 * i, so slot 7 ends at 420.
        for (int i = 0; i < 8; i++) this.setSample(i,new Sample());
        this.setPosition(0.0f,0.0f);
        this.setOffset(0.0f,0.0f);
        this.setScale(0.0f,0.0f);
        this.setRange(0.0f,0.0f);
        this.setLabel("");
        this.setKeyA((byte)0);
        // keyB is the only key byte that defaults to a non-zero value, 5; DefaultProfile sets the
        // same value again.
        this.setKeyB((byte)5);
        this.setKeyC((byte)0);
        this.setKeyD((byte)0);
        this.setTicks(0);
        this.setTimeout(0);
        this.setCounter(0);
        this.setLimit(0);
        this.setTitle("");
        this.setCode("");
        this.setSerial("");
        this.setNote("");
        this.setUser("");
        this.setHost("");
        this.setThreshold(0.0f);
        this.setGain(0.0f);
        this.setBias(0.0f);
        this.setStateA((byte)0);
        this.setStateB((byte)0);
        this.setStateC((byte)0);
        this.setStateD((byte)0);
        this.setRetries(0);
        this.setTimeoutMs(0);
        this.setOwner("");
        this.setPriority(0);
        this.setWeight(0.0f);
        this.setAlias("");
        this.setComment("");

    }

    /**
     * Ints and floats each take four bytes, so their offsets step by 4; a string field takes the
     * width given as the second argument of the fixed-string calls.
     */
    public final void setMagic(int magic) {
        BigEndianCodec.writeInt(magic, this.raw, 0);
    }
    public final int getMagic() {
        return BigEndianCodec.readInt(this.raw, 0);
    }

    public final void setVersion(int version) {
        BigEndianCodec.writeInt(version, this.raw, 4);
    }
    public final int getVersion() {
        return BigEndianCodec.readInt(this.raw, 4);
    }

    public final void setWidth(int width) {
        BigEndianCodec.writeInt(width, this.raw, 8);
    }
    public final int getWidth() {
        return BigEndianCodec.readInt(this.raw, 8);
    }

    public final void setHeight(int height) {
        BigEndianCodec.writeInt(height, this.raw, 12);
    }
    public final int getHeight() {
        return BigEndianCodec.readInt(this.raw, 12);
    }

    public final void setDepth(int depth) {
        BigEndianCodec.writeInt(depth, this.raw, 16);
    }
    public final int getDepth() {
        return BigEndianCodec.readInt(this.raw, 16);
    }

    public final void setFrameCount(int frameCount) {
        BigEndianCodec.writeInt(frameCount, this.raw, 20);
    }
    public final int getFrameCount() {
        return BigEndianCodec.readInt(this.raw, 20);
    }

    /**
     * A string's offset plus its width gives the offset of the next field, e.g. 24 + 8 = 32 where
     * description starts.
     */
    public final void setName(String name) {
        BigEndianCodec.writeFixedString(name, 8, this.raw, 24);
    }
    public final String getName() {
        return BigEndianCodec.readFixedString(8, this.raw, 24);
    }

    public final void setDescription(String description) {
        // Description takes 100 bytes, 32 to 131, and author follows at 132.
        BigEndianCodec.writeFixedString(description, 100, this.raw, 32);
    }
    public final String getDescription() {
        return BigEndianCodec.readFixedString(100, this.raw, 32);
    }

    public final void setAuthor(String author) {
        BigEndianCodec.writeFixedString(author, 12, this.raw, 132);
    }
    public final String getAuthor() {
        return BigEndianCodec.readFixedString(12, this.raw, 132);
    }

    public final void setCreated(String created) {
        BigEndianCodec.writeFixedString(created, 12, this.raw, 144);
    }
    public final String getCreated() {
        return BigEndianCodec.readFixedString(12, this.raw, 144);
    }

    public final void setMode(byte mode) {
        // Mode and flags are single raw bytes at 192 and 193; any byte value is stored as given.
        this.raw[192] = mode;
    }
    public final byte getMode() {
        return this.raw[192];
    }

    public final void setFlags(byte flags) {
        this.raw[193] = flags;
    }
    public final byte getFlags() {
        return this.raw[193];
    }

    public final void setSample(int index, Sample value) {
        // Copies the Sample's 28 bytes into the slot; slot 2, for example, starts at 196 + 28 * 2
        // = 252. Only indexes 0 to 7 fall inside the sample area, and index 8 would start at 420
        // and overwrite position and offset.
        value.writeTo(this.raw, 196 + (28 * index));
    }
    public final Sample getSample(int index) {
        // Returns a copy, so changing the returned Sample leaves the record unchanged until it is
        // passed back to setSample.
        Sample structValue = new Sample(this.raw, 196 + (28 * index));
        return structValue;
    }

    /**
     * Position, offset, scale and range are each written as a pair but read back through separate
     * x and y getters four bytes apart.
     */
    public final void setPosition(float x, float y) {
        BigEndianCodec.writeFloat(x, this.raw, 420);
        BigEndianCodec.writeFloat(y, this.raw, 424);
    }
    public final float getPositionX() {
        return BigEndianCodec.readFloat(this.raw, 420);
    }
    public final float getPositionY() {
        return BigEndianCodec.readFloat(this.raw, 424);
    }

    public final void setOffset(float dx, float dy) {
        BigEndianCodec.writeFloat(dx, this.raw, 428);
        BigEndianCodec.writeFloat(dy, this.raw, 432);
    }
    public final float getOffsetX() {
        return BigEndianCodec.readFloat(this.raw, 428);
    }
    public final float getOffsetY() {
        return BigEndianCodec.readFloat(this.raw, 432);
    }

    public final void setScale(float sx, float sy) {
        BigEndianCodec.writeFloat(sx, this.raw, 436);
        BigEndianCodec.writeFloat(sy, this.raw, 440);
    }
    public final float getScaleX() {
        return BigEndianCodec.readFloat(this.raw, 436);
    }
    public final float getScaleY() {
        return BigEndianCodec.readFloat(this.raw, 440);
    }

    public final void setRange(float min, float max) {
        BigEndianCodec.writeFloat(min, this.raw, 444);
        BigEndianCodec.writeFloat(max, this.raw, 448);
    }
    public final float getRangeMin() {
        return BigEndianCodec.readFloat(this.raw, 444);
    }
    public final float getRangeMax() {
        return BigEndianCodec.readFloat(this.raw, 448);
    }

    public final void setLabel(String label) {
        // Label fills 452 to 651; the key bytes start at 680, leaving 652 to 679 to no accessor.
        BigEndianCodec.writeFixedString(label, 200, this.raw, 452);
    }
    public final String getLabel() {
        return BigEndianCodec.readFixedString(200, this.raw, 452);
    }

    public final void setKeyA(byte keyA) {
        // The four key bytes sit at 680 to 683, directly before ticks at 684.
        this.raw[680] = keyA;
    }
    public final byte getKeyA() {
        return this.raw[680];
    }

    public final void setKeyB(byte keyB) {
        this.raw[681] = keyB;
    }
    public final byte getKeyB() {
        return this.raw[681];
    }

    public final void setKeyC(byte keyC) {
        this.raw[682] = keyC;
    }
    public final byte getKeyC() {
        return this.raw[682];
    }

    public final void setKeyD(byte keyD) {
        this.raw[683] = keyD;
    }
    public final byte getKeyD() {
        return this.raw[683];
    }

    public final void setTicks(int ticks) {
        BigEndianCodec.writeInt(ticks, this.raw, 684);
    }
    public final int getTicks() {
        return BigEndianCodec.readInt(this.raw, 684);
    }

    public final void setTimeout(int timeout) {
        BigEndianCodec.writeInt(timeout, this.raw, 688);
    }
    public final int getTimeout() {
        return BigEndianCodec.readInt(this.raw, 688);
    }

    public final void setCounter(int counter) {
        // Counter starts at 712 rather than 692, after timeout ends, so bytes 692 to 711 belong to
        // no accessor.
        BigEndianCodec.writeInt(counter, this.raw, 712);
    }
    public final int getCounter() {
        return BigEndianCodec.readInt(this.raw, 712);
    }

    public final void setLimit(int limit) {
        BigEndianCodec.writeInt(limit, this.raw, 716);
    }
    public final int getLimit() {
        return BigEndianCodec.readInt(this.raw, 716);
    }

    public final void setTitle(String title) {
        // Title, code, serial, note, user and host follow one another without gaps from 720 up to
        // 972, where threshold starts.
        BigEndianCodec.writeFixedString(title, 100, this.raw, 720);
    }
    public final String getTitle() {
        return BigEndianCodec.readFixedString(100, this.raw, 720);
    }

    public final void setCode(String code) {
        BigEndianCodec.writeFixedString(code, 12, this.raw, 820);
    }
    public final String getCode() {
        return BigEndianCodec.readFixedString(12, this.raw, 820);
    }

    public final void setSerial(String serial) {
        BigEndianCodec.writeFixedString(serial, 12, this.raw, 832);
    }
    public final String getSerial() {
        return BigEndianCodec.readFixedString(12, this.raw, 832);
    }

    public final void setNote(String note) {
        BigEndianCodec.writeFixedString(note, 64, this.raw, 844);
    }
    public final String getNote() {
        return BigEndianCodec.readFixedString(64, this.raw, 844);
    }

    public final void setUser(String user) {
        BigEndianCodec.writeFixedString(user, 32, this.raw, 908);
    }
    public final String getUser() {
        return BigEndianCodec.readFixedString(32, this.raw, 908);
    }

    public final void setHost(String host) {
        BigEndianCodec.writeFixedString(host, 32, this.raw, 940);
    }
    public final String getHost() {
        return BigEndianCodec.readFixedString(32, this.raw, 940);
    }

    public final void setThreshold(float threshold) {
        BigEndianCodec.writeFloat(threshold, this.raw, 972);
    }
    public final float getThreshold() {
        return BigEndianCodec.readFloat(this.raw, 972);
    }

    public final void setGain(float gain) {
        BigEndianCodec.writeFloat(gain, this.raw, 976);
    }
    public final float getGain() {
        return BigEndianCodec.readFloat(this.raw, 976);
    }

    public final void setBias(float bias) {
        BigEndianCodec.writeFloat(bias, this.raw, 980);
    }
    public final float getBias() {
        return BigEndianCodec.readFloat(this.raw, 980);
    }

    public final void setStateA(byte stateA) {
        // The state bytes start at 1024, so 984 to 1023 after bias belong to no accessor.
        this.raw[1024] = stateA;
    }
    public final byte getStateA() {
        return this.raw[1024];
    }

    public final void setStateB(byte stateB) {
        this.raw[1025] = stateB;
    }
    public final byte getStateB() {
        return this.raw[1025];
    }

    public final void setStateC(byte stateC) {
        this.raw[1026] = stateC;
    }
    public final byte getStateC() {
        return this.raw[1026];
    }

    public final void setStateD(byte stateD) {
        this.raw[1027] = stateD;
    }
    public final byte getStateD() {
        return this.raw[1027];
    }

    public final void setRetries(int retries) {
        BigEndianCodec.writeInt(retries, this.raw, 1028);
    }
    public final int getRetries() {
        return BigEndianCodec.readInt(this.raw, 1028);
    }

    public final void setTimeoutMs(int timeoutMs) {
        BigEndianCodec.writeInt(timeoutMs, this.raw, 1032);
    }
    public final int getTimeoutMs() {
        return BigEndianCodec.readInt(this.raw, 1032);
    }

    public final void setOwner(String owner) {
        BigEndianCodec.writeFixedString(owner, 32, this.raw, 1036);
    }
    public final String getOwner() {
        return BigEndianCodec.readFixedString(32, this.raw, 1036);
    }

    public final void setPriority(int priority) {
        BigEndianCodec.writeInt(priority, this.raw, 1068);
    }
    public final int getPriority() {
        return BigEndianCodec.readInt(this.raw, 1068);
    }

    public final void setWeight(float weight) {
        BigEndianCodec.writeFloat(weight, this.raw, 1072);
    }
    public final float getWeight() {
        return BigEndianCodec.readFloat(this.raw, 1072);
    }

    public final void setAlias(String alias) {
        BigEndianCodec.writeFixedString(alias, 32, this.raw, 1076);
    }
    public final String getAlias() {
        return BigEndianCodec.readFixedString(32, this.raw, 1076);
    }

    public final void setComment(String comment) {
        // Comment is the highest field, ending at 1308.
        BigEndianCodec.writeFixedString(comment, 200, this.raw, 1108);
    }
    public final String getComment() {
        return BigEndianCodec.readFixedString(200, this.raw, 1108);
    }

    /**
     * Return a copy of the bytes that contain the values of this record.
     */
    public final byte[] getRawBytes() {
        // The clone gives the caller a separate array, so writes to it do not change this record.
        return (byte[])this.raw.clone();
    }

    /**
     * Set the values of this record from a byte array.
     */
    public final void setRawBytes(byte[] data) {
        // Takes a copy with no length or magic check; if the array is shorter than a field's
        // offset plus its size, accessors for that field throw ArrayIndexOutOfBoundsException.
        this.raw = (byte[])data.clone();
    }

    /**
     * Create a Profile with initial default values.
     */
    public Profile() {
        // setDefaults needs the array allocated first, since every setter writes into it.
        this.raw = new byte[SIZE];
        this.setDefaults();
    }

    /**
     * Create a Profile instance from an array of bytes.
     * 
     * @param data An array of SIZE valid bytes.
     */
    public Profile(byte[] data) {
        // No defaults are applied here; the copied bytes are used as they are, and isValid can be
        // called afterwards to test the magic.
        this.raw = (byte[])data.clone();
    }

    // Reverses the XOR obfuscation of string literals
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5
        // and 10 share a key; index 7 gives 7 % 5 = 2 and key 103. XOR with the same key twice
        // restores a character, so the method is its own inverse.
        char[] ca = s.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 60; break;
                case 1: key = 10; break;
                case 2: key = 103; break;
                case 3: key = 9; break;
                default: key = 59; break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca);
    }
}
