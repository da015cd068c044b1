/*
 * Keeps string-keyed maps of values in the "SavedData" preferences, each map serialized,
 * AES-encrypted and Base64-encoded under one key. Changing a single sub-key reads the whole map,
 * edits it and writes it all back. doEncrypt is shared with ACoreServices for the "GlobalSettings"
 * store.
 */
package com.minevel.CoreServices;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecuredStorage 
{
	
	public static boolean bundleExists(String key) 
	{
		return getSecuredBundle(key).size() > 0;
	}
	
	/**
	 * Never returns null: a missing entry gives an empty map, and an entry that cannot be
	 * decrypted or deserialized is deleted and also gives an empty map.
	 */
	public static HashMap<String,Object> getSecuredBundle(String key) 
	{
		HashMap<String,Object> hm;
		try 
		{
			String str = ACoreServices.getContext().getSharedPreferences("SavedData",0).getString(key,"");
			if (! str.equals("")) 
			{
				String decrypted = doEncrypt(false, str);
				hm = (HashMap<String,Object>)ObjectSerializer.deserialize(decrypted);
			}  else 
			{
				hm = new HashMap<String,Object>();
			}
		}catch (Exception ex)
		{
			removeSecuredBundle(key);
			hm = new HashMap<String,Object>();
		}
		return hm;
	}
	
	public static void putSecuredBundle(String key, String subkey, String object) 
	{
		HashMap<String, Object> myBundle = getSecuredBundle(key);
		myBundle.put(subkey, object);
		putSecuredBundle(key,myBundle);
	}
	
	public static void removeSecuredBundleKey(String key, String subkey) 
	{
		HashMap<String, Object> myBundle = getSecuredBundle(key);
		myBundle.remove(subkey);
		putSecuredBundle(key, myBundle);
	}
	
	/**
	 * Any serialization or encryption failure is swallowed and leaves the stored value unchanged.
	 */
	public static void putSecuredBundle(String key, HashMap<String,Object> bundle) 
	{
		try 
		{
			ACoreServices.getContext().getSharedPreferences("SavedData",0).edit().putString(key,doEncrypt(true,ObjectSerializer.serialize(bundle))).commit();
		}catch (Exception ex) 
		{
			return;
		}
	}
	
	public static void removeSecuredBundle(String key) 
	{
		ACoreServices.getContext().getSharedPreferences("SavedData",0).edit().remove(key).commit();
	}	
	
	/**
	 * With crypt true, the UTF-8 bytes of val are encrypted and returned as Base64; with crypt
	 * false, a Base64 string is decoded, decrypted and read back as UTF-8.
	 */
	public static String doEncrypt(boolean crypt, String val) throws Exception 
	{
		// The seed depends on the device id, so a different id gives a different key; old data
		// then fails to decrypt, and the readers delete it.
		String seed = ACoreServices.getUDID() + "SALT_PLACEHOLDER";
	
		//AES key length in bits selected (128 here)
		MessageDigest digest = MessageDigest.getInstance("SHA-256");

		// The key is taken from the seed's digest, so it is the same for the same device
		byte[] hash = digest.digest(seed.getBytes("UTF-8"));

		// Keeping the first 16 of the 32 digest bytes gives a 128-bit AES key.
		byte[] rawKey = Arrays.copyOf(hash, 16);
	
		// Generate key
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
	
		// Instantiate the cipher. We're putting in "AES" as our parameter to specify the cipher we want to use.
		Cipher cipher = Cipher.getInstance("AES");
	
		String val2 = "";
	
		if(crypt) 
		{
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			val2 = new String(Base64.encode(cipher.doFinal(val.getBytes("UTF-8")),Base64.DEFAULT));
		} else 
		{
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			val2 = new String(cipher.doFinal(Base64.decode(val, Base64.DEFAULT)),"UTF-8");
		}
	
		return val2;
	}

}
