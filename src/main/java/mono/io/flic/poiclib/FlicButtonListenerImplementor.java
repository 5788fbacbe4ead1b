/*
 * Relays every button listener event (connection, disconnection, revision, signal strength, boot
 * counter and the various click, hold and up/down events) to managed code. Each public method
 * forwards its arguments in the same order to a private native method, and the static initializer
 * registers all eleven native methods with the Mono runtime before any instance can receive a
 * callback. The constructor creates the managed peer only for this exact class. The refList member
 * keeps objects added through monodroidAddReference reachable until monodroidClearReferences
 * empties the list.
 */
package mono.io.flic.poiclib;

public class FlicButtonListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.flic.poiclib.FlicButtonListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method below, and each JNI signature must match its
		// declaration. For example, (Lio/flic/poiclib/FlicButton;ZIZZZ)V means a button, a
		// boolean, an int, three booleans and a void result, which is the parameter list of
		// n_onButtonSingleOrDoubleClickOrHold.
		__md_methods = 
			"n_onBootCounterUpdated:(Lio/flic/poiclib/FlicButton;II)V:GetOnBootCounterUpdated_Lio_flic_poiclib_FlicButton_IIHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onButtonClickOrHold:(Lio/flic/poiclib/FlicButton;ZIZZ)V:GetOnButtonClickOrHold_Lio_flic_poiclib_FlicButton_ZIZZHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onButtonSingleOrDoubleClick:(Lio/flic/poiclib/FlicButton;ZIZZ)V:GetOnButtonSingleOrDoubleClick_Lio_flic_poiclib_FlicButton_ZIZZHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onButtonSingleOrDoubleClickOrHold:(Lio/flic/poiclib/FlicButton;ZIZZZ)V:GetOnButtonSingleOrDoubleClickOrHold_Lio_flic_poiclib_FlicButton_ZIZZZHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onButtonUpOrDown:(Lio/flic/poiclib/FlicButton;ZIZZ)V:GetOnButtonUpOrDown_Lio_flic_poiclib_FlicButton_ZIZZHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onConnect:(Lio/flic/poiclib/FlicButton;)V:GetOnConnect_Lio_flic_poiclib_FlicButton_Handler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onConnectionFailed:(Lio/flic/poiclib/FlicButton;I)V:GetOnConnectionFailed_Lio_flic_poiclib_FlicButton_IHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onDisconnect:(Lio/flic/poiclib/FlicButton;IZ)V:GetOnDisconnect_Lio_flic_poiclib_FlicButton_IZHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onGotRevision:(Lio/flic/poiclib/FlicButton;I)V:GetOnGotRevision_Lio_flic_poiclib_FlicButton_IHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onReadRemoteRssi:(Lio/flic/poiclib/FlicButton;II)V:GetOnReadRemoteRssi_Lio_flic_poiclib_FlicButton_IIHandler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"n_onReady:(Lio/flic/poiclib/FlicButton;)V:GetOnReady_Lio_flic_poiclib_FlicButton_Handler:IO.Flic.Poiclib.IFlicButtonListenerInvoker, Flic.Android\n" +
			"";
		// Registration happens at class initialization, so the native bindings exist before the
		// first callback reaches this object.
		mono.android.Runtime.register ("IO.Flic.Poiclib.IFlicButtonListenerImplementor, Flic.Android", FlicButtonListenerImplementor.class, __md_methods);
	}


	public FlicButtonListenerImplementor ()
	{
		super ();
		// A subclass instance does not reach this activation call, since getClass returns the
		// subclass.
		if (getClass () == FlicButtonListenerImplementor.class)
			mono.android.TypeManager.Activate ("IO.Flic.Poiclib.IFlicButtonListenerImplementor, Flic.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBootCounterUpdated (io.flic.poiclib.FlicButton button, int bootCounter, int flags)
	{
		n_onBootCounterUpdated (button, bootCounter, flags);
	}

	private native void n_onBootCounterUpdated (io.flic.poiclib.FlicButton button, int bootCounter, int flags);


	/**
	 * The click, single or double click and up/down callbacks all share the shape button,
	 * wasQueued, timeDiff and two flags, and each is passed through without being changed or
	 * checked.
	 */
	public void onButtonClickOrHold (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isClick, boolean isHold)
	{
		n_onButtonClickOrHold (button, wasQueued, timeDiff, isClick, isHold);
	}

	private native void n_onButtonClickOrHold (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isClick, boolean isHold);


	public void onButtonSingleOrDoubleClick (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick)
	{
		n_onButtonSingleOrDoubleClick (button, wasQueued, timeDiff, isSingleClick, isDoubleClick);
	}

	private native void n_onButtonSingleOrDoubleClick (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick);


	/**
	 * This is the only button callback with three event flags. Its descriptor entry and its native
	 * declaration each list all six parameters.
	 */
	public void onButtonSingleOrDoubleClickOrHold (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold)
	{
		n_onButtonSingleOrDoubleClickOrHold (button, wasQueued, timeDiff, isSingleClick, isDoubleClick, isHold);
	}

	private native void n_onButtonSingleOrDoubleClickOrHold (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold);


	public void onButtonUpOrDown (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown)
	{
		n_onButtonUpOrDown (button, wasQueued, timeDiff, isUp, isDown);
	}

	private native void n_onButtonUpOrDown (io.flic.poiclib.FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown);


	public void onConnect (io.flic.poiclib.FlicButton button)
	{
		n_onConnect (button);
	}

	private native void n_onConnect (io.flic.poiclib.FlicButton button);


	public void onConnectionFailed (io.flic.poiclib.FlicButton button, int status)
	{
		n_onConnectionFailed (button, status);
	}

	private native void n_onConnectionFailed (io.flic.poiclib.FlicButton button, int status);


	/**
	 * The error code and the reconnect flag reach managed code exactly as the caller supplied
	 * them.
	 */
	public void onDisconnect (io.flic.poiclib.FlicButton button, int flicError, boolean willReconnect)
	{
		n_onDisconnect (button, flicError, willReconnect);
	}

	private native void n_onDisconnect (io.flic.poiclib.FlicButton button, int flicError, boolean willReconnect);


	public void onGotRevision (io.flic.poiclib.FlicButton button, int revision)
	{
		n_onGotRevision (button, revision);
	}

	private native void n_onGotRevision (io.flic.poiclib.FlicButton button, int revision);


	/**
	 * Both ints pass through in the same order, rssi first and then status, as the descriptor
	 * signature (…II)V expects.
	 */
	public void onReadRemoteRssi (io.flic.poiclib.FlicButton button, int rssi, int status)
	{
		n_onReadRemoteRssi (button, rssi, status);
	}

	private native void n_onReadRemoteRssi (io.flic.poiclib.FlicButton button, int rssi, int status);


	public void onReady (io.flic.poiclib.FlicButton button)
	{
		n_onReady (button);
	}

	private native void n_onReady (io.flic.poiclib.FlicButton button);

	/**
	 * Stays null until the first monodroidAddReference call.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated lazily, so a peer that never receives a reference costs no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing a list that was never created does nothing, and the list object itself is kept
		// for later adds.
		if (refList != null)
			refList.clear ();
	}
}
