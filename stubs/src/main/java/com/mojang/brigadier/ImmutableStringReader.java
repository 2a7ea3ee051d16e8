// Stand-in for Mojang Brigadier's com.mojang.brigadier.ImmutableStringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    /**
     * Brigadier also has peek(int) and getRead, which are absent here.
     */
    char peek();
}
