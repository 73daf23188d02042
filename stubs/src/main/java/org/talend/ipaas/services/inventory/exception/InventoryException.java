// Replacement for the cloud inventory client's failure: the service refused a call or could not
// be reached.
package org.talend.ipaas.services.inventory.exception;

public class InventoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public InventoryException(String message) {
        super(message);
    }

    public InventoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
