// Stand-in for the host's JSON (de)serializer for OSGi bundles: Jackson with mix-ins.
package com.melbevan.otx.osgi.utils.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.utils.io.SerializerDeserializer;
import org.osgi.framework.BundleContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OsgiJsonSerializerDeserializer implements SerializerDeserializer {

    private Map<Class<?>, Class<?>> mixIns = new HashMap<>();

    /** The context is the calling bundle's; plain Jackson needs nothing from it. */
    public OsgiJsonSerializerDeserializer(BundleContext context) {
    }

    @Override
    public void setMixIns(Map<Class<?>, Class<?>> mixIns) {
        this.mixIns = mixIns == null ? new HashMap<>() : new HashMap<>(mixIns);
    }

    @Override
    public <T> T readValue(File file, Class<T> type) throws IOException {
        return mapper().readValue(file, type);
    }

    @Override
    public String writeValueAsString(Object value) throws IOException {
        return mapper().writeValueAsString(value);
    }

    private ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setMixIns(mixIns);
        return mapper;
    }
}
