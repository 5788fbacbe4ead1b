/*
 * Forwards space-detection events to a managed .NET object and asks it whether a detected space is
 * valid; the static block registers both native methods with the Mono runtime and the constructor
 * activates the managed peer.
 */
package mono.com.movin.positioning;

public class MovinSpaceDetectorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.positioning.MovinSpaceDetectorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The trailing Z on n_isValidSpace marks a boolean return, making it the only callback in
		// this class that sends a value back to Java.
		__md_methods = 
			"n_didDetectSpace:(Lcom/dalrovex/maps/MovinEntity;)V:GetDidDetectSpace_Lcom_dalrovex_maps_MovinEntity_Handler:Com.Movin.Positioning.IMovinSpaceDetectorListenerInvoker, Movin.Android\n" +
			"n_isValidSpace:(Lcom/dalrovex/maps/MovinEntity;)Z:GetIsValidSpace_Lcom_dalrovex_maps_MovinEntity_Handler:Com.Movin.Positioning.IMovinSpaceDetectorListenerInvoker, Movin.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Movin.Positioning.IMovinSpaceDetectorListenerImplementor, Movin.Android", MovinSpaceDetectorListenerImplementor.class, __md_methods);
	}
	
	public MovinSpaceDetectorListenerImplementor () { 
		super ();
		if (getClass () == MovinSpaceDetectorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Positioning.IMovinSpaceDetectorListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void didDetectSpace (com.dalrovex.maps.MovinEntity space)
	{
		n_didDetectSpace (space);
	}
	
	private native void n_didDetectSpace (com.dalrovex.maps.MovinEntity space);
	
	public boolean isValidSpace (com.dalrovex.maps.MovinEntity space)
	{
		// The verdict comes from the managed side and is returned to the caller unchanged.
		return n_isValidSpace (space);
	}
	
	private native boolean n_isValidSpace (com.dalrovex.maps.MovinEntity space);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first addition.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing before any addition.
		if (refList != null)
			refList.clear ();
	}
}
