/*
 * Holds dotted string keys naming the Talend project, job id, job name and job version, a signer
 * session id and a license path. The private constructor keeps the class from being instantiated.
 */
package org.talend.jobbuilder;

public class CIConstants {

    private CIConstants() {
    }
    
    public static final String TALEND_PROJECT_NAME = "talend.project.name";
    
    public static final String TALEND_JOB_NAME = "talend.job.name";
    
    public static final String TALEND_JOB_ID = "talend.job.id";
    
    public static final String TALEND_JOB_VERSION = "talend.job.version";
    
    public static final String SIGNER_SESSION_ID = "session.id";
    
    public static final String LICENSE_PATH = "license.path";
   
}
