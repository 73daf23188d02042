/*
 * Turns a serializable object into Base64 text with Java serialization, and turns such text back
 * into an object while limiting which classes may be loaded. Both methods work entirely in memory.
 * Each closes its stream in a finally block and swallows any error from the close itself.
 */
package org.talend.commandline.client.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class Base64SerializationHelper {
	
	public Object decode(String string, Class<?>... expectedTypes) throws IOException, ClassNotFoundException{
		byte[] base64 = Base64.decodeBase64(string.getBytes("UTF8"));
		ObjectInputStream objectInputStream = null;
		Object object = null; 
		try {
			objectInputStream = new ObjectInputStream(new ByteArrayInputStream(base64)){
				
				@Override
			    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			        // every resolved class, the root object's and those of the objects it holds, must be an expected type
			        if (expectedTypes != null) {
			            // Compares fully qualified class names. Called with no expected types, the
			            // varargs array is empty rather than null, so noneMatch is true and the
			            // very first class is rejected.
			            if(Arrays.stream(expectedTypes).noneMatch(c-> c.getName().equals(desc.getName()))) {
			                throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
			            }
			        }
			        return super.resolveClass(desc);
			    }
			};
			object = objectInputStream.readObject();
		}catch(IOException e) {
			throw e;
		}finally {
			// If the ObjectInputStream constructor failed, for example on a bad stream header, the
			// variable is still null here. The exception from close is swallowed, and the original
			// IOException is what propagates.
			try {
				objectInputStream.close();
			}catch(Exception e2) {
				
			}
		}
		return object;
	}
	
	public String encode(Object object) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] base64;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// An object whose class is not Serializable fails here with NotSerializableException,
			// an IOException that is rethrown below.
			new ObjectOutputStream(byteArrayOutputStream).writeObject(object);
			base64 = Base64.encodeBase64(byteArrayOutputStream.toByteArray());
		}catch (IOException e) {
			throw e;
		}finally {
			try {
				byteArrayOutputStream.close();
			}catch(Exception e2) {
				
			}
		}
		return new String(base64, "UTF8");
	}

	
}
