package com.dalrovex.caching;

import android.util.Log;

import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.JSONParser;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a URL request on the shared thread pool and passes the result to the delegate as a stream,
 * a string or parsed JSON, depending on responseType. When caching is allowed, the response is
 * written to cachePath before it is parsed.
 */
public class APIRequest {
	private static Logger logger = LoggerFactory.getLogger(APIRequest.class);

	private APIRequestDelegate delegate;
	private MovinCacheProtocol cacheProtocol;
	/**
	 * Counted up when a pooled task starts and counted down before that task finishes.
	 */
	private final AtomicInteger requestsInProgress = new AtomicInteger();
	/**
	 * When set, a top-level JSON object is replaced by its value under this key, and the "success"
	 * flag handling is skipped.
	 */
	private String jsonObjectName;
	private String contentType = "application/json";
	private ResponseType responseType = ResponseType.JSON;

	public enum ResponseType {
		PLAIN_TEXT,
		JSON,
		RAW_DATA
	}

	/**
	 * @param cacheProtocol General cache protocol
	 * @param delegate Delegate to return results and handle cache
	 */
	public APIRequest(MovinCacheProtocol cacheProtocol, APIRequestDelegate delegate) {
		this(cacheProtocol, delegate, ResponseType.JSON);
	}

	/**
	 * Constructor by index.
	 * @param cacheProtocolIndex Index for a registered cache protocol.
	 * @param delegate The delegate
	 */
	public APIRequest(int cacheProtocolIndex, APIRequestDelegate delegate) {
		this(cacheProtocolIndex, delegate, ResponseType.JSON);
	}

	/**
	 * Constructor by cache protocol.
	 * @param cacheProtocol General cache protocol
	 * @param delegate Delegate to return results and handle cache
	 * @param responseType Response type
	 */
	public APIRequest(MovinCacheProtocol cacheProtocol, APIRequestDelegate delegate, ResponseType responseType) {
		this.cacheProtocol = cacheProtocol;
		this.delegate = delegate;
		this.responseType = responseType;
	}

	/**
	 * Constructor by index.
	 * @param cacheProtocolIndex Index for a registered cache protocol.
	 * @param delegate The delegate
	 * @param responseType Response type
	 */
	public APIRequest(int cacheProtocolIndex, APIRequestDelegate delegate, ResponseType responseType) {
		// The protocol is looked up in MovinSDK once, here, and then kept.
		this(MovinSDK.getCacheProtocol(cacheProtocolIndex), delegate, responseType);
	}

	/**
	 * Get an APIRequest's registered delegate.
	 * @return delegate
	 */
	public APIRequestDelegate getDelegate() {
		return delegate;
	}

