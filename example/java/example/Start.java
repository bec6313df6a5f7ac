/*
 * Runs the mod end to end. It loads the mod through its entry class, builds a server with an
 * operator and six mobs ringed around a fixed origin, and issues the play command as that
 * operator. Listeners registered before the command add up removed blocks and damage, and they
 * print the other strike and aftermath events. The tick loop runs while a strike is current or any
 * aftermath still reports working, and saves client frames at the requested seconds when a display
 * exists. At the end it prints the totals and each aftermath.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import cpw.mods.modlauncher.TransformingClassLoader;

import local.thaumicstrike.ThaumicStrike;
import local.thaumicstrike.api.AftermathAPI;
import local.thaumicstrike.api.AftermathEvents;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The host's part, played by the stand-in: a flat world (and the integrated client when a display is there), the
 * mod loaded through its entry class, an operator who types /thaumicstrike play [preset], the whole timeline ticked,
 * frames saved at the given seconds, and what the strike did printed.
 * Arguments: [preset id] [seconds ...] [--pack data-pack folder] [--out frame folder (run/frames)].
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        boolean display = System.getenv("DISPLAY") != null;
        // When launch returns true, the rest of main is skipped. The same DISPLAY test picks the
        // dist here and again for ModLoader.load below, so the two always agree.
        if (TransformingClassLoader.launch(Start.class, args, display ? Dist.CLIENT : Dist.DEDICATED_SERVER)) return;
        List<Path> packs = new ArrayList<>();
        TreeSet<Double> frames = new TreeSet<>();
        String preset = null;
        Path out = Path.of("run/frames");
        // Arguments are read in order. --pack and --out consume the next argument, so a trailing
        // flag throws ArrayIndexOutOfBoundsException. Any word of only digits and dots is a frame
        // time, and any other word becomes the preset, with the last one winning. For example "12
        // storm 30.5 --out shots" gives frames {12.0, 30.5}, preset storm and folder shots, while
        // "1.2.3" matches the pattern but fails in parseDouble.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pack")) packs.add(Path.of(args[++i]));
            else if (args[i].equals("--out")) out = Path.of(args[++i]);
            else if (args[i].matches("[0-9.]+")) frames.add(Double.parseDouble(args[i]));
            else preset = args[i];
        }
        // The loader paths are set from the run folder before the mod loads; the server below is
        // built on the same folder.
        FMLPaths.loadAbsolutePaths(Path.of("run"));
        ModLoader.load(display ? Dist.CLIENT : Dist.DEDICATED_SERVER, ThaumicStrike.class);
        var server = new MinecraftServer(Path.of("run"), packs);
        ServerLevel level = server.overworld();
        Vec3 origin = new Vec3(80.5, 64, 80.5);
        var op = server.join("operator", 2, true, origin);
        // Six mobs alternate pig, zombie, pig and so on, at radius 4 around the origin and at
        // angles 0 to 5 radians. For i = 1 the offset is (4 cos 1, 4 sin 1), about (2.16, 3.37).
        for (int i = 0; i < 6; i++) {
            var mob = new LivingEntity(i % 2 == 0 ? EntityType.PIG : EntityType.ZOMBIE, level);
            mob.setPos(origin.x + 4 * Math.cos(i), 64, origin.z + 4 * Math.sin(i));
            level.addFreshEntity(mob);
        }
        // One-element arrays let the listener lambdas add to the totals, because captured locals
        // must be effectively final.
        long[] removed = {0};
        double[] damage = {0};
        // Each kind gets its own listener, and the lambda captures that kind. After-blocks and
        // after-damage events are summed, before-blocks and before-damage stay silent, and every
        // other kind prints its time, kind, name and end reason when set.
        for (var kind : StrikeEvents.Kind.values()) StrikeEvents.listen(kind, e -> {
            if (kind == StrikeEvents.Kind.AFTER_BLOCKS) removed[0] += e.blocks.size();
            else if (kind == StrikeEvents.Kind.AFTER_DAMAGE) damage[0] += e.damage;
            else if (kind != StrikeEvents.Kind.BEFORE_BLOCKS && kind != StrikeEvents.Kind.BEFORE_DAMAGE)
                System.out.printf("%6.2f s  %s %s%s%n", e.context.seconds(), kind, e.name, e.reason == null ? "" : e.reason);
        });
        // Aftermath events other than the two block kinds print only their kind and id.
        for (var kind : AftermathEvents.Kind.values()) if (kind != AftermathEvents.Kind.BEFORE_BLOCKS && kind != AftermathEvents.Kind.AFTER_BLOCKS)
            AftermathEvents.listen(kind, e -> System.out.println("aftermath " + kind + " " + e.id));
        // Without a display no client exists, and the loop below ticks only the server.
        Minecraft mc = display ? Minecraft.start(server, op, 960, 540) : null;
        // The command runs as the operator standing at the origin, so the strike is centred there;
        // its replies are printed next.
        server.runCommand(op, "thaumicstrike play" + (preset == null ? "" : " " + preset));
        op.messages.forEach(m -> System.out.println("> " + m.getString()));
        // After the start the operator moves 110 blocks along +z and 6 up, faces back toward the
        // origin (yaw 180) and tilts up 12 degrees, so that is the view the frames show.
        op.setPos(origin.x, 70, origin.z + 110);
        op.setYRot(180);
        op.setXRot(-12);
        Files.createDirectories(out);
        // The tick counter starts at 1, so tick / 20 is the elapsed time in seconds after that
        // server tick.
        for (int tick = 1; ThaumicStrikeAPI.current(level).isPresent() || AftermathAPI.list(level).stream().anyMatch(AftermathAPI.Info::working); tick++) {
            server.tick();
            if (mc == null) continue;
            mc.tick();
            // At most one frame is saved per tick, and the earliest pending time is taken once the
            // clock reaches it. With frames {1.0, 1.02}, tick 20 (1.0 s) saves the first and tick
            // 21 (1.05 s) saves the second.
            if (!frames.isEmpty() && tick / 20.0 >= frames.first()) {
                mc.renderFrame(0);
                // The name pads to five characters with one decimal, so 2.5 becomes
                // frame-002.5.png and the names sort by time up to 999.9 seconds.
                var png = out.resolve(String.format("frame-%05.1f.png", frames.pollFirst()));
                mc.saveFrame(png);
                System.out.println("frame " + png);
            }
        }
        // Counts living entities within 16 blocks of the origin, leaving out the operator.
        System.out.printf("damage dealt %.1f; living mobs left %d; blocks removed %d%n", damage[0],
                level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(origin, origin).inflate(16)).stream()
                        .filter(e -> e != op && e.isAlive()).count(), removed[0]);
        for (var scar : AftermathAPI.list(level))
            System.out.printf("aftermath %s at %s: visible %s, %d blocks replaced%n", scar.id(), scar.origin(), scar.visible(), scar.changes());
        if (mc != null) mc.close();
        server.stopServer();
    }
}
