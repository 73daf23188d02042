// Replacement for the cloud inventory's free-form metadata of an artifact, read from the JSON
// that the item's "metadata" property holds and written back as the same JSON object.
package org.talend.ipaas.model.metadata.artifact;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class Metadata {

    @JsonIgnore
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
