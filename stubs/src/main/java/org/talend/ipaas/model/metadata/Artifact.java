// Replacement for the cloud inventory's artifact description that a publication sends: ids, job,
// service and artifact types, contexts with their parameters, Java and repository details. The
// InventoryClient writes it as JSON from its fields.
package org.talend.ipaas.model.metadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.Java;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.Metadata;
import org.talend.ipaas.model.metadata.artifact.Origin;
import org.talend.ipaas.model.metadata.artifact.Parameter;
import org.talend.ipaas.model.metadata.artifact.Repository;
import org.talend.ipaas.model.metadata.artifact.ServiceType;

public class Artifact {

    private String id;

    private String groupId;

    private String name;

    private String path;

    private String version;

    private String description;

    private String title;

    private String icon;

    private Metadata metadata;

    private Origin origin;

    private String studioVersion;

    private String marketplaceProduct;

    private JobType jobType;

    private ServiceType serviceType;

    private ArtifactType artifactType;

    private List<Parameter> config;

    private Contexts contexts;

    private Java java;

    private Repository repository;

    @JsonIgnore
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public void setStudioVersion(String studioVersion) {
        this.studioVersion = studioVersion;
    }

    public void setMarketplaceProduct(String marketplaceProduct) {
        this.marketplaceProduct = marketplaceProduct;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    public List<Parameter> getConfig() {
        return config;
    }

    public void setConfig(List<Parameter> config) {
        this.config = config;
    }

    public Contexts getContexts() {
        return contexts;
    }

    public void setContexts(Contexts contexts) {
        this.contexts = contexts;
    }

    public void setJava(Java java) {
        this.java = java;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
