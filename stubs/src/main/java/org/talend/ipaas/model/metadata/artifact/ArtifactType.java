// Replacement for the cloud inventory's enumeration of the packaging of a published artifact.
package org.talend.ipaas.model.metadata.artifact;

public enum ArtifactType {
    OSGI, MICROSERVICE
}
