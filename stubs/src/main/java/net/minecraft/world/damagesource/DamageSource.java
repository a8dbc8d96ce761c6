// Stand-in for Minecraft's DamageSource: the type, causing entity, direct entity and position of a hit.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }


    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public ItemStack getWeaponItem() {
        return directEntity instanceof LivingEntity living ? living.getMainHandItem() : null;
    }

    /** "death.attack.<msgId>" with the killed's name, and the killer's when there is one (".player" when only the kill credit knows it). */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + type().msgId();
        if (directEntity == null && causingEntity == null) {
            // Minecraft asks getKillCredit here instead, which prefers the player who last hurt
            // the entity.
            LivingEntity credit = killed.getLastHurtByMob();
            return credit != null ? Component.translatable(key + ".player", killed.getDisplayName(), credit.getDisplayName())
                    : Component.translatable(key, killed.getDisplayName());
        }
        // Minecraft also has a ".item" form that names the causing mob's custom-named main-hand
        // item. This stub never produces it.
        Component killer = (causingEntity != null ? causingEntity : directEntity).getDisplayName();
        return Component.translatable(key, killed.getDisplayName(), killer);
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public DamageType type() {
        return type.value();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }


    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
