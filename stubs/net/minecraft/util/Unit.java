// Stand-in for net.minecraft.util.Unit (Minecraft 1.21.1): the single-value type.
package net.minecraft.util;

public enum Unit { INSTANCE }
