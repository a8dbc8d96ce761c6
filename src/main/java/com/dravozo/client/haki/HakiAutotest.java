package com.dravozo.client.haki;

import com.dravozo.client.dev.AutoTest;

/**
 * Autotest: the Haki coat over the whole body, the coated sword and fist, both Ryuo phases
 * (charging and the strike itself), a loaded crossbow, an enchanted sword, the coat coming off
 * and the Haki screen at two levels, with screenshots at every stop.
 */
final class HakiAutotest implements AutoTest.Script {

    /**
     * Each step is scheduled at a tick offset from the start tick s, and the return value is the
     * first tick after this script.
     */
    @Override
    public int write(AutoTest t, int s) {
        // Starts from a known state: no fruit power, level 10, every part selected, empty hand,
        // fixed spot and facing.
        t.add(s, c -> t.server(c, p -> {
            com.dravozo.core.rules.FruitRules.removePower(p);
            com.dravozo.core.haki.HakiManager.setLevel(p, com.dravozo.core.haki.HakiTier.MAX_LEVEL);
            // Every Haki part selected.
            com.dravozo.core.haki.HakiManager.select(p, com.dravozo.core.haki.HakiParts.ALL);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            // Yaw 0 faces +z, so the husk later placed at z -6.4 stands 2.1 blocks in front,
            // facing back at the player.
            p.teleportTo(p.serverLevel(), 0.5, t.origin().getY(), -8.5, 0f, 8f);
        }));

        // Every later step counts from s1, 45 ticks after the setup step.
        int s1 = s + 45;
        t.add(s1 + 2, c -> t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        t.add(s1 + 8, c -> t.server(c, p -> com.dravozo.core.haki.HakiManager.coatOn(p)));
        // Taken only 3 ticks after coatOn so the coat is still spreading; the full-body shot
        // follows 9 ticks later.
        t.add(s1 + 11, c -> t.shot(c, "haki_01_coat_spreading"));
        t.add(s1 + 20, c -> t.shot(c, "haki_02_full_body_front"));

        // Back view: the coat around the whole body.
        t.add(s1 + 21, c -> t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_BACK));
        t.add(s1 + 25, c -> t.shot(c, "haki_03_full_body_back"));

        // A coated iron sword.
        t.add(s1 + 26, c -> {
            t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            t.server(c, p -> p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_SWORD)));
        });
        t.add(s1 + 32, c -> t.shot(c, "haki_04_coated_sword"));
        // From the eyes: the blade, then the hand without its item.
        t.add(s1 + 33, c -> t.camera(c, net.minecraft.client.CameraType.FIRST_PERSON));
        t.add(s1 + 48, c -> t.shot(c, "haki_05_first_person_sword"));
        // The empty hand leaves only the coated fist for the next shot.
        t.add(s1 + 49, c -> t.server(c, p -> p.setItemInHand(
                net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY)));
        t.add(s1 + 54, c -> t.shot(c, "haki_06_first_person_fist"));

        // A body to put the blows on: no AI, so it stands still.
        t.add(s1 + 55, c -> {
            t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            t.server(c, p -> {
                var zombie = net.minecraft.world.entity.EntityType.HUSK.create(p.serverLevel());
                // create may return null; the Ryuo shots then run with nothing in front of the
                // player.
                if (zombie != null) {
                    zombie.moveTo(0.5, t.origin().getY(), -6.4, 180f, 0f);
                    zombie.setNoAi(true);
                    p.serverLevel().addFreshEntity(zombie);
                }
            });
        });

        // Ryuo: the charging first, then the strike.
        t.add(s1 + 58, c -> t.server(c, p -> com.dravozo.core.haki.HakiManager.ryuoStart(p)));
        // The charging shot waits 22 ticks after ryuoStart; the release follows 10 ticks after the
        // shot.
        t.add(s1 + 80, c -> t.shot(c, "haki_07_ryuo_charging"));
        t.add(s1 + 90, c -> t.server(c, p -> com.dravozo.core.haki.HakiManager.ryuoRelease(p)));
        // Two ticks after the release, so the strike FX is still on screen.
        t.add(s1 + 92, c -> t.shot(c, "haki_08_ryuo_strike"));
        // The crossbow: in the hand, the loaded arrow still readable.
        t.add(s1 + 94, c -> {
            t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            t.server(c, p -> {
                // The husk is 2.1 blocks away, inside this 4-block inflate, so it is removed
                // before the crossbow shot.
                p.serverLevel().getEntitiesOfClass(
                        net.minecraft.world.entity.monster.Husk.class,
                        p.getBoundingBox().inflate(4)).forEach(net.minecraft.world.entity.Entity::discard);
                var bow = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CROSSBOW);
                bow.set(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES,
                        net.minecraft.world.item.component.ChargedProjectiles.of(
                                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW)));
                p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, bow);
            });
        });
        t.add(s1 + 100, c -> t.shot(c, "haki_10_loaded_crossbow"));
        // A diamond sword with the enchantment glint.
        t.add(s1 + 101, c -> t.server(c, p -> {
            var blade = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD);
            blade.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, blade);
        }));
        t.add(s1 + 106, c -> t.shot(c, "haki_11_enchanted_sword"));
        // The same sword from the eyes.
        t.add(s1 + 107, c -> t.camera(c, net.minecraft.client.CameraType.FIRST_PERSON));
        t.add(s1 + 122, c -> t.shot(c, "haki_12_first_person_enchanted"));
        t.add(s1 + 123, c -> {
            t.camera(c, net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            t.server(c, p -> p.setItemInHand(
                    net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY));
        });
        t.add(s1 + 128, c -> t.server(c, p -> com.dravozo.core.haki.HakiManager.coatOff(p, false)));
        // Shot names are not in time order: haki_09 is taken after haki_12.
        t.add(s1 + 145, c -> t.shot(c, "haki_09_coat_off"));

        // The Haki screen at master level, then at novice level.
        t.add(s1 + 146, c -> t.server(c, p -> com.dravozo.core.haki.HakiManager.select(p, 267)));
        // Opened 4 ticks after the selection change.
        t.add(s1 + 150, c -> c.setScreen(new HakiScreen()));
        t.add(s1 + 166, c -> t.shot(c, "haki_13_screen_master"));
        // The screen is closed before the level drops to 2, and a new HakiScreen is opened for the
        // novice shot.
        t.add(s1 + 167, c -> {
            c.setScreen(null);
            t.server(c, p -> com.dravozo.core.haki.HakiManager.setLevel(p, 2));
        });
        t.add(s1 + 172, c -> c.setScreen(new HakiScreen()));
        t.add(s1 + 188, c -> t.shot(c, "haki_14_screen_novice"));
        t.add(s1 + 189, c -> {
            c.setScreen(null);
            // Puts the level back to the 10 set in the first step.
            t.server(c, p -> com.dravozo.core.haki.HakiManager.setLevel(p, com.dravozo.core.haki.HakiTier.MAX_LEVEL));
        });
        // Three ticks after the last step.
        return s1 + 192;
    }
}
