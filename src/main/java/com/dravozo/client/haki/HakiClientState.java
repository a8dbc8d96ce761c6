/*
 * Keeps per-entity coat animation state on the client in a static map keyed by entity id. tick
 * runs once per client tick: it advances a clock, grows or fades each player's progress from
 * HakiManager's mask, counts down the flicker and contact timers, then removes entries that were
 * not refreshed or are fully idle. flicker and contact start timed effects on an entry. Renderers
 * read shown, progress, blinkedOut and contact between ticks.
 */
package com.dravozo.client.haki;

import com.dravozo.core.haki.HakiManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Client-side per-entity coat animation state. */
public final class HakiClientState {
	// Displayed progress is quantised to STEPS levels; GROW and SHRINK are per-tick rates.
	private static final int STEPS = 6;
	/**
	 * At 1/7 per tick a coat grows from 0 to 1 in 7 ticks; SHRINK fades it from 1 in 5 ticks, or
	 * in 10 while flickering, where 0.1 is used instead.
	 */
	private static final float GROW = 1f / 7f;
	private static final float SHRINK = .2f;

	private static final class Entry {
		int shown;
		float progress;
		float previous;
		int flicker;
		int contact;
		int contactTicks;
		long seen;
	}

	private static final Int2ObjectOpenHashMap<Entry> ENTRIES = new Int2ObjectOpenHashMap<>();
	/**
	 * Incremented at the start of every tick, so after the player loop any entry whose seen
	 * differs was not among the level's players and is removed.
	 */
	private static long clock;

	public static void tick(ClientLevel level) {
		clock++;
		for (AbstractClientPlayer player : level.players()) {
			int mask = HakiManager.mask(player);
			Entry entry = ENTRIES.get(player.getId());
			if (entry == null) {
				// Idle players get no entry until their mask first becomes non-zero.
				if (mask == 0) continue;
				entry = new Entry();
				ENTRIES.put(player.getId(), entry);
			}
			entry.seen = clock;
			entry.previous = entry.progress;
			if (mask != 0) {
				entry.shown = mask;
				entry.progress = Math.min(1f, entry.progress + GROW);
			} else {
				// shown keeps the last mask while fading, so the same parts stay drawn until
				// progress reaches 0 and any contact timer has ended.
				entry.progress = Math.max(0f, entry.progress - (entry.flicker > 0 ? .1f : SHRINK));
				if (entry.progress <= 0f && entry.contactTicks <= 0) entry.shown = 0;
			}
			if (entry.flicker > 0) entry.flicker--;
			if (entry.contactTicks > 0) entry.contactTicks--;
		}
		ObjectIterator<Int2ObjectMap.Entry<Entry>> it = ENTRIES.int2ObjectEntrySet().iterator();
		while (it.hasNext()) {
			Entry entry = it.next().getValue();
			// Drop entries not seen this tick, or fully idle ones.
			if (entry.seen != clock || (entry.shown == 0 && entry.progress <= 0f && entry.contactTicks <= 0)) {
				it.remove();
			}
		}
	}

	public static void clear() {
		ENTRIES.clear();
	}

	public static int shown(Entity entity) {
		Entry entry = ENTRIES.get(entity.getId());
		return entry == null || entry.progress <= 0f ? 0 : entry.shown;
	}

	public static float progress(Entity entity, float partialTick) {
		Entry entry = ENTRIES.get(entity.getId());
		if (entry == null) return 0f;
		float p = Mth.lerp(partialTick, entry.previous, entry.progress);
		// Quantises the interpolated value to sixths; for example 0.4 gives round(2.4) = 2, which
		// returns 1/3.
		return Math.round(p * STEPS) / (float) STEPS;
	}

	public static boolean blinkedOut(Entity entity) {
		Entry entry = ENTRIES.get(entity.getId());
		// Counting down from 12, flicker/2 is even at 12, 9, 8, 5, 4 and 1, so the coat blinks out
		// in pairs of ticks.
		return entry != null && entry.flicker > 0 && ((entry.flicker / 2) % 2 == 0);
	}

	public static int contact(Entity entity) {
		Entry entry = ENTRIES.get(entity.getId());
		return entry == null || entry.contactTicks <= 0 ? 0 : entry.contact;
	}

	public static void flicker(int entityId) {
		Entry entry = ENTRIES.computeIfAbsent(entityId, id -> new Entry());
		entry.flicker = 12;
		entry.seen = clock;
	}

	public static void contact(int entityId, int mask, int ticks) {
		Entry entry = ENTRIES.computeIfAbsent(entityId, id -> new Entry());
		entry.contact = mask;
		entry.contactTicks = ticks;
		entry.seen = clock;
	}

	private HakiClientState() {
	}
}
