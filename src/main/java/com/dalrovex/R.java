package com.dalrovex;

public final class R {
	public static final class string {
		public static final int movin_sdk_version = 0x7f0c0062;
	}
}
