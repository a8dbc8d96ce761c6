package com.dravozo.fruits.bomu_bomu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.BomuTriggers;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Charged detonation that the user survives: the body vanishes in its own blast and reforms where it stood. The blast radius is the skill's range (capped by maxRadius), and that range grows with mastery. Letting go below the first tier fizzles out. The user is briefly invulnerable right after the blast. */
public class SelfDestructAbility extends Ability {
    /**
     * Id of the modifiers that pin a vanished body. `modifier` removes by this id before it adds,
     * so pinning twice never stacks two modifiers.
     */
    private static final ResourceLocation PIN = BomuBomu.id("vanished");

    /** What each tier costs and how long it holds the user out, as a share of the bought stats. */
    private static final float[] TIER_COST     = {0.25F, 0.55F, 1.0F};
    private static final float[] TIER_COOLDOWN = {0.15F, 0.45F, 1.0F};

    /**
     * An entry here means the player is vanished. Only `reform` and `clear` remove it, so
     * `vanished` and `invulnerable` both depend on it.
     */
    private static final Map<UUID, Vanish> VANISHED = new HashMap<>();
    /** The tier each charging player has displayed, so the upgrade cue fires once per tier instead of every tick. */
    private static final Map<UUID, Integer> TIER_REACHED = new HashMap<>();

