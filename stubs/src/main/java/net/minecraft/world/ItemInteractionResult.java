// Stand-in for Minecraft's ItemInteractionResult: outcome of using a held item on a block.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS, CONSUME, PASS_TO_DEFAULT_BLOCK_INTERACTION, SKIP_DEFAULT_BLOCK_INTERACTION, FAIL;

    public boolean consumesAction() {
        return result().consumesAction();
    }

    public InteractionResult result() {
        return switch (this) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case FAIL -> InteractionResult.FAIL;
            default -> InteractionResult.PASS;
        };
    }
}
