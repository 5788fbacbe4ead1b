/*
 * Manages the shared lifecycle of space detectors. Listeners register through start and leave
 * through stop, and detection is requested while at least one listener is registered.
 * Initialization downloads map data, then lets subclasses load extra resources through
 * loadCustomResources, and passes one result to every caller that asked while it was pending.
 * virtuallyStarted records that detection was requested and actuallyStarted that onStart ran; the
 * split lets a stop during pending initialization cancel the later onStart. selectedSpaces
 * notifies each listener only when its chosen space changes.
 */
package com.dalrovex.positioning.spacedetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.positioning.MovinSpaceDetector;
import com.dalrovex.positioning.MovinSpaceDetectorListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseSpaceDetector implements MovinSpaceDetector {
    private static Logger logger = LoggerFactory.getLogger(BaseSpaceDetector.class);
    protected MovinMap map;
    protected List<SuccessListener> initializationListeners;
    protected boolean initialized;
    protected boolean virtuallyStarted;
    protected boolean actuallyStarted;

    /**
     * Copy-on-write, so started() and subclass loops, which read it without the lock, iterate a
     * stable snapshot while start and stop modify it.
     */
    protected List<MovinSpaceDetectorListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the space last reported to each listener. A missing entry and a null value both read
     * as null, so a first null selection is never reported.
     */
    protected Map<MovinSpaceDetectorListener, MovinEntity> spacePerListener = new HashMap<>();


    protected BaseSpaceDetector(MovinMap map) {
        this.map = map;
    }

    /**
     * For each listener, takes the first entity in selectedEntities that the listener accepts, or
     * null if none, so the list order sets priority. The != test compares references, so only a
     * different instance triggers didDetectSpace.
     */
    synchronized protected void selectedSpaces(List<MovinEntity> selectedEntities) {
        for(MovinSpaceDetectorListener item : listeners) {
            MovinEntity sel = null;
            for(MovinEntity entity : selectedEntities) {
                if(item.isValidSpace(entity)) {
                    sel = entity;
                    break;
                }
            }
            if(spacePerListener.get(item) != sel) {
                spacePerListener.put(item, sel);
                item.didDetectSpace(sel);
            }
        }
    }

    @Override
    synchronized public void initialize(@NonNull final SuccessListener listener) {
        if(this.initialized) {
            listener.onResult(true, null);
            return;
        }
        // A non-null list means an initialization is in flight, so the caller is queued and gets
        // that same result.
        if(this.initializationListeners != null) {
            this.initializationListeners.add(listener);
            return;
        }

        this.initializationListeners = new ArrayList<>();
        this.initializationListeners.add(listener);

        // Swaps the pending list out under the lock but calls the listeners outside it, so they
        // run without holding the monitor. Resetting the list to null lets a later initialize call
        // retry after a failure.
        SuccessListener superListener = new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                List<SuccessListener> listenerss;
                synchronized (BaseSpaceDetector.this) {
                    if(success) {
                        BaseSpaceDetector.this.initialized = true;
                    }
                    listenerss = BaseSpaceDetector.this.initializationListeners;
                    BaseSpaceDetector.this.initializationListeners = null;
                }
                for(SuccessListener item : listenerss) {
                    item.onResult(success, e);
                }
            }
        };

        // Map data must load before loadCustomResources; on failure the custom step is skipped and
        // the download error is reported.
        this.map.downloadMapData(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if(success) {
                    BaseSpaceDetector.this.loadCustomResources(superListener);
                } else {
                    superListener.onResult(false, e);
                }
            }
        });
    }

    /**
     * Overrides must eventually call listener, or queued callers are never answered and every
     * later initialize call just queues.
     */
    protected void loadCustomResources(@NonNull SuccessListener listener) {
        listener.onResult(true, null);
    }

    @Override
    synchronized public void start(@NonNull MovinSpaceDetectorListener spaceDetectorListener) {
        if(this.listeners.contains(spaceDetectorListener)) {
            logger.debug("Could not start with the given listener because the listener is already added");
            return;
        }
        this.listeners.add(spaceDetectorListener);
        // The first listener, or the first after a failed start, starts detection.
        if(!this.virtuallyStarted) {
            startDetection();
        }
    }

    @Override
    synchronized public void stop(@NonNull MovinSpaceDetectorListener spaceDetectorListener) {
        if(!this.listeners.contains(spaceDetectorListener)) {
            logger.debug("Could not stop with the given listener, because the listener is not added, or no listener was provided");
            return;
        }
        this.listeners.remove(spaceDetectorListener);
        // Forgetting the space means a listener that is added again starts with no remembered
        // space.
        this.spacePerListener.remove(spaceDetectorListener);
        if(this.listeners.size() == 0) {
            stopDetection();
        }
    }

    @Override
    public boolean started(@NonNull MovinSpaceDetectorListener spaceDetectorListener) {
        return this.listeners.contains(spaceDetectorListener);
    }

    @Override
    public boolean started() {
        return this.listeners.size() > 0;
    }

    @Nullable
    @Override
    synchronized public MovinEntity getCurrentSpace(MovinSpaceDetectorListener spaceDetectorListener) {
        return spacePerListener.get(spaceDetectorListener);
    }

    synchronized private void startDetection() {
        if(this.virtuallyStarted)
            return;
        // The flag is set before initialize, so further start calls during a pending
        // initialization do not queue more callbacks.
        this.virtuallyStarted = true;
        if(this.initialized) {
            onStart();
            this.actuallyStarted = true;
        } else {
            this.initialize(new SuccessListener() {
                @Override
                public void onResult(boolean success, Exception e) {
                    synchronized(BaseSpaceDetector.this) {
                        // A stop during pending initialization clears virtuallyStarted, so onStart
                        // is skipped here. A stop and start while it was pending queue a second
                        // callback, which finds detection already started.
                        if(!BaseSpaceDetector.this.virtuallyStarted || BaseSpaceDetector.this.actuallyStarted)
                            return;
                        if(!success) {
                            logger.error("Could not start SpaceDetector: {}", e.getLocalizedMessage());
                            logger.error("Stacktrace: {}", Log.getStackTraceString(e));
                            // Clearing the flag lets the next start call try initialization again.
                            BaseSpaceDetector.this.virtuallyStarted = false;
                        } else {
                            onStart();
                            BaseSpaceDetector.this.actuallyStarted = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * If initialization is still pending, only the flag is cleared, and the pending callback then
     * skips onStart.
     */
    synchronized private void stopDetection() {
        this.virtuallyStarted = false;
        if(this.actuallyStarted) {
            onStop();
            this.actuallyStarted = false;
        }
    }

    protected abstract void onStart();
    protected abstract void onStop();
}
