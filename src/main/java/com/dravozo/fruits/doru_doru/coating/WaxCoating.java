package com.dravozo.fruits.doru_doru.coating;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.DoruTags;
import com.dravozo.fruits.doru_doru.DoruTriggers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Wax coating on living entities.
 *
 * <p>Wax adds coat stacks to a target, slowing it. At {@value #MAX} stacks the
 * target is <em>encased</em>: it can neither move nor jump until the encase
 * ends. Heat damage melts the coating off.
 *
 * <p>Tuning values are read through {@link DoruDoru#setting}.
 *
 * <p>The per-entity state is a synced attachment holding a {@link Data}.
 *
 * <p>Players stay encased until they shake free ({@code encaseShakes} shakes)
 * or the coating melts; mobs are encased for a set time. Afterwards
 * re-encasing is blocked for {@code encaseImmunitySeconds}.
 */
public final class WaxCoating {
  /**
   * Stack cap, and the count at which set() tries to encase.
   */
  public static final int MAX = 10;

  public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "dravozo");
  public static final DeferredRegister<MobEffect> EFFECTS =
      DeferredRegister.create(Registries.MOB_EFFECT, "dravozo");

  /**
   * Separate modifier ids so the slow and the two encase modifiers are added and removed
   * independently.
   */
  private static final ResourceLocation SLOW = DoruDoru.id("coating_slow");
  private static final ResourceLocation STUCK = DoruDoru.id("coating_encased");
  private static final ResourceLocation STUCK_JUMP = DoruDoru.id("coating_encased_jump");

	/**
	 * @param stacks   coat layers, 0–{@value #MAX}
	 * @param lastGain game time of the last coat hit, for decay
	 * @param encasedUntil game time the encase runs out, or 0 if not encased
	 * @param immuneUntil game time re-encasing is allowed again
	 * @param progress partial progress toward the next stack
	 * @param shaken   shakes counted so far
	 */
	public record Data(int stacks, long lastGain, long encasedUntil, long immuneUntil, float progress, float shaken) {
		public static final Data NONE = new Data(0, 0, 0, 0, 0, 0);

		/**
		 * "shaken" is optional with a default of 0, so stored data without it still loads.
		 */
		public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.INT.fieldOf("stacks").forGetter(Data::stacks),
				Codec.LONG.fieldOf("last").forGetter(Data::lastGain),
				Codec.LONG.fieldOf("encased").forGetter(Data::encasedUntil),
				Codec.LONG.fieldOf("immune").forGetter(Data::immuneUntil),
				Codec.FLOAT.fieldOf("progress").forGetter(Data::progress),
				Codec.FLOAT.optionalFieldOf("shaken", 0f).forGetter(Data::shaken)).apply(i, Data::new));
		/**
		 * Field order must match the record constructor, since composite passes values
		 * positionally.
		 */
		public static final StreamCodec<io.netty.buffer.ByteBuf, Data> STREAM_CODEC = StreamCodec
				.composite(
						ByteBufCodecs.VAR_INT, Data::stacks,
						ByteBufCodecs.VAR_LONG, Data::lastGain,
						ByteBufCodecs.VAR_LONG, Data::encasedUntil,
						ByteBufCodecs.VAR_LONG, Data::immuneUntil,
						ByteBufCodecs.FLOAT, Data::progress,
						ByteBufCodecs.FLOAT, Data::shaken,
						Data::new);

		/**
		 * encasedUntil 0 never counts as encased; Long.MAX_VALUE always does.
		 */
		public boolean encased(long gameTime) {
			return encasedUntil > gameTime;
		}
	}

  /** Encase end for players: held until shaken free or melted off. */
  public static final long UNTIL_SHAKEN = Long.MAX_VALUE;

  /**
   * Last counted shake per player, keyed by UUID; an entry stays until forget removes it.
   */
  private static final java.util.Map<java.util.UUID, Long> LAST_SHAKE = new java.util.HashMap<>();
	/** Minimum ticks between two shakes that count. */
	public static final int SHAKE_GAP = 2;

  public static final Supplier<AttachmentType<Data>> TYPE = ATTACHMENTS.register("doru_doru/coating",
      () -> AttachmentType.builder(() -> Data.NONE)
          .serialize(Data.CODEC)
          .sync((holder, to) -> true, Data.STREAM_CODEC)
          .build());

  /** Status effect shown while coated; its amplifier is the stack count minus one. */
  public static final DeferredHolder<MobEffect, MobEffect> EFFECT = EFFECTS.register(
      "doru_doru/wax_coating",
      () -> new MobEffect(MobEffectCategory.HARMFUL, 0xF2EAD8) {});

  public static void init(IEventBus modBus) {
    ATTACHMENTS.register(modBus);
    EFFECTS.register(modBus);
  }

  public static Data get(Entity e) {
    // Reading through hasData avoids creating a default attachment on entities that were never
    // coated.
    return e.hasData(TYPE) ? e.getData(TYPE) : Data.NONE;
  }

  private static double setting(String name) {
    return DoruDoru.setting(name);
  }

  // ---- applying coat ----

	/** Wax only lands on living targets the owner may hurt; players only when
	 *  {@code coatPlayers} is on and they aren't in creative or spectator. */
	public static boolean canCoat(@Nullable ServerPlayer owner, Entity target) {
		// Owners never coat themselves.
		if (!(target instanceof net.minecraft.world.entity.LivingEntity living) || !living.isAlive() || target == owner) {
			return false;
		}
		if (target instanceof net.minecraft.world.entity.player.Player p
				&& (p.isCreative() || p.isSpectator() || !DoruDoru.flag("coatPlayers"))) {
			return false;
		}
		// With no owner there is no hurt check.
		return owner == null || com.dravozo.core.util.Targeting.canHurt(owner, target);
	}

  /**
   * Add coat to a target struck by wax. Reaching the cap encases.
   *
   * @param owner the player applying the coat, or {@code null} for none
   */
  public static void add(Entity target, int stacks, @Nullable ServerPlayer owner) {
    if (!(target.level() instanceof ServerLevel level) || !canCoat(owner, target)) {
      return;
    }
    var d = get(target);
    set((net.minecraft.world.entity.LivingEntity) target, level,
		    new Data(Math.min(MAX, d.stacks() + stacks), level.getGameTime(), d.encasedUntil(), d.immuneUntil(), 0, d.shaken()), owner);
  }

	/**
	 * Coat a target exposed to wax for the given ticks. The time per stack
	 * blends between the moving and still settings by how still the target is.
	 */
	public static void expose(net.minecraft.world.entity.LivingEntity target, int ticks, @Nullable ServerPlayer owner) {
		if (!(target.level() instanceof ServerLevel level) || !canCoat(owner, target)) {
			return;
		}
		var d = get(target);
		// Encased targets build no progress toward further stacks.
		if (d.encased(level.getGameTime())) {
			return;
		}
		// Stillness is 1 standing still, 0 at or above 0.2 blocks per tick of horizontal speed.
		var v = target.getDeltaMovement();
		// Worked example: speed 0.1 gives still 0.5. With 2 s moving and 1 s still, perStack =
		// 40*0.5 + 20*0.5 = 30 ticks, so 10 ticks of exposure add about 0.33 progress.
		double speed = Math.sqrt(v.x * v.x + v.z * v.z);
		double still = Math.max(0, Math.min(1, 1 - speed / 0.2));
		double perStack = setting("coatingSecondsMoving") * 20 * (1 - still)
				+ setting("coatingSecondsStill") * 20 * still;
		// The floor of 1 tick keeps a zero or tiny setting from dividing by zero or giving huge
		// progress.
		float progress = d.progress() + (float) (ticks / Math.max(1, perStack));
		int stacks = d.stacks();
		// One call can add several stacks. At MAX the leftover progress is kept.
		while (progress >= 1 && stacks < MAX) {
			progress -= 1;
			stacks++;
		}
		set(target, level,
				new Data(stacks, level.getGameTime(), d.encasedUntil(), d.immuneUntil(), progress, d.shaken()),
				owner);
	}

  private static void set(net.minecraft.world.entity.LivingEntity target, ServerLevel level, Data d, @Nullable ServerPlayer owner) {
    long now = level.getGameTime();
    var before = get(target);
    // Encases only on reaching the cap while not already encased and once immunity has passed.
    // Otherwise the target simply sits at MAX.
    if (d.stacks() >= MAX && !d.encased(now) && d.immuneUntil() <= now) {
			// Bosses use their own encase duration.
			boolean boss = target.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES);
			// ticks is also passed as the encase effect's duration, including for players, whose
			// encase has no end.
			int ticks = (int) (setting(boss ? "bossEncaseSeconds" : "encaseSeconds") * 20);
      // Players stay encased until they shake free; mobs get a timed encase
      // followed by immunity.
      d = target instanceof net.minecraft.world.entity.player.Player
          ? new Data(MAX, now, Long.MAX_VALUE, 0, 0, 0)
          : new Data(MAX, now, now + ticks,
							now + ticks + (int) (setting("encaseImmunitySeconds") * 20), 0, 0);
      level.playSound(null, target.getX(), target.getY(), target.getZ(),
          DoruSounds.ENCASE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.9f);
			ServerFx.sendNear(level, DoruFx.ENCASE, target.getId(), target.position(), net.minecraft.world.phys.Vec3.ZERO, ticks, 0, 0, 64);
      if (owner != null) {
        DoruTriggers.ENCASE.get().trigger(owner);
      }
    } else if (d.stacks() > before.stacks()) {
			// Pitch rises with the count: 0.8 + 0.06 per stack, so 1.4 at 10 stacks.
			level.playSound(null, target.getX(), target.getY(), target.getZ(),
          DoruSounds.COAT.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.8f + d.stacks() * 0.06f);
    }
    target.setData(TYPE, d);
    apply(target, d, now);
  }

  // ---- effects ----

  /** Brings the attribute modifiers and the status effect in line with the coat state. */
  static void apply(net.minecraft.world.entity.LivingEntity target, Data d, long now) {
    // Slowdown per stack comes in through settings.
    double slow = d.stacks() * setting("coatingSlowPerStack");
    // With ADD_MULTIPLIED_TOTAL the slow is capped at -0.9, leaving 10% speed. For example, 0.05
    // per stack times 10 stacks gives half speed.
    modifier(target, Attributes.MOVEMENT_SPEED, SLOW, slow > 0 ? -Math.min(0.9, slow) : 0);

    // Encased: movement and jumping gone.
    boolean stuck = d.encased(now);
    // An amount of -1 multiplies the total by zero, so an encased target cannot move whatever the
    // slow is.
    modifier(target, Attributes.MOVEMENT_SPEED, STUCK, stuck ? -1 : 0);
    modifier(target, Attributes.JUMP_STRENGTH, STUCK_JUMP, stuck ? -1 : 0);

    // The effect shows the coat level; its amplifier is the stack count minus one.
    if (d.stacks() > 0) {
			// Players get an infinite effect; mobs only get a short duration that
			// the tick refreshes.
			int duration = target instanceof net.minecraft.world.entity.player.Player ? -1 : 100;
			var cur = target.getEffect(EFFECT);
			// The old instance is removed first because adding an effect does not lower an
			// existing amplifier.
			if (cur != null && cur.getAmplifier() != d.stacks() - 1) {
				target.removeEffect(EFFECT);
				cur = null;
			}
			// The effect is re-added when missing, when its infinite/finite kind is wrong, or when
			// a mob's 100-tick effect drops below 40. Since tick calls apply every 5 ticks, the
			// effect never lapses.
			if (cur == null || cur.isInfiniteDuration() != (duration < 0)
					|| (duration > 0 && cur.getDuration() < 40)) {
				target.addEffect(new MobEffectInstance(
						EFFECT, duration, d.stacks() - 1, false, false, true));
			}
    } else {
      target.removeEffect(EFFECT);
    }
  }

  private static void modifier(net.minecraft.world.entity.LivingEntity e, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id, double amount) {
    var inst = e.getAttribute(attribute);
    // Entities without this attribute are skipped.
    if (inst == null) {
      return;
    }
    // Zero removes the modifier rather than leaving a zero-valued one.
    if (amount == 0) {
      inst.removeModifier(id);
    } else {
      // Transient — never written to the entity's saved attribute data.
      inst.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
          id, amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
  }

	// ---- ticking ----

  /** Pins the encased every tick; every 5 ticks releases expired encases
   *  and decays the coat. */
	public static void tick(net.minecraft.world.entity.LivingEntity e) {
    if (!(e.level() instanceof ServerLevel level)) {
      return;
    }
    var d = get(e);
    long now = level.getGameTime();
    if (d.encased(now)) {
			// Stop horizontal and upward motion; falling still works.
			e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
    }

    // Pinning runs every tick; everything below runs only on every 5th game tick.
    if (now % 5 != 0) {
      return;
    }

		// Timed encase ran out: release.
		if (d.encasedUntil() != 0 && d.encasedUntil() <= now) {
			breakFree(e, level, d.immuneUntil());
      return;
    }

    // The attachment is dropped once nothing remains. Leftover progress is kept until the decay
    // delay passes.
    if (d.stacks() == 0 && !d.encased(now) && d.immuneUntil() <= now
				&& (d.progress() <= 0 || now - d.lastGain() > setting("coatingDecayDelaySeconds") * 20)) {
      e.removeData(TYPE);
      apply(e, Data.NONE, now);
      return;
    }

    // Decay: one stack at a time, after the delay; players and encased
    // targets keep their coat.
    long idle = now - d.lastGain();
		// The 5-tick floor plus the "< 5" window below gives exactly one decay per period, because
		// checks fall every 5 ticks. For example, 1 s gives one stack lost per 20 ticks.
		long every = Math.max(5, (long) (setting("coatingDecaySeconds") * 20));
		if (!(e instanceof net.minecraft.world.entity.player.Player) && !d.encased(now) && d.stacks() > 0
				&& idle > setting("coatingDecayDelaySeconds") * 20 && idle % every < 5) {
      // lastGain is unchanged so idle keeps growing. Progress and shakes reset.
      Data out = new Data(d.stacks() - 1, d.lastGain(), d.encasedUntil(), d.immuneUntil(), 0, 0);
      e.setData(TYPE, out);
      apply(e, out, now);
      return;
    }
    // The reapply keeps the mobs' short effect refreshed.
    apply(e, d, now);
  }

  /** Heat damage melts the coating off. */
  public static void onDamage(net.minecraft.world.entity.LivingEntity e, net.minecraft.world.damagesource.DamageSource source) {
    if (!(e.level() instanceof ServerLevel level)) {
      return;
    }
    var d = get(e);
    // Nothing to melt.
    if (d.stacks() == 0 && !d.encased(level.getGameTime())) {
      return;
    }
		// Only heat melts the coating; it also ends an encase.
		if (source.is(DoruTags.HEAT_DAMAGE)) {
			strip(e, level);
		}
  }

	/** Melt the coating off and end any encase. Melting a player's open-ended
	 *  encase starts a fresh immunity window. */
	public static void strip(net.minecraft.world.entity.LivingEntity e, ServerLevel level) {
		var d = get(e);
		if (d.stacks() == 0 && !d.encased(level.getGameTime())) {
			return;
		}
		long now = level.getGameTime();
		// A player's open-ended encase gets immunity from now. In every other case the stored
		// immunity is kept.
		Data out = new Data(0, now, 0,
				d.encasedUntil() == Long.MAX_VALUE ? immunityFrom(now) : d.immuneUntil(), 0, 0);
		e.setData(TYPE, out);
		apply(e, out, now);
		ServerFx.sendNear(level, DoruFx.MELT_OFF, e.getId(), e.position(), net.minecraft.world.phys.Vec3.ZERO, 1f, 0, 0, 64);
		level.playSound(null, e.getX(), e.getY(), e.getZ(), DoruSounds.MELT.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
	}

  /** Release from an encase, clearing the coat. */
  private static void breakFree(net.minecraft.world.entity.LivingEntity e, ServerLevel level, long immuneUntil) {
    long now = level.getGameTime();
    // Clears stacks, progress and shakes; lastGain becomes now.
    Data out = new Data(0, now, 0, immuneUntil, 0, 0);
    e.setData(TYPE, out);
    apply(e, out, now);
		ServerFx.sendNear(level, DoruFx.BREAK_FREE, e.getId(), e.position(), net.minecraft.world.phys.Vec3.ZERO, 1f, 0, 0, 64);
    level.playSound(null, e.getX(), e.getY(), e.getZ(),
        DoruSounds.BREAK_FREE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
  }

	/** Re-encasing is locked out for this long after breaking free. */
	private static long immunityFrom(long now) {
		return now + (long) (setting("encaseImmunitySeconds") * 20);
	}

  // ---- shaking ----

	/** Struggle input: only shakes while encased. */
	public static void struggle(ServerPlayer player) {
		// Struggling does nothing unless encased. Calling shake directly also works on a coated
		// player who is not encased.
		if (get(player).encased(player.level().getGameTime())) {
			shake(player);
		}
	}

	/** One shake of the coat. An encased player breaks free after enough
	 *  shakes; otherwise enough shakes knock off one stack. */
  public static void shake(ServerPlayer player) {
    var d = get(player);
    var level = player.serverLevel();
    long now = level.getGameTime();
    boolean encased = d.encased(now);
		if (d.stacks() <= 0 && !encased) {
			return;
		}
		// Debounce per player so a spammed attack does one shake.
		var last = LAST_SHAKE.get(player.getUUID());
		// A shake fewer than SHAKE_GAP ticks after the last counted one is ignored. A stored time
		// ahead of now does not block.
		if (last != null && now - last < SHAKE_GAP && now >= last) {
			return;
		}
		LAST_SHAKE.put(player.getUUID(), now);

    float shaken = d.shaken() + 1;
		ServerFx.sendNear(level, DoruFx.STRUGGLE, player.getId(), player.position(), net.minecraft.world.phys.Vec3.ZERO, 1f, 0, 0, 32);
    if (encased) {
      // For example, with encaseShakes 5, the fifth counted shake frees the player and starts
      // immunity.
      if (shaken >= setting("encaseShakes")) {
        breakFree(player, level, immunityFrom(now));
      } else {
        player.setData(TYPE, new Data(d.stacks(), d.lastGain(), d.encasedUntil(), d.immuneUntil(), d.progress(), shaken));
      }
      return;
    }
    // Coated but not encased: shake the coating off stack by stack.
    Data out = shaken >= setting("coatingShakesPerStack")
        ? new Data(d.stacks() - 1, d.lastGain(), d.encasedUntil(), d.immuneUntil(), d.progress(), 0)
        : new Data(d.stacks(), d.lastGain(), d.encasedUntil(), d.immuneUntil(), d.progress(), shaken);
    player.setData(TYPE, out);
    if (out.stacks() < d.stacks()) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(),
          DoruSounds.COAT.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.3f + out.stacks() * 0.03f);
        // Attributes and the effect are only refreshed when a stack actually came off.
        apply(player, out, level.getGameTime());
    }
  }

	/**
	 * Removes the player's debounce entry; nothing else clears LAST_SHAKE.
	 */
	public static void forget(java.util.UUID player) {
		LAST_SHAKE.remove(player);
	}

  private WaxCoating() {}
}
