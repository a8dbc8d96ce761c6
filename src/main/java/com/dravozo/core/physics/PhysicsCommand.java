/*
 * Builds a "sable" command tree whose subcommands all funnel into one dispatcher, run, with a mode
 * string. The dispatcher finds the structure block nearest the player's eye and then reports on
 * that block's structure or acts on it. Its actions are impulses, queued block breaks, jump
 * reactions, sustained loads, slams, test blasts and per-fruit tests. Two pieces of static state
 * feed it: the blast hook and the TESTS map. Tests must be registered before node() is called,
 * because node reads the map's keys once while building the tree. The "load" mode keeps working
 * after the command returns, through a per-tick task on ServerScheduler.
 */
package com.dravozo.core.physics;

import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.world.CastBudget;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code sable} — a sandbox for the structure-body engine. Targets the structure block
 * nearest to the player and reports on it or applies impulses, damage, loads and test
 * blasts scaled to the structure's mass.
 *
 * <p>Block breaking goes through {@link BlockImpactService}, and {@code blast} goes through
 * the supplied {@link BlastTest}.
 */
public final class PhysicsCommand {
    /**
     * Search radius in blocks around the eye, used both as a cube for finding structures and as a
     * sphere for finding blocks; the failure message shows it as the integer 48.
     */
    private static final double REACH = 48.0;

    /** The explosion hook used by {@code blast}; null until one is registered. */
    @Nullable
    private static BlastTest blast;

    /** Binds or rebinds the blast hook. */
    public static void registerBlast(BlastTest test) {
        // A later registration replaces the earlier hook.
        blast = test;
    }

    /** Pluggable per-fruit diagnostics: {@code sable test <name>}. */
    private static final Map<String, StructureTest> TESTS = new LinkedHashMap<>();

    /** Register a fruit's deep structure test; it appears as {@code sable test <name>}. */
    public static void registerTest(String name, StructureTest test) {
        // Registering the same name again replaces the test but keeps its first insertion
        // position, since the map is a LinkedHashMap.
        TESTS.put(name, test);
    }

