// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.21.1): the client's player, following its server player (UUID, permission, position, rotation).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;

    // host constructor: the real one takes the stats counter and recipe book instead of the server player
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ServerPlayer twin) {
        super(level, twin.blockPosition(), twin.getYRot(), twin.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        tick();
    }

    // the server's movement and permission packets, applied every client tick
    public void tick() {
        ServerPlayer twin = connection.twin();
        setPos(twin.position());
        setXRot(twin.getXRot());
        setYRot(twin.getYRot());
    }

    @Override protected int getPermissionLevel() {
        int level = 0;
        while (level < 4 && connection.twin().hasPermissions(level + 1)) level++;
        return level;
    }
}
