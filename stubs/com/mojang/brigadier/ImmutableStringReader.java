// Stand-in for com.mojang.brigadier.ImmutableStringReader (brigadier): a read position in a command string.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
}
