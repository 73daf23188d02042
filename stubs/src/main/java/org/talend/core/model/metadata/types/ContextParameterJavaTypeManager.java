// Replacement for the product's mapping of context parameter type ids (as item files write them,
// e.g. "id_String", "id_Integer", "id_Password") to their Java types.
package org.talend.core.model.metadata.types;

public final class ContextParameterJavaTypeManager {

    private ContextParameterJavaTypeManager() {
    }

    /** The type of that id; an unknown or missing id is a String, the default type of a context parameter. */
    public static JavaType getJavaTypeFromId(String id) {
        for (JavaType type : JavaTypesManager.TYPES) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return JavaTypesManager.STRING;
    }

    public static String getTypeToGenerate(String id, boolean nullable) {
        return getJavaTypeFromId(id).getTypeToGenerate(nullable);
    }
}
