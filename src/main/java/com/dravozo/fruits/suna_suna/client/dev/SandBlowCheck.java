/*
 * Records screenshots of blows landing on an intangible sand body. `setup` puts the player in
 * survival at normal difficulty with mastery 10. `takes` schedules one 200-tick take, then three
 * fake-player sword strikes, a zombie that is later killed, and an arrow. Each event has stills
 * timed a few ticks after it. Last, it turns the rig off and returns to first person.
 */
package com.dravozo.fruits.suna_suna.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Short, tight frames of blows against an intangible sand body: a fake
 * swordsman's strikes, a zombie, and an arrow.
 */
public final class SandBlowCheck extends CaptureStage {

    public SandBlowCheck() {
        // This prefix is also written out in `still`, so the two must stay in step.
        super("vfx_sbl_");
    }

    @Override
    protected ResourceLocation fruit() {
        return SunaSuna.ID;
    }

    @Override
    protected void setup(ServerPlayer p) {
        DFAttachments.data(p).setMastery(10);
        command(p, "time set 6000");
        command(p, "gamemode survival");
        command(p, "difficulty normal");
    }

    private static void still(AutoTest s, int tick, String name) {
        s.add(tick, mc -> s.shot(mc, "vfx_sbl_" + name));
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // One long take with the body made intangible; the stills below
        // are scheduled inside its 200 ticks.
        t += 40;
        t = take(s, t, 20, p -> {
            LogiaManager.setIntangible(p, true);
            dummyTo(s, p, -40.0);
        }, 10, p -> {}, rig(4.2, 140f, 8f, 0.4), 200, cc -> {});
        // This recovers the take's first tick from the tick `take` returned, using the 200 passed
        // as its length. Every event below is offset from it.
        int start = t - 200;

        // A fake swordsman strikes three times.
        for (int k = 0; k < 3; k++) {
            // Strikes land at start+5, +19 and +33. Each is followed by stills one and three ticks
            // later.
            int at = start + 5 + k * 14;
            s.add(at, mc -> s.server(mc, p -> {
                // The UUID is derived from a fixed string, so every strike uses the same profile.
                ServerPlayer fake = FakePlayerFactory.get(p.serverLevel(),
                        new GameProfile(UUID.nameUUIDFromBytes("sand_blows".getBytes()), "swordsman"));
                // The fake player stands 1.4 blocks toward −z with the given hand item, and
                // attacks the player directly.
                fake.moveTo(p.getX(), p.getY(), p.getZ() - 1.4, 0, 0);
                fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
                fake.resetAttackStrengthTicker();
                fake.attack(p);
                // Logs the intangible flag and the player's health after each strike, so the
                // stills can be matched with whether the blow hurt.
                DravoZo.LOGGER.info("[blow] swordsman struck: intangible {} health {}",
                        DFAttachments.data(p).logia().intangible(), p.getHealth());
            }));
            still(s, at + 1, "sword_" + k + "_a");
            still(s, at + 3, "sword_" + k + "_b");
        }

        // A zombie, for comparison against an unarmed attacker.
        s.add(start + 60, mc -> s.server(mc, p -> {
            Zombie z = EntityType.ZOMBIE.create(p.serverLevel());
            if (z != null) {
                z.moveTo(p.getX() + 1.2, p.getY(), p.getZ() - 0.4, 90, 0);
                z.setTarget(p);
                p.serverLevel().addFreshEntity(z);
            }
        }));
        for (int k = 0; k < 8; k++) {
            // Zombie stills run every 6 ticks from start+80 to start+122, all before the kill at
            // start+140.
            still(s, start + 80 + k * 6, "zombie_" + k);
        }
        s.add(start + 140, mc -> s.server(mc, p -> command(p, "kill @e[type=zombie]")));

        // An arrow fired at the body.
        s.add(start + 145, mc -> s.server(mc, p -> command(p,
                "summon arrow " + p.getX() + " " + (p.getY() + 1.3) + " " + (p.getZ() - 6)
                        + " {Motion:[0.0,0.0,1.5]}")));
        still(s, start + 148, "arrow_a");
        still(s, start + 150, "arrow_b");

        s.add(t, mc -> {
            CaptureRig.off();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        });

        // This is the same as t + 5, which leaves five ticks after the rig is switched off.
        return start + 200 + 5;
    }
}
