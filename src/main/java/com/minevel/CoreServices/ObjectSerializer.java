package com.minevel.CoreServices;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable objects into plain text (Java serialization, Base64 without line breaks),
 * so they can be kept in SharedPreferences and encrypted by SecuredStorage.
 */
public class ObjectSerializer {

	/**
	 * The object's serialized form as Base64 text.
	 */
	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The object that serialize wrote; null or empty text gives null.
	 */
	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) return null;
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
