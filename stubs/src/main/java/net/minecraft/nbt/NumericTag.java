// Stand-in for Minecraft's net.minecraft.nbt.NumericTag with its ByteTag, ShortTag, IntTag, LongTag,
// FloatTag and DoubleTag subclasses folded into one class keyed by the type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    NumericTag(int type, Number value) {
        this.type = (byte) type;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    /** getAsLong */
    public long m_7046_() {
        return value.longValue();
    }

    /** getAsInt */
    public int m_7047_() {
        // Float and double values truncate toward zero here (-1.5 gives -1); Minecraft's float and
        // double tags floor them (-1.5 gives -2), in their byte and long getters too.
        return value.intValue();
    }

    /** getAsByte */
    public byte m_7063_() {
        return value.byteValue();
    }

    /** getAsDouble */
    public double m_7061_() {
        return value.doubleValue();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (type) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag other && type == other.type && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + switch (type) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
    }
}
