package com.simsilica.es;

/**
 * Stand-in for the maker's entity id.
 */
public class EntityId {
}
