/*
 * Holds a reader's type and name, which are fixed at construction, plus string attributes that can
 * be added or replaced at any time.
 */
package com.braberix.headstart.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reader found by a discovery: its device type, its name and string attributes such as
 * "Address".
 */
public class DeviceDescriptor {

    private final String type;
    private final String name;
    /**
     * Insertion order is kept, so toString and attributes() list names in the order they were
     * first set. Setting a key again replaces its value in place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public DeviceDescriptor(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * The attribute names.
     */
    public Collection<String> attributes() {
        // This is a live view of the map's keys. Later setAttribute calls show in it, and removing
        // a name through it removes that attribute.
        return attributes.keySet();
    }

    @Override
    public String toString() {
        return "DeviceDescriptor {type=" + type + ", name=" + name + ", attributes=" + attributes + '}';
    }
}
