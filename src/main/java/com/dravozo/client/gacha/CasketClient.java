/*
 * Wires the casket's client behaviour: a use animation, custom renderer and hand transforms for
 * the casket and gold key, extra models, an item property carrying unlock progress, a render-stage
 * hook and a per-tick sound scheduler. useProgress publishes progress, seed and offhand item
 * through static fields on CasketItemRenderer whenever the property is evaluated. Each client
 * tick, every player unlocking with the casket in the main hand is checked against the use tick
 * stored in HEARD. The first time a player is seen, the hum starts. Each beat whose tick falls
 * between the stored and current value plays once. HEARD is cleared on logout.
 */
package com.dravozo.client.gacha;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CasketCapture;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.core.gacha.CasketItem;
import com.dravozo.registry.DFItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client attachments for the casket: custom 3D item, use animation and unlock sounds. */
public final class CasketClient {

    /** Last observed use-time per player id, to fire each beat exactly once. */
    private static final Int2IntMap HEARD = new Int2IntOpenHashMap();

    /** Beat positions as fractions of the unlock duration. */
    private static final float[] BEATS = {0f, 0.20f, 0.45f, 0.62f, 0.75f, 0.88f};

    /**
     * Mod-lifecycle listeners go on the given mod bus and in-game events on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus) {
        // Use animation while unlocking the casket.
        AnimationController.registerUseAnimation(s -> s.is(DFItems.CASKET.get()),
                DravoZo.id("gacha/casket_unlock"), DravoZo.id("gacha/casket_unlock"));

        // Custom renderer and hand transforms for the casket and the gold key.
        modBus.addListener((RegisterClientExtensionsEvent e) -> {
            e.registerItem(CASKET, DFItems.CASKET.get());
            e.registerItem(KEY, DFItems.GOLD_KEY.get());
        });

        // Extra models for the casket's base, lid and key parts.
        modBus.addListener((ModelEvent.RegisterAdditional e) -> {
            e.register(CasketItemRenderer.BASE);
            e.register(CasketItemRenderer.LID);
            e.register(CasketItemRenderer.KEY);
        });

        // enqueueWork defers the property registration to the main thread after parallel setup.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> ItemProperties.register(
                DFItems.CASKET.get(),
                DravoZo.id("casket_use"),
                (stack, level, entity, seed) -> useProgress(stack, entity))));

        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> CasketRevealClient.onRenderStage(e));

        // The lock beats, scheduled by the players' use time.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // HEARD is keyed by entity id, and ids from one session mean nothing in the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            HEARD.clear();
            CasketRevealClient.clear();
        });

        // Registers two capture scripts, vfx_casket and vfx_casket_look, one per value of the look
        // flag.
        if (AutoTest.ENABLED) {
            for (boolean look : new boolean[]{false, true}) {
                AutoTest.addScript(
                        DravoZo.id("vfx_casket" + (look ? "_look" : "")),
                        new CasketCapture(look));
            }
        }
    }

    /** Unlock progress for the item property; also feeds the renderer's state. */
    private static float useProgress(ItemStack stack, LivingEntity entity) {
        // Only the exact stack instance being used reports progress; if useTicks were 40, ten
        // ticks of use would give 0.25.
        if (entity != null && entity.isUsingItem() && entity.getUseItem() == stack) {
            final float p = Mth.clamp((float) entity.getTicksUsingItem()
                    / CasketItem.useTicks(), 0.0f, 1.0f);
            // These static writes mean the renderer sees whichever entity's values were evaluated
            // last.
            CasketItemRenderer.progress = p;
            CasketItemRenderer.seed = entity.getId();
            CasketItemRenderer.offhand = entity.getOffhandItem();
            return Math.max(0.001F, p); // non-zero for as long as the casket is in use
        }
        return 0.0F;
    }

    private static final IClientItemExtensions CASKET = new IClientItemExtensions() {
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return CasketItemRenderer.get();
        }

