/*
 * Entry point of the mod. The constructor registers both configs, the payload handlers, the preset
 * reload listener and the command. It also registers server listeners that tick strikes and then
 * aftermaths for every level after each server tick, forward logouts to the aftermath side, and on
 * shutdown end each strike with SERVER_STOP before clearing aftermath runtime. Client-bound
 * payloads go to the two static receiver fields, and the client installer runs only on a client
 * dist.
 */
package local.thaumicstrike;

import java.util.UUID;
import java.util.function.Consumer;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.StrikeEvents.EndReason;
import local.thaumicstrike.client.StrikeClient;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(ThaumicStrike.MODID)
public final class ThaumicStrike {
    public static final String MODID = "thaumicstrike";
    /**
     * Must be set before the first strike payload arrives, because the handler calls it with no
     * null check; the same holds for aftermathReceiver.
     */
    public static Consumer<StrikePayload> clientReceiver;
    public static Consumer<AftermathPayload> aftermathReceiver;

    public ThaumicStrike(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        modBus.addListener(ThaumicStrike::payloads);
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, PresetRegistry::reload);
        NeoForge.EVENT_BUS.addListener(ThaumicStrike::commands);
        // Strikes tick before aftermaths in each level, so an aftermath created at blast is ticked
        // in the same server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            for (ServerLevel level : e.getServer().getAllLevels()) { StrikeServer.tick(level); AftermathServer.tick(level); }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> AftermathServer.playerLeft(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // SERVER_STOP is not NATURAL, so each running strike sends its stopped payload and
            // cancels its capture before the runtime is cleared.
            for (ServerLevel level : e.getServer().getAllLevels()) StrikeServer.end(level, EndReason.SERVER_STOP);
            AftermathServer.clearRuntime();
        });
        if (FMLEnvironment.dist.isClient()) StrikeClient.install(modBus, container);
    }

    private static void payloads(RegisterPayloadHandlersEvent e) {
        // Protocol version 1, registered as optional, which is why StrikeServer.send checks
        // hasChannel before sending.
        var registrar = e.registrar("1").optional();
        registrar.playToClient(StrikePayload.TYPE, StrikePayload.CODEC, (payload, context) -> clientReceiver.accept(payload));
        registrar.playToClient(AftermathPayload.TYPE, AftermathPayload.CODEC, (payload, context) -> aftermathReceiver.accept(payload));
        // The only server-bound payload lets a client start a music-timed strike; its handler
        // checks permission itself.
        registrar.playToServer(MusicStartPayload.TYPE, MusicStartPayload.CODEC, StrikeServer::musicStart);
    }

    private static void commands(RegisterCommandsEvent e) {
        // The whole command requires permission level 2. "play" uses the configured default
        // preset, "play <preset>" takes a resource id, and "stop" ends the strike of the source's
        // level.
        e.getDispatcher().register(Commands.literal(MODID).requires(source -> source.hasPermission(2))
                .then(Commands.literal("play").executes(c -> play(c.getSource(), ServerConfig.DEFAULT_PRESET.get()))
                        .then(Commands.argument("preset", ResourceLocationArgument.id())
                                .executes(c -> play(c.getSource(), ResourceLocationArgument.getId(c, "preset").toString()))))
                .then(Commands.literal("stop").executes(c -> {
                    // Reports success only when a strike was running in the source's level.
                    if (StrikeServer.stop(c.getSource().getLevel())) {
                        c.getSource().sendSuccess(() -> Component.translatable("thaumicstrike.command.stopped"), true);
                        return 1;
                    }
                    c.getSource().sendFailure(Component.translatable("thaumicstrike.command.not_running"));
                    return 0;
                })));
    }

    private static int play(CommandSourceStack source, String id) {
        RitualPreset preset;
        try {
            // An unknown id throws IllegalArgumentException, which becomes a failure message and
            // result 0.
            preset = PresetRegistry.get(id);
        } catch (IllegalArgumentException ex) {
            source.sendFailure(Component.translatable("thaumicstrike.command.unknown_preset", id));
            return 0;
        }
        // The strike is centred on the command source's position; null means a BEFORE_START
        // listener canceled it.
        UUID strike = StrikeServer.start(source.getLevel(), source.getPosition(), preset);
        if (strike == null) {
            source.sendFailure(Component.translatable("thaumicstrike.command.cancelled"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("thaumicstrike.command.started", id), true);
        return 1;
    }
}
