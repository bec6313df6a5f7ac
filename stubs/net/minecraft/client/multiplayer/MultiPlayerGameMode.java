// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft 1.21.1): the local player's game mode, as the server set it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.connection = connection; }

    public GameType getPlayerMode() { return connection.twin().gameMode(); }
}
