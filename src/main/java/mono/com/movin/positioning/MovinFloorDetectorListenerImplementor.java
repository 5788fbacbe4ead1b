/*
 * Forwards floor detections, each a floor and a confidence value, to a managed .NET object after
 * the static block registers the native method with the Mono runtime and the constructor activates
 * the peer.
 */
package mono.com.movin.positioning;

public class MovinFloorDetectorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.positioning.MovinFloorDetectorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Ljava/lang/Float; marks boxed floats, so either argument can be null; nothing here
		// unboxes them, and they reach the managed side as they are.
		__md_methods = 
			"n_didDetectFloor:(Ljava/lang/Float;Ljava/lang/Float;)V:GetDidDetectFloor_Ljava_lang_Float_Ljava_lang_Float_Handler:Com.Movin.Positioning.IMovinFloorDetectorListenerInvoker, Movin.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Movin.Positioning.IMovinFloorDetectorListenerImplementor, Movin.Android", MovinFloorDetectorListenerImplementor.class, __md_methods);
	}
	
	public MovinFloorDetectorListenerImplementor () { 
		super ();
		if (getClass () == MovinFloorDetectorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Positioning.IMovinFloorDetectorListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void didDetectFloor (java.lang.Float floor, java.lang.Float confidence)
	{
		n_didDetectFloor (floor, confidence);
	}
	
	private native void n_didDetectFloor (java.lang.Float floor, java.lang.Float confidence);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing leaves the list allocated; before any addition it does nothing.
		if (refList != null)
			refList.clear ();
	}
}
