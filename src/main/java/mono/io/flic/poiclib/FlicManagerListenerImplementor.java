/*
 * Delivers manager-level events (scan start failure, address range sync failure, Bluetooth state
 * changes, discovered and unknown buttons) to managed code. Each public method calls a private
 * native counterpart that the static initializer registers with the Mono runtime. The constructor
 * links a managed peer only for this exact class, and refList holds objects added through
 * monodroidAddReference.
 */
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
		// Entries with an empty parameter list, such as ()V and ()Z, belong to the two
		// argument-free callbacks. The Z result makes n_onStartScanFailed return a boolean.
		__md_methods = 
			"n_onBdAddrRangeSyncFailed:()V:GetOnBdAddrRangeSyncFailedHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onDiscover:(Ljava/lang/String;IZI)V:GetOnDiscover_Ljava_lang_String_IZIHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onFoundUnknownButton:(Ljava/lang/String;Z)V:GetOnFoundUnknownButton_Ljava_lang_String_ZHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"n_onStartScanFailed:()Z:GetOnStartScanFailedHandler:IO.Flic.Poiclib.IFlicManagerListenerInvoker, Flic.Android\n" +
			"";
		// Runs once, when the class initializes, so every native method below is bound before it
		// can be called.
		mono.android.Runtime.register ("IO.Flic.Poiclib.IFlicManagerListenerImplementor, Flic.Android", FlicManagerListenerImplementor.class, __md_methods);
	}


	public FlicManagerListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclass instances.
		if (getClass () == FlicManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("IO.Flic.Poiclib.IFlicManagerListenerImplementor, Flic.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBdAddrRangeSyncFailed ()
	{
		n_onBdAddrRangeSyncFailed ();
	}

	private native void n_onBdAddrRangeSyncFailed ();


	public void onBluetoothStateChange (int state)
	{
		n_onBluetoothStateChange (state);
	}

	private native void n_onBluetoothStateChange (int state);


	public void onDiscover (java.lang.String bdAddr, int rssi, boolean isPrivateMode, int revision)
	{
		n_onDiscover (bdAddr, rssi, isPrivateMode, revision);
	}

	private native void n_onDiscover (java.lang.String bdAddr, int rssi, boolean isPrivateMode, int revision);


	public void onFoundUnknownButton (java.lang.String bdAddr, boolean isPrivateMode)
	{
		n_onFoundUnknownButton (bdAddr, isPrivateMode);
	}

	private native void n_onFoundUnknownButton (java.lang.String bdAddr, boolean isPrivateMode);


	public boolean onStartScanFailed ()
	{
		// The managed handler decides this boolean, and it is returned unchanged to the caller
		// that reported the failed scan start.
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
	 * This is safe to call before any reference was added, because of the null check.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
