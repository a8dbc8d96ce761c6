// Stand-in for Minecraft's LocalCoordinates: ^left ^up ^forwards, along the source's facing from its position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rot = source.getRotation();
        Vec3 forward = Vec3.directionFromRotation(rot.x, rot.y);
        Vec3 upward = Vec3.directionFromRotation(rot.x - 90.0F, rot.y);
        Vec3 leftward = upward.cross(forward);
        // The offsets start from the source's position and ignore its anchor, whereas Minecraft's
        // version starts from the anchor, so after "anchored eyes" its offsets run from the eyes.
        return source.getPosition().add(forward.scale(forwards)).add(upward.scale(up)).add(leftward.scale(left));
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readDouble(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double up = readDouble(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        return new LocalCoordinates(left, up, readDouble(reader, start));
    }

    private static double readDouble(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw WorldCoordinate.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }
}
