package com.xmiles.sceneadsdk.base.services;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for the scene ad SDK's service registry: one instance registered per class. */
public class ModuleService {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
