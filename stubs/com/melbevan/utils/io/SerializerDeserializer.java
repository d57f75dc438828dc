// Stand-in for the host's object (de)serializer interface.
package com.melbevan.utils.io;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface SerializerDeserializer {

    /** Mix-in annotation classes by target class, applied to later reads and writes. */
    void setMixIns(Map<Class<?>, Class<?>> mixIns);

    <T> T readValue(File file, Class<T> type) throws IOException;

    String writeValueAsString(Object value) throws IOException;
}
