// Stand-in for com.mojang.brigadier.Message (brigadier): a text message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
