// Stand-in for Minecraft's GameRules: registered rule keys and the per-world values of those rules.
package net.minecraft.world.level;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = register("announceAdvancements", Category.CHAT, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", Category.UPDATES, IntegerValue.create(3));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /**
     * The category is dropped in this stub, and a repeated name just makes a second key. Minecraft
     * throws on a duplicate registration.
     */
    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name);
        TYPES.put(key, type);
        return key;
    }

    /** Every registered rule with its type, in registration order (the host's game rule command is built from these). */
    public static synchronized void visitGameRuleTypes(BiConsumer<Key<?>, Type<?>> visitor) {
        new LinkedHashMap<>(TYPES).forEach(visitor);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Values are made on first read here, so a rule registered after this instance was built
        // still gets one. Minecraft fills every value when the GameRules is constructed.
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type = TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.factory.get();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        final Supplier<T> factory;
        private final Supplier<ArgumentType<?>> argument;

        Type(Supplier<T> factory, Supplier<ArgumentType<?>> argument) {
            this.factory = factory;
            this.argument = argument;
        }

        public ArgumentType<?> createArgument() { return argument.get(); }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Sets the value from the command argument of that name, as /gamerule does. */
        public abstract void setFromArgument(CommandContext<?> context, String name, @Nullable MinecraftServer server);

        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public static Type<BooleanValue> create(boolean initial) { return new Type<>(() -> new BooleanValue(initial), BoolArgumentType::bool); }

        public boolean get() { return value; }

        /**
         * The server argument is ignored. When a server is given, Minecraft's set also runs the
         * rule's change callback.
         */
        public void set(boolean value, @Nullable MinecraftServer server) { this.value = value; }

        @Override
        public void setFromArgument(CommandContext<?> context, String name, @Nullable MinecraftServer server) { set(BoolArgumentType.getBool(context, name), server); }

        @Override
        public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public static Type<IntegerValue> create(int initial) { return new Type<>(() -> new IntegerValue(initial), IntegerArgumentType::integer); }

        public int get() { return value; }

        /**
         * As with BooleanValue, no change callback runs here.
         */
        public void set(int value, @Nullable MinecraftServer server) { this.value = value; }

        @Override
        public void setFromArgument(CommandContext<?> context, String name, @Nullable MinecraftServer server) { set(IntegerArgumentType.getInteger(context, name), server); }

        @Override
        public String serialize() { return Integer.toString(value); }
    }
}
