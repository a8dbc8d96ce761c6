/*
 * Tests how a dragon-form player appears to someone else. It adds a mock second player on the
 * integrated server, grants it Seiryu at mastery 10 and requests its dragon form. A server task
 * then flies it round a circle each tick while the local player watches from a fixed spot.
 * Client-side steps log, for each tick, the client dragon body's neck against the client's copy of
 * the rider and against the server rider, and take periodic screenshots. The rider and the last
 * positions are static, shared between the server task and the client logging steps until cleanup
 * nulls rider.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * What does the dragon form look like to ANOTHER player?
 *
 * Flies a mock second player in dragon form around a circle and logs, every tick, how the
 * client-side dragon body lines up with the client's copy of that player and with the
 * server's position of it.
 */
public final class DragonSyncCheck extends CaptureStage {
    /**
     * With SPEED 2.7 the angle grows by 2.7 / 34 ≈ 0.079 rad per tick, so one lap takes about 79
     * ticks.
     */
    private static final double RADIUS = 34;
    private static final double SPEED = 2.7;       // blocks/tick
    /**
     * Null before the setup step runs and after cleanup; log and the server task both check it.
     */
    @Nullable private static ServerPlayer rider;
    /**
     * Previous-tick horizontal positions of the body neck and the remote player. The first logged
     * tick compares against whatever values these hold, zero or those from an earlier run.
     */
    private static double lastBodyX, lastBodyZ, lastHeadX, lastHeadZ;

    public DragonSyncCheck() { super("vfx_dsync_"); }
    @Override protected ResourceLocation fruit() { return UoUoSeiryu.ID; }
    @Override protected void setup(ServerPlayer p) { command(p, "time set 6000"); }

