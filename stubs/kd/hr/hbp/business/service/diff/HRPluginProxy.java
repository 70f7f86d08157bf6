// Stand-in for the HR base library's plug-in proxy: registered replacements for a key, else the default.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extension.ExtensionRegistry;

public class HRPluginProxy<T> {

    private final T defaultPlugin;
    private final Class<T> type;
    private final String key;

    HRPluginProxy(T defaultPlugin, Class<T> type, String key) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.key = key;
    }

    /** fn applied to each replacement registered under the key, in order, or to the default alone. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<T> plugins = ExtensionRegistry.instances(key, type);
        if (plugins.isEmpty()) {
            plugins = new ArrayList<>();
            plugins.add(defaultPlugin);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
