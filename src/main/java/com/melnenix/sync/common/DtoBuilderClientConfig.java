package com.melnenix.sync.common;

import com.melnenix.sync.common.dataAccess.Table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A client's arguments for the DTO builders: for each entity type (DTO class name), a map of
 * config keys to values.
 */
@Table(name = "SYNC_DTOBUILDERCONFIG")
public class DtoBuilderClientConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, String>> configuration = new HashMap<String, Map<String, String>>();

    public Map<String, Map<String, String>> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, Map<String, String>> configuration) {
        this.configuration = configuration;
    }

    /**
     * @param entityType the DTO class name
     * @return the arguments for that entity type, or <code>null</code> if there are none
     */
    public Map<String, String> getConfiguration(String entityType) {
        return configuration.get(entityType);
    }
}
