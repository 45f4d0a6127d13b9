package com.simsilica.sim;

import com.simsilica.event.EventType;

/**
 * Stand-in for the maker's simulation event.
 */
public class SimEvent {

    public static final EventType<SimEvent> simFailed = new EventType<>("simFailed");
}
