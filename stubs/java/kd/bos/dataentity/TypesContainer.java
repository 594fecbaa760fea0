// Stand-in for the platform's type registry: loads a class once and caches it.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Class<?>> types = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        Class<?> type = types.get(className);
        if (type == null) {
            type = Class.forName(className);
            types.put(className, type);
        }
        return type;
    }
}
