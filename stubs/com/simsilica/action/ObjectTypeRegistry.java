package com.simsilica.action;

/**
 * Stand-in for the maker's registry of object types.
 */
public class ObjectTypeRegistry {
}
