package com.dalrovex.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * Protocol for cache behavior for {@link APIRequest requests}.
 */
public class MovinCacheProtocol {
	/**
	 * Fields are set only in the constructor. The with... methods return modified copies, and all
	 * times are in seconds.
	 */
	private static Logger logger = LoggerFactory.getLogger(MovinCacheProtocol.class);

	private boolean cachingAllowed;
	private boolean syncingAllowed;
	private double refreshRate;
	private double forcedRefreshRate;
	private double timeoutWithAvailableCache;
	private double timeout;
	/**
	 * Shared by every protocol. Until setContext is called, stale cache that may be synced is
	 * still used, because no network check can run.
	 */
	private static Context context;

	/**
	 * A MovinCacheProtocol determines the behaviour of {@link APIRequest APIRequests}.
	 * The protocol determines if data can be cached, if the app is allowed to sync (make connections) and on what conditions that sync should be done.
	 * @param cachingAllowed If the request should use any cached data
	 * @param syncingAllowed If the request should make network calls to update the cache
	 * @param refreshRate How long should the APIRequest use cached information
	 * @param forcedRefreshRate How long should the APIRequest wait before forcing a update if not connected to a wifi network
	 * @param timeoutWithAvailableCache After what time should a request auto-timeout if there is valid cache
	 * @param timeout After what time should a request auto-timeout
	 */
	public MovinCacheProtocol(boolean cachingAllowed, boolean syncingAllowed, double refreshRate, double forcedRefreshRate, double timeoutWithAvailableCache, double timeout) {
		this.cachingAllowed = cachingAllowed;
		this.syncingAllowed = syncingAllowed;
		this.refreshRate = refreshRate;
		this.forcedRefreshRate = forcedRefreshRate;
		this.timeoutWithAvailableCache = timeoutWithAvailableCache;
		this.timeout = timeout;
	}

	/**
	 * @return If an APIRequest should cache its data
	 */
	public boolean allowCaching() {
		return cachingAllowed;
	}

	/**
	 * @return If an APIRequest should be alloowed to synchronize its data
	 */
	public boolean allowSyncing() {
		return syncingAllowed;
	}

	/**
	 * @return How long APIRequests can use cached information without a sync
	 */
	public double getRefreshRate() {
		return refreshRate;
	}

	/**
	 * @return After what time of a cache sync should the request be made even if the device is currently not connected to a wifi network
	 */
	public double getForcedRefreshRate() {
		return forcedRefreshRate;
	}

	/**
	 * @return After what time should the request time out if there is cache available
	 */
	public double getTimeoutWithAvailableCache() {
		return timeoutWithAvailableCache;
	}

	/**
	 * @return The timeout with available cache in milliseconds
	 */
	public int getTimeoutWithAvailableCacheMillis() {
		// Seconds to milliseconds with rounding. For example, 10.0 gives 10000 and 0.0015 gives 2.
		// Above about 2147483 s, the cast from long to int wraps.
		return (int) Math.round(timeoutWithAvailableCache * 1000);
	}

	/**
	 * @return After what time should a request time out
	 */
	public double getTimeout() {
		return timeout;
	}

	/**
	 * @return What is the timeout time in milliseconds
	 */
	public int getTimeoutMillis() {
		return (int) Math.round(timeout * 1000);
	}

	/**
	 * Creates a protocol with default behavior
	 *  <ul>
	 *  <li>allowCaching: true</li>
	 *  <li>allowSyncing: true</li>
	 *  <li>refreshRate: 0</li>
	 *  <li>forcedRefreshRate: 0</li>
	 *  <li>timeoutWithAvailableCache: 10.0</li>
	 *  <li>timeout: 60.0</li>
	 *  </ul>
	 */
	public static MovinCacheProtocol standard() {
		// A refreshRate of 0 means cache is never fresh by age alone. The decision then always
		// goes to the network check.
		return new MovinCacheProtocol(true, true, 0, 0, 10.0, 60.0);
	}

	/**
	 * Creates a protocol with default behavior, except for the fact that it does not allow caching
	 * <ul> 
	 * <li>allowCaching: false</li>
	 * <li>allowSyncing: false</li>
	 * <li>refreshRate: 0</li>
	 * <li>forcedRefreshRate: 0</li>
	 * <li>timeoutWithAvailableCache: 10.0</li>
	 * <li>timeout: 60.0</li>
	 * </ul>
	 */
	public static MovinCacheProtocol doNotCache() {
		return new MovinCacheProtocol(false, false, 0, 0, 10.0, 60.0);
	}

