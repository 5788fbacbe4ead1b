package mono.io.flic.poiclib;

public class FlicManagerListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.flic.poiclib.FlicManagerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Two entries take no arguments, "()V" and "()Z". onStartScanFailed is the only method
		// here that returns a value, so its native must keep the Z return type.
		__md_methods = 
			"n_onBdAddrRangeSyncFailed:()V:GetOnBdAddrRangeSyncFailedHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onDiscover:(Ljava/lang/String;IZI)V:GetOnDiscover_Ljava_lang_String_IZIHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onFoundUnknownButton:(Ljava/lang/String;Z)V:GetOnFoundUnknownButton_Ljava_lang_String_ZHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onStartScanFailed:()Z:GetOnStartScanFailedHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"";
		mono.android.Runtime.register ("IO.Flic.Poiclib.IFlicManagerListenerImplementor, Flic.Android", FlicManagerListenerImplementor.class, __md_methods);
	}


	public FlicManagerListenerImplementor ()
	{
		super ();
		// Only an exact instance activates this managed peer; a subclass is left to activate its
		// own type.
		if (getClass () == FlicManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("IO.Flic.Poiclib.IFlicManagerListenerImplementor, Flic.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBdAddrRangeSyncFailed ()
	{
		n_onBdAddrRangeSyncFailed ();
	}

	private native void n_onBdAddrRangeSyncFailed ();


	public void onBluetoothStateChange (int p0)
	{
		n_onBluetoothStateChange (p0);
	}

	private native void n_onBluetoothStateChange (int p0);


	public void onDiscover (java.lang.String p0, int p1, boolean p2, int p3)
	{
		n_onDiscover (p0, p1, p2, p3);
	}

	private native void n_onDiscover (java.lang.String p0, int p1, boolean p2, int p3);


	public void onFoundUnknownButton (java.lang.String p0, boolean p1)
	{
		n_onFoundUnknownButton (p0, p1);
	}

	private native void n_onFoundUnknownButton (java.lang.String p0, boolean p1);


	/**
	 * The result of the managed handler passes straight back to the Java caller.
	 */
	public boolean onStartScanFailed ()
	{
		return n_onStartScanFailed ();
	}

	private native boolean n_onStartScanFailed ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * The list stays allocated after clearing, so later calls to monodroidAddReference reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
