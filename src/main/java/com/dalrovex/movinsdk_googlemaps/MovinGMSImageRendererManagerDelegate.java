package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.maps.MovinEntity;

public interface MovinGMSImageRendererManagerDelegate {
    boolean shouldRenderEntity(MovinGMSImageRendererManager manager, MovinEntity entity);

    void didLoadImageRenderers(MovinGMSImageRendererManager manager);
}