    /**
     * Fruit tests are attached under "test" before the built-in subcommands; only "info" sits
     * directly under "sable". The blast power and jump kg arguments are optional, because both the
     * literal and the argument node are executable; load seconds is optional; slam requires both
     * kg and speed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        var test = Commands.literal("test");
        for (String name : TESTS.keySet()) {
            // The "fruit:" prefix keeps fruit names apart from the built-in mode strings, so the
            // switch in run routes them to its default branch.
            test.then(Commands.literal(name).executes(ctx -> run(ctx, "fruit:" + name)));
        }
        return Commands.literal("sable")
                .then(Commands.literal("info").executes(c -> run(c, "info")))
                .then(test
                        .then(Commands.literal("impulse").executes(c -> run(c, "impulse")))
                        .then(Commands.literal("damage").executes(c -> run(c, "damage")))
                        .then(Commands.literal("blast").executes(c -> run(c, "blast"))
                                .then(Commands.argument("power", DoubleArgumentType.doubleArg(0.5, 16.0))
                                        .executes(c -> run(c, "blast"))))
                        .then(Commands.literal("jump").executes(c -> run(c, "jump"))
                                .then(Commands.argument("kg", DoubleArgumentType.doubleArg(0.1, 100000))
                                        .executes(c -> run(c, "jump"))))
                        .then(Commands.literal("load")
                                .then(Commands.argument("kg", DoubleArgumentType.doubleArg(0.1, 100000))
                                        .executes(c -> run(c, "load"))
                                        .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.05, 60))
                                                .executes(c -> run(c, "load")))))
                        .then(Commands.literal("slam")
                                .then(Commands.argument("kg", DoubleArgumentType.doubleArg(0.1, 100000))
                                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0, 10))
                                                .executes(c -> run(c, "slam"))))));
    }

    /**
     * Brigadier throws IllegalArgumentException when the named argument is absent from the
     * context, so an omitted optional argument yields the fallback. For example, "sable test load
     * 50" gives seconds = 3.0.
     */
    private static double arg(CommandContext<CommandSourceStack> ctx, String name, double fallback) {
        try {
            return DoubleArgumentType.getDouble(ctx, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Checks run in order: the source must be a player, which throws for non-players, then the
     * physics world must be active, then a block must be in reach. Returns 1 on success and 0 on
     * failure.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, String what) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayerOrException();
        if (!PhysicsWorld.active()) {
            source.sendFailure(Component.translatable("commands.dravozo.sable.inactive"));
            return 0;
        }
        StructureBlock nearest = nearest(player);
        if (nearest == null) {
            source.sendFailure(Component.translatable("commands.dravozo.sable.none", (int) REACH));
            return 0;
        }
        PhysicsStructure s = nearest.structure();
        // A short label for the reports: the first eight characters of the id's string form.
        String name = s.id().toString().substring(0, 8);
        switch (what) {
            case "impulse" -> {
                // Impulse magnitude is 4 times the mass, with mass floored at 1: a mass of 250
                // gives 1000, and a mass of 0.2 gives 4.
                double j = Math.max(1.0, s.mass()) * 4.0;
                // Scales the vertical part of the look direction to 0.3 before renormalizing,
                // which tilts the push toward the horizontal.
                Vec3 dir = player.getLookAngle().multiply(1, 0.3, 1).normalize();
                double got = StructureForces.apply(s, nearest.worldCenter(), dir.scale(j));
                StructureForces.impactFx(
                        player.serverLevel(), s, nearest.localPos(), nearest.worldCenter(), dir, got);
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.impulse",
                        name, String.format("%.0f", got), String.format("%.1f", s.mass())), true);
            }
            case "damage" -> {
                // One budget is shared by every queueBreak call in the loop, so the whole batch
                // draws from the same limits.
                CastBudget budget = new CastBudget(12, 6);
                int queued = 0;
                // Takes blocks within 1.8 of the nearest block's center, only from the same
                // structure and at most 12.
                for (var b : PhysicsWorld.blocksIn(player.level(),
                        ImpactShape.sphere(nearest.worldCenter(), 1.8), x -> x.id().equals(s.id()), 12)) {
                    if (BlockImpactService.queueBreak(player.serverLevel(), player, s, b.localPos(),
                            player.getLookAngle().scale(0.3).add(0, 0.25, 0), true, budget)) queued++;
                }
                BlockImpactService.decal(player.serverLevel(), s, nearest.localPos(),
                        s.dirToLocal(new Vec3(0, 1, 0)), BlockImpactService.Decal.CRACK, 2.0F);
                // Copied into an effectively final local so the message lambda can capture it.
                int n = queued;
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.damage",
                        n, name), true);
            }
            case "jump" -> {
                // Reaction of a jump: the structure under the player (or the nearest one) is
                // pushed opposite to the leap.
                PhysicsStructure under = PhysicsWorld.structureUnder(player);
                // Standing on a structure makes the contact point the player's feet; otherwise it
                // is the nearest block's center.
                Vec3 at = under != null ? player.position() : nearest.worldCenter();
                PhysicsStructure target = under != null ? under : s;
                // Horizontal look scaled by 0.35 plus 1.4 upward, which stands in for the leap's
                // velocity change.
                var dv = player.getLookAngle().multiply(0.35, 0, 0.35).add(0, 1.4, 0);
                // NaN marks an omitted kg, which switches to the player's own body mass.
                double kg = arg(ctx, "kg", Double.NaN);
                double mass = Double.isNaN(kg)
                        ? StructureForces.bodyMass(player)
                        : StructureForces.massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
                // Negated so the structure is pushed down and away from the leap. With mass 1,
                // multiplier 1 and a look along +x, dv = (0.35, 1.4, 0) gives j = (-7, -28, 0).
                var j = dv.scale(-20.0 * mass * PhysicsConfig.REACTION_MULTIPLIER.get());
                double got = StructureForces.apply(target, at, j);
                StructureForces.impactFx(
                        player.serverLevel(), target,
                        BlockPos.containing(target.toLocal(at.add(0, -0.3, 0))), at, j, got);
                String where = String.format("%.1f %.1f %.1f", at.x, at.y, at.z);
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.jump",
                        target.id().toString().substring(0, 8), where), true);
            }
            case "load" -> {
                // Dead weight parked on whatever you're standing on (or the nearest structure),
                // every tick for a while.
                PhysicsStructure under = PhysicsWorld.structureUnder(player);
                PhysicsStructure target = under != null ? under : s;
                // On a structure, the anchor is the player's position at command time; otherwise
                // it is half a block above the nearest block's center.
                Vec3 at = under != null ? player.position() : nearest.worldCenter().add(0, 0.5, 0);
                double kg = arg(ctx, "kg", 70.0);
                // Converts seconds to ticks at 20 per second, rounded, with a minimum of 1: 3.0
                // gives 60 and 0.05 gives 1.
                int ticks = (int) Math.max(1, Math.round(arg(ctx, "seconds", 3.0) * 20));
                double mass = StructureForces.massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
                // A one-element array so the per-tick lambda can accumulate into it.
                double[] total = {0.0};
                // The task stops early if the structure becomes invalid. Otherwise it runs until
                // age + 1 reaches ticks. When standing on a structure, the load point follows the
                // player each tick.
                ServerScheduler.schedule(player.serverLevel(), 0, age -> {
                    if (!target.isValid()) return true;
                    var point = under != null ? player.position() : at;
                    total[0] += StructureForces.load(target, point, mass);
                    return age + 1 >= ticks;
                });
                // The report is sent immediately, before the scheduled ticks run.
                String where = String.format("%.1f %.1f %.1f", at.x, at.y, at.z);
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.load",
                        target.id().toString().substring(0, 8),
                        String.format("%.0f", kg), String.format("%.1f", mass),
                        ticks / 20.0, where, String.format("%.1f", target.mass())), true);
            }
            case "slam" -> {
                double kg = arg(ctx, "kg", 70.0);
                double speed = arg(ctx, "speed", 1.0);
                // Direction from the eye to the nearest block's center, falling back to straight
                // down when the two coincide.
                Vec3 dir = nearest.worldCenter().subtract(player.getEyePosition());
                dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : dir.normalize();
                // Kinetic energy, with speed given in blocks per tick.
                double energy = 0.5 * kg * (speed * 20.0) * (speed * 20.0);
                double mass = StructureForces.massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
                // The contact point sits half a block back from the center, toward the player.
                var contact = nearest.worldCenter().subtract(dir.scale(0.5));
                double got = StructureForces.apply(s, contact,
                        dir.scale(mass * speed * 20.0 * PhysicsConfig.REACTION_MULTIPLIER.get()));
                StructureForces.impactFx(player.serverLevel(), s, nearest.localPos(), contact, dir, got);
                // Energy divided by 300000, truncated and capped at 12. kg 1000 at speed 2 gives
                // 800000 / 300000 = 2.67, so 2 blocks; kg 70 at speed 1 gives 0.
                int blocks = (int) Math.min(12, energy / 120_000.0 / 2.5);
                // The block count also limits the search and the sphere, so a count of 0 breaks
                // nothing.
                CastBudget budget = new CastBudget(blocks, Math.min(blocks, 6));
                int queued = 0;
                for (var b : PhysicsWorld.blocksIn(player.level(),
                        ImpactShape.sphere(nearest.worldCenter(), 0.6 + blocks * 0.25),
                        x -> x.id().equals(s.id()), blocks)) {
                    if (BlockImpactService.queueBreak(player.serverLevel(), player, s, b.localPos(),
                            dir.scale(0.4), true, budget)) queued++;
                }
                int n = queued;
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.slam",
                        name, String.format("%.0f", kg), String.format("%.2f", speed),
                        String.format("%.0f", energy / 1000.0), String.format("%.0f", got), n), true);
            }
            case "blast" -> {
                // The detonation point sits just off the nearest block, on the side facing the player.
                if (blast == null) {
                    source.sendFailure(Component.translatable("commands.dravozo.sable.no_blast"));
                    return 0;
                }
                // Defaults to 4.0 when omitted; the argument range is 0.5 to 16.
                double power = arg(ctx, "power", 4.0);
                var toPlayer = player.getEyePosition().subtract(nearest.worldCenter());
                // Moves 0.9 from the block center toward the eye, or straight up if the eye sits
                // at the center.
                var at = nearest.worldCenter().add(toPlayer.lengthSqr() > 1e-6
                        ? toPlayer.normalize().scale(0.9) : new net.minecraft.world.phys.Vec3(0, 0.9, 0));
                int touched = blast.detonate(player, at, power);
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.blast",
                        name, String.format("%.1f", power), touched), true);
            }
            default -> {
                // Strips the six-character "fruit:" prefix. "info", or a name with no test, leaves
                // fruitTest null and falls through to the info report.
                StructureTest fruitTest = what.startsWith("fruit:") ? TESTS.get(what.substring(6)) : null;
                if (fruitTest != null) {
                    Component report = fruitTest.run(player, s, nearest);
                    source.sendSuccess(() -> report, true);
                    return 1;
                }
                var v = s.velocityAt(nearest.worldCenter());
                double dist = player.position().distanceTo(nearest.worldCenter());
                // Unlike the other modes, info is sent with broadcast false, so only the caller
                // sees it.
                source.sendSuccess(() -> Component.translatable("commands.dravozo.sable.info",
                        name, String.format("%.1f", s.mass()), String.format("%.2f", v.length()),
                        String.format("%.1f", dist)), false);
            }
        }
        return 1;
    }

    /** The structure block nearest the player's eye within {@link #REACH}. */
    @Nullable
    private static StructureBlock nearest(ServerPlayer player) {
        // Scans each structure found in the REACH cube, collects its blocks in the REACH sphere
        // (at most 4096 per structure) and keeps the smallest squared distance, which avoids a
        // square root. On ties, the strict comparison keeps the block found first.
        Vec3 eye = player.getEyePosition();
        StructureBlock best = null;
        double bestD = Double.MAX_VALUE;
        for (var s : PhysicsWorld.bridge().structuresIn(player.level(),
                new net.minecraft.world.phys.AABB(eye, eye).inflate(REACH))) {
            List<StructureBlock> blocks = PhysicsWorld.blocksIn(player.level(),
                    ImpactShape.sphere(eye, REACH), x -> x.id().equals(s.id()), 4096);
            for (var b : blocks) {
                double d = b.worldCenter().distanceToSqr(eye);
                if (d < bestD) {
                    bestD = d;
                    best = b;
                }
            }
        }
        return best;
    }

    /**
     * Runs a fruit's structure-physics test on the block nearest the player and returns a
     * result report. Implemented per fruit behind the {@code sable test <fruit>} command.
     */
    public interface StructureTest {
        Component run(ServerPlayer player, PhysicsStructure structure, StructureBlock nearest);
    }

    /** Detonates a test explosion of {@code power} at {@code center}; returns a count for the report. */
    public interface BlastTest {
        /**
         * The returned count appears in the report as the number of things the blast touched.
         */
        int detonate(ServerPlayer source, net.minecraft.world.phys.Vec3 center, double power);
    }

    /**
     * Only static members, so instances are not created.
     */
    private PhysicsCommand() {
    }
}
