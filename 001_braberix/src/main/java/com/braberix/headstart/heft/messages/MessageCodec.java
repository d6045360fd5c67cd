/*
 * Converts Message objects to and from the text form below. encode joins the name and each
 * URL-encoded field in map order. decode splits on the first '?', then on '&', then on each
 * field's first '='. Decoded fields go through Message.set, so a repeated key keeps its last
 * value.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Messages as ASCII: NAME?key=value&key=value, keys and values URL-encoded (UTF-8).
 */
public class MessageCodec implements DataCodec {

    private static final String UTF_8 = "UTF-8";

    public byte[] encode(Object value) {
        Message message = (Message) value;
        StringBuilder text = new StringBuilder(message.getName());
        char separator = '?';
        try {
            for (Map.Entry<String, String> field : message.getFields().entrySet()) {
                text.append(separator).append(URLEncoder.encode(field.getKey(), UTF_8))
                        .append('=').append(URLEncoder.encode(field.getValue(), UTF_8));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Keys and values are ASCII after URL-encoding, but the name is not encoded, so it must
        // already be ASCII.
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @throws IllegalArgumentException for bytes that are not a message
     */
    public Object decode(byte[] data) {
        String text = new String(data, StandardCharsets.US_ASCII);
        int query = text.indexOf('?');
        // A name is required: text that is empty or starts with '?' is rejected, while text
        // without '?' is a message with no fields.
        if (query == 0 || text.isEmpty()) {
            throw new IllegalArgumentException("Not a message");
        }
        Message message = new Message(query < 0 ? text : text.substring(0, query));
        if (query < 0) {
            return message;
        }
        try {
            for (String field : text.substring(query + 1).split("&")) {
                int equals = field.indexOf('=');
                // A field needs a key before '='. For example, "=x" or "x" fails, while "a=" gives
                // key a with an empty value. "NAME?" also fails, because splitting the empty rest
                // yields one empty field.
                if (equals <= 0) {
                    throw new IllegalArgumentException("Bad message field " + field);
                }
                message.set(URLDecoder.decode(field.substring(0, equals), UTF_8), URLDecoder.decode(field.substring(equals + 1), UTF_8));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }
}