    public SelfDestructAbility() {
        super(BomuBomu.id("self_destruct"), CastType.CHARGED, AbilityStats.builder()
                .energy(130).cooldown(1200).mastery(6)
                .damage(30).range(8)
                .knockback(2.6)
                .blockDamage(true)
                .extra("chargeSeconds", 2.5, 0.5, 10.0, "Seconds of charging to the full tier.")
                .extra("tier1", 0.10, 0.0, 1.0, "Charge fraction of tier 1 (a small body pulse); let go earlier and it fizzles.")
                .extra("tier2", 0.50, 0.0, 1.0, "Charge fraction of tier 2 (a medium blast).")
                .extra("maxRadius", 12.0, 2.0, 32.0, "Cap of the full tier's blast radius (blocks); the radius is the range, which grows with mastery.")
                .extra("vanishSeconds", 1.5, 0.2, 10.0, "Seconds the body is gone in its own blast before it reforms.")
                .extra("invulnerableSeconds", 0.6, 0.0, 5.0, "Seconds of invulnerability right after the blast.")
                .extra("fireChance", 0.06, 0.0, 1.0, "Chance of each candidate block round a full blast catching fire.")
                .extra("maxPlayerDamage", 40.0, 0.0, 400.0, "Most damage the blast deals to a player (PvP cap).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(2.0)
                .blockDamage(1.0)
                .manual()
                .build();
    }

    @Override
    public int maxChargeTicks() {
        // The charge time in ticks. The default of 2.5 s gives 50 ticks. It is at least 1, so the
        // charge fraction never divides by zero.
        return Math.max(1, (int) Math.round(config().extra("chargeSeconds") * 20.0));
    }

    /** 0 = fizzled, 1 = small, 2 = medium, 3 = full. */
    public int tier(float charge) {
        // A charge of 0.999 or more counts as full, so float rounding of ticks / max cannot keep a
        // full charge out of tier 3. Tier 2 is tested before tier 1, so if tier1 is set above
        // tier2, charges between them still count as tier 2.
        if (charge >= 0.999F) return 3;
        if (charge >= config().extra("tier2")) return 2;
        return charge >= config().extra("tier1") ? 1 : 0;
    }

    @Override
    public float energyCost(float charge) {
        int tier = tier(charge);
        // With the default 130 energy, the tiers cost 32.5, 71.5 and 130. A fizzle costs nothing.
        return tier == 0 ? 0 : config().energyCost() * TIER_COST[tier - 1];
    }

    @Override
    public int cooldownTicks(float charge) {
        int tier = tier(charge);
        // With the default 1200 ticks, the cooldowns are 180, 540 and 1200. A fizzle starts no
        // cooldown.
        return tier == 0 ? 0 : Math.round(config().cooldownTicks() * TIER_COOLDOWN[tier - 1]);
    }

    @Override
    public float masteryXp(float charge) {
        // A fizzled charge teaches nothing.
        return tier(charge) == 0 ? 0.0F : super.masteryXp(charge);
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        // Seeded with 0 so the first tick already has a previous value. A charge that starts
        // inside tier 1 (tier1 = 0) still gets its cue.
        TIER_REACHED.put(ctx.player().getUUID(), 0);
        ServerFx.animate(ctx.player(), ctx.animation(BomuBomu.id("self_destruct_charge")));
    }

    @Override
    public void onChargeTick(AbilityContext ctx, int ticks) {
        // Holding past the full charge clamps to 1, so it stays tier 3.
        int tier = tier(Math.min(1.0F, ticks / (float) maxChargeTicks()));
        Integer before = TIER_REACHED.put(ctx.player().getUUID(), tier);
        // The cue fires on the upgrade itself instead of every tick of the charge.
        if (before != null && tier > before) {
            ServerFx.send(ctx.player(), BomuFx.SELF_DESTRUCT_TIER, ctx.player().position(),
                    Vec3.ZERO, tier, 0L, tier);
        }
    }

    @Override
    public void onChargeCancel(ServerPlayer player) {
        TIER_REACHED.remove(player.getUUID());
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // Cleared before the tier check, so a fizzle also drops the entry.
        TIER_REACHED.remove(player.getUUID());
        int tier = tier(ctx.charge());

        // A fizzle only stops the charge animation. There is no blast, no vanish and no pin.
        if (tier == 0) {
            ServerFx.stopAnimation(player);
            return;
        }

        // The blast centres on the middle of the body, not the feet.
        Vec3 at = player.position().add(0, player.getBbHeight() * 0.5, 0);
        BombExplosionService.Result result = BombExplosionService.detonate(
                player.serverLevel(), at, spec(ctx, tier), player);
        // Only a blast that actually broke blocks counts for the trigger.
        if (!result.cancelled() && result.blocks() + result.structureBlocks() > 0)
            BomuTriggers.SELF_DESTRUCTION.get().trigger(player);

        long now = player.level().getGameTime();
        // Both windows count from the same tick. The defaults give 30 ticks of vanish and 12 of
        // invulnerability. Invulnerability also ends at reform, because the entry is gone, so an
        // invulnerableSeconds longer than vanishSeconds has no extra effect.
        int vanish = (int) Math.round(ctx.extra("vanishSeconds") * 20.0);
        // The feet position is stored. `tick` holds the body here, not at the blast centre.
        VANISHED.put(player.getUUID(), new Vanish(now + vanish,
                now + Math.round(ctx.extra("invulnerableSeconds") * 20.0), player.position()));
        pin(player, true);
        FormFlags.set(player, BomuBomu.VANISHED, true);

        ServerFx.send(player, BomuFx.SELF_DESTRUCT_VANISH, at, Vec3.ZERO, tier, ctx.seed(), vanish);
        ServerFx.animate(player, ctx.animation(BomuBomu.id("self_destruct_blast")));
    }

    /** The blast a tier throws. */
    public static ExplosionSpec spec(AbilityContext ctx, int tier) {
        // The full radius is the smaller of range and maxRadius; the default range of 8 gives 8.
        // Smaller tiers take 2.5 and 5 but never exceed the full radius.
        float full = (float) Math.min(ctx.range(), ctx.extra("maxRadius"));
        float radius = switch (tier) {
            case 1 -> Math.min(2.5F, full);
            case 2 -> Math.min(5.0F, full);
            default -> full;
        };
        // Damage and knockback shares. With the default 30 damage, the tiers deal 9, 18 and 30.
        float share = tier == 1 ? 0.30F : tier == 2 ? 0.60F : 1.0F;
        ExplosionProfile profile = tier == 1 ? ExplosionProfile.SMALL
                : tier == 2 ? ExplosionProfile.MEDIUM
                : radius >= 10 ? ExplosionProfile.MASSIVE : ExplosionProfile.LARGE;
        return new ExplosionSpec(radius, radius, tier == 1 ? 0.5F : 1.0F,
                ctx.damage() * share, ctx.knockback() * share,
                tier == 3 ? (float) ctx.extra("fireChance") : 0.0F,
                profile, BomuAbilities.SELF_DESTRUCT.id());
    }

    public static boolean vanished(ServerPlayer player) {
        return VANISHED.containsKey(player.getUUID());
    }

    /** True while the player is still inside the invulnerability window after the blast. */
    public static boolean invulnerable(ServerPlayer player) {
        Vanish vanish = VANISHED.get(player.getUUID());
        // The window ends on the tick equal to `invulnerableUntil`.
        return vanish != null && player.level().getGameTime() < vanish.invulnerableUntil();
    }

    /** Called each tick: holds a vanished player still, then brings them back. */
    public static void tick(ServerPlayer player) {
        Vanish vanish = VANISHED.get(player.getUUID());
        if (vanish == null) return;
        // A player who dies while vanished is reformed at once, so the entry and pin never outlive
        // the body.
        if (player.level().getGameTime() >= vanish.reformAt() || !player.isAlive()) {
            reform(player);
            return;
        }
        // The body stays exactly where it vanished: nothing can drift it, and the player
        // cannot walk out of it either.
        if (player.position().distanceToSqr(vanish.at()) > 0.04)
            player.teleportTo(vanish.at().x, vanish.at().y, vanish.at().z);
    }

    /** Ends the vanish and brings the user back. */
    public static void reform(ServerPlayer player) {
        // Returns early when the player is not vanished, so calling it again, or from `forget`,
        // does nothing extra.
        if (VANISHED.remove(player.getUUID()) == null) return;
        pin(player, false);
        FormFlags.set(player, BomuBomu.VANISHED, false);
        // A dead body gets its pin and flag cleared but no reform effect.
        if (player.isAlive()) {
            ServerFx.send(player, BomuFx.SELF_DESTRUCT_REFORM,
                    player.position().add(0, player.getBbHeight() * 0.5, 0),
                    Vec3.ZERO, 1.0F, player.getRandom().nextLong(), 0);
            ServerFx.animate(player, BomuBomu.id("self_destruct_reform"));
        }
    }

    private static void pin(ServerPlayer player, boolean on) {
        modifier(player, Attributes.MOVEMENT_SPEED, on);
        modifier(player, Attributes.JUMP_STRENGTH, on);
        modifier(player, Attributes.GRAVITY, on);
        if (on) {
            player.setDeltaMovement(Vec3.ZERO);
            // Zeroing the motion on the server alone leaves the client moving. The packet stops it
            // on the client too.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, boolean on) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(PIN);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 0. Transient, so it is never
        // saved with the player.
        if (on) instance.addTransientModifier(new AttributeModifier(PIN, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Drops everything held for the player, reforming them if they were vanished. */
    public static void forget(ServerPlayer player) {
        reform(player);
        TIER_REACHED.remove(player.getUUID());
    }

    /**
     * Empties both maps for everyone without calling `reform`.
     */
    public static void clear() {
        VANISHED.clear();
        TIER_REACHED.clear();
    }

    /** Game time the body reforms at, game time the invulnerability ends, and where the body vanished. */
    private record Vanish(long reformAt, long invulnerableUntil, Vec3 at) {}
}
