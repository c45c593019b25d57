package com.melnenix.msgbus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.melnenix.msgbus.intf.TypeAwareMessageSerializer;
import com.melnenix.msgbus.msg.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes messages as JSON (UTF-8) and reads them back. A message is written from its fields
 * with its class in an "@class" property, and so are its body and any exception, e.g.
 * <pre>
 * {"@class":"com.melnenix.sync.common.msg.DtoMessage","messageId":"srvA42",
 *  "messageBody":{"@class":"com.acme.FooDto", ...}}
 * </pre>
 * A message or body class that cannot be found is a {@link ClassNotFoundException}; an
 * exception class that cannot be found is read as the declared exception type, with its message.
 * Streams are left open.
 */
public class JsonMessageSerializer implements TypeAwareMessageSerializer<AbstractMessage<?>> {

    /**
     * Messages are written from their fields, so derived getters such as getDTO() are not.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    private abstract static class MessageMixIn {
        @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
        private Object messageBody;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
    private abstract static class ThrowableMixIn {
    }

    private final ObjectMapper mapper = new ObjectMapper()
            .addMixIn(AbstractMessage.class, MessageMixIn.class)
            .addMixIn(Throwable.class, ThrowableMixIn.class)
            .addHandler(new DeserializationProblemHandler() {
                @Override
                public JavaType handleUnknownTypeId(DeserializationContext ctxt, JavaType baseType, String subTypeId,
                        TypeIdResolver idResolver, String failureMsg) {
                    return baseType.isTypeOrSubTypeOf(Throwable.class) ? baseType : null;
                }
            })
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public String getMimeType() {
        return "application/json";
    }

    public void serialize(AbstractMessage<?> msg, OutputStream out) throws IOException {
        mapper.writeValue(out, msg);
    }

    public AbstractMessage<?> deserialize(InputStream in) throws IOException, ClassNotFoundException {
        return deserialize(in, mapper.constructType(AbstractMessage.class));
    }

    public <M extends AbstractMessage<?>> M deserialize(InputStream in, Class<M> messageType, Class<?>... typeArgs)
            throws IOException, ClassNotFoundException {
        return deserialize(in, typeArgs.length == 0 ? mapper.constructType(messageType)
                : mapper.getTypeFactory().constructParametricType(messageType, typeArgs));
    }

    private <M> M deserialize(InputStream in, JavaType type) throws IOException, ClassNotFoundException {
        try {
            return mapper.readValue(in, type);
        }
        catch (InvalidTypeIdException e) {
            throw new ClassNotFoundException(e.getTypeId(), e);
        }
    }
}
