/*
 * Forwards four map-fragment notifications to a managed .NET object, each reporting what was set
 * on a support map fragment: the map, a layer, a style or a tile provider. The static block
 * registers all four native methods with the Mono runtime in one table, the constructor activates
 * the managed peer, and each public method passes its fragment and value unchanged to the matching
 * native method. The reference list lets the runtime keep Java objects reachable while the peer
 * needs them.
 */
package mono.com.movin.movinsdk_googlemaps;

public class MovinGMSMapFragmentListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.movinsdk_googlemaps.MovinGMSMapFragmentListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries are newline-separated and the table ends with an empty string; each lists native
		// name, JNI signature, handler getter and the managed invoker type in the Google Maps
		// assembly, so renaming a Java method or changing a parameter type must be mirrored here.
		__md_methods = 
			"n_didSetMap:(Lcom/dalrovex/movinsdk_googlemaps/MovinSupportMapFragment;Lcom/dalrovex/maps/MovinMap;)V:GetDidSetMap_Lcom_dalrovex_movinsdk_googlemaps_MovinSupportMapFragment_Lcom_dalrovex_maps_MovinMap_Handler:Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerInvoker, Movin.GoogleMaps.Android\n" +
			"n_didSetMapLayer:(Lcom/dalrovex/movinsdk_googlemaps/MovinSupportMapFragment;Lcom/dalrovex/maps/MovinMapLayer;)V:GetDidSetMapLayer_Lcom_dalrovex_movinsdk_googlemaps_MovinSupportMapFragment_Lcom_dalrovex_maps_MovinMapLayer_Handler:Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerInvoker, Movin.GoogleMaps.Android\n" +
			"n_didSetMapStyle:(Lcom/dalrovex/movinsdk_googlemaps/MovinSupportMapFragment;Lcom/dalrovex/maps/MovinMapStyle;)V:GetDidSetMapStyle_Lcom_dalrovex_movinsdk_googlemaps_MovinSupportMapFragment_Lcom_dalrovex_maps_MovinMapStyle_Handler:Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerInvoker, Movin.GoogleMaps.Android\n" +
			"n_didSetTileProvider:(Lcom/dalrovex/movinsdk_googlemaps/MovinSupportMapFragment;Lcom/dalrovex/maps/MovinTileProvider;)V:GetDidSetTileProvider_Lcom_dalrovex_movinsdk_googlemaps_MovinSupportMapFragment_Lcom_dalrovex_maps_MovinTileProvider_Handler:Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerInvoker, Movin.GoogleMaps.Android\n" +
			"";
		// Registration runs once when the class is initialized, before any instance exists, so the
		// native methods are bound before the first callback arrives.
		mono.android.Runtime.register ("Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerImplementor, Movin.GoogleMaps.Android", MovinGMSMapFragmentListenerImplementor.class, __md_methods);
	}
	
	public MovinGMSMapFragmentListenerImplementor () { 
		super ();
		// Only an exact instance of this class activates the managed implementor, with no
		// constructor arguments; subclasses skip this call.
		if (getClass () == MovinGMSMapFragmentListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Movinsdk_googlemaps.IMovinGMSMapFragmentListenerImplementor, Movin.GoogleMaps.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void didSetMap (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMap map)
	{
		n_didSetMap (fragment, map);
	}
	
	private native void n_didSetMap (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMap map);
	
	public void didSetMapLayer (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMapLayer layer)
	{
		n_didSetMapLayer (fragment, layer);
	}
	
	private native void n_didSetMapLayer (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMapLayer layer);
	
	public void didSetMapStyle (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMapStyle style)
	{
		n_didSetMapStyle (fragment, style);
	}
	
	private native void n_didSetMapStyle (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinMapStyle style);
	
	public void didSetTileProvider (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinTileProvider provider)
	{
		n_didSetTileProvider (fragment, provider);
	}
	
	private native void n_didSetTileProvider (com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment fragment, com.dalrovex.maps.MovinTileProvider provider);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, so a listener that never receives references allocates no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
