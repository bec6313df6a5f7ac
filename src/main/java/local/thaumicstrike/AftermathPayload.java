/*
 * Carries one aftermath scar from server to client as a custom payload, or tells the client to
 * drop it. The codec writes a version number, then the id, dimension and removal flag. Only a
 * non-removal payload goes on to origin, seed, birth time, preset text and the height grid. Decode
 * checks the version and the grid size before building the record.
 */
package local.thaumicstrike;

import java.util.UUID;

import local.thaumicstrike.api.RitualPreset;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record AftermathPayload(UUID id,
                               ResourceLocation dimension,
                               Vec3 origin,
                               long seed,
                               long born,
                               RitualPreset preset,
                               int minX,
                               int minZ,
                               int width,
                               int[] heights,
                               boolean removed) implements CustomPacketPayload {
    public static final Type<AftermathPayload> TYPE = new Type<>(ResourceLocation.parse("thaumicstrike:aftermath"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AftermathPayload> CODEC = new StreamCodec<>() {
        public AftermathPayload decode(RegistryFriendlyByteBuf b) {
            // Only version 1 is accepted, matching what encode writes.
            if (b.readVarInt() != 1) throw new IllegalArgumentException("Unsupported aftermath data version");
            UUID id = b.readUUID(); ResourceLocation dim = b.readResourceLocation(); boolean remove = b.readBoolean();
            // A removal decodes with placeholder fields and a null preset, so readers must check
            // removed before using them.
            if (remove) return new AftermathPayload(id, dim, Vec3.ZERO, 0, 0, null, 0,0,0,new int[0],true);
            Vec3 p=new Vec3(b.readDouble(),b.readDouble(),b.readDouble()); long seed=b.readLong(), born=b.readLong();
            RitualPreset preset=RitualPreset.parse(b.readUtf(256),b.readUtf(262144)); int x=b.readInt(),z=b.readInt(),w=b.readVarInt();
            // 257 is 2*128 + 1, so the grid can be decoded only while its half is at most 128.
            // 66049 is 257 squared, and the array must be exactly width squared.
            if (w<1||w>257) throw new IllegalArgumentException("Invalid aftermath width");
            int[] h=b.readVarIntArray(66049); if (h.length!=w*w) throw new IllegalArgumentException("Invalid aftermath surface");
            return new AftermathPayload(id,dim,p,seed,born,preset,x,z,w,h,false);
        }
        public void encode(RegistryFriendlyByteBuf b, AftermathPayload p) {
            b.writeVarInt(1); b.writeUUID(p.id); b.writeResourceLocation(p.dimension); b.writeBoolean(p.removed);
            if (p.removed) return;
            b.writeDouble(p.origin.x); b.writeDouble(p.origin.y); b.writeDouble(p.origin.z); b.writeLong(p.seed); b.writeLong(p.born);
            // The field order and string limits must match decode exactly.
            b.writeUtf(p.preset.id(),256); b.writeUtf(p.preset.json(),262144); b.writeInt(p.minX); b.writeInt(p.minZ); b.writeVarInt(p.width); b.writeVarIntArray(p.heights);
        }
    };
    @Override public Type<AftermathPayload> type() { return TYPE; }
}
