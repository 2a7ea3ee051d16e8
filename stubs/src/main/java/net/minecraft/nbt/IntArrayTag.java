// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag (UUIDs are stored as four ints).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds only the int array, copied and written whole; Minecraft's IntArrayTag is also a list tag
 * of IntTag elements, with size, get, set, add and clear.
 */
public class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    /** getAsIntArray */
    public int[] m_128648_() {
        return values;
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "[I;" + String.join(",", Arrays.stream(values).mapToObj(String::valueOf).toList()) + "]";
    }
}
