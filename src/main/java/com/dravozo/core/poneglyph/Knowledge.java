package com.dravozo.core.poneglyph;

import com.dravozo.core.network.DFNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The calls that touch a player's knowledge: <b>learn</b>, <b>revoke</b> and
 * <b>query</b>, plus the recipe gate. {@link #recipes} is the single source of the
 * recipe set belonging to a piece of knowledge.
 */
public final class Knowledge {

	public enum Result { LEARNED, ALREADY, UNKNOWN }

	public record Outcome(Result result) {
	}

	public static PoneglyphPlayerData.PlayerKnowledge get(Player player) {
		return player.getData(Poneglyphs.KNOWLEDGE);
	}

	public static boolean knows(Player player, ResourceLocation id) {
		return get(player).knows(id);
	}

	/**
	 * Grants one piece of knowledge: storing it, awarding its recipes, posting
	 * {@link PoneglyphApiEvents.KnowledgeLearnedEvent}, firing the criterion trigger,
	 * showing the toast and telling the player. Included knowledge rides along. Only
	 * genuine news reports {@link Result#LEARNED}.
	 */
	public static Outcome learn(ServerPlayer player, ResourceLocation id) {
		PoneglyphData.Knowledge def = PoneglyphData.knowledge(id);
		if (def == null) {
			return new Outcome(Result.UNKNOWN);
		}
		// Checked before any side effect, so repeat calls post no event and send no toast.
		if (knows(player, id)) {
			return new Outcome(Result.ALREADY);
		}
		// Stored before recursing. A cycle in requires() therefore meets ALREADY and stops.
		player.setData(Poneglyphs.KNOWLEDGE, get(player).plus(id));
		player.awardRecipes(recipes(player.server, id));

		NeoForge.EVENT_BUS.post(new PoneglyphApiEvents.KnowledgeLearnedEvent(player, id));
		Poneglyphs.KNOWLEDGE_LEARNED.get().trigger(player, id);

		DFNetwork.sendTo(player, new PoneglyphNetwork.KnowledgeToastPayload(id, def.nameKey(id), def.icon()));
		player.sendSystemMessage(Component.translatable("poneglyph.dravozo.message.learned", name(id))
				.withStyle(ChatFormatting.GOLD));

		// Included knowledge is learned too — recursion terminates because a player that
		// already knows a node returns ALREADY before following it again.
		for (ResourceLocation included : def.requires()) {
			// Results of included ids are ignored, and unknown ones are skipped as UNKNOWN.
			learn(player, included);
		}
		return new Outcome(Result.LEARNED);
	}

	/** Takes knowledge back. Returns whether anything changed. */
	public static boolean revoke(ServerPlayer player, ResourceLocation id) {
		if (!knows(player, id)) {
			return false;
		}
		// Only this id is removed; knowledge learned through requires() stays. Its recipes are
		// reset even if another known knowledge also grants them, until reaward runs.
		player.setData(Poneglyphs.KNOWLEDGE, get(player).minus(id));
		player.resetRecipes(recipes(player.server, id));
		return true;
	}

	/** Re-awards the recipes of everything a player knows. */
	public static void reaward(ServerPlayer player) {
		for (ResourceLocation id : get(player).learned()) {
			player.awardRecipes(recipes(player.server, id));
		}
	}

	/**
	 * The recipes belonging to this knowledge: JSON-bound recipes plus every recipe
	 * gated on the id. Keyed by recipe id, so nothing is listed twice.
	 */
	public static List<RecipeHolder<?>> recipes(MinecraftServer server, ResourceLocation id) {
		// Insertion order keeps JSON-bound recipes first; a gated recipe already listed keeps its
		// place.
		Map<ResourceLocation, RecipeHolder<?>> out = new LinkedHashMap<>();
		PoneglyphData.Knowledge def = PoneglyphData.knowledge(id);
		if (def != null) {
			for (ResourceLocation r : def.recipes()) {
				// Recipe ids that do not resolve are skipped silently.
				server.getRecipeManager().byKey(r).ifPresent(h -> out.put(h.id(), h));
			}
		}
		// Scans every loaded recipe on each call.
		for (RecipeHolder<?> h : server.getRecipeManager().getRecipes()) {
			if (h.value() instanceof KnowledgeRecipes.Locked recipe
					&& recipe.knowledge().equals(id)) {
				out.put(h.id(), h);
			}
		}
		return new ArrayList<>(out.values());
	}

	/**
	 * The crafting gate. Ungated while the config is off or for ungated knowledge;
	 * otherwise the crafter must know the recipe's knowledge. A {@code null} player
	 * never passes gated recipes.
	 */
	public static boolean allows(@Nullable Player player, Recipe<?> recipe) {
		if (!(recipe instanceof KnowledgeRecipes.Locked locked)) {
			return true;
		}
		if (!PoneglyphConfig.GATE_RECIPES.get()
				|| PoneglyphConfig.UNGATED_KNOWLEDGE.get().contains(locked.knowledge().toString())) {
			return true;
		}
		return player != null && knows(player, locked.knowledge());
	}

	/** Display name with a namespaced fallback. */
	public static Component name(ResourceLocation id) {
		PoneglyphData.Knowledge def = PoneglyphData.knowledge(id);
		return Component.translatable(def != null ? def.nameKey(id) : PoneglyphData.Knowledge.nameKey(id.getNamespace(), id.getPath()));
	}

	private Knowledge() {
	}
}
