package com.dravozo.core.poneglyph;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The poneglyph items: rubbing fragments, encrypted and deciphered blueprints, and the primer.
 */
public final class PoneglyphItems {

    /** Client hook: lets the common item open a client-only screen without naming it. */
    public static Runnable openPrimerScreen = () -> {}; // what to do with the primer, client-side

    /** Translation suffixes for the nine cells of a rubbing, row by row. */
    private static final String[] POSITIONS = {"top_left", "top", "top_right", "left", "center", "right",
            "bottom_left", "bottom", "bottom_right"};

    private PoneglyphItems() {}

    /** A tablet fragment; the tooltip names the cell it was taken from. */
    public static class Rubbing extends Item {
        public Rubbing(Properties props) {
            super(props);
        }

        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            BlueprintData.Rubbing data = stack.get(Poneglyphs.RUBBING.get());
            if (data != null) {
                // The tooltip numbers cells from 1, so cell 0 shows as fragment 1. POSITIONS is
                // indexed by the raw cell, so a cell outside 0 to 8 throws
                // ArrayIndexOutOfBoundsException here.
                tooltip.add(Component.translatable("item.dravozo.poneglyph_rubbing.fragment",
                        data.cell() + 1,
                        Component.translatable("poneglyph.dravozo.position." + POSITIONS[data.cell()]))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** A blueprint still being deciphered; shows the reached round once there is one. */
    public static class Encrypted extends Item {
        public Encrypted(Properties props) {
            super(props);
        }

        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            BlueprintData.Encrypted data = stack.get(Poneglyphs.ENCRYPTED.get());
            // Round 0 counts as no progress, so only the hint line is shown.
            if (data != null && data.progress().round() > 0) {
                tooltip.add(Component.translatable("item.dravozo.encrypted_blueprint.progress",
                        data.progress().round()).withStyle(ChatFormatting.DARK_AQUA));
            }
            tooltip.add(Component.translatable("item.dravozo.encrypted_blueprint.hint").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * A deciphered blueprint. Using it teaches its knowledge and consumes one item; if the knowledge
     * is already known or can't be resolved, the player gets a message and the item stays.
     */
    public static class Deciphered extends Item {
        public Deciphered(Properties props) {
            super(props);
        }

        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            BlueprintData.Deciphered data = stack.get(Poneglyphs.DECIPHERED.get());
            // Without the component the item does nothing and passes.
            if (data == null) {
                return InteractionResultHolder.pass(stack);
            }
            // Learning, consuming and effects happen only on the server. The client returns
            // success without touching the stack.
            if (player instanceof ServerPlayer sp) {
                Knowledge.Outcome outcome = Knowledge.learn(sp, data.knowledge());
                switch (outcome.result()) {
                    case LEARNED -> {
                        // Only a fresh LEARNED consumes an item. ALREADY and UNKNOWN leave the
                        // stack untouched.
                        stack.consume(1, player);
                        ServerLevel sl = sp.serverLevel();
                        // This spawns 32 glyph particles 1.2 blocks above the feet, spread
                        // 0.5/0.6/0.5 on x/y/z, at speed 0.08.
                        sl.sendParticles(Poneglyphs.GLYPH_PARTICLE.get(), sp.getX(), sp.getY() + 1.2, sp.getZ(),
                                32, 0.5, 0.6, 0.5, 0.08);
                        // With a null player the sound reaches everyone nearby, including the
                        // user.
                        sl.playSound(null, sp.blockPosition(), Poneglyphs.SOUND_LEARN.get(), SoundSource.PLAYERS,
                                1.0F, 1.0F);
                    }
                    case ALREADY -> sp.displayClientMessage(Component.translatable(
                            "poneglyph.dravozo.message.already_known", Knowledge.name(data.knowledge()))
                            .withStyle(ChatFormatting.GRAY), true);
                    case UNKNOWN -> sp.displayClientMessage(Component.translatable(
                            "poneglyph.dravozo.message.unreadable").withStyle(ChatFormatting.GRAY), true);
                    default -> {}
                }
                // The server returns consume for every outcome, including the message-only ones.
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.success(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.dravozo.deciphered_blueprint.hint").withStyle(ChatFormatting.GOLD));
        }
    }

    /** The book. Opens the primer screen on the client. */
    public static class Primer extends Item {
        public Primer(Properties props) {
            super(props);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Stays a no-op until client code replaces openPrimerScreen. The server never runs it.
            if (level.isClientSide()) {
                openPrimerScreen.run();
            }
            // This is success on the client and consume on the server.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }

        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.dravozo.ancient_script_primer.desc").withStyle(ChatFormatting.GRAY));
        }
    }
}
