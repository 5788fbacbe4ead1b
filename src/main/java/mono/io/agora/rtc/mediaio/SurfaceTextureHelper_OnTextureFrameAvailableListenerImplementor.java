/*
 * Forwards each texture-frame-available callback, with its texture id, transform matrix and
 * nanosecond timestamp, unchanged to managed code through a native method registered when the
 * class loads. The constructor activates the managed peer only for this exact class, and refList
 * keeps added objects reachable until monodroidClearReferences runs.
 */
package mono.io.agora.rtc.mediaio;

public class SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.agora.rtc.mediaio.SurfaceTextureHelper.OnTextureFrameAvailableListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (I[FJ)V matches the native method below: an int texture id, a float array
		// and a long timestamp, with a void result.
		__md_methods = 
			"n_onTextureFrameAvailable:(I[FJ)V:GetOnTextureFrameAvailable_IarrayFJHandler:DT.Xamarin.Agora.MediaIO.SurfaceTextureHelper/IOnTextureFrameAvailableListenerInvoker, Xamarin.Agora.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("DT.Xamarin.Agora.MediaIO.SurfaceTextureHelper+IOnTextureFrameAvailableListenerImplementor, Xamarin.Agora.Voice.Android", SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.class, __md_methods);
	}


	public SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor ()
	{
		super ();
		// Skipped when the object is a subclass instance, because the class comparison fails.
		if (getClass () == SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.class)
			mono.android.TypeManager.Activate ("DT.Xamarin.Agora.MediaIO.SurfaceTextureHelper+IOnTextureFrameAvailableListenerImplementor, Xamarin.Agora.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	public void onTextureFrameAvailable (int oesTextureId, float[] transformMatrix, long timestampNs)
	{
		// The array reference and the primitive values go through as received; this method neither
		// checks nor copies them.
		n_onTextureFrameAvailable (oesTextureId, transformMatrix, timestampNs);
	}

	private native void n_onTextureFrameAvailable (int oesTextureId, float[] transformMatrix, long timestampNs);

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
