// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.21.1): a player with a profile, permission level and received messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** host: every message shown to this player (sendSystemMessage / displayClientMessage), in order. */
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile; this.uuid = gameProfile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5); setYRot(yRot);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    /**
     * The actionBar flag is ignored, so action-bar text and chat text end up in the same messages
     * list.
     */
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }
    @Override public void sendSystemMessage(Component message) { messages.add(message); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
}
