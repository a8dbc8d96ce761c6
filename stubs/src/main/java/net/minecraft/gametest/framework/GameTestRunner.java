// Stand-in for Minecraft's game test runner: builds each registered @GameTest on a platform in the server's overworld and ticks it to its end.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class GameTestRunner {
    private static final int SPACING = 32;

    private GameTestRunner() {}

    /** Runs every @GameTest method of the classes one at a time; the map holds each test's name and its error (null when it passed). */
    public static Map<String, Throwable> runAll(MinecraftServer server, Iterable<Class<?>> testClasses, Predicate<String> filter) {
        Map<String, Throwable> results = new LinkedHashMap<>();
        ServerLevel level = server.overworld();
        int slot = 0;
        for (Class<?> c : testClasses) {
            List<Method> methods = new ArrayList<>(Arrays.asList(c.getDeclaredMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method m : methods) {
                GameTest test = m.getAnnotation(GameTest.class);
                String name = c.getSimpleName().toLowerCase() + "." + m.getName().toLowerCase();
                if (test == null || !filter.test(name)) continue;
                BlockPos origin = new BlockPos(slot++ * SPACING, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 1000);
                buildPlatform(level, origin);
                GameTestInfo info = new GameTestInfo(name, level, origin, test.timeoutTicks());
                try {
                    m.setAccessible(true);
                    m.invoke(null, new GameTestHelper(info));
                } catch (InvocationTargetException e) {
                    info.fail(e.getCause());
                } catch (ReflectiveOperationException e) {
                    info.fail(e);
                }
                while (!info.isDone()) {
                    try {
                        server.tickServer(() -> true);
                    } catch (RuntimeException e) {
                        info.fail(e);
                        break;
                    }
                    info.tick();
                }
                results.put(name, info.getError());
            }
        }
        return results;
    }

    /** The platform: stone at relative y 0 and 1 over the test area, so things placed at y 2 stand on it; air above. */
    private static void buildPlatform(ServerLevel level, BlockPos origin) {
        for (int x = -1; x <= 8; x++) {
            for (int z = -1; z <= 8; z++) {
                for (int y = 0; y <= 8; y++) {
                    Block block = y <= 1 ? Blocks.STONE : Blocks.AIR;
                    level.setBlock(origin.offset(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }
}
