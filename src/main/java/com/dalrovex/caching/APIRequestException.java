/*
 * Unchecked exception that carries one of the integer error codes below, built around either a
 * caught exception or a plain message; APIRequest passes it to its delegate for connection,
 * cache-read, JSON-parse and unsuccessful-response failures.
 */
package com.dalrovex.caching;

/**
 * Exception that is received when fetching a response fails.
 */
public class APIRequestException extends RuntimeException {
	public static final int APIRequestErrorTypeUnknown = 0;
	public static final int APIRequestErrorTypeConnection = 1;
	public static final int APIRequestErrorTypeReadCache = 2;
	public static final int APIRequestErrorTypeParseJson = 3;
	public static final int APIRequestErrorTypeJson = 4;

	/**
	 * Both constructors overwrite this default with the code they are given.
	 */
	private int errorCode = APIRequestErrorTypeUnknown;

	public APIRequestException(Exception e, int errorCode){
		super(e);
		this.errorCode = errorCode;
	}

	public APIRequestException(String message, int errorCode){
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode(){
		return this.errorCode;
	}

}
