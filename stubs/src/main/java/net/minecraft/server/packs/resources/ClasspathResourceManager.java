// Stand-in for Minecraft's pack resource managers: reads the assets/ or data/ tree from the classpath (directories and jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader = ClasspathResourceManager.class.getClassLoader();

    /** root is "assets" (client resources) or "data" (server data). */
    public ClasspathResourceManager(String root) {
        this.root = root;
    }

    @Override
    public Optional<InputStream> open(ResourceLocation location) {
        // Gives the class loader's first match for root/namespace/path. There are no packs here,
        // so nothing settles overrides the way Minecraft's pack order does.
        return Optional.ofNullable(loader.getResourceAsStream(root + "/" + location.getNamespace() + "/" + location.getPath()));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    scanJar(url, directory, filter, out);
                } else if ("file".equals(url.getProtocol())) {
                    scanDir(Path.of(url.toURI()), directory, filter, out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + root + "/*/" + directory, e);
        }
        return out;
    }

    private void scanDir(Path base, String directory, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(directory);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(f)) continue;
                        String path = ns.relativize(f).toString().replace('\\', '/');
                        add(ns.getFileName().toString(), path, filter, out);
                    }
                }
            }
        }
    }

    private void scanJar(URL url, String directory, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            String[] parts = name.split("/", 3);
            if (parts.length == 3 && parts[0].equals(root) && parts[2].startsWith(directory + "/") && !name.endsWith("/")) {
                add(parts[1], parts[2], filter, out);
            }
        }
    }

    private void add(String namespace, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        if (filter.test(id)) {
            String full = root + "/" + namespace + "/" + path;
            // Unlike Minecraft's Resource, which is tied to the pack it came from, this one
            // reopens the path through the class loader on each open.
            out.put(id, () -> {
                InputStream in = loader.getResourceAsStream(full);
                if (in == null) throw new IOException("Missing " + full);
                return in;
            });
        }
    }
}
