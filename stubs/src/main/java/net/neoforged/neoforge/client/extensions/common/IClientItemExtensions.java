// Stand-in for NeoForge's IClientItemExtensions: per-item client hooks for arm pose, hand transform, armor model and custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The extensions registered for an item, or DEFAULT. */
    static IClientItemExtensions of(Item item) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(item, DEFAULT);
    }

    @Nullable
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        return null;
    }

    /** True when the transform was applied and the default one must be skipped. */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand,
            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        return original;
    }

    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
