// Stand-in for the platform's service lookup: one process hosts every app, services come from ServiceLoader.
package kd.bos.service.lookup;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static <T> T lookup(Class<T> type, String appId) {
        return type.cast(services.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
                .orElseThrow(() -> new IllegalStateException("no service registered for " + t.getName()))));
    }
}
