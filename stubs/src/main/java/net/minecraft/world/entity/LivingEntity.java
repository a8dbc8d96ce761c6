// Stand-in for Minecraft's LivingEntity: health, damage, effects, attributes and equipment of a creature.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private Vec3 lastPos;
    public InteractionHand swingingArm;
    protected boolean jumping;
    public float xxa;
    public float zza;
    protected boolean dead;
    private float speed;
    private LivingEntity lastHurtByMob;
    protected int lastHurtByPlayerTime;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /**
     * Health lives in a plain field in this stub, unlike Minecraft, which keeps it and other
     * living state in synched entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Only health and effects are read back here, unlike Minecraft, which also restores
        // absorption, attributes, hurt and death timers and more.
        if (tag.contains("Health")) {
            health = tag.getFloat("Health");
        }
        for (Tag effect : tag.getList("active_effects", Tag.TAG_COMPOUND)) {
            MobEffectInstance instance = MobEffectInstance.load((CompoundTag) effect);
            if (instance != null) addEffect(instance);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
            tag.put("active_effects", effects);
        }
    }

    // health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }


    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        // There is no upper cap here, unlike Minecraft, which clamps absorption to the entity's
        // max absorption attribute.
        absorption = Math.max(0, amount);
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // There is no sleeping case here, unlike Minecraft, which gives a sleeping entity fixed
        // small dimensions.
        return super.getDimensions(pose).scale(getScale());
    }

    // damage

    /**
     * Damage runs: invulnerability checks, LivingIncomingDamageEvent (cancel or change the amount), the
     * invulnerable-time window (only the part above the last hit counts), absorption, LivingDamageEvent.Pre and
     * .Post around the health change, then death through LivingDeathEvent.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Fire damage is not refused for fire-resistant entities here and shields never block,
        // unlike Minecraft.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (amount < 0) amount = 0;
        boolean bypass = source.is(DamageTypeTags.BYPASSES_COOLDOWN);
        float dealt;
        if (invulnerableTime > 10 && !bypass) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player) {
            lastHurtByPlayerTime = 100;
        }
        hurtMarked = true;
        Entity pusher = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (pusher != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
            double dx = pusher.getX() - getX();
            double dz = pusher.getZ() - getZ();
            if (dx * dx + dz * dz < 1.0E-8) {
                dx = (Math.random() - Math.random()) * 0.01;
                dz = (Math.random() - Math.random()) * 0.01;
            }
            knockback(0.4, dx, dz);
        }
        container.setNewDamage(dealt);
        actuallyHurt(container);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Armour takes its share of the damage first (toughness keeps more of it against big hits), unless the damage bypasses armour. */
    private void actuallyHurt(DamageContainer container) {
        // Only armour reduces damage here, unlike Minecraft, which also applies the Resistance
        // effect and protection enchantments.
        if (!container.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            float damage = container.getNewDamage();
            float armor = (float) getAttributeValue(Attributes.ARMOR);
            float toughness = 2.0F + (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS) / 4.0F;
            float kept = Math.max(armor * 0.2F, Math.min(armor - damage / toughness, 20.0F));
            container.setNewDamage(damage * (1.0F - kept / 25.0F));
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float damage = Math.max(0, container.getNewDamage());
        container.setNewDamage(damage);
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        float toHealth = damage - absorbed;
        if (toHealth > 0) {
            setHealth(getHealth() - toHealth);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) setHealth(1);
            return;
        }
        dead = true;
        if (source.getEntity() instanceof LivingEntity killer && level() instanceof ServerLevel sl) {
            killer.killedEntity(sl, this);
            if (killer instanceof net.minecraft.world.entity.player.Player player) player.awardKillScore(this, 0, source);
        }
        if (level() instanceof ServerLevel sl) {
            dropAllDeathLoot(sl, source);
        }
    }

    /** Posts LivingFallEvent, then deals the blocks fallen beyond the safe distance, scaled by the multipliers. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) {
            return false;
        }
        double blocks = event.getDistance() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = (int) Math.ceil(blocks * event.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) {
            return false;
        }
        hurt(source, damage);
        return true;
    }

    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        return true;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // The loot roll gets no entity, position or damage source, and no equipment or experience
        // drops, unlike Minecraft.
        var table = level.getServer().reloadableRegistries().getLootTable(getType().getDefaultLootTable());
        for (var stack : table.getRandomItems(new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY))) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack));
        }
        dropCustomDeathLoot(level, source, lastHurtByPlayerTime > 0);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }


    /**
     * This records nothing here, unlike Minecraft, which remembers the last mob this entity hurt
     * and when.
     */
    public void setLastHurtMob(Entity mob) {
    }

    /**
     * This is always 0 here, unlike Minecraft, which returns the direction of the last hit.
     */
    public float getHurtDir() {
        return 0.0F;
    }


    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength > 0) {
            hasImpulse = true;
            Vec3 d = getDeltaMovement();
            Vec3 push = new Vec3(event.getRatioX(), 0, event.getRatioZ()).normalize().scale(strength);
            setDeltaMovement(d.x / 2 - push.x, onGround() ? Math.min(0.4, d.y / 2 + strength) : d.y, d.z / 2 - push.z);
        }
    }

    // effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            effect.getEffect().value().addAttributeModifiers(this, old.getAmplifier());
            onEffectUpdated(old, source);
            return true;
        }
        return false;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
    }

    protected void onEffectUpdated(MobEffectInstance effect, Entity source) {
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect.value());
        if (old != null) {
            effect.value().removeAttributeModifiers(this);
            onEffectRemoved(old);
        }
        return old != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public java.util.Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffectInstance e : java.util.List.copyOf(activeEffects.values())) removeEffect(e.getEffect());
        return any;
    }


    protected void tickEffects() {
        for (MobEffectInstance e : java.util.List.copyOf(activeEffects.values())) {
            if (!e.tick(this)) {
                removeEffect(e.getEffect());
            }
        }
    }

    // attributes


    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }


    public float getSpeed() {
        return speed;
    }

    // equipment and items

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /**
     * This is always the right arm here, while in Minecraft each entity class decides, and players
     * and mobs can be left-handed.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * updateSelf is ignored and no swing is sent to watching players, unlike Minecraft on the
     * server, and the swing always lasts 6 ticks instead of changing with Haste or Mining Fatigue.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /**
     * No LivingEntityUseItemEvent.Start is posted here, unlike Minecraft with NeoForge, so nothing
     * can cancel or change the use time.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    /** Letting go of the use key: the item in use is released, then use stops. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        // Use stops when the hand holds a different stack object, even an equal copy, while
        // Minecraft keeps using as long as the item is the same.
        if (getItemInHand(usedHand) != useItem) {
            useItem = ItemStack.EMPTY;
            useItemRemaining = 0;
            return;
        }
        useItem.onUseTick(level(), this, useItemRemaining);
        if (isUsingItem() && --useItemRemaining <= 0) {
            ItemStack used = useItem.copy();
            ItemStack result = useItem.finishUsingItem(level(), this);
            result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used, 0, result)).getResultStack();
            setItemInHand(usedHand, result);
            useItem = ItemStack.EMPTY;
        }
    }

    /**
     * This is fixed false here, as are auto spin attack and climbing, and bed orientation is null,
     * unlike Minecraft, which reads these from the entity's state.
     */
    public boolean isFallFlying() {
        return false;
    }

    public int getFallFlyingTicks() {
        return 0;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean isSleeping() {
        return hasPose(Pose.SLEEPING);
    }

    public net.minecraft.core.Direction getBedOrientation() {
        return null;
    }

    /**
     * This is only 0 or 1 here, unlike Minecraft, which eases the swim amount between ticks.
     */
    public float getSwimAmount(float partialTick) {
        return isVisuallySwimming() ? 1.0F : 0.0F;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partialTick;
    }

    public boolean onClimbable() {
        return false;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void jumpFromGround() {
        Vec3 d = getDeltaMovement();
        // The jump is the bare attribute here, unlike Minecraft, which also applies the block's
        // jump factor and Jump Boost and pushes a sprinting entity forward.
        setDeltaMovement(d.x, getAttributeValue(Attributes.JUMP_STRENGTH), d.z);
        hasImpulse = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    @Override
    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYBodyRot(float rot) {
        yBodyRot = rot;
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** An item that comes into or leaves a slot adds or takes away its attribute modifiers for that slot. */
    private void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted here, unlike NeoForge.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    // tick

    @Override
    public void tick() {
        super.tick();
        detectEquipmentUpdates();
        if (!level().isClientSide) {
            tickEffects();
        }
        updatingUsingItem();
        aiStep();
        if (isDeadOrDying()) {
            tickDeath();
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        updateSwingTime();
        Vec3 now = position();
        float moved = lastPos == null ? 0.0F : (float) now.subtract(lastPos).horizontalDistance();
        lastPos = now;
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    public void aiStep() {
        if (isDeadOrDying()) {
            return;
        }
        if (jumping && onGround()) {
            jumpFromGround();
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING)) resetFallDistance();
        if (isControlledByLocalInstance()) travel(new Vec3(xxa, 0, zza));
    }

    /** Steers by the input (sideways, up, forward) with the ground's or the air's speed, moves, then gravity and drag; slow falling caps a fall's gravity. */
    public void travel(Vec3 input) {
        // Ground friction is fixed at that of an ordinary block, and water, lava and climbing get
        // no handling, unlike Minecraft, which reads the friction of the block underfoot.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        boolean slowFall = getDeltaMovement().y <= 0.0 && hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING);
        moveRelative(onGround() ? speed * (0.21600002F / (0.6F * 0.6F * 0.6F)) : getFlyingSpeed(), input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x * friction, (d.y - (slowFall ? Math.min(getGravity(), 0.01) : getGravity())) * 0.98, d.z * friction);
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
