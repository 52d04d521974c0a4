/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's service registry, global and per business id.
 */
package com.alibaba.zennorio.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZennoRioService {

    private static final Map<Class<?>, Object> SERVICES = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Map<Class<?>, Object>> BIZ_SERVICES = Collections.synchronizedMap(new HashMap<>());

    public static void registerService(Class<?> protocol, Object service) {
        SERVICES.put(protocol, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> protocol) {
        return (T) SERVICES.get(protocol);
    }

    public static void registerMultipInstanceService(String bizId, Class<?> protocol, Object service) {
        BIZ_SERVICES.computeIfAbsent(bizId, k -> Collections.synchronizedMap(new HashMap<>())).put(protocol, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getMultipInstanceService(String bizId, Class<T> protocol) {
        Map<Class<?>, Object> services = BIZ_SERVICES.get(bizId);
        return services == null ? null : (T) services.get(protocol);
    }

    public static List<String> getAllBizIds() {
        return new ArrayList<>(BIZ_SERVICES.keySet());
    }
}
