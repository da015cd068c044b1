/*
 * Holds the multipart boundary string that postBuilder places between form-data fields.
 */
package com.minevel.CoreServices;

public final class Constants 
{
	public static final String boundary = "0xKhTmLbOuNdArY";
}
