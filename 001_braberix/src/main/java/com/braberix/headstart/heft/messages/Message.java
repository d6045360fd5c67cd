/*
 * Holds a message name and its fields in insertion order, which MessageCodec keeps when it writes
 * them out. Byte values go through Base64, so every field stays a string.
 */
package com.braberix.headstart.heft.messages;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of the reader protocol: a name and string fields (byte fields in Base64).
 */
public class Message {

    private final String name;

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Message(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets a field to the value's string form; a null value leaves the field out.
     */
    public Message set(String key, Object value) {
        // Because null is skipped, a later set with null leaves an earlier value in place rather
        // than clearing it.
        if (value != null) {
            fields.put(key, String.valueOf(value));
        }
        return this;
    }

    public Message setBytes(String key, byte[] value) {
        return set(key, Base64.getEncoder().encodeToString(value));
    }

    public String get(String key) {
        return fields.get(key);
    }

    public byte[] getBytes(String key) {
        String value = fields.get(key);
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    /**
     * The live map is returned, so changes made through it alter the message.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
