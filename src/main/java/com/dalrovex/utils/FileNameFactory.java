/*
 * Builds absolute file paths for cached and local data, nested by customer and then by map.
 * getInstance keeps one instance and rebuilds it by reflection, using the class given to
 * setInstance, whenever the wanted customer name differs from the instance's own. So
 * setCustomerName must be called first, or getInstance throws. Subclasses supply only the native
 * cache and local roots. Paths nest as cache root, then indoormaps, then customer, then map id,
 * built in turn by resolveCacheFile, resolveCustomerFile and resolveMapFile. URLs and map ids are
 * turned into MD5 hex so they can serve as file names.
 */
package com.dalrovex.utils;

import android.content.Context;
import android.util.Log;

import com.dalrovex.android.utils.AndroidFileNameFactory;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.Locale;

public abstract class FileNameFactory {
	private static 	Logger					    logger 				 = LoggerFactory.getLogger(FileNameFactory.class);
	
	public static 	android.content.Context 	context 			 = null;
	
	protected 		String 					    customerName;
	protected static String 					wantedCustomerName;
	 				
	protected static FileNameFactory 		    instance 			 		= null;
	/**
	 * Whatever class is set here must declare a constructor taking one String, the customer name.
	 * Any reflection failure reaches the caller of getInstance wrapped in a RuntimeException.
	 */
	private static   Class					    instanceClass 		        = AndroidFileNameFactory.class;
	
	public static void 					setCustomerName(String customerName) 			 { FileNameFactory.wantedCustomerName = customerName; }
	public static void					setInstance(Class c)				 			 { instanceClass = c; }
	public static FileNameFactory 		getInstance() {
	    if(wantedCustomerName == null)
		    throw new RuntimeException("<no customer given>");
		// The comparison ignores case, so asking for "Foo" after "foo" keeps the existing
		// instance. A null customer name on the instance never matches, so it forces a rebuild.
		if(instance == null || !wantedCustomerName.equalsIgnoreCase(instance.customerName)) {
			try {
				Constructor<?> cons = instanceClass.getDeclaredConstructor(String.class);
				instance = (FileNameFactory)cons.newInstance(wantedCustomerName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}
	
	public FileNameFactory(String customerName) { this.customerName = customerName; }
		
	public abstract String getCacheFolderPathNative();
	public        String getCacheFolderPath()         { return new File(getCacheFolderPathNative(), "indoormaps").getAbsolutePath(); }

	/**
	 * The path argument is a format string, filled with args under Locale.ENGLISH so digits and
	 * decimal points do not change with the device locale. The result is placed under the cache
	 * folder, which already ends in indoormaps.
	 */
	private String resolveCacheFile(String path, Object... args) {
		return new File(getCacheFolderPath(), String.format(Locale.ENGLISH, path, args)).getAbsolutePath();
	}
	private String resolveCustomerFile(String path, Object... args) {
		if(customerName == null)
			throw new RuntimeException("<no customer given>");
	    // The customer name serves as the folder name directly under the indoormaps cache folder.
	    // Every customer-level and map-level file sits below it.
	    return new File(resolveCacheFile(customerName), String.format(Locale.ENGLISH, path, args)).getAbsolutePath();
	}
	private String resolveMapFile(MovinMap map, String path, Object... args) {
        if(map == null)
            throw new RuntimeException("<no map given>");
	    // Each map gets its own folder, named by its id, inside the customer folder.
	    return new File(resolveCustomerFile(map.getId()), String.format(Locale.ENGLISH, path, args)).getAbsolutePath();
	}

	public abstract String getLocalFolderPathNative();
	public        String getLocalFolderPath() { return new File(getLocalFolderPathNative(), "indoormaps").getAbsolutePath(); }

	public String getPositioningDatabaseFolderPath(MovinMap map)              { return resolveMapFile(map, "indoormaps_positioning_database/"); }
	public String getPositioningDatabaseVersionFilePath(MovinMap map)         { return resolveMapFile(map, "positioning_database_version.json"); }
	public String getPositioningDatabaseManifestFilePath(MovinMap map) {
		String folderPath  = getPositioningDatabaseFolderPath(map);
		return new File(folderPath, "manifest.json").getAbsolutePath();
	}

	public String getServicesFilePath()                                       { return resolveCustomerFile("services.json"); }
	public String getMapsFilePath()                                           { return resolveCustomerFile("maps.json"); }

	/**
	 * Images sit under the cache root and not in any customer folder. The file name is the
	 * 32-character MD5 hex of the URL.
	 */
	public String getImageFilePath(String url)                                { return resolveCacheFile("images/%s", md5Hex(url)); }

	public String getTranslationsPath(String mapId)                           { return resolveCustomerFile("translations/%s", md5Hex(mapId)); }

	public  String getBeaconDataFilePath(MovinMap map)                 	      { return resolveMapFile(map, "beacondata.json"); }
	public  String getMapDataFilePath(MovinMap map)                  	      { return resolveMapFile(map, "mapdata.json"); }

	public	String getMapTilesFilePath(MovinMap map, String layer, String style, double floor)       { 
		// The floor goes through String.valueOf, so floor 2 yields the file name 2.0.zip inside
		// the layer/style folder.
		return resolveMapFile(map, "%s/%s/%s.zip", layer, style, String.valueOf(floor)); 
	}

	public String getMapTilesFolderPath(MovinMap map, String layer, String style)                    {
		return resolveMapFile(map, "%s/%s", layer, style); 
	}
	

	public String getTileManifestFilePath(MovinMap map)                { 
		return resolveMapFile(map, "tilesmanifest.json"); 
	}
	
	public String getTileManifestVersionFilePath(MovinMap map)         {
		return resolveMapFile(map, "tilemanifestversion.txt"); 
	}

	public String getStylesFilePath() {
		return resolveCustomerFile("styles.json"); 
	}

    public String getNavigationNodesFilePath(MovinMap map) {
        return resolveMapFile(map, "navigationnodes.json");
    }


	/**
	 * Each byte is masked to 0..255 and ORed with 0x100, which makes a three-digit hex string;
	 * substring(1,3) then keeps the last two digits. For example, 0x0a gives "10a", which becomes
	 * "0a". The result is lowercase hex, and on any exception it is null after logging.
	 */
	private static String md5Hex(String url) {
		try {
			byte[] bytesOfMessage = url.getBytes("UTF-8");
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] theDigest = md.digest(bytesOfMessage);
			
			StringBuffer res = new StringBuffer();
			for(int i=0; i < theDigest.length; i++)
				res.append(Integer.toHexString(0x100 | theDigest[i] & 0xFF).substring(1,3));
			return res.toString();
		} catch(Exception e) {
			logger.error("Exception while determining the hash code of url {}: {}", url, e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", android.util.Log.getStackTraceString(e));
			return null;
		}
	}
	
	public String getAnalyticsIDFilePath() {
        if(customerName == null)
            throw new RuntimeException("<no customer given>");

	    // The analytics ID lives under the local folder rather than the cache folder: local root,
	    // then indoormaps, then customer, then indoormaps_analytics_id.txt.
	    return new File(new File(getLocalFolderPath(), String.format(Locale.ENGLISH, customerName)).getAbsolutePath(), String.format(Locale.ENGLISH, "indoormaps_analytics_id.txt")).getAbsolutePath();
	}
	
}
