package com.dravozo.core.npc;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation state derived from synced server data, shared by every {@link FactionFighter}. It is
 * updated on the client from synced fields, so no animation traffic is needed.
 */
public final class AnimData {
    /**
     * Three-tick ring buffer of horizontal speed. speed is its mean, so it lags a change by up to
     * three ticks and starts low after spawn while the slots are still zero.
     */
    private final float[] window = new float[3];
    private int slot;

    public float speed;
    public float distance;
    public float prevDistance;

    public Locomotion.Gait gait = Locomotion.Gait.IDLE;
    public Locomotion.Gait previousGait = Locomotion.Gait.IDLE;
    /**
     * Ages of -100 mean the event has not happened yet, so "age - gaitAge" reads as long ago.
     */
    public int gaitAge = -100;

    /** Walk/run animation playback speed, matched to the measured speed for the current gait. */
    public float rate = 1f;
    /** Velocity projected on the body axes, normalised by the horizontal speed. */
    public float forward = 1f;
    public float side;

    public int airTicks;
    public int landAge = -100;

    public int actionId = -1;
    public int actionAge = -100;
    private int actionSeq = Integer.MIN_VALUE;

    public boolean armed;
    public int armedAge = -100;

    public int hurtAge = -100;
    public boolean hurtFromBehind;

    public float yawRate;
    public float aim, prevAim;
    public float swing, prevSwing, roll, prevRoll;
    private float swingVel, rollVel;

    private int lastHurtTime;
    private float lastYaw;
    private boolean primed;

    public void update(FactionFighter e, Locomotion.Speeds speeds) {
        int age = e.tickCount;
        Vec3 vel = e.getGroundSpeedRelativeToSupport();
        float horizontal = (float) vel.horizontalDistance();
        window[slot] = horizontal;
        slot = (slot + 1) % window.length;
        speed = (window[0] + window[1] + window[2]) / 3f;
        prevDistance = distance;
        // horizontal is in blocks per second and this runs once per tick, so 4 b/s adds 0.2 blocks
        // per tick.
        distance += horizontal / 20f;

        float rad = e.yBodyRot * Mth.DEG_TO_RAD;
        // Below 0.2 b/s the direction is noise, so forward and side keep their last values.
        if (horizontal > 0.2f) {
            forward = (float) ((vel.x * -Mth.sin(rad) + vel.z * Mth.cos(rad)) / horizontal);
            side = (float) ((vel.x * Mth.cos(rad) + vel.z * Mth.sin(rad)) / horizontal);
        }

        // Gait: the age is stamped only on a real change of gait.
        Locomotion.State st = Locomotion.state(speed, gait, speeds);
        if (st.gait() != gait) {
            previousGait = gait;
            gait = st.gait();
            gaitAge = age;
        }
        rate = st.rate();

        if (e.onGround() || e.isInWater() || e.isPassenger()) {
            if (airTicks > 6) {
                // Only falls longer than 6 ticks count as a landing.
                landAge = age;
            }
            airTicks = 0;
        } else {
            airTicks++;
        }

        int seq = e.actionSeq();
        if (seq != actionSeq) {
            // primed is false on the first update, so an action already synced at spawn sets no
            // actionAge and does not replay. Later changes are stamped.
            if (primed) {
                actionId = e.syncedAction();
                actionAge = age;
            }
            actionSeq = seq;
        }

        boolean nowArmed = e.hasFlag(FactionFighter.FLAG_ARMED);
        if (nowArmed != armed) {
            armed = nowArmed;
            // A stance already present at spawn gets age -100, so it shows no arming transition.
            armedAge = primed ? age : -100;
        }

        if (e.hurtTime > lastHurtTime) {
            hurtAge = age;
            // True when the cosine of (hurt direction - 90°) is negative. For example, 270° gives
            // cos 180° = -1.
            hurtFromBehind = Mth.cos((e.getHurtDir() - 90f) * Mth.DEG_TO_RAD) < 0f;
        }
        lastHurtTime = e.hurtTime;

        prevAim = aim;
        // Moves 0.25 per tick, so a full 0↔1 blend takes 4 ticks.
        aim = Mth.approach(aim, e.hasFlag(FactionFighter.FLAG_AIMING) ? 1f : 0f, 0.25f);

        // wrapDegrees keeps the delta in [-180, 180), so turning from 359° to 1° gives 2, not
        // -358. The first tick reports 0 because lastYaw is unset.
        yawRate = primed ? Mth.wrapDegrees(e.yBodyRot - lastYaw) : 0f;
        lastYaw = e.yBodyRot;

        // Damped springs toward the swing and roll targets: swing grows with speed and drops
        // while airborne, roll follows the body's turn rate.
        float swingTarget = Math.min(35f, speed * 6f) + (airTicks > 2 ? -15f : 0f);
        float rollTarget = Mth.clamp(-yawRate * 1.5f, -25f, 25f);
        prevSwing = swing;
        prevRoll = roll;
        // Each tick adds a quarter of the gap to the velocity, then keeps 72% of it. Raising 0.72
        // makes the spring overshoot more.
        swingVel = (swingVel + (swingTarget - swing) * 0.25f) * 0.72f;
        rollVel = (rollVel + (rollTarget - roll) * 0.25f) * 0.72f;
        swing += swingVel;
        roll += rollVel;

        primed = true;
    }

    /** Ticks since the last synced action started, partial-tick precise; very large when none has played. */
    public float actionTime(int age, float partialTick) {
        return actionAge < 0 ? 10_000f : (age - actionAge) + partialTick;
    }
}
