/*
 * Passes each rendered frame bitmap from the renderer's frame listener callback to managed code
 * through one registered native method. The constructor links the Java object to its managed peer,
 * and refList holds extra objects reachable until they are cleared.
 */
package mono.io.agora.rtc.gl;

public class EglRenderer_FrameListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.agora.rtc.gl.EglRenderer.FrameListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFrame:(Landroid/graphics/Bitmap;)V:GetOnFrame_Landroid_graphics_Bitmap_Handler:DT.Xamarin.Agora.GL.EglRenderer/IFrameListenerInvoker, Xamarin.Agora.Voice.Android\n" +
			"";
		// Binds n_onFrame once at class initialization, before any instance exists to call it.
		mono.android.Runtime.register ("DT.Xamarin.Agora.GL.EglRenderer+IFrameListenerImplementor, Xamarin.Agora.Voice.Android", EglRenderer_FrameListenerImplementor.class, __md_methods);
	}


	public EglRenderer_FrameListenerImplementor ()
	{
		super ();
		// A subclass instance does not take this activation path.
		if (getClass () == EglRenderer_FrameListenerImplementor.class)
			mono.android.TypeManager.Activate ("DT.Xamarin.Agora.GL.EglRenderer+IFrameListenerImplementor, Xamarin.Agora.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	public void onFrame (android.graphics.Bitmap frame)
	{
		n_onFrame (frame);
	}

	private native void n_onFrame (android.graphics.Bitmap frame);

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
