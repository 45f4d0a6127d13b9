package com.simsilica.sim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's game system manager: systems registered by type.
 */
public class GameSystemManager {

    private Map<Class<?>, Object> systems = new ConcurrentHashMap<>();

    public <T> void register( Class<T> type, T system ) {
        systems.put(type, system);
    }

    /**
     * Returns null when no system of that type is registered.
     */
    public <T> T get( Class<T> type ) {
        return type.cast(systems.get(type));
    }
}
