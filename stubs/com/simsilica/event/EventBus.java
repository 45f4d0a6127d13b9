package com.simsilica.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's event bus: a published event is handed to the method that each
 * listener's class declares under the event type's name, such as simFailed(SimEvent).
 */
public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static Map<EventType, List<Object>> listeners = new ConcurrentHashMap<>();

    public static void addListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public static void removeListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            List<Object> list = listeners.get(type);
            if( list != null ) {
                list.remove(listener);
            }
        }
    }

    public static <E> void publish( EventType<E> type, E event ) {
        for( Object listener : listeners.getOrDefault(type, List.of()) ) {
            try {
                Method m = listener.getClass().getDeclaredMethod(type.getName(), event.getClass());
                m.setAccessible(true);
                m.invoke(listener, event);
            } catch( ReflectiveOperationException e ) {
                log.error("Error delivering " + type + " to:" + listener, e);
            }
        }
    }
}
