package com.simsilica.action;

/**
 * Stand-in for the maker's action environment: carries what it is given.
 */
public class ActionEnvironment<A, B> {

    private ObjectTypeRegistry objectTypes;
    private Object context;

    public ActionEnvironment( ObjectTypeRegistry objectTypes, Object context ) {
        this.objectTypes = objectTypes;
        this.context = context;
    }
}
