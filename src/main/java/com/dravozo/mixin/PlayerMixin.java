package com.dravozo.mixin;

import com.dravozo.core.form.FormCollision;
import com.dravozo.core.physics.EntityMass;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Players flagged as immovable are not pushed by fluids; a fire-immune form makes the player fire-immune. */
@Mixin(Player.class)
public abstract class PlayerMixin {

    /**
     * Cancelling at HEAD with false skips the vanilla check, so fluid currents never move a player
     * that EntityMass marks immovable.
     */
    @Inject(method = "isPushedByFluid", at = @At("HEAD"), cancellable = true)
    private void dravozo$immovableBody(CallbackInfoReturnable<Boolean> cir) {
        if (EntityMass.immovable((Player) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /** Added to Player, so it overrides Entity.fireImmune: the entity type's flag or the current form's. */
    public boolean fireImmune() {
        Player self = (Player) (Object) this;
        return self.getType().fireImmune() || FormCollision.fireImmune(self);
    }
}
