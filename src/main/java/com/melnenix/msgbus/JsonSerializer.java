package com.melnenix.msgbus;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnenix.msgbus.intf.Serializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an object as plain JSON (UTF-8), with no type information and nothing around it, so
 * that it can be wrapped for JSONP. The stream is left open.
 */
public class JsonSerializer implements Serializer<Object> {

    private final ObjectMapper mapper = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    public String getMimeType() {
        return "application/json";
    }

    public void serialize(Object obj, OutputStream out) throws IOException {
        mapper.writeValue(out, obj);
    }
}
