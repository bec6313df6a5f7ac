package local.thaumicstrike;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A stand-in server with the integrated client joined as one player, for the client tests (one at a time). */
public final class ClientHost implements AutoCloseable {
    public final MinecraftServer server = TestHost.server();
    public final ServerPlayer player;
    public final Minecraft mc;

    public ClientHost(int permission, int width, int height) {
        // The player joins at the strike origin the render tests use.
        player = server.join("client", permission, true, new Vec3(0.5, 64, 40.5));
        mc = Minecraft.start(server, player, width, height);
    }

    /** One server tick and one client tick, as the integrated game runs them. */
    public void tick(int count) { for (int i = 0; i < count; i++) { server.tick(); mc.tick(); } }

    /**
     * The client is closed before the server it is joined to.
     */
    @Override public void close() { mc.close(); server.stopServer(); }
}
