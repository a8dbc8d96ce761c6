package com.dravozo.fruits.bomu_bomu.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.ability.ExplosivePunchAbility;
import com.dravozo.fruits.bomu_bomu.ability.SelfDestructAbility;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;
import com.dravozo.registry.DFAttachments;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The Bomu capture as an {@link AutoTest} script. Stations in order: awakening,
 *  explosive punch on a husk, cannon, Bomb Pistol drill in third and first person,
 *  the hotbar, a pistol shot, one detonation per {@link ExplosionProfile}, a TNT
 *  blast next to the player, self-destruct, and a Sable raft blast. */
public final class BomuCapture implements AutoTest.Script {

	/**
	 * In this class it only selects the capture file name prefix.
	 */
	private final boolean wide;
	/** Skips the punch and cannon stations and ends after the pistol shot. */
	private final boolean pistolOnly;

	public BomuCapture(boolean wide) {
		// Runs every station.
		this(wide, false);
	}

	public BomuCapture(boolean wide, boolean pistolOnly) {
		this.wide = wide;
		this.pistolOnly = pistolOnly;
	}

	/** One drill station: click and hold use, capture two frames, then release
	 *  and log the pistol's rounds and bomb breath. */
	private static void drill(AutoTest s, int at, String pre, String name) {
		s.add(at, mc -> {
			// click queues one press so use starts at once. setDown then keeps it held until the
			// release 44 ticks later.
			KeyMapping.click(mc.options.keyUse.getKey());
			mc.options.keyUse.setDown(true);
		});
		s.add(at + 10, mc -> s.shot(mc, pre + name + "_spin"));
		s.add(at + 26, mc -> s.shot(mc, pre + name + "_blow"));
		// Each drill spans 44 ticks. Callers space them so the next station starts after the
		// release.
		s.add(at + 44, mc -> {
			mc.options.keyUse.setDown(false);
			s.server(mc, p -> log("drill {}: {} rounds, bomb breath {}", name,
					BombPistolItem.rounds(p.getMainHandItem()),
					BombPistolItem.bombBreath(p.getMainHandItem())));
		});
	}

	private static void log(String text, Object... args) {
		DravoZo.LOGGER.info("[dravozo autotest] bomu " + text, args);
	}

	/** Runs a command as the player at permission level 4, output suppressed. */
	private static void command(ServerPlayer p, String command) {
		p.server.getCommands().performPrefixedCommand(
				p.createCommandSourceStack().withSuppressedOutput().withPermission(4), command);
	}

	/** Clears cooldowns and tops up energy. */
	private static void refill(ServerPlayer p) {
		DFAttachments.data(p).clearCooldowns();
		DFAttachments.data(p).setEnergy(10000f);
	}

