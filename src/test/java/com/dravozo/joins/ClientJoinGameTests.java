/*
 * GameTests that run on the integrated client and check three client-side joins. The first checks
 * that VfxAudio ducking changes the sound engine's music volume but not its master volume. The
 * second checks that HumanoidModel.setupAnim resets and poses the body unless
 * RenderFlags.renderingFirstPersonArm is set. The third checks that a partly transformed logia
 * player is rendered first with LogiaBodyShader's render type. Each test undoes what it changes:
 * the duck is reset, the flag is cleared in a finally block, and the extra player is removed in a
 * finally block.
 */
package com.dravozo.joins;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.RenderFlags;
import com.dravozo.client.logia.LogiaBodyShader;
import com.dravozo.client.logia.LogiaRenderState;
import com.dravozo.client.vfx.VfxAudio;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Client-side joins, run on the session's own client. */
@GameTestHolder(DravoZo.MODID)
@PrefixGameTestTemplate(false)
public final class ClientJoinGameTests {

    /** A cinematic's duck lowers the music the sound engine plays; the master volume is spared. */
    @GameTest(template = "platform")
    public static void duckLowersTheMusicOnly(GameTestHelper helper) {
        Minecraft mc = Minecraft.getInstance();
        SoundEngine engine = mc.getSoundManager().engine();
        // The option volumes are read before ducking and serve as the reference for every
        // comparison below.
        float music = mc.options.getSoundSourceVolume(SoundSource.MUSIC);
        float master = mc.options.getSoundSourceVolume(SoundSource.MASTER);
        // A full duck is requested and one tick is run before the engine is read, so the lowered
        // music volume must already be applied after that single tick.
        VfxAudio.duck(1F);
        VfxAudio.tick();
        // Master is applied again with its unchanged option value. The assertion then requires the
        // engine to report exactly that value while the music is ducked.
        mc.getSoundManager().updateSourceVolume(SoundSource.MASTER, master);
        float ducked = engine.volume(SoundSource.MUSIC);
        float masterDucked = engine.volume(SoundSource.MASTER);
        // The reset comes before the asserts, so a failing assert cannot leave the music ducked
        // for the tests that follow.
        VfxAudio.reset();
        helper.assertTrue(ducked < music, "the music is ducked: " + ducked + " of " + music);
        helper.assertTrue(masterDucked == master, "the master volume is not: " + masterDucked + " of " + master);
        // After the reset, the music volume must equal the option value exactly, not just come
        // close to it.
        helper.assertTrue(engine.volume(SoundSource.MUSIC) == music, "and the music comes back: " + engine.volume(SoundSource.MUSIC));
        helper.succeed();
    }

    /**
     * The third-person body model is handed to the animation controller after its base pose, which
     * first clears the offsets a last frame's animation left on it; the first-person arm pass is not.
     */
    @GameTest(template = "platform")
    public static void playerModelIsPosedByTheAnimationController(GameTestHelper helper) {
        LocalPlayer player = Minecraft.getInstance().player;
        HumanoidModel<LocalPlayer> model = new HumanoidModel<>(
                LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0F), 64, 64).bakeRoot());
        // The head's initial-pose x is the value that a reset of the pose restores.
        float rest = model.head.getInitialPose().x;

        // A 3-unit offset stands for what a previous frame's animation left on the part.
        model.head.x = rest + 3F;
        // The normal third-person pass must bring head.x back to rest.
        model.setupAnim(player, 0F, 0F, player.tickCount, 0F, 0F);
        helper.assertTrue(model.head.x == rest, "the body is posed: head x " + model.head.x);

        model.head.x = rest + 3F;
        // The flag is cleared in finally, so an exception cannot leave later renders treated as
        // the arm pass.
        RenderFlags.renderingFirstPersonArm = true;
        try {
            model.setupAnim(player, 0F, 0F, player.tickCount, 0F, 0F);
        } finally {
            RenderFlags.renderingFirstPersonArm = false;
        }
        // The offset must survive here, which shows that the arm pass neither reset the pose nor
        // handed it to the controller.
        helper.assertTrue(model.head.x == rest + 3F, "the first-person arm pass is left alone: head x " + model.head.x);
        helper.succeed();
    }

    /** A partly transformed logia body is drawn with the logia body shader's render type, not the plain skin. */
    @GameTest(template = "platform")
    public static void partLogiaBodyIsDrawnWithTheShader(GameTestHelper helper) {
        Minecraft mc = Minecraft.getInstance();
        // A second player with a random UUID is placed 2 blocks along +x from the local player and
        // added to the client level. This way the renderers and the tick below can see it.
        RemotePlayer other = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "logia_test"));
        other.moveTo(mc.player.getX() + 2, mc.player.getY(), mc.player.getZ(), 0F, 0F);
        mc.level.addEntity(other);
        try {
            var data = DFAttachments.data(other);
            data.setFruit(SunaSuna.ID);
            // Its right arm turned to sand, as a remote player's synced state says.
            data.logia().applyRemote(LogiaState.PARTIAL, 1 << 2, 0, -1);
            // The render state is ticked before LogiaBodyShader.type is read, so the partial state
            // applied just above is taken in first.
            LogiaRenderState.tickAll();
            RenderType shader = LogiaBodyShader.type(other);
            helper.assertTrue(shader != null, "the body is partly transformed and the shader is loaded");

            List<RenderType> drawn = new ArrayList<>();
            // The recording buffer source logs each render type requested, in order, while still
            // handing out the real buffers, so rendering runs as usual.
            MultiBufferSource buffers = type -> {
                drawn.add(type);
                return mc.renderBuffers().bufferSource().getBuffer(type);
            };
            // 0xF000F0 is packed light with block and sky light both at 15.
            mc.getEntityRenderDispatcher().getRenderer(other).render(other, 0F, 0F, new PoseStack(), buffers, 0xF000F0);
            // The first buffer requested must be the shader's type, so the body is drawn with it
            // before any other layer.
            helper.assertTrue(!drawn.isEmpty() && drawn.get(0) == shader, "the body is drawn with the shader: " + drawn);
        } finally {
            // The entity is removed in finally, so a failure does not leave the extra player in
            // the level.
            mc.level.removeEntity(other.getId(), Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }
}
