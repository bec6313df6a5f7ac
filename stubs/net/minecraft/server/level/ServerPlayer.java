// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.21.1): a player on the server, with its connection and the payloads it received.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** host: every payload sent to this player, as its client decoded it, in order. */
    public final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();
    /**
     * The mode stays survival, since nothing here sets it, so isSpectator is false for every
     * player; in the game the mode follows the player's game mode changes.
     */
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // The spawn yaw is fixed at 0 here, while the game's ServerPlayer passes the level's
        // shared spawn angle.
        super(level, level.getSharedSpawnPos(), 0, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    public GameType gameMode() { return gameMode; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(), getScoreboardName(), getName(), server, this);
    }
}
