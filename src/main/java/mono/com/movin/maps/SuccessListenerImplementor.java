/*
 * Forwards a success-or-failure result to a managed .NET object; registration, peer activation and
 * the reference list work as in the other listener bridges, and onResult passes both arguments
 * unchanged to n_onResult.
 */
package mono.com.movin.maps;

public class SuccessListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.maps.SuccessListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (ZLjava/lang/Exception;)V reads as a boolean and an Exception, returning void.
		__md_methods = 
			"n_onResult:(ZLjava/lang/Exception;)V:GetOnResult_ZLjava_lang_Exception_Handler:Com.Movin.Maps.ISuccessListenerInvoker, Movin.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Movin.Maps.ISuccessListenerImplementor, Movin.Android", SuccessListenerImplementor.class, __md_methods);
	}
	
	public SuccessListenerImplementor () { 
		super ();
		if (getClass () == SuccessListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Maps.ISuccessListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onResult (boolean success, java.lang.Exception error)
	{
		n_onResult (success, error);
	}
	
	private native void n_onResult (boolean success, java.lang.Exception error);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and holds strong references, so the runtime can keep
		// objects reachable through IGCUserPeer.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object, so later additions reuse it; a call before any addition
		// does nothing.
		if (refList != null)
			refList.clear ();
	}
}
