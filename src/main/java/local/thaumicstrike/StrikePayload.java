/*
 * Network payload carrying one strike's id, dimension, origin, age, stop flag, preset and seed.
 * The codec writes fields in a fixed order and decode reads them back in exactly that order, so
 * both methods must change together. The preset travels as its id and JSON text and is rebuilt
 * with RitualPreset.parse on arrival.
 */
package local.thaumicstrike;

import java.util.UUID;

import local.thaumicstrike.api.RitualPreset;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record StrikePayload(UUID id, ResourceLocation dimension, Vec3 origin, int age, boolean stopped,
                            RitualPreset preset, long seed) implements CustomPacketPayload {
    public static final Type<StrikePayload> TYPE = new Type<>(ResourceLocation.parse("thaumicstrike:state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StrikePayload> CODEC = new StreamCodec<>() {
        @Override
        public StrikePayload decode(RegistryFriendlyByteBuf b) {
            UUID id = b.readUUID();
            ResourceLocation dim = b.readResourceLocation();
            Vec3 pos = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            int age = b.readVarInt();
            boolean stop = b.readBoolean();
            // Version marker written by encode; any other value rejects the packet before the
            // preset is read.
            if (b.readVarInt() != 1) {
                throw new IllegalArgumentException("Unsupported Thaumic Strike preset protocol");
            }
            long seed = b.readLong();
            // Both strings use the same length caps as encode, 256 for the id and 262144 for the
            // JSON.
            String name = b.readUtf(256);
            RitualPreset preset = RitualPreset.parse(name, b.readUtf(262144));
            return new StrikePayload(id, dim, pos, age, stop, preset, seed);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, StrikePayload p) {
            b.writeUUID(p.id);
            b.writeResourceLocation(p.dimension);
            b.writeDouble(p.origin.x);
            b.writeDouble(p.origin.y);
            b.writeDouble(p.origin.z);
            b.writeVarInt(p.age);
            b.writeBoolean(p.stopped);
            // Must match the version decode accepts.
            b.writeVarInt(1);
            b.writeLong(p.seed);
            b.writeUtf(p.preset.id(), 256);
            b.writeUtf(p.preset.json(), 262144);
        }
    };

    @Override
    public Type<StrikePayload> type() {
        return TYPE;
    }
}
