package com.minevel.CoreServices;

public final class R {
	  public static final class bool {
		  public static final int isTablet=0x7f0e0000;
	  }

	  public static final class drawable {
		  public static final int ic_launcher=0x7f0200ed;
	  }
}
