/*
 * Forwards positioning-engine events to a managed .NET object: the result of engine
 * initialization, a report that the location is unknown, and each updated floor position. The
 * static block registers all three native methods with the Mono runtime, the constructor activates
 * the managed peer, and each public method only calls its native counterpart.
 */
package mono.com.movin.positioning;

public class MovinPositioningListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.positioning.MovinPositioningListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// ()V marks n_unknownLocation as taking no arguments, and its handler getter name
		// accordingly carries no signature suffix.
		__md_methods = 
			"n_initializedPositioningEngine:(ZLjava/lang/Exception;)V:GetInitializedPositioningEngine_ZLjava_lang_Exception_Handler:Com.Movin.Positioning.IMovinPositioningListenerInvoker, Movin.Android\n" +
			"n_unknownLocation:()V:GetUnknownLocationHandler:Com.Movin.Positioning.IMovinPositioningListenerInvoker, Movin.Android\n" +
			"n_updatedPosition:(Lcom/dalrovex/maps/FloorPosition;)V:GetUpdatedPosition_Lcom_dalrovex_maps_FloorPosition_Handler:Com.Movin.Positioning.IMovinPositioningListenerInvoker, Movin.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Movin.Positioning.IMovinPositioningListenerImplementor, Movin.Android", MovinPositioningListenerImplementor.class, __md_methods);
	}
	
	public MovinPositioningListenerImplementor () { 
		super ();
		if (getClass () == MovinPositioningListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Positioning.IMovinPositioningListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void initializedPositioningEngine (boolean success, java.lang.Exception error)
	{
		// The success flag and the error pass through together, unchanged.
		n_initializedPositioningEngine (success, error);
	}
	
	private native void n_initializedPositioningEngine (boolean success, java.lang.Exception error);
	
	public void unknownLocation ()
	{
		n_unknownLocation ();
	}
	
	private native void n_unknownLocation ();
	
	public void updatedPosition (com.dalrovex.maps.FloorPosition position)
	{
		n_updatedPosition (position);
	}
	
	private native void n_updatedPosition (com.dalrovex.maps.FloorPosition position);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// References kept here stay reachable until monodroidClearReferences runs.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
