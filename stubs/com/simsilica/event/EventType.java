package com.simsilica.event;

/**
 * Stand-in for the maker's named event type. EventBus delivers an event of this type to each
 * listener's method of the same name.
 */
public class EventType<E> {

    private String name;

    public EventType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "EventType[" + name + "]";
    }
}
