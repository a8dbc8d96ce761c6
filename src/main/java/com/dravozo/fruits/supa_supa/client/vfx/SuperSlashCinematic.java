package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.PhysicsWorldBridge;
import com.dravozo.fruits.supa_supa.slash.SlashPlane;
import com.dravozo.fruits.supa_supa.slash.SuperSlash;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client cinematic for the Super Slash: a frozen blade {@code height} blocks tall riding along a line.
 * It flies on its own velocity, can be handed over to a replicated glide ({@link #glide}) or driven
 * on to the server's endpoint ({@link #exit}), and fades out after {@link #end}. The blade is
 * banked with {@link SuperSlash#bladeUp}.
 */
public class SuperSlashCinematic extends Cinematic {
    // Ticks the blade takes to fade out after it ends.
    private static final int FADE = 10;
    /**
     * Ticks over which the glide roll eases from the hand-off bank to the bridge direction. It is
     * longer than SETTLE, so the blade moves into place before it finishes turning.
     */
    private static final int TURN = 8;
    private static final Vec3 UP = new Vec3( 0, 1, 0 );

    /**
     * FLY steps by velocity each tick, GLIDE reads its pose from the physics bridge, and EXIT
     * steps along dir until exitLeft runs out.
     */
    private enum Mode { FLY, GLIDE, EXIT }
    private Mode mode = Mode.FLY;
    private Vec3 base;
    private Vec3 prev;
    private Vec3 velocity;
    private Vec3 dir;
    /** Ticks over which the glide position blends from the hand-off point to the bridge pose. */
    private static final int SETTLE = 3;
    private Vec3 up = UP;
    private Vec3 prevUp = UP;
    private Vec3 flightUp = UP;
    private final Vec3 flat;
    private Vec3 side;
    private final int height;
    private final int lifetime;

    private final long seed;
    private final RandomSource random;

    public SuperSlashCinematic( @Nullable Entity user,Vec3 base,Vec3 velocity,int height,int lifetime,long seed ) {
        // With no user the anchor gets id -1.
        super( new VfxAnchor( user != null ? user.getId() : -1,base ),VfxParams.NONE );
        this.base = base;
        this.prev = base;
        this.velocity = velocity;
        // A zero velocity falls back to +Z so normalize never sees a zero vector.
        this.dir = velocity.lengthSqr() < 1.0e-8 ? new Vec3( 0,0,1 ) : velocity.normalize();
        Vec3 look = user != null ? user.getLookAngle() : dir;
        Vec3 f = new Vec3( look.x,0,look.z );
        // Looking straight up or down leaves no horizontal part, so this also falls back to +Z.
        this.flat = f.lengthSqr() < 1.0e-6 ? new Vec3( 0,0,1 ) : f.normalize();
        this.flightUp = SuperSlash.bladeUp( dir,flat );
        this.up = flightUp;
        this.prevUp = flightUp;
        this.side = dir.cross( flightUp ).normalize();
        this.height = height;
        this.lifetime = lifetime;
        this.seed = seed;
        this.random = RandomSource.create( seed );
    }

    /** The seed the particle randomness was created from. */
    public long seed() {
        return seed;
    }

    // -1 while in flight, then ticks since the end
    private int ended = -1;
    private boolean flashed;

    /** Track a replicated comet. The pose is re-read from the physics bridge every tick and frame. */
    public void glide( ClientLevel level,Vec3 localStart,Vec3 localVel,int ticks,Vec3 localSpan ) {
        // Once the fade has started, a late hand-off is ignored and cannot revive the blade.
        if ( ended >= 0 )
            return;
        this.glideLevel = level;
        this.glideStart = localStart;
        this.glideVel = localVel;
        // Clamped to at least 1, since glidePose and glideTick both use glideTicks as the end of
        // the path.
        this.glideTicks = Math.max( 1,ticks );
        this.glideAge = 0;
        this.glideSpeed = localVel.length();
        this.glideSpan = localSpan;
        // Glide poses blend from these anchors, so the blade does not snap to the bridge pose on
        // the hand-off tick.
        this.entryBase = base;          // hand-off anchors (C1 blend)
        this.entryUp = up;
        this.mode = Mode.GLIDE;
    }

    private Vec3 glideStart = Vec3.ZERO;
    private Vec3 glideVel = Vec3.ZERO;
    private Vec3 glideSpan = UP;
    private int glideTicks;
    private int glideAge;
    private double glideSpeed;
    private Vec3 entryBase = Vec3.ZERO, entryUp = UP;
    @Nullable private ClientLevel glideLevel;

    public void exit( Vec3 at,Vec3 fullVelocity,double distance ) {
        if ( ended >= 0 )
            return;
        this.exitUp = up;              // bank eases back to the flight bank over this leg
        // prev keeps the old root, so render interpolates across the jump to at.
        this.prev = base;
        this.base = at;
        this.velocity = fullVelocity;
        // A zero velocity keeps the previous direction.
        this.dir = fullVelocity.lengthSqr() < 1.0e-8 ? dir : fullVelocity.normalize();
        this.flightUp = SuperSlash.bladeUp( dir,flat );
        this.side = dir.cross( flightUp ).normalize();
        this.exitLeft = distance;
        this.exitAge = 0;
        this.mode = Mode.EXIT;
        // A zero or negative distance ends the blade at once at the endpoint.
        if ( distance <= 0 )
            end( at );
    }

    /** Distance still to travel on the exit leg. */
    private double exitLeft;
    private int exitAge;
    private Vec3 exitUp = UP;

    public void end( Vec3 at ) {
        if ( ended >= 0 )
            return;
        // The guard above makes end run once, so the burst fires only once.
        this.ended = 0;
        this.base = at;
        burst();
    }

    /** Glint, filings and a shock ring where the blade ends. */
    private void burst() {
        if ( VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW )
            return;
        // Centre of the blade: the root plus half its height along up.
        Vec3 c = base.add( up.scale( height * 0.5 ) );
        VfxParticles.emit( SupaLook.GLINT,c.x,c.y,c.z,0,0,0 ).size( 3.0f );
        for ( int i = 0;i < VfxSettings.count( 16 );i++ ) {
            Vec3 q = base.add( up.scale( random.nextDouble() * height ) );
            VfxParticles.emit( SupaLook.FILING,q.x,q.y,q.z,
                    dir.x * 0.2 + ( random.nextDouble() - 0.5 ) * 0.3,
                    dir.y * 0.2 + 0.05 + random.nextDouble() * 0.15,
                    dir.z * 0.2 + ( random.nextDouble() - 0.5 ) * 0.3 );
        }
        ShockRing.at( c,dir ).radius( 0.4f,height * 0.75f ).life( 9 ).strength( 0.6f ).band( 0.4f ).rim( 0.0f,0xEAF4FF ).spawn();
    }

    @Override
    public void tick( ClientLevel level ) {
        super.tick( level );

        // After ending, only the fade counter runs. finish is called on the tick ended reaches
        // FADE + 1.
        if ( ended >= 0 ) {
            if ( ++ended > FADE )
                finish();
            return;
        }

        // While gliding, the pose comes from the physics bridge.
        prevUp = up;
        if ( mode == Mode.GLIDE ) {
            glideTick();
            return;
        }
        prev = base;
        if ( mode == Mode.EXIT ) {
            // Speed on the exit leg comes from SlashPlane; the bank eases back over five ticks.
            double v = SlashPlane.exitSpeed( exitAge,glideSpeed,velocity.length() );
            base = base.add( dir.scale( v ) );
            // k reaches 1 on the fifth exit tick. For example, exitAge 1 gives 0.2.
            float k = Math.min( 1,++exitAge / 5.0f );
            up = exitUp.add( flightUp.subtract( exitUp ).scale( k ) ).normalize();
            exitLeft -= v;
            // The small tolerance absorbs rounding. The last step is not clipped to the remaining
            // distance.
            if ( exitLeft <= 1.0e-6 ) {
                end( base );
                return;
            }
        } else {
            base = base.add( velocity );
            if ( age >= lifetime ) {
                end( base );
                return;
            }
        }

        // Snow trailing off the blade. Fancy only.
        boolean fancy = VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW;
        if ( fancy ) {
            for ( int i = 0;i < VfxSettings.count( 3 );i++ ) {
                Vec3 q = base.add( up.scale( random.nextDouble() * height ) );
                VfxParticles.emit( SupaLook.SNOW,q.x,q.y,q.z,
                        -dir.x * 0.15 + side.x * ( random.nextDouble() - 0.5 ) * 0.1,
                        -dir.y * 0.15 + 0.01,
                        -dir.z * 0.15 + side.z * ( random.nextDouble() - 0.5 ) * 0.1 )
                        .tint( 0xEEF4FF ).alpha( 0.35f ).size( 1.4f );
            }
        }

        // Sparks, dust and a scratch on the ground while the blade runs close to it.
        double g = VfxWorld.ground( level,base.x,base.y + 1.0,base.z,3 );
        // NaN means no ground was found. Effects run only while the root is within 1.6 blocks
        // above the ground.
        if ( fancy && !Double.isNaN( g ) && base.y - g < 1.6 ) {
            int dust = VfxWorld.shade( VfxWorld.groundColour( level,base.x,g - 0.5,base.z ),
                    VfxWorld.light( level,base.x,g + 0.5,base.z ) );
            for ( int i = 0;i < VfxSettings.count( 5 );i++ )
                VfxParticles.emit( SupaLook.SPARK,base.x,g + 0.05,base.z,
                        -dir.x * ( 0.1 + random.nextDouble() * 0.2 ) + side.x * ( random.nextDouble() - 0.5 ) * 0.3,
                        0.15 + random.nextDouble() * 0.25,
                        -dir.z * ( 0.1 + random.nextDouble() * 0.2 ) + side.z * ( random.nextDouble() - 0.5 ) * 0.3 );
            for ( int i = 0;i < VfxSettings.count( 2 );i++ )
                VfxParticles.emit( SupaLook.DUST,base.x,g + 0.1,base.z,
                        side.x * ( random.nextDouble() - 0.5 ) * 0.25,0.08,
                        side.z * ( random.nextDouble() - 0.5 ) * 0.25 )
                        .tint( dust ).size( 1.2f ).alpha( 0.55f );
            // A scratch along the line of travel.
            VfxParticles.emit( SupaLook.SCRATCH,base.x,Math.floor( g ) + 0.01 + ( g - Math.floor( g ) ),base.z,0,0,0 )
                    .rotation( (float)Math.atan2( dir.z,dir.x ) ).tint( 0x2E323A ).alpha( 0.8f ).size( 1.6f );
        }

        // Flash and shake once, the tick the blade passes over the camera.
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Camera offset split into distance ahead along dir, sideways along side, and height along
        // up.
        Vec3 rel = cam.subtract( base );
        double ahead = rel.dot( dir );
        double off = Math.abs( rel.dot( side ) );
        double along = rel.dot( up );
        // The camera must sit within about one tick of travel around the root, 3 blocks to the
        // side, and the blade's height with a block of margin.
        if ( !flashed && fancy && ahead < 0.5 && ahead > -velocity.length() - 0.5
                && off < 3.0 && along > -1 && along < height + 1 ) {
            flashed = true;
            VfxPost.flash( 0xEAF4FF,0.4f );
            CameraDirector.shake( 0.25f,0.12f,1.2f,14.0f );
        }
    }

    /**
     * One evaluation of the replica glide for both tick and render.
     * Returns [base, up, travel direction], or null when the bridge gives no pose.
     */
    @Nullable private Vec3[] glidePose( float partial ) {
        PhysicsWorldBridge bridge = PhysicsWorld.bridge();
        // The position stops at glideTicks, so the blade parks at the end of the replicated path.
        Vec3 local = glideStart.add( glideVel.scale( Math.min( glideTicks,glideAge + partial ) ) );
        Vec3 at = bridge.renderPosition( glideLevel,local,partial );
        Vec3 u = bridge.renderDirection( glideLevel,local,glideSpan,partial );
        if ( at == null || u == null )
            return null;
        // Smoothstep over SETTLE ticks. At age 1 this gives 7/27, about 0.26.
        float s = Mth.clamp( ( glideAge + partial ) / SETTLE,0,1 ); s = s * s * ( 3 - 2 * s );
        float k = Mth.clamp( ( glideAge + partial ) / TURN,0,1 ); k = k * k * ( 3 - 2 * k );
        Vec3 b = entryBase.add( at.subtract( entryBase ).scale( s ) );
        // The roll eases in over TURN ticks, slower than the position.
        Vec3 v = entryUp.add( u.normalize().subtract( entryUp ).scale( k ) ).normalize();
        // The third entry can be null, and callers fall back to dir.
        return new Vec3[]{ b,v,bridge.renderDirection( glideLevel,local,glideVel.normalize(),partial ) };
    }

    /** Advances the glide by one tick and emits its particles. */
    private void glideTick() {
        // Incremented first, so the first glide tick evaluates age 1.
        glideAge++;
        Vec3[] pose = glidePose( 0 );
        // A missing bridge pose ends the blade where it last was.
        if ( pose == null ) {
            end( base );
            return;
        }
        prev = base;
        base = pose[0];
        up = pose[1];
        // Because the position is clamped, the blade holds at the path end for up to 40 ticks
        // before ending.
        if ( glideAge > glideTicks + 40 ) {
            end( base );
            return;
        }
        // On LOW the pose still updates, but no particles are emitted.
        if ( VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW )
            return;
        Vec3 travel = pose[2] != null ? pose[2] : dir;
        for ( int i = 0;i < VfxSettings.count( 2 );i++ ) {
            double h = random.nextDouble() * height;
            Vec3 q = base.add( up.scale( h ) );
            VfxParticles.emit( SupaLook.SNOW,q.x,q.y,q.z,
                    -travel.x * 0.04,0.01,-travel.z * 0.04 ).tint( 0xEEF4FF ).alpha( 0.3f ).size( 1.1f );
        }
        // Glints at both ends of the blade every other tick, the top one just above it.
        if ( glideAge % 2 == 0 ) {
            Vec3 top = base.add( up.scale( height + 0.1 ) );
            VfxParticles.emit( SupaLook.GLINT,top.x,top.y,top.z,0,0,0 ).size( 1.6f );
            VfxParticles.emit( SupaLook.GLINT,base.x,base.y,base.z,0,0,0 ).size( 1.1f );
        }
        for ( int i = 0;i < VfxSettings.count( 3 );i++ ) {
            Vec3 q = base.add( up.scale( random.nextDouble() * height ) );
            VfxParticles.emit( SupaLook.FILING,q.x,q.y,q.z,
                    up.x * 0.12 + ( random.nextDouble() - 0.5 ) * 0.04,
                    up.y * 0.12,up.z * 0.12 + ( random.nextDouble() - 0.5 ) * 0.04 ).size( 0.8f );
        }
        // On average one tick in three.
        if ( random.nextInt( 3 ) == 0 ) {
            Vec3 q = base.add( up.scale( random.nextDouble() * height ) );
            VfxParticles.emit( SupaLook.AIR_SLIT,q.x,q.y,q.z,
                    -travel.x * 0.06,-travel.y * 0.06,-travel.z * 0.06 ).size( 1.4f );
        }
    }

    @Override
    public double x() {
        return base.x;
    }

    @Override
    public double y() {
        // Reports the middle of the blade, not its root.
        return base.y + height * 0.5;
    }

    @Override
    public double z() {
        return base.z;
    }

    @Override
    public double cullDistance() {
        return 160;
    }

    @Override
    public void render( VfxFrame f ) {
        // In flight the root is interpolated from prev to base by the partial tick; while
        // gliding the pose comes from the bridge.
        float p = f.partial;
        Vec3 at,u,back;
        float trail;
        if ( mode == Mode.GLIDE && ended < 0 ) {
            Vec3[] pose = glidePose( p );
            if ( pose == null )
                return;
            at = pose[0]; u = pose[1]; back = pose[2] != null ? pose[2] : dir; trail = 0.35f;
        } else {
            // After the end the root is fixed, so there is no interpolation.
            at = ended >= 0 ? base : prev.add( base.subtract( prev ).scale( p ) );
            u = prevUp.add( up.subtract( prevUp ).scale( p ) ).normalize();
            back = dir; trail = 1;
        }
        // Fade goes from 1 to 0 over FADE ticks. For example, ended 5 with partial 0.5 gives 0.45.
        // It clamps at 0.
        float fade = ended >= 0 ? Math.max( 0,1 - ( ended + p ) / FADE ) : 1;
        // Heat drops from 1.1 toward 0.6 while fading, and is 1.15 while alive.
        float heat = ended >= 0 ? 0.6f + 0.5f * fade : 1.15f;

        // Short trailing ghosts behind the blade, only while it is still alive.
        for ( int g = 3;g >= 1;g-- ) {
            // Ghosts are spaced 0.38 blocks back, scaled by trail. During a glide that is about
            // 0.13.
            Vec3 b = at.subtract( back.scale( g * 0.38 * trail ) );
            // Alpha is 0 once ended, so the check below skips every ghost.
            float a = fade * trail * ( g == 1 ? 0.32f : g == 2 ? 0.16f : 0.07f )
                    * ( ended >= 0 ? 0 : 1 );
            if ( a <= 0.01f )
                continue;
            Vec3 lo = b.subtract( u.scale( 0.2 ) );
            Vec3 hi = b.add( u.scale( height + 0.2 ) );
            Cuts.line( f,lo.x,lo.y,lo.z,hi.x,hi.y,hi.z,0.5f,heat * 0.8f,a,f.time * 0.4f + g );
        }
        // trail is below 1 only on the glide branch.
        boolean held = trail < 1;   // glide in progress: thicker body
        Vec3 lo = at.subtract( u.scale( 0.25 ) );
        Vec3 hi = at.add( u.scale( height + 0.25 ) );
        // Wide soft band around the body while gliding.
        if ( held ) {
            Cuts.line( f,lo.x,lo.y,lo.z,hi.x,hi.y,hi.z,1.5f,heat * 0.75f,fade * 0.35f,f.time * 0.3f + 7.0f );
        }
        Cuts.line( f,lo.x,lo.y,lo.z,hi.x,hi.y,hi.z,held ? 0.9f : 0.62f,heat,fade,f.time * 0.6f );
        // Hot core, thicker while gliding.
        lo = at.subtract( u.scale( 0.1 ) );
        hi = at.add( u.scale( height + 0.1 ) );
        Cuts.line( f,lo.x,lo.y,lo.z,hi.x,hi.y,hi.z,held ? 0.24f : 0.16f,heat * ( held ? 1.35f : 1.2f ),fade,f.time * 0.9f + 3.0f );

        // Heat shimmer along the body, two offsets behind each step.
        BufferBuilder d = f.distortion();
        // The distortion buffer may be absent. Shimmer also stops once the blade is almost faded.
        if ( d != null && fade > 0.05f ) {
            var glow = VfxSprites.GLOW;
            // Two steps per block of height at half-block spacing. A height of 4 gives 8 rows.
            for ( int i = 0;i < height * 2;i++ ) {
                Vec3 y = at.add( u.scale( ( i + 0.5 ) * 0.5 ) );
                for ( int k = 0;k < 2;k++ ) {
                    // Offsets 0.4 and 1.1 blocks behind, shortened by trail while gliding.
                    Vec3 q = y.subtract( back.scale( ( 0.4 + k * 0.7 ) * trail ) );
                    MeshWriter.distortQuad( d,f.rx( q.x ),f.ry( q.y ),f.rz( q.z ),
                            0.7f - k * 0.15f,0.8f * fade * ( 1 - k * 0.4f ),1,false,
                            f.left.x,f.left.y,f.left.z,f.up.x,f.up.y,f.up.z,
                            glow.u0(),glow.v0(),glow.u1(),glow.v1(),f.time * 0.05f + i * 0.3f,0.7f );
                }
            }
        }
    }
}
