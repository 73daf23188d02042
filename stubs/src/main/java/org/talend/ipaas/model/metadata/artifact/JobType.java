// Replacement for the cloud inventory's enumeration of the kind of a published job.
package org.talend.ipaas.model.metadata.artifact;

public enum JobType {
    STANDARD, DATA_SERVICE, ROUTE, BIG_DATA_BATCH, BIG_DATA_STREAMING
}
