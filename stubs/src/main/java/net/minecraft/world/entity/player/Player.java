// Stand-in for Minecraft's Player: a LivingEntity with inventory, abilities and a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory, true, this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private Pose forcedPose;
    private int attackStrengthTicker;
    private float exhaustion;
    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        setHealth(getMaxHealth());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public void onUpdateAbilities() {
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    /**
     * Fixed to survival here, so isCreative and isSpectator stay false unless a subclass overrides
     * this; in Minecraft those two are left to the server and client players.
     */
    protected GameType gameMode() {
        return GameType.SURVIVAL;
    }

    public boolean mayFly() {
        return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0;
    }

    /**
     * Always false in this stub; Minecraft's is true while the player uses a spyglass.
     */
    public boolean isScoping() {
        return false;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
    }

    /**
     * NeoForge's player lets a HarvestCheck event change this answer; this stub posts none.
     */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state, Level level, BlockPos pos) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    /**
     * Always true here; Minecraft's refuses teammates when their team disallows friendly fire.
     */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(distance, multiplier, source);
    }

    /** Flying keeps the air's steering and drag, but no gravity: the rise or fall of the tick before is damped. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            net.minecraft.world.phys.Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, y * 0.6, d.z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) return isSprinting() ? abilities.flyingSpeed * 2.0F : abilities.flyingSpeed;
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    /** Sneaking gets a riding player off its vehicle (on the server, which tells the client). */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown()) {
            stopRiding();
            setShiftKeyDown(false);
        } else {
            super.rideTick();
        }
    }

    /**
     * The inventory ticks its items; a flying player gathers no fall (on the server too, which does not travel it); a player walks
     * at its movement speed, sprinting a third faster; a sprint jump also leaps ahead.
     */
    @Override
    public void aiStep() {
        inventory.tick();
        if (abilities.flying && !isPassenger()) resetFallDistance();
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3F : 1.0F));
        super.aiStep();
        if (isAlive() && !isSpectator()) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!e.isRemoved()) e.playerTouch(this);
            }
        }
    }

    /** How fast the player breaks the block: the held item's speed, slowed by mining fatigue and by not standing on the ground. */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        // Haste, the mining efficiency attribute, the underwater slowdown and NeoForge's
        // BreakSpeed event are all left out here, unlike the real player.
        float speed = getMainHandItem().getDestroySpeed(state);
        var fatigue = getEffect(net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN);
        if (fatigue != null) {
            speed *= switch (fatigue.getAmplifier()) {
                case 0 -> 0.3F;
                case 1 -> 0.09F;
                case 2 -> 0.0027F;
                default -> 8.1E-4F;
            };
        }
        return onGround() ? speed : speed / 5.0F;
    }

    /** The use key on an entity: EntityInteract, the entity's own interaction, then the held item's on a living one. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        ItemStack copy = stack.copy();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < copy.getCount()) stack.setCount(copy.getCount());
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            if (abilities.instabuild) stack = copy;
            result = stack.interactLivingEntity(this, living, hand);
            if (result.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void jumpFromGround() {
        // Unlike Minecraft's player, a jump here awards no jump stat and adds no food exhaustion.
        super.jumpFromGround();
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
    }

    public boolean isPushedByFluid() {
        return !abilities.flying;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) {
        // Adventure mode is always restricted here; Minecraft's lets it act when the player may
        // build or the held item may break that block.
        return mode == GameType.SPECTATOR || mode == GameType.ADVENTURE;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) {
            exhaustion = Math.min(exhaustion + amount, 40.0F);
        }
    }


    /** The player killed an entity: LivingEntity.die tells its killer. */
    public void awardKillScore(Entity killed, int score, DamageSource source) {
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        // Counted in this stub's own map; Minecraft's player keeps no count, leaving stats to the
        // server player.
        stats.merge(stat, 1, Integer::sum);
    }


    public Pose getForcedPose() {
        return forcedPose;
    }

    public void setForcedPose(Pose pose) {
        forcedPose = pose;
        if (pose != null) setPose(pose);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Elytra gliding and riptide spin take the standing size here, while Minecraft's player is
        // 0.6 by 0.6 in them, as when swimming.
        EntityDimensions base = switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
        return base.scale(getScale());
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            default -> {
            }
        }
    }

    public float getAttackStrengthScale(float partialTick) {
        double delay = getCurrentItemAttackStrengthDelay();
        return (float) Math.max(0, Math.min(1, (attackStrengthTicker + partialTick) / delay));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * Posts AttackEntityEvent, then hurts the target with the attack damage (the held item's modifiers included) scaled by the
     * charge, half again for a falling critical hit, and pushes it away: harder when sprinting.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()) {
            return;
        }
        float scale = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        boolean strong = scale > 0.9F;
        boolean sprintHit = strong && isSprinting();
        // Minecraft's critical also needs the player not climbing, not in water and not blinded;
        // those checks, enchantment damage, the sweep and NeoForge's critical-hit event are not
        // done here.
        if (strong && fallDistance > 0.0F && !onGround() && !isPassenger() && !isSprinting() && target instanceof LivingEntity) {
            damage *= 1.5F;
        }
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            float yaw = (float) Math.toRadians(getYRot());
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (sprintHit ? 1.0F : 0.0F);
            if (kb > 0 && target instanceof LivingEntity living) {
                living.knockback(kb * 0.5F, Math.sin(yaw), -Math.cos(yaw));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
                setSprinting(false);
            }
            setLastHurtMob(target);
            causeFoodExhaustion(0.1F);
        }
    }

    /** A player's inventory falls where it died, unless the keepInventory rule keeps it. */
    @Override
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        super.dropAllDeathLoot(level, source);
        // Items with the curse of vanishing are dropped here too; Minecraft destroys them first.
        if (level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) drop(stack, true);
        }
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            double speed = random.nextFloat() * 0.5, angle = random.nextFloat() * Math.PI * 2;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3));
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the held item is written here; Minecraft's player also saves its inventory,
        // selected slot, abilities, food and experience.
        if (!getMainHandItem().isEmpty()) tag.put("SelectedItem", getMainHandItem().save(registryAccess()));
    }

    public java.util.OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    public java.util.OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return java.util.OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The drowning, fall, fire and freeze damage game rules are not consulted here, unlike
        // Minecraft's player.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        super.tick();
        cooldowns.tick();
        if (abilities.flying && !mayFly() && !level().isClientSide) {
            abilities.flying = false;
            onUpdateAbilities();
        }
        if (forcedPose != null) setPose(forcedPose);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
}
