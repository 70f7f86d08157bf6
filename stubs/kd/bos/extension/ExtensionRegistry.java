// Stand-in for the host platform's extension registry (used by ExtensionFactory and HRPluginProxy).
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads every classpath resource "kd-extensions.properties" once, lazily and thread-safely: lines
 * "name=fully.qualified.Class[,other.Class...]"; a name in several files gets all their classes, in
 * classpath order, without duplicates.
 */
public final class ExtensionRegistry {

    public static final String RESOURCE = "kd-extensions.properties";

    private ExtensionRegistry() {
    }

    private static final class Holder {
        static final Map<String, List<String>> CLASSES = load();
    }

    /** The class names registered under name, or an empty list. */
    public static List<String> classNames(String name) {
        return Holder.CLASSES.getOrDefault(name, Collections.emptyList());
    }

    /** New instances (no-arg constructor) of the classes registered under name. */
    public static <T> List<T> instances(String name, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : classNames(name)) {
            try {
                Class<?> cls = Class.forName(className, true, loader());
                result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("extension " + name + " = " + className + ": " + e, e);
            }
        }
        return result;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ExtensionRegistry.class.getClassLoader();
    }

    private static Map<String, List<String>> load() {
        Map<String, Set<String>> merged = new HashMap<>();
        try {
            Enumeration<URL> urls = loader().getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Properties props = new Properties();
                try (InputStream in = url.openStream();
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
                for (String name : props.stringPropertyNames()) {
                    Set<String> classes = merged.computeIfAbsent(name.trim(), k -> new LinkedHashSet<>());
                    for (String className : props.getProperty(name).split(",")) {
                        if (!className.trim().isEmpty()) {
                            classes.add(className.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        Map<String, List<String>> result = new HashMap<>();
        merged.forEach((name, classes) -> result.put(name, List.copyOf(classes)));
        return Collections.unmodifiableMap(result);
    }
}
