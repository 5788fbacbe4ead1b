// Stand-in for Agora's EglRenderer (not served by any registry here): only its FrameListener, which
// mono.io.agora.rtc.gl.EglRenderer_FrameListenerImplementor implements.
package io.agora.rtc.gl;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
