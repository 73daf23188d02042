// Replacement for the product's Java type descriptor of a context parameter type: the type id as
// item files write it and the Java class (and primitive, where there is one) that it stands for.
package org.talend.core.model.metadata.types;

public class JavaType {

    private final String id;

    private final Class<?> nullableClass;

    private final Class<?> primitiveClass;

    JavaType(String id, Class<?> nullableClass, Class<?> primitiveClass) {
        this.id = id;
        this.nullableClass = nullableClass;
        this.primitiveClass = primitiveClass;
    }

    String getId() {
        return id;
    }

    /**
     * The Java type name that generated code declares: the primitive when there is one and the
     * value may not be null, else the class (java.lang classes by their simple name).
     */
    String getTypeToGenerate(boolean nullable) {
        if (!nullable && primitiveClass != null) {
            return primitiveClass.getName();
        }
        return "java.lang".equals(nullableClass.getPackageName()) ? nullableClass.getSimpleName() : nullableClass.getName();
    }
}
