/*
 * Converts branch parameters and returns to and from JSON bytes carrying type information, and
 * parses plain JSON into a given class. Each method wraps any failure, including Jackson's checked
 * ones, in the unchecked KdtxException, so callers need no throws clause.
 */
package kd.bos.kdtx.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * JSON with the class names kept, so a branch's parameter and return come back as the objects they were.
 */
public class JsonUtils {

    /**
     * Writes and reads no type ids, so parseJson accepts ordinary JSON shaped like the target
     * class.
     */
    private static final ObjectMapper plainMapper = new ObjectMapper();

    /**
     * NON_FINAL default typing writes a type id with every value whose declared type is not final,
     * which is what lets deSerialization read into Object and still rebuild the original classes
     * instead of maps and lists.
     */
    private static final ObjectMapper typedMapper = new ObjectMapper().activateDefaultTyping(
            LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL);

    public static byte[] serialization(Object object) {
        try {
            return typedMapper.writeValueAsBytes(object);
        } catch (Exception e) {
            throw new KdtxException("json serialization error", e);
        }
    }

    public static Object deSerialization(byte[] bytes) {
        try {
            return typedMapper.readValue(bytes, Object.class);
        } catch (Exception e) {
            throw new KdtxException("json deserialization error", e);
        }
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        try {
            return plainMapper.readValue(json, clazz);
        } catch (Exception e) {
            throw new KdtxException("json parse error", e);
        }
    }
}
