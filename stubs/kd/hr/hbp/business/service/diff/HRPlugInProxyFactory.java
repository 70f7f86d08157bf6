// Stand-in for the HR base library's plug-in proxy factory.
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    /** key names the extension point in the extension registry; the last argument is unused. */
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String key, Object unused) {
        return new HRPluginProxy<>(defaultPlugin, type, key);
    }
}
