// Stand-in for Minecraft's ItemCommand: /item replace entity <targets> <slot> with <item> [count] puts a stack in an entity's hand or armour slot.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemCommand {
    private static final DynamicCommandExceptionType ERROR_TARGET_NO_SLOT = new DynamicCommandExceptionType(
            slot -> new LiteralMessage("No targets accepted item into slot " + slot));
    private static final Map<String, EquipmentSlot> SLOTS = Map.of(
            "weapon", EquipmentSlot.MAINHAND, "weapon.mainhand", EquipmentSlot.MAINHAND, "weapon.offhand", EquipmentSlot.OFFHAND,
            "armor.head", EquipmentSlot.HEAD, "armor.chest", EquipmentSlot.CHEST, "armor.legs", EquipmentSlot.LEGS, "armor.feet", EquipmentSlot.FEET);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var targets = Commands.argument("targets", EntityArgument.entities());
        SLOTS.forEach((name, slot) -> targets.then(Commands.literal(name).then(Commands.literal("with")
                .then(Commands.argument("item", ItemArgument.item())
                        .executes(ctx -> replace(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), name, slot, ItemArgument.getItem(ctx, "item"), 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                                .executes(ctx -> replace(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), name, slot,
                                        ItemArgument.getItem(ctx, "item"), IntegerArgumentType.getInteger(ctx, "count"))))))));
        dispatcher.register(Commands.literal("item").requires(s -> s.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("entity").then(targets))));
    }

    private static int replace(CommandSourceStack source, Collection<? extends Entity> targets, String name, EquipmentSlot slot,
                               ItemInput input, int count) throws CommandSyntaxException {
        ItemStack stack = input.createItemStack(count);
        List<Entity> changed = new ArrayList<>();
        for (Entity target : targets) {
            if (target instanceof LivingEntity living) {
                living.setItemSlot(slot, stack.copy());
                changed.add(target);
            }
        }
        if (changed.isEmpty()) throw ERROR_TARGET_NO_SLOT.create(name);
        source.sendSuccess(() -> changed.size() == 1
                ? Component.literal("Replaced a slot on ").append(changed.get(0).getDisplayName()).append(" with ").append(stack.getDisplayName())
                : Component.literal("Replaced a slot on " + changed.size() + " entities with ").append(stack.getDisplayName()), true);
        return changed.size();
    }
}
