// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft 1.21.1): a damage type (message id, exhaustion).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
