package com.dravozo.fruits.bomu_bomu.item;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Bomb Pistol.
 * <p>Right click fires a loaded round as a gust; with no rounds left (or
 * while sneaking with a drum that is not full) holding right click reloads
 * it. A reload by an immune player loads bomb breath, which a Bomu user
 * fires as the Bomu shot ability instead of a plain round.
 */
public class BombPistolItem extends Item {
	/** Reload phases, as fractions of the reload time. */
	public static final float OPEN = 0.08F;
	/**
	 * Each phase is Math.round(fraction * loadTicks()). With 40 ticks: open at 3, spin from 7 to
	 * 19, blow at 22. At the 8-tick minimum, open and spin start both round to 1.
	 */
	public static final float SPIN_FROM = 0.18F;
	public static final float SPIN_TO = 0.48F;
	public static final float BLOW = 0.55F;
	public static final float BLOW_TO = 0.85F;

	public BombPistolItem(Properties properties) {
		super(properties);
	}

	/** Loaded rounds - 0 when none were ever set. */
	public static int rounds(ItemStack stack) {
		// Unset on a fresh pistol, so it reads as empty.
		Integer r = stack.get(BomuItems.ROUNDS.get());
		return r == null ? 0 : r;
	}

	/** Set rounds - clamped to the configured drum capacity. */
	public static void setRounds(ItemStack stack, int rounds) {
		// Firing at 0 rounds stores 0 again rather than going negative.
		stack.set(BomuItems.ROUNDS.get(), Mth.clamp(rounds, 0, capacity()));
	}

	/** Whether the loaded rounds are bomb breath - set by the reload. */
	public static boolean bombBreath(ItemStack stack) {
		return Boolean.TRUE.equals(stack.get(BomuItems.BOMB_BREATH.get()));
	}

	public static void setBombBreath(ItemStack stack, boolean bomb) {
		stack.set(BomuItems.BOMB_BREATH.get(), bomb);
	}

	/** Drum capacity, read from config. */
	public static int capacity() {
		return (int) BomuBomu.setting("pistolRounds");
	}

	/** Reload time in ticks - never shorter than 8 ticks, whatever the
	 *  config says. */
	public static int loadTicks() {
		// 2.0 seconds gives 40 ticks, and 0.1 seconds gives 2, raised to 8.
		return Math.max(8, (int) Math.round(BomuBomu.setting("pistolReloadSeconds") * 20));
	}

	/** The hand holding a pistol, main hand first, or null if neither does. */
	@Nullable
	public static InteractionHand hand(Player player) {
		if (player.getMainHandItem().getItem() instanceof BombPistolItem) return InteractionHand.MAIN_HAND;
		if (player.getOffhandItem().getItem() instanceof BombPistolItem) return InteractionHand.OFF_HAND;
		return null;
	}

	/** Where a round leaves the barrel: ahead of the eyes, offset to the
	 *  side of the hand holding the pistol and slightly below. */
	public static Vec3 muzzle(Player player, InteractionHand hand) {
		Vec3 look = player.getLookAngle();
		// True when the pistol hand is on the player's right side, as with the main hand of a
		// right-handed player or the off hand of a left-handed one.
		boolean right = (hand == InteractionHand.MAIN_HAND)
			== (player.getMainArm() == HumanoidArm.RIGHT);
		// The look vector turned a quarter turn in the horizontal plane, so a positive scale
		// points to the player's right.
		Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(right ? 0.24 : -0.24);
		return player.getEyePosition().add(look.scale(0.95)).add(side).add(0, -0.14, 0);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		int rounds = rounds(stack);
		// Sneaking reloads whenever the drum is not full. Otherwise a reload starts only when it
		// is empty.
		boolean load = player.isShiftKeyDown() ? rounds < capacity() : rounds <= 0;
		if (!load) {
			// Returning fail here keeps the click from firing or reloading during the cooldown.
			if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
			// Only the server fires. The client just consumes the click.
			if (!level.isClientSide() && player instanceof ServerPlayer sp) fire(sp, hand, stack);
			return InteractionResultHolder.consume(stack);
		}
		// Holding the use button drives the reload through onUseTick.
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(stack);
	}