	@Override
	public int write(AutoTest s, int start) {
		int t = start;
		String pre = wide ? "vfx_bomu_" : "bomu_";

		// setup: stone floor, a brick wall at x = 20, and a husk to aim at
		s.add(t, mc -> {
			s.camera(mc, CameraType.THIRD_PERSON_FRONT);
			s.refresh(mc, BomuBomu.ID);
		});
		s.add(t + 4, mc -> s.server(mc, p -> {
			BlockPos o = s.origin();
			ServerLevel level = p.serverLevel();
			command(p, "time set 6000");
			command(p, "weather clear");
			command(p, "gamerule mobGriefing true");
			// Clears 13 by 11 blocks, five high, to air over a stone floor. The only thing left
			// standing is the 5-wide, 4-high brick wall at x = 20.
			for (int x = 10; x <= 22; x++) {
				for (int z = -5; z <= 5; z++) {
					// x and z are absolute world coordinates, and only y follows the origin. The
					// whole arena sits near the world's x/z centre.
					level.setBlockAndUpdate(new BlockPos(x, o.getY() - 1, z), Blocks.STONE.defaultBlockState());
					for (int y = 0; y < 5; y++) {
						BlockPos pos = new BlockPos(x, o.getY() + y, z);
						BlockState wall = (x == 20 && Math.abs(z) <= 2 && y < 4)
								? Blocks.STONE_BRICKS.defaultBlockState()
								: Blocks.AIR.defaultBlockState();
						level.setBlockAndUpdate(pos, wall);
					}
				}
			}
			// stand facing the wall, with the husk in between
			p.teleportTo(level, 12.5, o.getY(), 0.5, -90.0f, 6.0f);
			Husk z = EntityType.HUSK.create(level);
			// create can return null. In that case no husk is spawned and the punch station logs
			// nothing.
			if (z != null) {
				z.moveTo(15.5, o.getY(), 0.5, 90.0f, 0.0f);
				// With no AI the husk stays on the line between the player and the wall.
				z.setNoAi(true);
				z.setPersistenceRequired();
				level.addFreshEntity(z);
			}
		}));

		// grant the fruit and capture the awakening
		s.add(t + 10, mc -> s.server(mc, p -> FruitRules.grantPower(p, BomuBomu.fruit(), true)));
		s.add(t + 18, mc -> s.shot(mc, pre + "00_awaken"));

		if (!pistolOnly) {
			// explosive punch: arm it, capture front and first person
			s.add(t + 30, mc -> {
				s.server(mc, BomuCapture::refill);
				s.tap(BomuAbilities.PUNCH);
			});
			s.add(t + 40, mc -> s.shot(mc, pre + "01_punch_armed_front"));
			s.add(t + 42, mc -> s.camera(mc, CameraType.FIRST_PERSON));
			s.add(t + 48, mc -> s.shot(mc, pre + "02_punch_armed_fp"));
			s.add(t + 50, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
			// one hit on the nearest husk, logging its health
			s.add(t + 56, mc -> s.server(mc, p -> {
				Husk z = p.serverLevel().getNearestEntity(Husk.class,
						TargetingConditions.forNonCombat(),
						p, p.getX(), p.getY(), p.getZ(), p.getBoundingBox().inflate(8.0));
				if (z != null) {
					float before = z.getHealth();
					// The hit is applied on the server directly instead of through a simulated
					// click.
					p.attack(z);
					log("punch: husk health {} -> {}, still armed {}", before, z.getHealth(), ExplosivePunchAbility.armed(p));
				}
			}));
			s.add(t + 57, mc -> s.shot(mc, pre + "03_punch_blast_1"));
			s.add(t + 59, mc -> s.shot(mc, pre + "04_punch_blast_2"));
			s.add(t + 64, mc -> s.shot(mc, pre + "05_punch_blast_3"));
			s.add(t + 82, mc -> {
				s.shot(mc, pre + "06_punch_smoke");
				// remove the husks
				s.server(mc, p -> p.serverLevel().getEntitiesOfClass(Husk.class,
						p.getBoundingBox().inflate(16.0)).forEach(e -> e.discard()));
			});

			// cannon: refill, step forward, fire
			s.add(t + 92, mc -> { s.server(mc, p -> { refill(p); p.teleportTo(p.serverLevel(), 13.5, s.origin().getY(), 0.5, -90, 4); }); s.tap(BomuAbilities.CANNON); });
			s.add(t + 96, mc -> s.shot(mc, pre + "07_booger_flying"));
			s.add(t + 101, mc -> s.shot(mc, pre + "08_booger_stuck"));
			s.add(t + 106, mc -> s.shot(mc, pre + "09_booger_blasts"));
			s.add(t + 124, mc -> s.shot(mc, pre + "10_booger_after"));
		} else {
			// the punch station did not run, so remove the husk here
			s.add(t + 12, mc -> s.server(mc, p -> p.serverLevel().getEntitiesOfClass(Husk.class,
							p.getBoundingBox().inflate(16.0)).forEach(e -> e.discard())));
		}

		// bomb pistol: refill, pistol in hand, back in front of the wall
		int ps = pistolOnly ? t + 24 : t + 132;
		s.add(ps, mc -> s.server(mc, p -> {
			refill(p);
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BomuItems.BOMB_PISTOL.get()));
			p.teleportTo(p.serverLevel(), 13.5, s.origin().getY(), 0.5, -90, 4);
		}));
		s.add(ps + 4, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
		drill(s, ps + 8, pre, "11_drill_front");
		// first person, starting with no rounds
		s.add(ps + 54, mc -> s.camera(mc, CameraType.FIRST_PERSON));
		s.add(ps + 56, mc -> s.server(mc, p -> { BombPistolItem.setRounds(p.getMainHandItem(), 0); }));
		drill(s, ps + 60, pre, "13_drill_fp");
		// hotbar shot with the GUI shown, then hidden again
		s.add(ps + 103, mc -> mc.options.hideGui = false);
		s.add(ps + 105, mc -> { s.shot(mc, pre + "10_pistol_hotbar"); mc.options.hideGui = true; });
		s.add(ps + 106, mc -> {
			s.shot(mc, pre + "15_pistol_loaded_fp");
			s.camera(mc, CameraType.THIRD_PERSON_BACK);
			// rebuild the middle of the wall
			s.server(mc, p -> {
				refill(p);
				BlockPos o = s.origin();
				for (int z = -2; z <= 2; z++) {
					for (int y = 0; y < 4; y++) {
						p.serverLevel().setBlockAndUpdate(new BlockPos(20, o.getY() + y, z), Blocks.STONE_BRICKS.defaultBlockState());
					}
				}
			});
		});

		// pistol shot at a brick target far to the north
		s.add(ps + 108, mc -> s.server(mc, p -> {
			BlockPos o = s.origin();
			for (int y = 0; y < 4; y++) {
				for (int x = 12; x <= 14; x++) {
					p.serverLevel().setBlockAndUpdate(new BlockPos(x, o.getY() + y, -30), Blocks.STONE_BRICKS.defaultBlockState());
				}
			}
			// face north, toward the target
			p.teleportTo(p.serverLevel(), 13.5, o.getY(), -4.5, 180, 1);
		}));
		s.add(ps + 110, mc -> {
			// Both the current and previous body yaw are set to the head yaw, so the teleport does
			// not show up as an interpolated body turn in the next frames.
			mc.player.setYBodyRot(mc.player.getYRot());
			mc.player.yBodyRotO = mc.player.getYRot();
			CaptureRig.follow(mc.player, 11.0, 90.0f, 10.0f, 1.2);
		});
		// fire, then capture the shot in flight and its blast
		s.add(ps + 112, mc -> s.tap(BomuAbilities.SHOT));
		s.add(ps + 113, mc -> s.shot(mc, pre + "16_shot_air_1"));
		s.add(ps + 114, mc -> s.shot(mc, pre + "17_shot_air_2"));
		s.add(ps + 115, mc -> s.shot(mc, pre + "17_shot_air_3"));
		s.add(ps + 118, mc -> s.shot(mc, pre + "18_shot_blast"));
		s.add(ps + 124, mc -> s.shot(mc, pre + "19_shot_fireball"));
		s.add(ps + 145, mc -> { s.shot(mc, pre + "19_shot_smoke"); CaptureRig.off(); });
		// The pistol-only run ends five ticks after its last capture.
		if (pistolOnly) return ps + 150;

		// one detonation per explosion profile, captured at fixed beats
		ExplosionProfile[] profiles = ExplosionProfile.values();
		float[] power = { 2.2f, 4.0f, 8.0f, 12.0f };
		// Blast x positions along the player's line of sight. All of them lie beyond the brick
		// wall at x = 20.
		double[] at = { 24, 28, 40, 58 };
		int[] beats = { 2, 6, 14, 40 };
		// This is a fixed offset rather than chained from ps. The pistol section's last step is at
		// ps + 145 = t + 277, so profiles start 13 ticks after it.
		int profileBase = t + 290;
		// The power and at arrays hold four entries, indexed by profile position, so this loop
		// relies on ExplosionProfile having at most four values.
		for (int i = 0; i < profiles.length; i++) {
			// Each profile gets a 60-tick slot. The latest beat is 40, so a profile's captures
			// finish before the next detonation.
			int base = profileBase + i * 60;
			// Lambdas can only capture effectively final locals, so the loop index is copied
			// before the scheduled steps use it.
			int profileIndex = i;
			s.add(base, mc -> s.server(mc, p -> {
				refill(p); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
				// The fourth profile is the largest (power 12) and the farthest (x = 58), so the
				// view is tilted up more for it.
				p.teleportTo(p.serverLevel(), 12.5, s.origin().getY(), 0.5, -90, profileIndex == 3 ? -12 : -2);
				BombExplosionService.forget(p.getUUID());
				ExplosionSpec spec = new ExplosionSpec(power[profileIndex], power[profileIndex], 0, 0, 0, 0, profiles[profileIndex], BomuAbilities.SELF_DESTRUCT.id());
				BombExplosionService.detonate(p.serverLevel(), new Vec3(at[profileIndex], s.origin().getY() + 0.5, 0.5), spec, p);
			}));
			for (int b : beats) {
				s.add(base + b, mc -> s.shot(mc, pre + "20_profile_" + profiles[profileIndex].name().toLowerCase()
						+ "_" + String.format("%02d", b)));
			}
		}

		// tnt next to the player, health logged before and after
		int tn = profileBase + profiles.length * 60 + 10;
		s.add(tn, mc -> {
			s.camera(mc, CameraType.THIRD_PERSON_FRONT);
			s.server(mc, p -> {
				PrimedTnt tnt = new PrimedTnt(p.serverLevel(), p.getX() + 1.5, p.getY(), p.getZ(), null);
				// The blast happens 12 ticks after spawning, so the capture at tn + 13 is one tick
				// after it.
				tnt.setFuse(12);
				p.serverLevel().addFreshEntity(tnt);
				log("tnt: health {} before", p.getHealth());
			});
		});
		s.add(tn + 13, mc -> s.shot(mc, pre + "21_tnt_blast"));
		s.add(tn + 18, mc -> { s.shot(mc, pre + "22_tnt_absorbed"); s.server(mc, p -> log("tnt: health {} after, velocity {}", p.getHealth(), p.getDeltaMovement())); });

		// self-destruct: hold to charge, release to detonate
		int sd = tn + 40;
		s.add(sd, mc -> {
			s.server(mc, p -> { refill(p); p.teleportTo(p.serverLevel(), 14.5, s.origin().getY(), 0.5, -90, 0); });
			s.camera(mc, CameraType.THIRD_PERSON_FRONT);
		});
		s.add(sd + 4, mc -> s.press(BomuAbilities.SELF_DESTRUCT));
		s.add(sd + 18, mc -> s.shot(mc, pre + "23_sd_charge_1"));
		s.add(sd + 36, mc -> s.shot(mc, pre + "24_sd_charge_2"));
		s.add(sd + 54, mc -> s.shot(mc, pre + "25_sd_charge_full"));
		// The self-destruct key is held for 52 ticks, from sd + 4 to here.
		s.add(sd + 56, mc -> s.release(BomuAbilities.SELF_DESTRUCT));
		s.add(sd + 58, mc -> s.shot(mc, pre + "26_sd_blast_1"));
		s.add(sd + 61, mc -> s.shot(mc, pre + "27_sd_blast_2"));
		s.add(sd + 66, mc -> s.shot(mc, pre + "28_sd_vanished"));
		s.add(sd + 90, mc -> s.shot(mc, pre + "29_sd_reformed"));
		s.add(sd + 92, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
		s.add(sd + 130, mc -> { s.shot(mc, pre + "30_sd_crater"); s.server(mc, p -> log("self-destruct: health {}, vanished {}", p.getHealth(), SelfDestructAbility.vanished(p))); });

		// raft (needs Sable): a plank deck assembled into a physics structure, then blasted
		int sb = sd + 140;
		s.add(sb, mc -> s.server(mc, p -> {
			// Returning here skips only the build. Later raft steps still run; they check active()
			// again and log false.
			if (!PhysicsWorld.active()) { log("sable not installed: raft skipped"); return; }
			BlockPos o = s.origin();
			ServerLevel level = p.serverLevel();
			for (int x = -2; x <= 2; x++) {
				for (int z = 9; z <= 13; z++) level.setBlockAndUpdate(new BlockPos(x, o.getY() + 2, z), Blocks.OAK_PLANKS.defaultBlockState());
			}
			// Assembles the single 5 by 5 plank layer placed above.
			command(p, String.format("sable assemble area %d %d %d %d %d %d", -2, o.getY() + 2, 9, 2, o.getY() + 2, 13));
			// fly above the raft, looking down at it
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
			// Yaw 0 faces south, toward the raft at z 9 to 13.
			p.teleportTo(level, 0.5, o.getY() + 5, 2.5, 0, 38);
		}));
		s.add(sb + 30, mc -> {
			s.camera(mc, CameraType.FIRST_PERSON);
			s.server(mc, p -> {
				PhysicsStructure raft = PhysicsWorld.active() ? nearest(p) : null;
				log("raft before: {} mass {}", raft != null, raft != null ? raft.mass() : 0.0);
			});
		});
		s.add(sb + 34, mc -> s.shot(mc, pre + "31_raft_before"));
		// blast the raft through the dev command
		s.add(sb + 36, mc -> s.server(mc, p -> {
			refill(p);
			BombExplosionService.forget(p.getUUID());
			command(p, "devilfruit sable test blast 4");
		}));
		s.add(sb + 39, mc -> s.shot(mc, pre + "32_raft_blast"));
		// capture and log the raft's mass after the blast
		s.add(sb + 70, mc -> {
			s.shot(mc, pre + "33_raft_after");
			s.server(mc, p -> {
				PhysicsStructure raft = PhysicsWorld.active() ? nearest(p) : null;
				log("raft after: {} mass {}", raft != null, raft != null ? raft.mass() : 0.0);
			});
		});
		return sb + 80;
	}

	private static PhysicsStructure nearest(ServerPlayer p) {
		List<PhysicsStructure> list = PhysicsWorld.bridge().structuresIn(p.level(), p.getBoundingBox().inflate(32.0));
		// Returns whichever structure the bridge lists first within 32 blocks, or null when there
		// is none.
		return list.isEmpty() ? null : list.iterator().next();
	}
}
