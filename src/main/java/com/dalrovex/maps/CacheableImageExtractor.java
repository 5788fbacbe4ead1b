package com.dalrovex.maps;

import java.util.List;

public interface CacheableImageExtractor {
    List<String> getCacheableImages(Object value);
}
