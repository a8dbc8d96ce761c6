package com.dravozo.fruits.doru_doru.atelier;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A player's recent work, so it can be taken back.
 *
 * <p>Each change records what the work <em>was</em>, for undoing it, and what it
 * <em>became</em>, for redoing it.
 *
 * <p>Memory only: histories are kept per player and do not survive a restart.
 */
public final class UndoHistory {

	/** One job's worth of change, recorded in both directions. */
	public record Change(
		ResourceKey<Level> level,
		Long2LongOpenHashMap before, Long2IntOpenHashMap beforeColor,
		Long2LongOpenHashMap after, Long2IntOpenHashMap afterColor,
		float energy) {

		/**
		 * Emptiness is judged on before alone.
		 */
		public boolean isEmpty() { return before.isEmpty(); }
	}

	/**
	 * The head of each deque is the most recent change.
	 */
	private static final Map<UUID, Deque<Change>> UNDO = new HashMap<>();
	private static final Map<UUID, Deque<Change>> REDO = new HashMap<>();

	private UndoHistory() {}

	/** Record a new change, which drops whatever had been undone. Empty changes, or a
	 *  non-positive depth, are ignored. */
	public static void push(UUID player, Change change, int depth) {
		if (change.isEmpty() || depth <= 0) return;
		Deque<Change> undo = UNDO.computeIfAbsent(player, k -> new ArrayDeque<>());
		undo.push(change);
		while (undo.size() > depth) undo.removeLast();
		// Any new change makes the undone changes unreachable.
		REDO.remove(player);
	}

	/** Removes and returns the most recent change to undo, or null if there is none. */
	public static @Nullable Change popUndo(UUID player) {
		Deque<Change> d = UNDO.get(player);
		return d == null || d.isEmpty() ? null : d.pop();
	}

	public static @Nullable Change popRedo(UUID player) {
		Deque<Change> d = REDO.get(player);
		return d == null || d.isEmpty() ? null : d.pop();
	}

	/**
	 * Called when a change is undone, so redo pops in reverse undo order.
	 */
	public static void pushRedo(UUID player, Change change) {
		REDO.computeIfAbsent(player, k -> new ArrayDeque<>()).push(change);
	}

	/** Puts a redone change back on the undo stack without clearing the redo stack. */
	public static void pushUndoKeepRedo(UUID player, Change change, int depth) {
		// Unlike push, there is no depth check here. A depth of 0 or less empties the stack,
		// including this change.
		Deque<Change> undo = UNDO.computeIfAbsent(player, k -> new ArrayDeque<>());
		undo.push(change);
		while (undo.size() > depth) undo.removeLast();
	}

	public static int undoCount(UUID player) {
		Deque<Change> d = UNDO.get(player);
		return d == null ? 0 : d.size();
	}

	public static int redoCount(UUID player) {
		Deque<Change> d = REDO.get(player);
		return d == null ? 0 : d.size();
	}

	/**
	 * Drops both stacks for the player.
	 */
	public static void forget(UUID player) {
		UNDO.remove(player);
		REDO.remove(player);
	}
}
