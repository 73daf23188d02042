// Replacement for the cloud inventory's workspace (space) as the service lists it for an artifact:
// its environment, owner and the artifact's last version published there.
package org.talend.ipaas.services.inventory.model;

public class Workspace {

    private String id;

    private String name;

    private String environmentName;

    private String owner;

    private String lastPublishedVersion;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getOwner() {
        return owner;
    }

    public String getLastPublishedVersion() {
        return lastPublishedVersion;
    }
}
