// Stand-in for Agora's SurfaceTextureHelper (not served by any registry here): only its
// OnTextureFrameAvailableListener, which the Xamarin wrapper implements.
package io.agora.rtc.mediaio;

public class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }
}