	/**
	 * Create a new MovinCacheProtocol with a new allowCaching value.
	 * @param allowCaching If data can be cached or not
	 * @return A new MovinCacheProtocol with the given caching allowed, and all other data is the same as the current protocol
	 */	
	public MovinCacheProtocol withAllowCaching(boolean allowCaching) {
		return new MovinCacheProtocol(allowCaching, syncingAllowed, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Create a new MovinCacheProtocol with a new allowSyncing value.
	 * @param allowSyncing If data can be synced (reload from web) or not.
	 * @return A new MovinCacheProtocol with the given sync allowed, and all other data is the same as the current protocol
	 */
	public MovinCacheProtocol withAllowSyncing(boolean allowSyncing) {
		return new MovinCacheProtocol(cachingAllowed, allowSyncing, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Create a new MovinCacheProtocol with a new refreshRate.
	 * This value decides the ammount of time the cache is valid and no sync is done (makes a connection).
	 * @param refreshRate RefreshRate interval value
	 * @return A new MovinCacheProtocol with the new refreshRate, and all other data is the same as the current protocol
	 */
	public MovinCacheProtocol withRefreshRate(double refreshRate) {
		return new MovinCacheProtocol(cachingAllowed, syncingAllowed, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Create a new MovinCacheProtocol with a new forcedRefreshTime.
	 * The forced refresh rate decides when the cache should be updated even if the device is not connected to a wifi connection (or hotspot connection)
	 * <br>
	 * Example: If a device has a cache protocol with a refreshRate of 1 day and forced refresh rate of 7 days, the device will not try
	 * to make any connections if it has a cache that is less than a day old. If the cache is between a day and seven, the device will update the cache if possible, otherwise it will be ignored.
	 * If the cache is more than seven days old, the cache will be forced to stream even if that would generate cost.
	 * @param forcedRefreshRate Forced refresh rate the forcedRefreshRate will be set to
	 * @return A new MovinCacheProtocol with the new forcedRefreshRate, and all other data is the same as the current protocol
	 */
	public MovinCacheProtocol withForcedRefreshRate(double forcedRefreshRate) {
		return new MovinCacheProtocol(cachingAllowed, syncingAllowed, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Create a new MovinCacheProtocol with a new timeout when there is cache available.
	 * @param timeoutWithAvailableCache TimeoutWithAvailableCache the timeout will be set to
	 * @return A new MovinCacheProtocol with the new timeoutWithAvailableCache, and all other data is the same as the current protocol
	 */
	public MovinCacheProtocol withTimeoutWithAvailableCache(double timeoutWithAvailableCache) {
		return new MovinCacheProtocol(cachingAllowed, syncingAllowed, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Create a new MovinCacheProtocol with a new timeout.
	 * @param timeout timeout the timeout will be set to
	 * @return A new MovinCacheProtocol with the new timeout, and all other data is the same as the current protocol
	 */
	public MovinCacheProtocol withTimeout(double timeout) {
		return new MovinCacheProtocol(cachingAllowed, syncingAllowed, refreshRate, forcedRefreshRate, timeoutWithAvailableCache, timeout);
	}

	/**
	 * Checks if cache is valid based on this cache protocol and stated time.
	 * @param timeSinceLastRead Time in seconds since the cache was last written
	 * @return If cache should be used
	 */
	public boolean shouldReadFromCache(double timeSinceLastRead) {
		// The checks run in this order. Caching disabled always means the web. Syncing disabled,
		// or age below refreshRate, means the cache. Otherwise Wi-Fi means the web, and other
		// networks use the cache until forcedRefreshRate. For example, with refreshRate 86400 and
		// forcedRefreshRate 604800: 3600 s uses the cache, 2 days on Wi-Fi uses the web, 2 days on
		// mobile uses the cache, and 8 days on mobile uses the web.
		if(!allowCaching()){
			logger.verbose("Allow caching == false");
			return false;
		}else if(!allowSyncing() || timeSinceLastRead < getRefreshRate()){
			logger.verbose("Allow syncing == false || timeSinceLastSync ({}) < this.refreshRate ({})", timeSinceLastRead, getRefreshRate());
			return true;
		}else{

			// Check connection
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (cm != null) {
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

					if (activeNetwork != null) {
						// Only TYPE_WIFI counts here, and every other network type goes to the
						// forced-refresh branch.
						if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
							// We got wifi, do sync
							logger.verbose("WiFi is available, do sync and dont read from cache");
							return false;
						} else if (forcedRefreshRate == 0 || timeSinceLastRead < forcedRefreshRate) {
							// Not wifi and disabled forced refresh rate or cache not too old, dont sync.
							logger.verbose("this.forcedRefreshRate ({}) == 0 || timeSinceLastSync ({}) < this.forcedRefreshRate ({})", forcedRefreshRate, timeSinceLastRead, forcedRefreshRate);
							return true;
						} else {
							logger.verbose("Allowed to sync over a regular network.");
							return false;
						}
					} else {
						// With no network, stale cache is preferred over a request that would
						// fail.
						logger.verbose("No active network is established, read from cache");
						return true;
					}
				} else {
					logger.verbose("ConnectivityManager == null");
					return true;
				}
			} else {
				logger.error("Context is null in MovinCacheProtocol, cannot check internet connection so cache will be used.");
				return true;
			}
		}
	}

	/**
	 * Sets the context used to check the network connection.
	 * @param context
	 */
	public static void setContext(Context context) {
		// Applies to every MovinCacheProtocol instance, because the field is static.
		MovinCacheProtocol.context = context;
	}

	@Override
	public String toString() {
		if(!allowCaching()){
			return "DoNotCache";
		}else if (!allowSyncing()){
			return "DoNotSync";
		}else{
			return "RefreshRate: "+getRefreshRate()+", ForcedRefreshRate: "+getForcedRefreshRate()+", Timeout: "+this.getTimeout()+", TimeoutWithCache: "+this.getTimeoutWithAvailableCache();
		}

	}
}
