/*
 * Aims a Super Slash from the player towards the nearest block, surveys the structure along that
 * path without changing slash state, launches the slash from the same base and direction, and
 * reports the survey as a translatable message.
 */
package com.dravozo.fruits.supa_supa.slash;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.registry.DFAttachments;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Test command: surveys a structure against a slash aimed at it, launches the slash and reports the survey. */
public final class SlashCommandTest {
    private SlashCommandTest() {
    }

    public static Component run(ServerPlayer player, PhysicsStructure s, StructureBlock nearest) {
        AbilityContext ctx = new AbilityContext(new FormAbility(SupaAbilities.SUPER_SLASH), player, DFAttachments.data(player), 1);
        Vec3 target = nearest.worldCenter();
        Vec3 flat = new Vec3(target.x - player.getX(), 0, target.z - player.getZ());
        // If the target is nearly straight above or below, the flat offset is almost zero and
        // cannot be normalized, so the player's horizontal look is used.
        Vec3 dir = flat.lengthSqr() < 0.0001 ? ctx.horizontalLook() : flat.normalize();
        int height = (int) ctx.extra("height");
        // Centres the blade's height on the target's block row, then steps 1.2 blocks out along
        // the aim; for example, target y 70.4 with height 6 gives base y 67.
        Vec3 base = new Vec3(player.getX(), Math.floor(target.y) - height / 2, player.getZ()).add(dir.scale(1.2));
        SlashStructures.Survey v = SlashStructures.survey(player, ctx, s, new Vec3(target.x, base.y, target.z), dir, new Vec3(0, 1, 0));
        SuperSlash.launch(ctx, 1, base, dir);
        SlashPlane p = v.plane();
        String axis = p.along().getName().toUpperCase(Locale.ROOT) + (p.sign() > 0 ? "+" : "-");
        return Component.translatable("commands.dravozo.supa_supa.sable_test",
                s.id().toString().substring(0, 8), String.format("%.1f", s.mass()), v.blocks(), v.minus(), v.plus(),
                axis, p.across().getName(), p.boundary(), v.refusal().name().toLowerCase(Locale.ROOT));
    }
}
