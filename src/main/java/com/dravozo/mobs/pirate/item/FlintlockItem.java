/*
 * Implements a gun item whose loaded state is a flag stored on the ItemStack through the
 * GUN_LOADED data component, so each stack tracks its own charge. A right click that can afford
 * ammo starts a held use lasting the configured reload time. Each server use tick turns elapsed
 * ticks into rig frames and plays the ReloadCues sounds for them. When the hold completes,
 * finishUsingItem takes the ammo and sets the flag. The separate fire method reads and clears that
 * flag, so a shot only happens after a completed reload.
 */
package com.dravozo.mobs.pirate.item;

import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.entity.MusketBall;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Flintlock pistol / musket with a load-fire cycle.
 *
 * <p>Using an unloaded gun starts a reload, consuming one musket ball (plus
 * gunpowder if configured) when it finishes. Firing discharges the loaded
 * charge and leaves the gun empty. Reload sounds follow the rig's cue ticks
 * (see {@link ReloadCues}).
 */
public class FlintlockItem extends Item {
    /**
     * Selects between the musket and pistol config values, the muzzle reach and the reload clip
     * index (8 for musket, 6 for pistol, via ReloadCues.action).
     */
    private final boolean musket;

    public FlintlockItem(boolean musket, Properties properties) {
        super(properties);
        this.musket = musket;
    }

    public boolean isMusket() {
        return musket;
    }

    /** Fire the loaded charge (no-op when unloaded). Returns true when the shot was fired. */
    public boolean fire(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Returns false on the client without touching the stack, so the shot, the flag change,
        // the durability and the cooldown all happen only on the server.
        if (!isLoaded(stack) || player.level().isClientSide()) return false;
        Vec3 look = player.getLookAngle();
        // Muzzle just in front of and slightly to the side of the shooting hand.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x).normalize();
        // Positive values push the muzzle toward the player's right. For a look of (0, 0, 1) the
        // right vector is (-1, 0, 0), so the main hand shifts x by -0.22 and the off hand by
        // +0.22.
        double side = hand == InteractionHand.MAIN_HAND ? 0.22D : -0.22D;
        // Example: a pistol in the main hand with a look of (0, 0, 1) puts the muzzle at eye +
        // (-0.22, -0.12, 1.0).
        Vec3 muzzle = player.getEyePosition()
                .add(look.scale(musket ? 1.3D : 1.0D))
                .add(right.scale(side))
                .add(0.0D, -0.12D, 0.0D);
        // The config values are boxed Doubles, so the double cast unboxes them before they are
        // narrowed to float.
        float damage = (float) (double) (musket ? PirateConfig.MUSKET_DAMAGE : PirateConfig.PISTOL_DAMAGE).get();
        float spread = (float) (double) (musket ? PirateConfig.MUSKET_SPREAD : PirateConfig.PISTOL_SPREAD).get();
        MusketBall.fire(player, muzzle, look,
                (float) (double) PirateConfig.BALL_SPEED.get(),
                spread,
                damage,
                (float) (double) PirateConfig.ARMOR_PIERCING.get(),
                musket);
        // Cleared before the durability hit so that a repeated call returns false at the loaded
        // check until another reload finishes.
        setLoaded(stack, false);
        stack.hurtAndBreak(1, player,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        // Cooldowns are keyed by Item, so the delay applies to every stack of this item that the
        // player holds, not just this one.
        player.getCooldowns().addCooldown(this, musket
                ? PirateConfig.MUSKET_COOLDOWN.get()
                : PirateConfig.PISTOL_COOLDOWN.get());
        return true;
    }

    /**
     * A stack that never had the component yields null, which this treats as unloaded.
     */
    public static boolean isLoaded(ItemStack stack) {
        return Boolean.TRUE.equals(stack.get(Pirates.GUN_LOADED.get()));
    }

    public static void setLoaded(ItemStack stack, boolean loaded) {
        stack.set(Pirates.GUN_LOADED.get(), loaded);
    }

    /**
     * Read from config on every call, so the use duration and the cue scaling in onUseTick always
     * agree.
     */
    private int reloadTicks() {
        return musket ? PirateConfig.MUSKET_RELOAD_TICKS.get()
                : PirateConfig.PISTOL_RELOAD_TICKS.get();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Already loaded: nothing to reload.
        if (isLoaded(stack)) return InteractionResultHolder.pass(stack);
        // Creative players skip the ammo check. Otherwise a missing ball, or missing gunpowder
        // when it is required, plays a low click and refuses the use.
        if (!player.getAbilities().instabuild && !hasAmmo(player)) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    Pirates.GUN_CLICK.get(), SoundSource.PLAYERS, 0.5F, 0.6F);
            return InteractionResultHolder.fail(stack);
        }
        // Ammo is only checked here. It is taken in finishUsingItem once the hold reaches
        // getUseDuration, which is why it is checked again there.
        player.startUsingItem(hand);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                Pirates.GUN_CLICK.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Needs a musket ball anywhere in the inventory. Gunpowder is required only when
     * GUNPOWDER_PER_SHOT is on.
     */
    private static boolean hasAmmo(Player player) {
        return player.getInventory().hasAnyMatching(s -> s.is(Pirates.MUSKET_BALL.get()))
                && (!PirateConfig.GUNPOWDER_PER_SHOT.get()
                || player.getInventory().hasAnyMatching(s -> s.is(Items.GUNPOWDER)));
    }

