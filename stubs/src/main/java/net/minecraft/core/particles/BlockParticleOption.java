// Stand-in for Minecraft's BlockParticleOption: a particle that takes its look from a block state.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    private static BlockState byId(ResourceLocation id) {
        return BuiltInRegistries.BLOCK.get(id).defaultBlockState();
    }

    private static ResourceLocation id(BlockParticleOption o) {
        return BuiltInRegistries.BLOCK.getKey(o.state.getBlock());
    }

    public static MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        // Saves only the block's id and reads back that block's default state, so state properties
        // are lost, whereas Minecraft's codec writes the full block state under this field.
        return ResourceLocation.CODEC.fieldOf("block_state").xmap(id -> new BlockParticleOption(type, byId(id)), BlockParticleOption::id);
    }

    public static StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
        return ByteBufCodecs.VAR_INT.map(id -> new BlockParticleOption(type, Block.stateById(id)), o -> Block.getId(o.state));
    }

    public ParticleType<BlockParticleOption> getType() {
        return type;
    }

    public BlockState getState() {
        return state;
    }
}