    /** A second player the way the network layer meets one, without a real client. */
    private static ServerPlayer mockPlayer(ServerLevel level) {
        // The UUID comes from the fixed name bytes, so the mock player has the same identity on
        // every run.
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(
                        "dragon_rider".getBytes()), "dragon_rider"), false);
        var sp = new ServerPlayer(level.getServer(), level, cookie.gameProfile(),
                ClientInformation.createDefault());
        var conn = new Connection(PacketFlow.SERVERBOUND);
        // Attaches the connection to an in-memory Netty channel, so it has a channel without any
        // socket.
        new EmbeddedChannel(conn);
        NetworkRegistry.configureMockConnection(conn);
        // Joining through the player list makes the server treat and broadcast it like any
        // logged-in player, so the local client receives it as a remote player.
        level.getServer().getPlayerList().placeNewPlayer(conn, sp, cookie);
        return sp;
    }

    /**
     * Linear search of the shells DragonRenderer tracks; it compares by identity, which holds
     * because owner is the client-level player object. Returns null until the shell has been
     * tracked.
     */
    @Nullable private static SeiryuDragonEntity shellOf(Player owner) {
        for (var s : DragonRenderer.shells()) if (s.owner() == owner) return s;
        return null;
    }

    /**
     * n is the tick offset used only as a label in the log lines.
     */
    private static void log(Minecraft mc, int n) {
        var lvl = mc.level;
        if (lvl == null || rider == null) return;
        var other = lvl.getPlayerByUUID(rider.getUUID());
        var shell = other == null ? null : shellOf(other);
        SerpentBody body = shell == null ? null : shell.body();
        // Logs which of remote player, shell and body is missing, which is expected on early ticks
        // before the shell has been tracked.
        if (other == null || body == null) {
            DravoZo.LOGGER.info("[dsync] t{} remote {} shell {} body {}",
                    n, other != null, shell != null, body != null);
            return;
        }
        // The neck point of the client-side body.
        double[] rig = new double[3];
        // Writes the neck point at partial tick 1.0 into rig as x, y, z; only x and z are used, so
        // every distance below is horizontal.
        body.point(body.neck, 1.0f, rig);
        double gap = Math.sqrt((rig[0]-other.getX())*(rig[0]-other.getX())
                + (rig[2]-other.getZ())*(rig[2]-other.getZ()));
        double bodyMove = Math.sqrt((rig[0]-lastBodyX)*(rig[0]-lastBodyX)
                + (rig[2]-lastBodyZ)*(rig[2]-lastBodyZ));
        double movement = Math.sqrt((other.getX()-lastHeadX)*(other.getX()-lastHeadX)
                + (other.getZ()-lastHeadZ)*(other.getZ()-lastHeadZ));
        // Updated only after both movement values use the old positions; moving this earlier would
        // make every movement read zero.
        lastBodyX = rig[0]; lastBodyZ = rig[2];
        lastHeadX = other.getX(); lastHeadZ = other.getZ();
        // How far the client's copy of the rider is from the server's.
        double behind = Math.sqrt((other.getX()-rider.getX())*(other.getX()-rider.getX())
                + (other.getZ()-rider.getZ())*(other.getZ()-rider.getZ()));
        DravoZo.LOGGER.info("[dsync] t{} head moved {} body moved {} gap {} head behind server {}",
                n, String.format("%.2f", movement), String.format("%.2f", bodyMove),
                String.format("%.2f", gap), String.format("%.2f", behind));
    }

    /**
     * Work starts 40 ticks after t, and the returned at + 320 leaves room for the cleanup step at
     * at + 310.
     */
    @Override protected int takes(AutoTest s, int t) {
        int at = t + 40;
        s.add(at, mc -> s.server(mc, p -> {
            var level = p.serverLevel();
            // The circle is centred 22 blocks above the origin at z = -40; starting at cx + RADIUS
            // is angle 0, where t0 begins.
            double cx = 0.5, cy = s.origin().getY() + 22, cz = -40;
            rider = mockPlayer(level);
            rider.moveTo(cx + RADIUS, cy, cz, 0, 0);
            // Grant the fruit and mastery before requesting the dragon form.
            FruitRules.grantPower(rider, UoUoSeiryu.fruit(), false);
            PlayerFruitData data = DFAttachments.data(rider);
            Mastery.setLevel(rider, data, 10, false);
            DravoZo.LOGGER.info("[dsync] dragon form: {}",
                    FormManager.request(
                            rider, "dragon", FormManager.Reason.COMMAND));
            // Fly it around the circle, rising and falling, for 400 ticks.
            double[] t0 = {0};
            // The task ends when it returns true: once the rider is gone or removed, or when age
            // passes 400.
            ServerScheduler.schedule(level, 1, age -> {
                if (rider == null || rider.isRemoved()) return true;
                t0[0] += SPEED / RADIUS;                         // SPEED blocks/tick along the circle
                // Height swings ±4 blocks at twice the orbit rate, so the rider rises and falls
                // twice per lap.
                double x = cx + Math.cos(t0[0]) * RADIUS, z = cz + Math.sin(t0[0]) * RADIUS;
                rider.moveTo(x, cy + Math.sin(t0[0]*2)*4, z,
                        Mth.wrapDegrees((float) Math.toDegrees(t0[0]) + 180), 0);
                // The velocity is the tangent (-sin, cos) scaled by SPEED, so it matches the 2.7
                // blocks per tick the position actually moves.
                rider.setDeltaMovement(-Math.sin(t0[0]) * SPEED, 0, Math.cos(t0[0]) * SPEED);
                FormFlags.set(rider, 2, true);
                rider.doTick();     // the mock player has no client, so tick it by hand
                // Every 40 ticks of age, the server side logs the form name and whether
                // DragonShells has a shell for the rider.
                if (age % 40 == 0) {
                    var rd = DFAttachments.data(rider);
                    DravoZo.LOGGER.info("[dsync] server age {} form {} shell {}",
                            age, rd.formName(),
                            DragonShells.get(rider) != null);
                }
                return age > 400;
            });
            // Place the observing player facing the circle.
            p.teleportTo(level, 0.5, s.origin().getY(), -2.5, 180, -15);
        }));
        // The capture rig is turned off and first person set, so shots show the observer's own
        // view.
        s.add(at + 2, mc -> { CaptureRig.off();
            mc.options.setCameraType(CameraType.FIRST_PERSON); });
        // Logs every tick from 20 to 300, 281 entries; n is copied because the lambda needs an
        // effectively final value.
        for (int k = 20; k <= 300; k++) {
            int n = k; s.add(at + k, mc -> log(mc, n));
        }
        // Screenshots every 20 ticks from 60 to 300, 13 images named vfx_dsync_060 to
        // vfx_dsync_300.
        for (int k = 60; k <= 300; k += 20) {
            int n = k; s.add(at + k, mc -> s.shot(mc, String.format("vfx_dsync_%03d", n)));
        }
        // The form is reverted before the rider leaves the player list, and then rider is set to
        // null, which also ends the server task on its next run.
        s.add(at + 310, mc -> s.server(mc, p -> {
            if (rider != null) {
                FormManager.revert(rider,
                        FormManager.Reason.COMMAND);
                p.getServer().getPlayerList().remove(rider);
                rider = null;
            }
        }));
        return at + 320;
    }
}
