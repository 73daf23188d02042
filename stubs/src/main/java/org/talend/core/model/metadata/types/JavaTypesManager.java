// Replacement for the product's registry of the Java types that context parameters can have.
package org.talend.core.model.metadata.types;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public final class JavaTypesManager {

    public static final JavaType STRING = new JavaType("id_String", String.class, null);

    public static final JavaType PASSWORD = new JavaType("id_Password", String.class, null);

    public static final JavaType RESOURCE = new JavaType("id_Resource", String.class, null);

    static final List<JavaType> TYPES = List.of(STRING, PASSWORD, RESOURCE,
            new JavaType("id_Integer", Integer.class, int.class),
            new JavaType("id_Long", Long.class, long.class),
            new JavaType("id_Short", Short.class, short.class),
            new JavaType("id_Byte", Byte.class, byte.class),
            new JavaType("id_Double", Double.class, double.class),
            new JavaType("id_Float", Float.class, float.class),
            new JavaType("id_Boolean", Boolean.class, boolean.class),
            new JavaType("id_Character", Character.class, char.class),
            new JavaType("id_BigDecimal", BigDecimal.class, null),
            new JavaType("id_Date", Date.class, null),
            new JavaType("id_Object", Object.class, null),
            new JavaType("id_File", String.class, null),
            new JavaType("id_Directory", String.class, null),
            new JavaType("id_List Of Value", String.class, null));

    private JavaTypesManager() {
    }
}