    /**
     * Takes one item from the first matching slot in index order. It does nothing if no slot
     * matches.
     */
    private static void consume(Player player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(item)) {
                s.shrink(1);
                return;
            }
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return reloadTicks();
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
        // Stopping the use here means finishUsingItem never runs for a dying holder, so no ammo is
        // taken and the gun stays unloaded.
        if (entity.isDeadOrDying()) {
            entity.stopUsingItem();
            return;
        }
        if (level.isClientSide()) return;
        // Play every rig cue tick passed since the previous use tick.
        int total = reloadTicks();
        // Plays each integer frame in (from, to], so every cue fires once even when frames and
        // ticks differ in rate. Example: with total 40 and a clip 80 frames long, done 10 gives
        // from 18 and to 20, which plays frames 19 and 20. drillTick clamps done - 1 = -1 to 0, so
        // frame 0 is never played.
        int done = total - remainingTicks;
        int from = (int) ReloadCues.drillTick(musket, done - 1, total);
        int to = (int) ReloadCues.drillTick(musket, done, total);
        int action = ReloadCues.action(musket);
        for (int tick = from + 1; tick <= to; tick++) {
            // firing is false, so the HIT cue is skipped during a reload.
            ReloadCues.sound(entity, action, tick, SoundSource.PLAYERS, false);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Runs only on the server, and only for a living Player. Other entities finish the use
        // without loading the gun.
        if (!level.isClientSide() && entity instanceof Player player && !player.isDeadOrDying()) {
            if (!player.getAbilities().instabuild) {
                // The inventory can change during the hold. Without ammo the stack is returned
                // still unloaded and nothing is consumed.
                if (!hasAmmo(player)) return stack;
                consume(player, Pirates.MUSKET_BALL.get());
                if (PirateConfig.GUNPOWDER_PER_SHOT.get()) {
                    consume(player, Items.GUNPOWDER);
                }
            }
            // Creative players reach this line without consuming anything.
            setLoaded(stack, true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    Pirates.GUN_CLICK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Gold text for a loaded gun and grey for an empty one, both from translation keys.
        tooltip.add(Component.translatable(isLoaded(stack)
                ? "item.dravozo.pirate.gun.loaded"
                : "item.dravozo.pirate.gun.empty")
                .withStyle(isLoaded(stack) ? ChatFormatting.GOLD : ChatFormatting.GRAY));
    }
}
