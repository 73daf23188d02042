// Replacement for the cloud inventory's enumeration of where a published artifact comes from.
package org.talend.ipaas.model.metadata.artifact;

public enum Origin {
    STANDALONE
}