        /** While unlocking, the casket rises toward the centre and turns slightly. */
        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
            // Applies only while this player is unlocking and this stack is the one in use.
            if (!unlocking(player) || player.getUseItem() != stack) {
                return false;
            }
            // side mirrors the sideways offset and the turn for a left-handed arm.
            final int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // The eased input passes 1 after six ticks; with raise at 0 and at 1, the translation
            // gives the first and second endpoint of each lerp.
            final float raise = CasketItemRenderer.smooth(
                    (player.getTicksUsingItem() + partialTick) / 6.0f);
            pose.translate(
                    side * Mth.lerp(raise, 0.56f, 0.12f),
                    Mth.lerp(raise, -0.52f, -0.34f),
                    Mth.lerp(raise, -0.72f, -0.62f));
            pose.mulPose(Axis.YP.rotationDegrees(side * -6.0f * raise));
            // Returning true replaces the default hand transform for this frame.
            return true;
        }
    };

    private static final IClientItemExtensions KEY = new IClientItemExtensions() {
        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
            // While unlocking, the offhand key is moved out of view.
            if (!unlocking(player) || player.getOffhandItem() != stack) {
                return false;
            }
            pose.translate(0.0f, -4.0f, 0.0f);
            return true;
        }
    };

    /**
     * Only main-hand use counts, so a casket used from the offhand gets neither transforms nor
     * sounds.
     */
    private static boolean unlocking(LivingEntity entity) {
        return entity.isUsingItem()
                && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && entity.getUseItem().is(DFItems.CASKET.get());
    }

    private static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        // While paused, HEARD is left untouched, so beats resume without repeating.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (final Player player : mc.level.players()) {
            if (!unlocking(player)) {
                // Dropping the entry means the next unlock restarts the hum and all beats.
                HEARD.remove(player.getId());
                continue;
            }
            final int used = player.getTicksUsingItem();
            final int total = CasketItem.useTicks();
            // -1 marks a player not yet heard, which also lets beat 0, at tick 0, fire on the
            // first pass.
            final int heard = HEARD.getOrDefault(player.getId(), -1);
            if (heard < 0) {
                hum(player, total);
            }
            for (int i = 0; i < BEATS.length; i++) {
                final int at = Math.round(BEATS[i] * total);
                // If total were 60, beats fall at 0, 12, 27, 37, 45 and 53; moving from 10 to 13
                // plays only beat 1, and the range (heard, used] plays skipped beats instead of
                // losing them.
                if (at > heard && at <= used) {
                    beat(player, i);
                }
            }
            HEARD.put(player.getId(), used);
        }
    }

    /** A hum that swells in volume and pitch while the player keeps unlocking. */
    private static void hum(Player player, int total) {
        // Volume ramps from 0.15 to 0.9 and pitch from 0.7 to 1.6 as age approaches total, then
        // both hold; the sound is given total + 5 ticks and unlocking(player) as its condition.
        VfxSound.play(SoundEvents.BEACON_AMBIENT, player,
                player.position(), true,
                age -> 0.15f + 0.75f * Mth.clamp((float) age / total, 0f, 1f),
                age -> 0.7f + 0.9f * Mth.clamp((float) age / total, 0f, 1f),
                total + 5, () -> unlocking(player));
    }

    /**
     * i is the index into BEATS; the default branch serves index 5, the last beat.
     */
    private static void beat(Player player, int i) {
        // One-shot sounds for each beat.
        switch (i) {
            case 0 -> play(player, SoundEvents.VAULT_INSERT_ITEM, 0.8f, 1.1f);
            case 1 -> {
                play(player, SoundEvents.LEVER_CLICK, 0.6f, 0.7f);
                play(player, SoundEvents.CHEST_LOCKED, 0.4f, 1.5f);
            }
            case 2 -> {
                play(player, SoundEvents.LEVER_CLICK, 0.7f, 0.9f);
                play(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.0f);
            }
            case 3 -> play(player, SoundEvents.CHEST_OPEN, 0.25f, 0.5f);
            case 4 -> {
                play(player, SoundEvents.LEVER_CLICK, 0.8f, 1.1f);
                play(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.3f);
            }
            default -> {
                play(player, SoundEvents.CHEST_OPEN, 0.3f, 0.6f);
                play(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.6f);
            }
        }
    }

    private static void play(Player player, SoundEvent event, float volume, float pitch) {
        // Plays at the player's position, 0.4 below eye height, with no distance delay.
        player.level().playLocalSound(player.getX(), player.getEyeY() - 0.4, player.getZ(), event,
                SoundSource.PLAYERS, volume, pitch, false);
    }

    private CasketClient() {
    }
}