	/**
	 * (Re-)set an APIRequest's delegate
	 * @param delegate
	 */
	public void setDelegate(APIRequestDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Get an APIRequest's registered cacheProtocol.
	 * @return CacheProtocol
	 */
	public MovinCacheProtocol getCacheProtocol() {
		return cacheProtocol;
	}

	/**
	 * Get the ammount of requests that are currently in progress
	 */
	public int getRequestsInProgress() {
		return requestsInProgress.get();
	}

	/**
	 *
	 * @return Type of content. Default: application/json
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 *
	 * @param contentType Type of content. Default: application/json
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	/**
	 * Only called when the parsed json is a JsonObject and the object name is not null.<br>
	 * Example: [json object string]: { "saifnfuiasef" : "qfniuqeni} <br>
	 *     For an object returned like this, you would set the object name as: "saifnfuiasef".<br>
	 * This would give "qfniuqeni" as the response json (when returned in the delegate as an object)
	 * @return Object name
	 */
	public String getJsonObjectName() {
		return jsonObjectName;
	}

	/**
	 *
	 * @param jsonObjectName Json object name
	 */
	public void setJsonObjectName(String jsonObjectName) {
		this.jsonObjectName = jsonObjectName;
	}

	/**
	 * Makes a GET request to the given {@code url}
	 * @param url Url to request response data from
	 * @param cachePath The path where the cache file should be saved for this request
	 * @param userInfo An object referred to in the delegate functions.
	 */
	public void request(String url, String cachePath, Object userInfo) {
		request(url, null, cachePath, userInfo);
	}

	/**
	 * Makes a POST request to the given {@code url} with the {@code postBody}
	 * @param url Url to request response data from
	 * @param postBody The body of the request
	 * @param cachePath The path where the cache file should be saved for this request
	 * @param userInfo An object referred to in the delegate functions.
	 */
	public void request(final String url, final String postBody, final String cachePath, final Object userInfo) {
		logger.verbose("Starting API request at url: {}, cachePath: {}", url, cachePath);
		ThreadPoolHelper.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Handling the  requestsInProgress
				requestsInProgress.incrementAndGet();
				// True only when caching is allowed, the file exists and the protocol accepts the
				// file's age in seconds.
				if (!isCacheValid(cachePath)) {
					logger.verbose("APIRequest reading from web. request: {}", url);

					// Read from web
					int timeoutMs = (cacheProtocol != null ? cacheProtocol : MovinCacheProtocol.standard()).getTimeoutMillis();

					try {
						URL urlObj = new URL(url);

						HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
						con.addRequestProperty("Content-Type", contentType);
						con.setRequestMethod(postBody != null ? "POST" : "GET");
						// HTTP-level caching is turned off, so the cache file is the only cache in
						// play.
						con.setUseCaches(false);
						con.addRequestProperty("Cache-Control", "no-cache");
						con.setDoInput(true);
						con.setConnectTimeout(timeoutMs);
						con.setReadTimeout(timeoutMs);

						if (postBody != null) {
							con.setDoOutput(true);
							OutputStream out = con.getOutputStream();
							// getBytes() encodes with the platform default charset.
							out.write(postBody.getBytes());
							out.close();
						}

						// HttpURLConnection throws IOException here for error statuses (400 and
						// up). Those land in the catch below and fall back to the cache.
						InputStream is = con.getInputStream();
						// Writing response to a file if the cache path is valid and caching is allowed
						boolean shouldWriteToFile = cachePath != null && !"".equals(cachePath) && cacheProtocol != null && cacheProtocol.allowCaching();

						File outputFile = null;

						if (shouldWriteToFile) {
							logger.verbose("Will write the request to url {} directly to the cache at path {}", url, cachePath);
							outputFile = new File(cachePath);
							// cachePath needs a directory part, because getParentFile() returns
							// null for a bare file name.
							outputFile.getParentFile().mkdirs();

							// Failures here are only logged. FileOutputStream truncates an
							// existing file anyway.
							if (outputFile.exists() && !outputFile.delete()) {
								logger.warn("Cannot remove existing file.");
							}

							if (!outputFile.createNewFile()) {
								logger.warn("Cannot create new file.");
							}

							// The whole body goes to disk first and is then re-read from the file.
							// The delegate therefore parses the same bytes a later cache read
							// would, and processStream can delete the file if parsing fails.
							FileOutputStream fos = new FileOutputStream(outputFile);

							// Read from webstream and write to file, while returning the content of the file as a stream
							byte[] buffer = new byte[1024];
							int read = -1;
							while((read = is.read(buffer)) != -1) {
								fos.write(buffer, 0, read);
							}

							is.close();
							fos.flush();
							fos.close();

							is = new FileInputStream(outputFile);
						}

						// fromCache is false, and the last argument true makes processStream
						// report its failures to the delegate.
						processStream(is, url, cachePath, false, userInfo, outputFile, true);
						requestsInProgress.decrementAndGet();
						return;
					} catch (IOException exception) {
						logger.warn("Connection error in request: {}", exception.getLocalizedMessage());
						logger.debug("URL: {}", url);
						logger.debug("Trying to respond with cached version");
						// Try to read from cache if request fails
						if (!readFromCache(cachePath, url, userInfo)) {
							if (delegate != null) {
								APIRequestException reqException = new APIRequestException(exception, APIRequestException.APIRequestErrorTypeConnection);
								delegate.receivedException(reqException, APIRequest.this, userInfo);
							}
						}
					}

					requestsInProgress.decrementAndGet();
				} else {
					logger.verbose("Reading from cache for request: {}, path: {}", url, cachePath);
					// Read from cache
					if (!readFromCache(cachePath, url, userInfo)) {
						logger.verbose("Reading from cache failed, trying to read from web, request: {}, path: {}", url, cachePath);
						int timeoutMs = cacheProtocol.getTimeoutMillis();

						try {
							URL urlObj = new URL(url);

							HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
							con.addRequestProperty("Content-Type", contentType);
							con.setRequestMethod(postBody != null ? "POST" : "GET");
							con.setUseCaches(false);
							con.addRequestProperty("Cache-Control", "no-cache");
							con.setDoInput(true);
							con.setConnectTimeout(timeoutMs);
							con.setReadTimeout(timeoutMs);

							if (postBody != null) {
								con.setDoOutput(true);
								OutputStream out = con.getOutputStream();
								out.write(postBody.getBytes());
								out.close();
							}

							InputStream is = con.getInputStream();
							// Writing response to a file if the cache path is valid and caching is allowed
							boolean shouldWriteToFile = cachePath != null && !"".equals(cachePath) && cacheProtocol != null && cacheProtocol.allowCaching();

							File outputFile = null;

							if (shouldWriteToFile) {
								logger.verbose("Will write the request to url {} directly to the cache at path {}", url, cachePath);
								outputFile = new File(cachePath);
								outputFile.getParentFile().mkdirs();

								if (outputFile.exists() && !outputFile.delete()) {
									logger.warn("Cannot remove existing file.");
								}

								if (!outputFile.createNewFile()) {
									logger.warn("Cannot create new file.");
								}

								FileOutputStream fos = new FileOutputStream(outputFile);

								// Read from webstream and write to file, while returning the content of the file as a stream
								byte[] buffer = new byte[1024];
								int read = -1;
								while((read = is.read(buffer)) != -1) {
									fos.write(buffer, 0, read);
								}

								is.close();
								fos.flush();
								fos.close();

								is = new FileInputStream(outputFile);
							}

							processStream(is, url, cachePath, false, userInfo, outputFile, true);
							requestsInProgress.decrementAndGet();
							return;
						} catch (IOException exception) {
							logger.warn("Connection error in request: {}", exception.getLocalizedMessage());
							logger.debug("URL: {}", url);
							logger.debug("Trying to respond with cached version");
							// Try to read from cache if request fails
							if (!readFromCache(cachePath, url, userInfo)) {
								if (delegate != null) {
									APIRequestException reqException = new APIRequestException(exception, APIRequestException.APIRequestErrorTypeConnection);
									delegate.receivedException(reqException, APIRequest.this, userInfo);
								}
							}
						}

					}

					requestsInProgress.decrementAndGet();
				}
			}
		});
	}

	/**
	 * Check if a given cache path for a request is valid and the APIRequests cache protocol uses the cache, given the cache path.
	 * @param cachePath File where the cache lies
	 * @return True if the cache file exists and should be read from cache, given the cache protocol of this APIRequest
	 */
	public boolean isCacheValid(String cachePath) {
		// The message argument reads "cachePath is null" when it is actually cacheProtocol that is
		// null.
		if (cacheProtocol == null || cachePath == null || cachePath.isEmpty() || !cacheProtocol.allowCaching()) {
			logger.debug("Caching not allowed. Reading from web. this.cacheProtocol ({}) == null || cachePath ({}) == null || cachePath ({}) == \"\" || this.cacheProtocol.allowCaching() ({}) == false", cacheProtocol, cachePath, cachePath, cacheProtocol == null ? "cachePath is null" : cacheProtocol.allowCaching());
			// The case for when there is no cache allowed, always read from web
			return false;
		} else {
			File cacheFile = new File(cachePath);

			if (!cacheFile.exists()) {
				logger.debug("No cache file found. Reading from web");
				// No file in cache, read from web
				return false;
			} else { // Check if the cache is valid
				// Age is measured from the file's last-modified time to TimingProvider's clock.
				long fileTime = cacheFile.lastModified();
				long currentTime = TimingProvider.getInstance().getTime();
				// Both operands are long, so the age is truncated to whole seconds. For example,
				// 2500 ms gives 2.0.
				double timeDiff = (currentTime - fileTime) / 1000;

				if (!cacheProtocol.shouldReadFromCache(timeDiff)) {
					logger.debug("Cache is not allowed, read from web.");
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Returns true only if processStream succeeded. Failures are not sent to the delegate, so the
	 * caller decides whether to try the web or report. A null cachePath makes new File throw; that
	 * is caught, and false is returned. Any other exception deletes the file.
	 */
	private boolean readFromCache(String cachePath, String url, Object userInfo) {
		InputStream in = null;
		File cacheFile = null;
		try {
			cacheFile = new File(cachePath);

			// Check if the cache file exists before reading from it
			if (cacheFile.exists()) {
				in = new FileInputStream(cacheFile);
			} else {
				throw new FileNotFoundException(cacheFile.getAbsolutePath());
			}

			return processStream(in, url, cachePath, true, userInfo, cacheFile, false);
		} catch(Exception error) {
			logger.warn("Exception while reading from cache: {}", error.getLocalizedMessage());
			logger.debug("URL: {}", url);
			logger.debug("Cache path: {}", cachePath);
			logger.debug("Stacktrace: {}", Log.getStackTraceString(error));
			// Delete the cache file
			if (cacheFile != null) {
				cacheFile.delete();
			}
			return false;
		}
	}

	/**
	 * Returns true once the delegate has received a response, whether or not it handled it.
	 * Returns false on read or parse errors and on "success": false. The delegate hears about
	 * errors only when isCacheValid is true. cacheFile is deleted on any failure, or when the
	 * delegate returns false.
	 */
	private boolean processStream(InputStream in, String url, String cachePath, boolean fromCache, Object userInfo, File cacheFile, boolean isCacheValid) {
		String responseString = "";

		try {
			if (responseType == ResponseType.RAW_DATA) {
				// The delegate reads the stream before it is closed on the next line.
				boolean handled = delegate.receivedResponse(in, fromCache, APIRequest.this, userInfo);
				in.close();

				if(!handled && cacheFile != null){
					logger.verbose("Deleting the cache because the delegate could not handle the raw data response");
					cacheFile.delete();
				}

				return true;

			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();

				char[] chars = new char[1024];
				int read;
				while ((read = br.read(chars)) != -1) {
					sb.append(chars, 0, read);
				}
				br.close();

				responseString = sb.toString();

				if (responseType == ResponseType.PLAIN_TEXT) {
					boolean handled = delegate.receivedResponse(responseString, fromCache, APIRequest.this, userInfo);

					if(!handled && cacheFile != null){
						logger.verbose("Deleting the cache because the delegate could not handle the plain text response");
						cacheFile.delete();
					}

					return true;

				} else {
					Object jsonObject = JSONParser.parseJson(responseString);
					// Nulls are stripped before the key lookup. A key whose value is null is then
					// missing, and get() throws JSONException, which is treated as a parse error.
					removeNullValues(jsonObject);

					if (jsonObject instanceof JSONObject) {
						if (jsonObjectName != null) {
							jsonObject = ((JSONObject) jsonObject).get(jsonObjectName);
						} else {
							// Filter out the success flag
							if (((JSONObject) jsonObject).has("success")) {
								JSONObject json = (JSONObject) jsonObject;

								// Check success bool and if not true we dont want to handle the response
								if (!json.optBoolean("success", false)) {
									// Getting error message
									String errorMessage = responseString;
									if (json.has("errorMessage")) {
										errorMessage = json.getString("errorMessage");
									} else if (json.has("message")) {
										errorMessage = json.getString("message");

									}

									// Give error to user
									if (isCacheValid) {
										delegate.receivedException(new APIRequestException(errorMessage, APIRequestException.APIRequestErrorTypeJson), this, userInfo);
									}

									// Remove the cache if invalid success
									if (cacheFile != null) {
										cacheFile.delete();
									}

									return false;
								} else {

									// Check if json object returned is the only one left
									Object objectReturned = null;
									// Unwraps only when exactly two keys remain. For example,
									// {"success":true,"data":[1]} becomes [1], but with three keys
									// the whole object is passed on. Because nulls were removed
									// first, {"success":true,"data":null} keeps one key and is
									// passed as-is.
									if (json.names() != null && json.names().length() == 2) {
										JSONArray keys = json.names();

										for (int a = 0; a < keys.length(); a++) {
											String key = keys.getString(a);

											// Check that it isnt 'success', since we already know thats true
											if (!"success".equalsIgnoreCase(key)) {
												objectReturned = json.get(key);
												break;
											}
										}
									}

									// Set the object if one exists
									if (objectReturned != null) {
										jsonObject = objectReturned;
									}

								}
							}
						}
					}

					boolean handled = delegate.receivedResponse(jsonObject, fromCache, APIRequest.this, userInfo);

					if(!handled && cacheFile != null){
						logger.verbose("Deleting the cache because the delegate could not handle the json response");
						cacheFile.delete();
					}

					return true;
				}
			}

		} catch (JSONException e) {
			logger.warn("JSON could not be parsed: {}", e.getLocalizedMessage());
			logger.debug("From cache?: {}", fromCache);
			logger.debug("URL: {}", url);
			logger.debug("Cache path: {}", cachePath);
			logger.debug("Response: {}", responseString);
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

			if (isCacheValid) {
				delegate.receivedException(new APIRequestException(e, APIRequestException.APIRequestErrorTypeParseJson), APIRequest.this, userInfo);
			}

			// Removing the cache file if JSON could not be parsed successfully
			if (cacheFile != null) {
				cacheFile.delete();
			}

			return false;

		} catch (IOException ie) {
			logger.warn("Exception in parsing data stream: {}", ie.getLocalizedMessage());
			logger.debug("From cache: {}", fromCache);
			logger.debug("URL: {}", url);
			logger.debug("Cache path: {}", cachePath);
			logger.debug("Stacktrace: {}", Log.getStackTraceString(ie));

			// Delete the cache file
			if (cacheFile != null) {
				cacheFile.delete();
			}

			if (isCacheValid) {
				// The error type depends on where the bytes came from: the cache file or the
				// network.
				delegate.receivedException(new APIRequestException(ie, fromCache ? APIRequestException.APIRequestErrorTypeReadCache : APIRequestException.APIRequestErrorTypeConnection), APIRequest.this, userInfo);
			}

			return false;
		} catch (Exception e) {
			logger.warn("Uncaught exception in processStream: {}", e.getLocalizedMessage());
			logger.debug("From cache: {}", fromCache);
			logger.debug("URL: {}", url);
			logger.debug("Cache path: {}", cachePath);
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

			// Delete the cache file
			if (cacheFile != null) {
				cacheFile.delete();
			}

			if (isCacheValid) {
				delegate.receivedException(new APIRequestException(e, fromCache ? APIRequestException.APIRequestErrorTypeReadCache : APIRequestException.APIRequestErrorTypeConnection), APIRequest.this, userInfo);
			}

			return false;
		}
	}

	// Recursively removes all keys with null values from the parsed json
	private void removeNullValues(Object json) throws JSONException {
		if (json instanceof JSONArray) {
			JSONArray array = ((JSONArray)json);
			for (int a = 0; a < array.length(); a++) {
				removeNullValues(array.get(a));
			}
		} else if (json instanceof JSONObject) {
			JSONObject jsonObject = ((JSONObject)json);
			List<String> keys = new ArrayList<String>();
			Iterator<String> keysIterator = jsonObject.keys();

			while (keysIterator.hasNext()) {
				String key = keysIterator.next();
				if (jsonObject.isNull(key)) {
					keys.add(key);
				} else {
					removeNullValues(jsonObject.get(key));
				}
			}

			for (String key : keys) {
				jsonObject.remove(key);
			}
		}
	}
}
