// Stand-in for Minecraft's Mob: a LivingEntity driven by goals.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Mob extends LivingEntity {
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    private final PathNavigation navigation;
    private final MoveControl moveControl;
    private final LookControl lookControl;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean noAi;
    private boolean noFreeWill;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        return reason == MobSpawnType.SPAWNER || level.getBlockState(below).isValidSpawn(level, below, type);
    }

    protected void registerGoals() {
    }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : net.minecraft.world.InteractionResult.PASS;
    }

    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setNoAi(tag.getBoolean("NoAI"));
        readEquipment(tag.getList("HandItems", Tag.TAG_COMPOUND), HANDS);
        readEquipment(tag.getList("ArmorItems", Tag.TAG_COMPOUND), ARMOR);
    }

    private void readEquipment(ListTag list, EquipmentSlot[] slots) {
        for (int i = 0; i < list.size() && i < slots.length; i++) {
            setItemSlot(slots[i], ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes neither NoAI nor the drop chances, unlike Minecraft, which saves both, so a mob
        // reloaded here loses noAi and any chance set by setDropChance.
        super.addAdditionalSaveData(tag);
        tag.put("HandItems", saveEquipment(HANDS));
        tag.put("ArmorItems", saveEquipment(ARMOR));
    }

    private ListTag saveEquipment(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registryAccess()));
        }
        return list;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * Ignores the flag, unlike Minecraft, which stores it in the mob's synced data.
     */
    public void setAggressive(boolean aggressive) {
    }


    public void setPersistenceRequired() {
    }


    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }


    /** Goals no longer run; movement and physics go on. */
    public void removeFreeWill() {
        noFreeWill = true;
        navigation.stop();
    }

    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Each equipped item drops by its slot's chance (0.085 unless set): above 1 always and whole, else only after a player's hit and worn down by chance. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            boolean always = chance > 1.0F;
            // Makes no check for enchantments that prevent equipment drops, such as Curse of
            // Vanishing, unlike Minecraft, which never drops such items.
            if (stack.isEmpty() || !recentlyHit && !always || random.nextFloat() >= chance) continue;
            if (!always && stack.isDamageableItem())
                stack.setDamageValue(stack.getMaxDamage() - random.nextInt(1 + random.nextInt(Math.max(stack.getMaxDamage() - 3, 1))));
            level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), stack));
            setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = 0.828 * 0.828;
        return getBoundingBox().inflate(Math.sqrt(reach), 0, Math.sqrt(reach)).intersects(target.getBoundingBox());
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        // Returns the data unchanged, unlike Minecraft, which also adds a random follow-range
        // bonus and may make the mob left-handed.
        return data;
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    protected void customServerAiStep() {
    }

    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override
    public void aiStep() {
        // Sensing and lookControl are never ticked here, unlike Minecraft's server AI step, which
        // ticks both along with the goals, navigation and moveControl.
        if (!noAi && !level().isClientSide && !isDeadOrDying()) {
            if (!noFreeWill) {
                targetSelector.tick();
                goalSelector.tick();
            }
            navigation.tick();
            customServerAiStep();
            moveControl.tick();
        }
        super.aiStep();
    }
}
