/*
 * Defines three plain event types that report poneglyph progress: a rubbing taken from one cell, a
 * blueprint deciphered into a knowledge id, and a knowledge id learned. Each holds a server player
 * plus ids. All of these are set once in the constructor and exposed only through getters, so
 * listeners can read them but not change them.
 */
package com.dravozo.core.poneglyph;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Events for addons to listen to. None are cancellable — they report facts, not requests.
 */
public final class PoneglyphApiEvents {

    /**
     * Only a holder for the nested event types; it cannot be instantiated.
     */
    private PoneglyphApiEvents() {}

    /** A player took a rubbing of a poneglyph cell. */
    public static final class PoneglyphRubbedEvent extends Event {
        private final ServerPlayer player;
        private final BlockPos pos;
        private final ResourceLocation poneglyph;
        /**
         * Index of the rubbed cell within the poneglyph, stored as given with no range check here.
         */
        private final int cell;

        public PoneglyphRubbedEvent(ServerPlayer player, BlockPos pos,
                                    ResourceLocation poneglyph, int cell) {
            this.player = player;
            this.pos = pos;
            this.poneglyph = poneglyph;
            this.cell = cell;
        }

        public ServerPlayer getPlayer() { return player; }
        public BlockPos getPos() { return pos; }
        public ResourceLocation getPoneglyph() { return poneglyph; }
        public int getCell() { return cell; }
    }

    /** A player deciphered a poneglyph's blueprint. */
    public static final class BlueprintDecipheredEvent extends Event {
        private final ServerPlayer player;
        private final ResourceLocation poneglyph;
        /**
         * The knowledge the blueprint unlocks, kept separate from the id of the poneglyph it came
         * from.
         */
        private final ResourceLocation knowledge;

        public BlueprintDecipheredEvent(ServerPlayer player, ResourceLocation poneglyph,
                                        ResourceLocation knowledge) {
            this.player = player;
            this.poneglyph = poneglyph;
            this.knowledge = knowledge;
        }

        public ServerPlayer getPlayer() { return player; }
        public ResourceLocation getPoneglyph() { return poneglyph; }
        public ResourceLocation getKnowledge() { return knowledge; }
    }

    /** A player learned a piece of knowledge. */
    public static final class KnowledgeLearnedEvent extends Event {
        private final ServerPlayer player;
        /**
         * Id of the learned knowledge entry, as opposed to any poneglyph id.
         */
        private final ResourceLocation knowledge;

        public KnowledgeLearnedEvent(ServerPlayer player, ResourceLocation knowledge) {
            this.player = player;
            this.knowledge = knowledge;
        }

        public ServerPlayer getPlayer() { return player; }
        public ResourceLocation getKnowledge() { return knowledge; }
    }
}
