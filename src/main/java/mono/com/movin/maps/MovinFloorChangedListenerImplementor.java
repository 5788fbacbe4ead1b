/*
 * Forwards a floor-change callback to a managed .NET object: the static block registers this class
 * and its native method table with the Mono runtime, the constructor activates the managed peer,
 * and floorChanged passes the provider and floor straight to n_floorChanged.
 */
package mono.com.movin.maps;

public class MovinFloorChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.maps.MovinFloorChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the native name, JNI signature, handler getter, and managed invoker
		// type with its assembly; D marks the double floor argument.
		__md_methods = 
			"n_floorChanged:(Lcom/dalrovex/maps/MovinTileProvider;D)V:GetFloorChanged_Lcom_dalrovex_maps_MovinTileProvider_DHandler:Com.Movin.Maps.IMovinFloorChangedListenerInvoker, Movin.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Movin.Maps.IMovinFloorChangedListenerImplementor, Movin.Android", MovinFloorChangedListenerImplementor.class, __md_methods);
	}
	
	public MovinFloorChangedListenerImplementor () { 
		super ();
		// Subclasses skip this activation; only an exact instance of this class triggers it.
		if (getClass () == MovinFloorChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Maps.IMovinFloorChangedListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void floorChanged (com.dalrovex.maps.MovinTileProvider provider, double floor)
	{
		n_floorChanged (provider, floor);
	}
	
	private native void n_floorChanged (com.dalrovex.maps.MovinTileProvider provider, double floor);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
