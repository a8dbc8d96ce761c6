// Stand-in for FML's mod file scan: reads the annotations of the mod's classes with ASM, without loading them.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

final class ModScan {
    /** One annotated class and its annotation's values as ASM gives them: name, value, name, value... */
    record Found(String className, List<Object> values) {
        Object get(String key, Object def) {
            for (int i = 0; i < values.size(); i += 2) if (values.get(i).equals(key)) return values.get(i + 1);
            return def;
        }

        List<String> names(String key) {
            Object v = get(key, null);
            if (v == null) return List.of();
            if (v instanceof List<?> list) return list.stream().map(ModScan::enumName).toList();
            return List.of(enumName(v));
        }
    }

    final List<Found> mods = new ArrayList<>();
    final List<Found> subscribers = new ArrayList<>();
    final List<Found> gameTestHolders = new ArrayList<>();

    static ModScan scan(ClassLoader loader, String root) throws IOException {
        ModScan scan = new ModScan();
        for (URL url : Collections.list(loader.getResources(root))) {
            // Only class roots that are plain directories are read, and roots inside jar files are
            // skipped, whereas FML also scans the classes packed in mod jars.
            if (!url.getProtocol().equals("file")) continue;
            Path dir;
            try {
                dir = Path.of(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class")).sorted().forEach(scan::read);
            }
        }
        return scan;
    }

    private void read(Path file) {
        ClassNode node = new ClassNode();
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<AnnotationNode> all = new ArrayList<>();
        if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
        for (AnnotationNode a : all) {
            Found found = new Found(Type.getObjectType(node.name).getClassName(), a.values == null ? List.of() : a.values);
            switch (a.desc) {
                case "Lnet/neoforged/fml/common/Mod;" -> mods.add(found);
                case "Lnet/neoforged/fml/common/EventBusSubscriber;" -> subscribers.add(found);
                case "Lnet/neoforged/neoforge/gametest/GameTestHolder;" -> gameTestHolders.add(found);
                default -> { }
            }
        }
    }

    private static String enumName(Object v) {
        return v instanceof String[] pair ? pair[1] : String.valueOf(v);
    }
}
