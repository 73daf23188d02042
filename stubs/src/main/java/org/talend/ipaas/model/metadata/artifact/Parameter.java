// Replacement for the cloud inventory's context parameter of an artifact.
package org.talend.ipaas.model.metadata.artifact;

public class Parameter {

    private String name;

    private Boolean required;

    private String type;

    private String value;

    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
