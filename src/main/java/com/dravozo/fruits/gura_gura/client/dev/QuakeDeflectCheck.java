package com.dravozo.fruits.gura_gura.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Quake against sand: a fake Suna Suna user, given full mastery, stands six blocks ahead of the Gura
 * trainee and throws Sables Pesado and then Desert la Spada, and the trainee answers each with
 * kaishin. Every tick around the meeting is captured as a still.
 */
public final class QuakeDeflectCheck extends CaptureStage {

    /**
     * A name-based UUID gives the same profile on every call, so each suna() call refers to the
     * same sand user.
     */
    private static final UUID SUNA = UUID.nameUUIDFromBytes("quake_deflect_suna".getBytes());

    public QuakeDeflectCheck() {
        super("vfx_qd_");
    }

    @Override
    protected ResourceLocation fruit() {
        return GuraGura.ID;
    }

    @Override
    protected void setup(ServerPlayer gura) {
        DFAttachments.data(gura).setMastery(10);
        command(gura, "time set 6000");
    }

    /** The sand user. He keeps his fruit, so the grant is made only when it is absent; his mastery,
     *  cooldowns and energy are reset each call, and he is placed six blocks ahead of the trainee. */
    private static FakePlayer suna(ServerPlayer gura) {
        FakePlayer f = FakePlayerFactory.get(gura.serverLevel(), new GameProfile(SUNA, "sand_thrower"));
        // Removing the power at the end means the next run grants it again here.
        if (!SunaSuna.ID.equals(DFAttachments.data(f).fruitId())) {
            FruitRules.grantPower(f, SunaSuna.fruit(), false);
        }
        PlayerFruitData data = DFAttachments.data(f);
        Mastery.setLevel(f, data, 10, false);
        data.clearCooldowns();
        data.setEnergy(Mastery.maxEnergy(data));
        // He stands six blocks toward -z with yaw 0, facing +z toward the trainee.
        f.moveTo(gura.getX(), gura.getY(), gura.getZ() - 6.0, 0.0F, 0.0F);
        f.setYHeadRot(0.0F);
        return f;
    }

    @Override
    protected void onReset(ServerPlayer gura) {
        PlayerFruitData data = DFAttachments.data(gura);
        data.clearCooldowns();
        data.setEnergy(Mastery.maxEnergy(data));
    }

    @Override
    protected int takes(AutoTest s, int t) {
        Consumer<ServerPlayer> off = p -> dummyTo(s, p, -40.0);
        t += 30;

        // Sables Pesado: charged, released at tick 12, answered with kaishin one tick later.
        t = take(s, t, 8, off, 0,
                p -> { FakePlayer f = suna(p); AbilityManager.press(f, SunaAbilities.SABLES_PESADO); },
                rig(8.0, 110.0F, 8.0F, 0.4), 40,
                c -> {
                    s.add(c + 12, mc -> s.server(mc, p ->
                            AbilityManager.release(suna(p), SunaAbilities.SABLES_PESADO)));
                    s.add(c + 13, mc -> s.server(mc, p -> castAbility(p, "dravozo:gura_gura/kaishin", 1)));
                    // Stills cover ticks 12 to 30 inclusive, 19 frames starting at the release.
                    for (int k = 12; k <= 30; k++) {
                        int kk = k;
                        s.add(c + k, mc -> s.shot(mc, String.format("vfx_qd_ball_%02d", kk)));
                    }
                });

        // Desert la Spada: answered with kaishin seven ticks in.
        t = take(s, t, 8, off, 0,
                p -> AbilityManager.press(suna(p), SunaAbilities.DESERT_LA_SPADA),
                rig(8.0, 110.0F, 8.0F, 0.4), 50,
                c -> {
                    s.add(c + 7, mc -> s.server(mc, p -> castAbility(p, "dravozo:gura_gura/kaishin", 1)));
                    // Stills cover ticks 4 to 24 inclusive, 21 frames around the kaishin at tick
                    // 7.
                    for (int k = 4; k <= 24; k++) {
                        int kk = k;
                        s.add(c + k, mc -> s.shot(mc, String.format("vfx_qd_blades_%02d", kk)));
                    }
                });

        // suna(p) grants the fruit again if it is absent, so removal always has something to
        // remove.
        s.add(t, mc -> s.server(mc, p -> FruitRules.removePower(suna(p))));
        return t + 2;
    }
}
