package com.dravozo.core.data;

import com.dravozo.DravoZo;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.logia.LogiaData;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The per-player fruit state: which fruit you eat, your active form,
 * mastery, energy, cooldowns and toggled abilities.
 *
 * <p><b>Persistence contract.</b> {@link #CODEC} is the save format and
 * {@link #STREAM_CODEC} extends it for sync — and both are <b>written by hand
 * below</b>, not derived. Adding or renaming a field without updating
 * {@code CODEC}, the {@code decode} factory, {@code STREAM_CODEC} and
 * {@code sameState} means it is silently lost on save or reconnect.
 *
 * <p>Mutators call {@code markDirty()} or {@code markUrgent()} themselves.
 */
public final class PlayerFruitData {
	// ----- constants --------------------------------------------------------

	public static final int MAX_MASTERY = 10;

	public static final ResourceLocation FORM_COOLDOWN = DravoZo.id("form_switch");

	/** Per-ability cooldown as an absolute game-tick deadline. */
	public record Cooldown(long readyAt, int duration) {
		public static final Codec<Cooldown> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.LONG.fieldOf("ready_at").forGetter(Cooldown::readyAt),
				Codec.INT.fieldOf("duration").forGetter(Cooldown::duration)
		).apply(i, Cooldown::new));
	}

	// ----- codec ------------------------------------------------------------

	public static final Codec<PlayerFruitData> CODEC = RecordCodecBuilder.create(i -> i.group(
					ResourceLocation.CODEC.optionalFieldOf("fruit").forGetter(d -> Optional.ofNullable(d.fruit)),
					Codec.STRING.optionalFieldOf("form", "").forGetter(d -> d.form),
					Codec.INT.optionalFieldOf("mastery", 1).forGetter(d -> d.mastery),
					Codec.FLOAT.optionalFieldOf("mastery_xp", 0f).forGetter(d -> d.masteryXp),
					ResourceLocation.CODEC.optionalFieldOf("mastery_fruit").forGetter(d -> Optional.ofNullable(d.masteryFruit)),
					Codec.FLOAT.optionalFieldOf("energy", 0f).forGetter(d -> d.energy),
					Codec.unboundedMap(ResourceLocation.CODEC, Cooldown.CODEC).optionalFieldOf("cooldowns", Map.of())
							.forGetter(d -> d.cooldowns),
					Codec.INT.optionalFieldOf("selected", 0).forGetter(d -> d.selected),
					ResourceLocation.CODEC.listOf().optionalFieldOf("toggles", List.of())
							.forGetter(d -> List.copyOf(d.toggles)),
					Codec.LONG.optionalFieldOf("last_combat", 0L).forGetter(d -> d.lastCombatTick),
					Codec.BOOL.optionalFieldOf("suppressed", false).forGetter(d -> d.suppressed),

					// ---- LEGACY FIELDS (remove with LegacyData) ----
					// Read only, never written back.
					Codec.BOOL.optionalFieldOf("has_fruit").forGetter(d -> Optional.empty()),
					// Only persisted when there's state in it.
					LogiaData.CODEC.optionalFieldOf("logia").forGetter(
							d -> d.logia.isDefault() ? Optional.empty() : Optional.of(d.logia))
			)
			.apply(i, PlayerFruitData::decode));

	private static PlayerFruitData decode(Optional<ResourceLocation> fruit, String form, int mastery, float masteryXp,
			Optional<ResourceLocation> masteryFruit, float energy, Map<ResourceLocation, Cooldown> cooldowns,
			int selected, List<ResourceLocation> toggles, long lastCombat, boolean suppressed,
			// Legacy field only: has_fruit:true means "the" single-fruit owner.
			Optional<Boolean> legacyHasFruit, Optional<LogiaData> logia) {
		var data = new PlayerFruitData();
		data.fruit = fruit.orElse(null);
		// The legacy has_fruit flag counts only when no fruit id was saved. The owner is read at
		// decode time, so it must be claimed before such saves load, or those players load without
		// a fruit.
		if (data.fruit == null && legacyHasFruit.orElse(false)) data.fruit = LegacyData.singleFruitOwner();
		data.form = form;
		// Out-of-range saved mastery is pulled into range. For example, 0 loads as 1 and 15 loads
		// as 10.
		data.mastery = Mth.clamp(mastery, 1, MAX_MASTERY);
		data.masteryXp = Math.max(0f, masteryXp);
		// This runs after the legacy fallback, so a missing mastery_fruit defaults to the fruit
		// actually restored, including the legacy owner.
		data.masteryFruit = masteryFruit.orElse(data.fruit);
		data.energy = Math.max(0f, energy);
		data.cooldowns.putAll(cooldowns);
		data.selected = selected;
		data.toggles.addAll(toggles);
		data.lastCombatTick = lastCombat;
		data.suppressed = suppressed;
		// With no saved logia, the fresh default instance from the field initialiser is kept.
		logia.ifPresent(l -> data.logia = l);
		return data;
	}

	// ----- sync -------------------------------------------------------------

	private static final StreamCodec<ByteBuf, PlayerFruitData> SAVED_STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

	/** Sync codec: the persisted fields plus transient {@link #flags} and the logia sync state. */
	public static final StreamCodec<ByteBuf, PlayerFruitData> STREAM_CODEC = StreamCodec.of((buf, data) -> {
		// The write order must match the read below: saved fields, then flags as a varint, then
		// logia sync state.
		SAVED_STREAM_CODEC.encode(buf, data);
		ByteBufCodecs.VAR_INT.encode(buf, data.flags);
		data.logia.writeSync(buf);
	}, buf -> {
		var data = SAVED_STREAM_CODEC.decode(buf);
		data.flags = ByteBufCodecs.VAR_INT.decode(buf);
		// This applies the sync state on top of whatever logia the saved fields already restored.
		data.logia.readSync(buf);
		return data;
	});

	// ----- fields -----------------------------------------------------------

	@Nullable
	private ResourceLocation fruit;
	private String form = "";
	private int mastery = 1;
	private float masteryXp;
	/** The fruit {@link #mastery} was earned in. */
	@Nullable
	private ResourceLocation masteryFruit;
	private float energy;
	private final Map<ResourceLocation, Cooldown> cooldowns = new HashMap<>();
	private int selected;
	private final Set<ResourceLocation> toggles = new LinkedHashSet<>();
	private long lastCombatTick;
	private boolean suppressed;
	/** Raw flag bits; synced but not saved. */
	private int flags;
	private LogiaData logia = new LogiaData();

	private boolean dirty;
	private boolean urgent;

	// ----- read access ------------------------------------------------------

	public boolean hasFruit() {
		return fruit != null;
	}

	@Nullable
	public ResourceLocation fruitId() {
		return fruit;
	}

	@Nullable
	public DevilFruit fruit() {
		return FruitRegistry.get(fruit);
	}

	public String formName() {
		return form;
	}

	@Nullable
	public FruitForm form() {
		var f = fruit();
		return f == null ? null : f.formOrBase(form);
	}

	public int mastery() {
		return mastery;
	}

	public float masteryXp() {
		return masteryXp;
	}

	@Nullable
	public ResourceLocation masteryFruit() {
		return masteryFruit;
	}

	public float energy() {
		return energy;
	}

	public int selected() {
		return selected;
	}

	public long lastCombatTick() {
		return lastCombatTick;
	}

	public boolean suppressed() {
		return suppressed;
	}

	public LogiaData logia() {
		return logia;
	}

	public Map<ResourceLocation, Cooldown> cooldowns() {
		return cooldowns;
	}

	public int flags() {
		return flags;
	}

	public boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}

	public boolean isToggleActive(ResourceLocation ability) {
		return toggles.contains(ability);
	}

	public Set<ResourceLocation> activeToggles() {
		return toggles;
	}

	public boolean hasActiveToggles() {
		return !toggles.isEmpty();
	}

	public boolean isOnCooldown(ResourceLocation key, long gameTime) {
		var cd = cooldowns.get(key);
		// A cooldown counts as ready on the exact readyAt tick. pruneCooldowns uses the same
		// boundary.
		return cd != null && cd.readyAt() > gameTime;
	}

	/** 0 = ready, 1 = freshly cast; for cooldown UI. */
	public float cooldownFraction(ResourceLocation key, long gameTime, float partialTick) {
		var cd = cooldowns.get(key);
		if (cd == null || cd.duration() <= 0) return 0f;
		// For example, readyAt 140, gameTime 120, partialTick 0.5 and duration 40 give remaining
		// 19.5 and a fraction of about 0.49.
		float remaining = (cd.readyAt() - gameTime) - partialTick;
		return Mth.clamp(remaining / cd.duration(), 0f, 1f);
	}

	public int cooldownTicksLeft(ResourceLocation key, long gameTime) {
		var cd = cooldowns.get(key);
		return cd == null ? 0 : (int) Math.max(0, cd.readyAt() - gameTime);
	}

	// ----- mutation ---------------------------------------------------------

	public void setFruit(@Nullable ResourceLocation fruit) {
		// Form and selection are cleared on any actual change of fruit. Mastery and the mastery
		// fruit are left as they were.
		if (!Objects.equals(this.fruit, fruit)) {
			this.fruit = fruit;
			this.form = "";
			this.selected = 0;
			markUrgent();
		}
	}

	public void setForm(String form) {
		if (!this.form.equals(form)) {
			this.form = form;
			markUrgent();
		}
	}

	public void setMastery(int mastery) {
		// This always rebinds masteryFruit to the current fruit (null if none) and marks urgent
		// even when the value is unchanged.
		this.mastery = Mth.clamp(mastery, 1, MAX_MASTERY);
		// The mastery is now tied to the current fruit.
		this.masteryFruit = fruit;
		markUrgent();
	}

	public void setMasteryXp(float xp) {
		masteryXp = Math.max(0f, xp);
		markDirty();
	}

	public void setEnergy(float energy) {
		float clamped = Math.max(0f, energy);
		// Only dirty, not urgent. Reaching 0 is always written, or a draining form never sees depletion.
		if (Math.abs(clamped - this.energy) > 1e-4f || (clamped == 0f && this.energy != 0f)) {
			this.energy = clamped;
			markDirty();
		}
	}

	public void setSelected(int selected) {
		if (this.selected != selected) {
			this.selected = selected;
			markDirty();
		}
	}

	public void setToggle(ResourceLocation ability, boolean active) {
		// add and remove return true only on a real change, so repeated toggles do not trigger a
		// sync. The linked set keeps toggle order stable in saves.
		if (active ? toggles.add(ability) : toggles.remove(ability)) {
			markUrgent();
		}
	}

	public void clearToggles() {
		if (!toggles.isEmpty()) {
			toggles.clear();
			markUrgent();
		}
	}

	/** Stores the computed flags; returns true if they changed. */
	public boolean setFlags(int flags) {
		// This does not mark dirty. The caller decides from the return value whether to sync.
		if (this.flags == flags) return false;
		this.flags = flags;
		return true;
	}

	public void setSuppressed(boolean suppressed) {
		if (this.suppressed != suppressed) {
			this.suppressed = suppressed;
			markUrgent();
		}
	}

	public void setLastCombatTick(long tick) {
		this.lastCombatTick = tick;
	}

	public void startCooldown(ResourceLocation key, long gameTime, int ticks) {
		// A non-positive duration clears the cooldown instead of storing one. Otherwise the
		// deadline is gameTime plus ticks, for example 100 + 40 gives 140.
		if (ticks <= 0) cooldowns.remove(key);
		else cooldowns.put(key, new Cooldown(gameTime + ticks, ticks));
		markUrgent();
	}

	public void clearCooldowns() {
		cooldowns.clear();
		markUrgent();
	}

	public void pruneCooldowns(long gameTime) {
		// This marks dirty, not urgent, only when at least one expired entry was removed.
		if (cooldowns.values().removeIf(cd -> cd.readyAt() <= gameTime)) {
			markDirty();
		}
	}

	/** Resets fruit state. {@code keepMastery} preserves mastery, mastery XP and the mastery fruit. */
	public void reset(boolean keepMastery) {
		if (!keepMastery) {
			mastery = 1;
			masteryXp = 0f;
			masteryFruit = null;
		}
		// lastCombatTick is not touched here and survives a reset.
		fruit = null;
		form = "";
		energy = 0f;
		cooldowns.clear();
		selected = 0;
		toggles.clear();
		suppressed = false;
		flags = 0;
		logia.reset();
		markUrgent();
	}

	// ----- dirty tracking ---------------------------------------------------

	/** State change worth persisting but not worth an immediate sync. */
	public void markDirty() {
		dirty = true;
	}

	/** State change that should be synced promptly. */
	public void markUrgent() {
		// Urgent implies dirty. clearDirty resets both together.
		dirty = true;
		urgent = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void clearDirty() {
		dirty = false;
		urgent = false;
	}

	// ----- replication check ------------------------------------------------

	/** True when this and {@code o} hold identical replicated state. */
	public boolean sameState(PlayerFruitData o) {
		// Floats are compared exactly, so any difference in energy or XP counts as a change. Logia
		// is compared only by state, limbs and counter timers.
		return Objects.equals(fruit, o.fruit)
				&& form.equals(o.form)
				&& mastery == o.mastery
				&& masteryXp == o.masteryXp
				&& Objects.equals(masteryFruit, o.masteryFruit)
				&& energy == o.energy
				&& cooldowns.equals(o.cooldowns)
				&& selected == o.selected
				&& toggles.equals(o.toggles)
				&& lastCombatTick == o.lastCombatTick
				&& suppressed == o.suppressed
				&& logia.state() == o.logia.state()
				&& logia.limbs() == o.logia.limbs()
				&& logia.counterTimers().equals(o.logia.counterTimers());
	}
}
