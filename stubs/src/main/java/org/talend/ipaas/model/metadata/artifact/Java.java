// Replacement for the cloud inventory's Java settings of an artifact.
package org.talend.ipaas.model.metadata.artifact;

public class Java {

    private String compliance;

    private Boolean addOpens;

    public void setCompliance(String compliance) {
        this.compliance = compliance;
    }

    public void setAddOpens(Boolean addOpens) {
        this.addOpens = addOpens;
    }
}
