// Replacement for the cloud inventory's context of an artifact: its parameters and whether it is
// the default one.
package org.talend.ipaas.model.metadata.artifact;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Context {

    @JsonProperty("default")
    private boolean isDefault;

    private List<Parameter> parameters;

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
