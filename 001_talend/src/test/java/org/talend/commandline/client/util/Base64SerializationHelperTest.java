/*
 * Encodes a list with Base64SerializationHelper and checks the allow-list applied on decode: every
 * class found in the stream, the root and the objects it holds, must be among the classes passed
 * to decode, or an InvalidClassException names the refused class.
 */
package org.talend.commandline.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Base64SerializationHelperTest {

    @Test
    void decodesOnlyTheExpectedTypes() throws Exception {
        Base64SerializationHelper helper = new Base64SerializationHelper();
        String encoded = helper.encode(new ArrayList<>(List.of("a", 1)));

        // Number must be allowed as well, because an Integer's serialized form also carries its
        // superclass Number.
        assertEquals(List.of("a", 1), helper.decode(encoded, ArrayList.class, Integer.class, Number.class));
        // Allowing only String refuses the ArrayList root.
        InvalidClassException e = assertThrows(InvalidClassException.class, () -> helper.decode(encoded, String.class));
        assertTrue(e.getMessage().contains("Unauthorized deserialization attempt"));
        // the objects that the root holds are checked too
        e = assertThrows(InvalidClassException.class, () -> helper.decode(encoded, ArrayList.class));
        assertTrue(e.getMessage().contains("java.lang.Integer"));
    }
}