	/** The trigger pull: a gust, a spent round, cooldown and effects - or,
	 *  for a Bomu user with bomb breath loaded, the Bomu shot ability. */
	public static void fire(ServerPlayer player, InteractionHand hand, ItemStack stack) {
		// Bomb breath spends no round and adds no pistol cooldown here. The ability handles the
		// shot.
		if (BomuBomu.isUser(player) && bombBreath(stack)) {
			AbilityManager.press(player, BomuAbilities.SHOT);
			return;
		}
		// Creative players keep their rounds and durability.
		if (!player.getAbilities().instabuild) {
			setRounds(stack, rounds(stack) - 1);
			stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
				? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
		}
		Vec3 muzzle = muzzle(player, hand);
		Vec3 dir = player.getLookAngle();
		BombBullet.gust(player, muzzle, dir.scale(4), 6);
		// Shares its cooldown length with the Bomu shot ability's config.
		player.getCooldowns().addCooldown(stack.getItem(), BomuAbilities.SHOT.config().cooldownTicks());
		player.level().playSound(null, muzzle.x, muzzle.y, muzzle.z, BomuSounds.SHOT_PLAIN.get(), SoundSource.PLAYERS,
			0.9F, 1.1F + player.getRandom().nextFloat() * 0.1F);
		ServerFx.send(player, BomuFx.SHOT_FIRE, muzzle, dir, 0.6F, player.getRandom().nextLong(),
			hand == InteractionHand.MAIN_HAND ? 0 : 2);
	}

	// ---- the reload ------------------------------------------------------

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// Far beyond any reload time. The reload ends on the tick count in onUseTick, not when the
		// use runs out.
		return 72000;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		if (level.isClientSide() || !(entity instanceof ServerPlayer player)) return;
		int total = loadTicks();
		int used = getUseDuration(stack, entity) - remaining;
		// Checked first, and only on the exact tick, so the drum fills once. Ticks held after that
		// do nothing.
		if (used == total) {
			fill(stack, player);
			return;
		}
		int open = Math.round(OPEN * total);
		int spinFrom = Math.round(SPIN_FROM * total);
		int spinTo = Math.round(SPIN_TO * total);
		int blow = Math.round(BLOW * total);
		if (used == open) {
			sound(player, BomuSounds.SHOT_OPEN.get(), 0.7F, 1.2F);
		} else if (used >= spinFrom && used <= spinTo && (used - spinFrom) % 3 == 0) {
			sound(player, BomuSounds.SHOT_RELOAD.get(), 0.5F, 1.4F + (used - spinFrom) * 0.02F);
		} else if (used == blow) {
			// Blowing into the drum; pitch and effect strength depend on immunity.
			sound(player, BomuSounds.SHOT_BLOW.get(), 0.9F,
				BomuBomu.immune(player) ? 0.85F : 1.05F);
			InteractionHand hand = player.getUsedItemHand();
			ServerFx.send(player, BomuFx.BREATH, muzzle(player, hand),
				player.getLookAngle(), BomuBomu.immune(player) ? 1.0F : 0.0F,
				player.getRandom().nextLong(), hand == InteractionHand.MAIN_HAND ? 0 : 1);
		}
	}

	/** Fills the drum - with bomb breath if the loader is immune. */
	public static void fill(ItemStack stack, Player player) {
		// The bomb-breath flag is reset from the loader's immunity at completion, whatever was
		// loaded before.
		setRounds(stack, capacity());
		setBombBreath(stack, BomuBomu.immune(player));
		sound(player, BomuSounds.SHOT_CLOSE.get(), 0.9F, 1.05F);
	}

	private static void sound(Player player, SoundEvent event, float volume, float pitch) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), event, SoundSource.PLAYERS, volume, pitch);
	}

	@Override
	public boolean isEnchantable(ItemStack stack) {
		return false;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		int rounds = rounds(stack);
		// The bomb wording only shows while rounds remain.
		tooltip.add(Component.translatable(rounds > 0 && bombBreath(stack)
			? "item.dravozo.bomb_pistol.rounds_bomb" : "item.dravozo.bomb_pistol.rounds",
			rounds, capacity()).withStyle(rounds > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		tooltip.add(Component.translatable("item.dravozo.bomb_pistol.hint").withStyle(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.translatable("item.dravozo.bomb_pistol.bomu").withStyle(ChatFormatting.DARK_RED));
	}
}
