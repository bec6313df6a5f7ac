/*
 * Server-to-client payload carrying a hash string and four timing values. CODEC writes the hash,
 * capped at 64 characters, followed by clipStart, charge, launch and blast as doubles, and decode
 * reads them back in that same order, so both methods must change together. timing() repackages
 * the fields as a MusicTiming.
 */
package local.thaumicstrike;

import local.thaumicstrike.music.MusicTiming;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MusicStartPayload(String hash, double clipStart, double charge, double launch, double blast)
		implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<MusicStartPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.parse("thaumicstrike:music_start"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MusicStartPayload> CODEC = new StreamCodec<>() {
		public MusicStartPayload decode(RegistryFriendlyByteBuf b) {
			return new MusicStartPayload(b.readUtf(64), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
		}

		public void encode(RegistryFriendlyByteBuf b, MusicStartPayload p) {
			// A hash longer than 64 characters fails to encode.
			b.writeUtf(p.hash, 64);
			b.writeDouble(p.clipStart);
			b.writeDouble(p.charge);
			b.writeDouble(p.launch);
			b.writeDouble(p.blast);
		}
	};

	public MusicTiming timing() {
		return new MusicTiming(hash, clipStart, charge, launch, blast);
	}

	public Type<MusicStartPayload> type() {
		return TYPE;
	}
}
