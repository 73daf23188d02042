// Replacement for the cloud inventory's source repository of an artifact: project, branch, commit.
package org.talend.ipaas.model.metadata.artifact;

public class Repository {

    private String project;

    private String branch;

    private Commit commit;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setCommit(Commit commit) {
        this.commit = commit;
    }
}
