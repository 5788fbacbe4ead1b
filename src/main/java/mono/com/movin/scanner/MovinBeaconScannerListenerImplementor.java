/*
 * Lets managed Mono code act as the beacon scanner's listener. Each public callback hands its
 * arguments unchanged to a private native method that the static initializer registers with the
 * Mono runtime, and the constructor ties the new Java object to a managed peer. Objects passed to
 * monodroidAddReference stay reachable through refList until monodroidClearReferences empties it.
 */
package mono.com.movin.scanner;

public class MovinBeaconScannerListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dalrovex.scanner.MovinBeaconScannerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry pairs a native method name and its JNI signature with a managed
		// handler getter and invoker type. The signature must agree with the native declaration
		// below; the trailing Z on n_isValidNearestBeacon, for example, marks its boolean result.
		__md_methods = 
			"n_didChangeNearestBeacon:(Lcom/dalrovex/scanner/MovinBeaconScanner;Lcom/dalrovex/scanner/MovinRangedBeacon;)V:GetDidChangeNearestBeacon_Lcom_dalrovex_scanner_MovinBeaconScanner_Lcom_dalrovex_scanner_MovinRangedBeacon_Handler:Com.Movin.Scanner.IMovinBeaconScannerListenerInvoker, Movin.Android\n" +
			"n_didRangeBeacons:(Lcom/dalrovex/scanner/MovinBeaconScanner;Ljava/util/List;)V:GetDidRangeBeacons_Lcom_dalrovex_scanner_MovinBeaconScanner_Ljava_util_List_Handler:Com.Movin.Scanner.IMovinBeaconScannerListenerInvoker, Movin.Android\n" +
			"n_isValidNearestBeacon:(Lcom/dalrovex/scanner/MovinBeaconScanner;Lcom/dalrovex/scanner/MovinRangedBeacon;)Z:GetIsValidNearestBeacon_Lcom_dalrovex_scanner_MovinBeaconScanner_Lcom_dalrovex_scanner_MovinRangedBeacon_Handler:Com.Movin.Scanner.IMovinBeaconScannerListenerInvoker, Movin.Android\n" +
			"";
		// This runs once, when the class is initialized, so the native methods are bound before
		// any constructor or callback can call them.
		mono.android.Runtime.register ("Com.Movin.Scanner.IMovinBeaconScannerListenerImplementor, Movin.Android", MovinBeaconScannerListenerImplementor.class, __md_methods);
	}


	public MovinBeaconScannerListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class is activated here; a subclass instance skips this
		// call.
		if (getClass () == MovinBeaconScannerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Movin.Scanner.IMovinBeaconScannerListenerImplementor, Movin.Android", "", this, new java.lang.Object[] {  });
	}


	public void didChangeNearestBeacon (com.dalrovex.scanner.MovinBeaconScanner scanner, com.dalrovex.scanner.MovinRangedBeacon beacon)
	{
		n_didChangeNearestBeacon (scanner, beacon);
	}

	private native void n_didChangeNearestBeacon (com.dalrovex.scanner.MovinBeaconScanner scanner, com.dalrovex.scanner.MovinRangedBeacon beacon);


	public void didRangeBeacons (com.dalrovex.scanner.MovinBeaconScanner scanner, java.util.List beacons)
	{
		n_didRangeBeacons (scanner, beacons);
	}

	private native void n_didRangeBeacons (com.dalrovex.scanner.MovinBeaconScanner scanner, java.util.List beacons);


	public boolean isValidNearestBeacon (com.dalrovex.scanner.MovinBeaconScanner scanner, com.dalrovex.scanner.MovinRangedBeacon beacon)
	{
		// The boolean produced on the managed side goes straight back to the scanner that asked.
		return n_isValidNearestBeacon (scanner, beacon);
	}

	private native boolean n_isValidNearestBeacon (com.dalrovex.scanner.MovinBeaconScanner scanner, com.dalrovex.scanner.MovinRangedBeacon beacon);

	/**
	 * Created lazily on the first added reference and never set back to null; clearing keeps the
	 * empty list.
	 */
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
