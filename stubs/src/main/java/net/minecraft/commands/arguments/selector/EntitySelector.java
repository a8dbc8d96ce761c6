// Stand-in for Minecraft's EntitySelector: a parsed @s/@p/@a/@e/@r/@n (with type= and limit= options), player name or UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EntitySelector {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Unknown selector type '" + s + "'"));

    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Unknown option '" + s + "'"));
    private static final DynamicCommandExceptionType ERROR_INVALID_TYPE = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Invalid or unknown entity type '" + s + "'"));

    private final char kind;
    private final String name;
    private final UUID uuid;
    private EntityType<?> type;
    private boolean notType;
    private boolean nearest;
    private int limit = Integer.MAX_VALUE;

    private EntitySelector(char kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    /** The selector's options in brackets; the stand-in reads type=[!]<entity type>, limit=<count> and sort=nearest. */
    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String option = reader.readUnquotedString();
            if (!option.equals("type") && !option.equals("limit") && !option.equals("sort") || !reader.canRead() || reader.read() != '=') {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
            }
            if (option.equals("limit")) {
                // A limit below 1 is raised to 1 in this stub, whereas Minecraft throws an error
                // for limit=0 or less.
                limit = Math.max(1, reader.readInt());
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                continue;
            }
            if (option.equals("sort")) {
                int at = reader.getCursor();
                nearest = reader.readUnquotedString().equals("nearest");
                // Only sort=nearest is accepted in this stub, whereas Minecraft also takes
                // furthest, random and arbitrary.
                if (!nearest) {
                    reader.setCursor(at);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "sort");
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                continue;
            }
            notType = reader.canRead() && reader.peek() == '!';
            if (notType) reader.skip();
            int at = reader.getCursor();
            while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
            String id = reader.getString().substring(at, reader.getCursor());
            ResourceLocation key = ResourceLocation.tryParse(id);
            // Each type= option overwrites the previous one, so only the last counts, and a #tag
            // fails to parse; Minecraft applies every negated type and accepts entity type tags.
            type = key == null ? null : BuiltInRegistries.ENTITY_TYPE.get(key);
            if (type == null) {
                reader.setCursor(at);
                throw ERROR_INVALID_TYPE.createWithContext(reader, id);
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "");
        reader.skip();
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            char c = reader.canRead() ? reader.read() : ' ';
            if ("spaern".indexOf(c) < 0 || reader.canRead() && reader.peek() != ' ' && reader.peek() != '[') {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + c);
            }
            EntitySelector selector = new EntitySelector(c, null, null);
            if (reader.canRead() && reader.peek() == '[') selector.parseOptions(reader);
            return selector;
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new EntitySelector('u', null, UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return new EntitySelector('w', text, null);
        }
    }

    public int getMaxResults() {
        // In this stub limit= affects only @a and @e, whereas Minecraft also applies it to @p, @r
        // and @n.
        return kind == 'a' || kind == 'e' ? limit : 1;
    }

    public boolean includesEntities() {
        return kind == 'e' || kind == 'n' || kind == 's' || kind == 'u';
    }

    public boolean isSelfSelector() {
        return kind == 's';
    }

    private static List<ServerPlayer> players(CommandSourceStack source) {
        return new ArrayList<>(source.getServer().getPlayerList().getPlayers());
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        Vec3 at = source.getPosition();
        var found = find(source).stream().filter(e -> type == null || (e.getType() == type) != notType);
        if (kind == 'n') found = found.filter(e -> e.level() == source.getLevel());
        if (nearest || kind == 'n') found = found.sorted(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        return found.limit(kind == 'n' ? 1 : limit).toList();
    }

    private List<? extends Entity> find(CommandSourceStack source) throws CommandSyntaxException {
        // Here @s needs no permission, whereas Minecraft requires permission level 2 for every @
        // selector, @s included.
        if (!source.hasPermission(2) && kind != 'w' && kind != 'u' && kind != 's')
            throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        Vec3 at = source.getPosition();
        switch (kind) {
            case 's':
                return source.getEntity() == null ? List.of() : List.of(source.getEntity());
            case 'w':
                return players(source).stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).limit(1).toList();
            case 'p': {
                List<ServerPlayer> all = players(source);
                all.removeIf(p -> p.level() != source.getLevel());
                all.sort(Comparator.comparingDouble(p -> p.distanceToSqr(at)));
                return all.isEmpty() ? List.of() : List.of(all.get(0));
            }
            case 'r': {
                List<ServerPlayer> all = players(source);
                return all.isEmpty() ? List.of() : List.of(all.get(source.getLevel().getRandom().nextInt(all.size())));
            }
            case 'a':
                return players(source);
            default: {
                List<Entity> out = new ArrayList<>();
                for (ServerLevel level : source.getServer().getAllLevels())
                    for (Entity e : level.getAllEntities())
                        if ((kind == 'e' || kind == 'n') && e.isAlive() || kind == 'u' && e.getUUID().equals(uuid)) out.add(e);
                return kind == 'u' ? out.stream().limit(1).toList() : out;
            }
        }
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
