// Stand-in for Minecraft's FireBlock: the fire block itself.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties, float fireDamage) { super(properties, fireDamage); }

    @Override
    protected MapCodec<? extends FireBlock> codec() { return simpleCodec(p -> new FireBlock(p, fireDamage)); }
}
