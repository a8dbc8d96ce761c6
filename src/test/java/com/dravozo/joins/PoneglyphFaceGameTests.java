/*
 * A single GameTest for PoneglyphFaceBlock.poneglyphAt. It places one carved face, one blank face
 * and one stone block, and gives only the carved face an id through its block entity. It then
 * checks that only the carved face yields that id, while the other two yield null.
 */
package com.dravozo.joins;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.PoneglyphFaceBlock;
import com.dravozo.core.poneglyph.PoneglyphFaceBlockEntity;
import com.dravozo.core.poneglyph.Poneglyphs;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The carved face tells which poneglyph it bears, as the rubbing reads it. */
@GameTestHolder(DravoZo.MODID)
@PrefixGameTestTemplate(false)
public final class PoneglyphFaceGameTests {

    @GameTest(template = "platform")
    public static void faceGivesItsPoneglyph(GameTestHelper helper) {
        var level = helper.getLevel();
        // Positions are relative to the test structure and are turned into world positions before
        // any block is set.
        BlockPos carved = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos blank = helper.absolutePos(new BlockPos(3, 2, 1));
        BlockPos stone = helper.absolutePos(new BlockPos(1, 2, 3));
        // Setting the face block creates its block entity, which is checked before the id is
        // stored.
        level.setBlockAndUpdate(carved, Poneglyphs.PONEGLYPH_FACE.get().defaultBlockState());
        level.setBlockAndUpdate(blank, Poneglyphs.PONEGLYPH_FACE.get().defaultBlockState());
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        ResourceLocation id = DravoZo.id("seastone_refining");
        // The cast below runs only if this assert passes, because a failed assert ends the test
        // before a ClassCastException could be thrown.
        helper.assertTrue(level.getBlockEntity(carved) instanceof PoneglyphFaceBlockEntity,
                "the face has its block entity");
        ((PoneglyphFaceBlockEntity) level.getBlockEntity(carved)).setPoneglyph(id);

        // The comparison calls id.equals(...), so a null result fails the test instead of
        // throwing.
        helper.assertTrue(id.equals(PoneglyphFaceBlock.poneglyphAt(level, carved, level.getBlockState(carved))),
                "the carved face gives its poneglyph");
        // Both faces have the same block state, so the null can only come from the missing id in
        // the block entity.
        helper.assertTrue(PoneglyphFaceBlock.poneglyphAt(level, blank, level.getBlockState(blank)) == null,
                "a face never given one is unreadable");
        // Stone is passed with its own state and must also give null, since it is not a face
        // block.
        helper.assertTrue(PoneglyphFaceBlock.poneglyphAt(level, stone, level.getBlockState(stone)) == null,
                "plain stone is no face");
        helper.succeed();
    }
}
