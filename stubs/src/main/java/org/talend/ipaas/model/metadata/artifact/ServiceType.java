// Replacement for the cloud inventory's enumeration of the protocol of a published data service.
package org.talend.ipaas.model.metadata.artifact;

public enum ServiceType {
    REST, SOAP
}
