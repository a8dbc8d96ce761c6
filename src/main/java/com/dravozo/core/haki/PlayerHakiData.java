/*
 * Holds one player's haki state and its two encodings. CODEC persists nine fields, each optional
 * with a default, and the private constructor it uses clamps level into 1..HakiTier.MAX_LEVEL.
 * STREAM_CODEC sends a different set for sync: it adds ryuoCharge but leaves out xpDay and
 * xpToday. regenDelay, syncTimer, recentKills and lastClash are in neither encoding. Setters are
 * package-private, so changes come from classes in the haki package.
 */
package com.dravozo.core.haki;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class PlayerHakiData {
   public static final Codec<PlayerHakiData> CODEC = RecordCodecBuilder.create(i -> i.group(
         Codec.BOOL.optionalFieldOf("armament", false).forGetter(d -> d.armament),
         Codec.INT.optionalFieldOf("level", 1).forGetter(d -> d.level),
         Codec.FLOAT.optionalFieldOf("xp", 0.0F).forGetter(d -> d.xp),
         Codec.INT.optionalFieldOf("selected", 0).forGetter(d -> d.selected),
         Codec.BOOL.optionalFieldOf("active", false).forGetter(d -> d.active),
         Codec.INT.optionalFieldOf("mask", 0).forGetter(d -> d.mask),
         Codec.FLOAT.optionalFieldOf("spirit", -1.0F).forGetter(d -> d.spirit),
         Codec.LONG.optionalFieldOf("xp_day", 0L).forGetter(d -> d.xpDay),
         Codec.FLOAT.optionalFieldOf("xp_today", 0.0F).forGetter(d -> d.xpToday)
   ).apply(i, (armament, level, xp, selected, active, mask, spirit, xpDay, xpToday) -> new PlayerHakiData(armament, level, xp, selected, active, mask, spirit, xpDay, xpToday)));
   /**
    * Writer and reader must keep the same field order and widths: level and ryuoCharge go as
    * single bytes, selected and mask as shorts, and the rest at full width.
    */
   public static final StreamCodec<ByteBuf, PlayerHakiData> STREAM_CODEC = StreamCodec.of(
         (buf, d) -> {
            buf.writeBoolean(d.armament);
            buf.writeByte(d.level);
            buf.writeFloat(d.xp);
            buf.writeShort(d.selected);
            buf.writeBoolean(d.active);
            buf.writeShort(d.mask);
            buf.writeFloat(d.spirit);
            buf.writeByte(d.ryuoCharge);
         },
         buf -> {
            PlayerHakiData d = new PlayerHakiData();
            d.armament = buf.readBoolean();
            d.level = buf.readByte();
            d.xp = buf.readFloat();
            d.selected = buf.readShort();
            d.active = buf.readBoolean();
            d.mask = buf.readShort();
            d.spirit = buf.readFloat();
            d.ryuoCharge = buf.readByte();
            return d;
         }
   );
   private boolean armament;
   private int level = 1;
   private float xp;
   private int selected;
   private boolean active;
   private int mask;
   /**
    * Defaults to -1 here, in CODEC and in reset.
    */
   private float spirit = -1.0F;
   private long xpDay;
   private float xpToday;
   private int ryuoCharge;
   private int regenDelay;
   private int syncTimer;
   /**
    * For each entity type, the game-time ticks of recent counted kills, oldest first.
    * HakiTraining.killXp prunes old entries from the front and appends new ones at the back.
    */
   final Map<ResourceLocation, ArrayDeque<Long>> recentKills = new HashMap<>();
   final Int2LongOpenHashMap lastClash = new Int2LongOpenHashMap();

   public PlayerHakiData() {
   }

   private PlayerHakiData(boolean armament, int level, float xp, int selected, boolean active, int mask, float spirit, long xpDay, float xpToday) {
      this.armament = armament;
      this.level = Math.max(1, Math.min(HakiTier.MAX_LEVEL, level));
      this.xp = xp;
      this.selected = selected;
      this.active = active;
      this.mask = mask;
      this.spirit = spirit;
      this.xpDay = xpDay;
      this.xpToday = xpToday;
   }

   public boolean armament() {
      return this.armament;
   }

   public int level() {
      return this.level;
   }

   public HakiTier tier() {
      return HakiTier.of(this.level);
   }

   public float xp() {
      return this.xp;
   }

   public int selected() {
      return this.selected;
   }

   public boolean active() {
      return this.active;
   }

   /**
    * Reports 0 whenever coating is inactive, even if a mask is stored.
    */
   public int mask() {
      return this.active ? this.mask : 0;
   }

   public float spirit() {
      return this.spirit;
   }

   public int ryuoCharge() {
      return this.ryuoCharge;
   }

   void setArmament(boolean armament) {
      this.armament = armament;
   }

   void setLevel(int level) {
      this.level = Math.max(1, Math.min(HakiTier.MAX_LEVEL, level));
   }

   /**
    * Negative XP is clamped to 0.
    */
   void setXp(float xp) {
      this.xp = Math.max(0.0F, xp);
   }

   void setSelected(int selected) {
      this.selected = selected;
   }

   /**
    * Turning coating off also clears the stored mask.
    */
   void setCoat(boolean active, int mask) {
      this.active = active;
      this.mask = active ? mask : 0;
   }

   void setSpirit(float spirit) {
      this.spirit = spirit;
   }

   void setRyuoCharge(int ticks) {
      this.ryuoCharge = ticks;
   }

   int regenDelay() {
      return this.regenDelay;
   }

   void setRegenDelay(int ticks) {
      this.regenDelay = ticks;
   }

   /**
    * Counts down on each call, returns true when it reaches zero, then rearms at 10. A fresh
    * object returns true on its first call and then on every tenth call after that.
    */
   boolean syncDue() {
      if (--this.syncTimer <= 0) {
         this.syncTimer = 10;
         return true;
      }
      return false;
   }

   long xpDay() {
      return this.xpDay;
   }

   float xpToday() {
      return this.xpToday;
   }

   /**
    * Stores the day index together with the tally, so HakiTraining.grant can tell a tally from an
    * earlier day from today's.
    */
   void setXpToday(long day, float amount) {
      this.xpDay = day;
      this.xpToday = amount;
   }

   /**
    * Returns the listed fields to their construction defaults and empties recentKills.
    */
   void reset() {
      this.armament = false;
      this.level = 1;
      this.xp = 0.0F;
      this.selected = 0;
      this.active = false;
      this.mask = 0;
      this.spirit = -1.0F;
      this.ryuoCharge = 0;
      this.xpToday = 0.0F;
      this.recentKills.clear();
   }
}
