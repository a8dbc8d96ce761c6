// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    /**
     * Health is neither saved nor loaded in this stub, whereas Minecraft stores it as Health.
     */
    private float health = 5;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }


    public void setUnlimitedLifetime() {
        age = Short.MIN_VALUE;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || !item.canBeHurtBy(source)) return false;
        if (level().isClientSide) return true;
        health -= amount;
        if (health <= 0) {
            item.getItem().onDestroyed(this, source);
            discard();
        }
        return true;
    }

    /** A player walking into the item takes what fits in its inventory once the pickup delay is over (ItemEntityPickupEvent Pre and Post). */
    @Override
    public void playerTouch(Player player) {
        // Minecraft's owner-target check, pickup stats and take animation are skipped here.
        if (level().isClientSide || pickupDelay > 0 || item.isEmpty()) return;
        ItemEntityPickupEvent.Pre pre = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup() == TriState.FALSE) return;
        ItemStack before = item.copy();
        int count = item.getCount();
        player.getInventory().add(item);
        if (item.getCount() == count) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, before));
        if (item.isEmpty()) discard();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        // A delay of 32767 also counts down here, whereas Minecraft treats that value as never
        // pickable.
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        // Ground friction is fixed at 0.6 × 0.98, whereas Minecraft uses the slipperiness of the
        // block below, so items slide on ice there but not here; nearby stacks also never merge
        // here.
        double f = onGround() ? 0.588 : 0.98;
        setDeltaMovement(d.x * f, d.y * 0.98, d.z * f);
        if (age != Short.MIN_VALUE) {
            age++;
            if (!level().isClientSide && age >= LIFETIME) discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }
}
