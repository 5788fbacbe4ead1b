/*
 * Holds a list of child probability providers and combines them into one: getProbability folds the
 * children's values with the merge function. start, stop, setLock, lock and unlock are passed down
 * to children that are themselves composites, forming a tree. start and stop are idempotent and
 * call the onStart and onStop hooks that subclasses override.
 */
package com.dalrovex.positioning.realtime.offline;

import java.util.ArrayList;
import java.util.List;

public class CompositeProbabilityProvider<T extends IProbabilityProvider> implements IProbabilityProvider {

    private Object lock;
    private List<T> children = new ArrayList<T>();
    private volatile boolean started = false;
    private boolean locked = false;
    private IProbabilityMergeFunction mergeFunction;

    public CompositeProbabilityProvider(IProbabilityMergeFunction mergeFunction) {
        this.mergeFunction = mergeFunction;
    }

    public void onStart() {}

    public void onStop() {}

    public synchronized void start() {
        if (started) {
            return;
        }

        // The hook runs before the children start, so a subclass's own setup comes first;
        // non-composite children have no lifecycle here and are skipped.
        onStart();
        for (T child : children) {
            if (child instanceof CompositeProbabilityProvider) {
                ((CompositeProbabilityProvider) child).start();
            }
        }

        started = true;
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        onStop();
        for (T child : children) {
            if (child instanceof CompositeProbabilityProvider) {
                ((CompositeProbabilityProvider) child).stop();
            }
        }

        started = false;
    }

    public boolean started() {
        return started;
    }

    /**
     * A child added to a running composite is started at once, so it matches its parent's state.
     */
    public synchronized void addChild(T child) {
        if (started && (child instanceof CompositeProbabilityProvider)) {
            ((CompositeProbabilityProvider) child).start();
        }
        children.add(child);
    }

    public synchronized void removeChild(T child) {
        if (children.remove(child)) {
            if (child instanceof CompositeProbabilityProvider) {
                if (started) {
                    ((CompositeProbabilityProvider) child).stop();
                }
            }
        }
    }

    /**
     * Composite children are stopped before the list is replaced; a new list is assigned rather
     * than the old one cleared, so a list returned earlier by getChildren keeps the old children.
     */
    public synchronized void clearChildren() {
        for (T child : children) {
            if (child instanceof CompositeProbabilityProvider) {
                ((CompositeProbabilityProvider) child).stop();
            }
        }
        children = new ArrayList<T>();
    }

    public List<T> getChildren() {
        return children;
    }

    public boolean hasNewProbabilities() {
        for (T child : children) {
            if (child.hasNewProbabilities()) {
                return true;
            }
        }

        return false;
    }

    public double getProbability(double floor, double x, double y) {
        // The first child's value seeds the fold, so 1.0 is returned only when there are no
        // children; for children a, b and c the result is merge(merge(a, b), c).
        double result = 1.0;
        boolean first = true;
        for (T child : children) {
            if (first) {
                result = child.getProbability(floor, x, y);
                first = false;
            } else {
                result = mergeFunction.operate(result, child.getProbability(floor, x, y));
            }
        }

        return result;
    }

    /**
     * Only composite children present right now receive the lock; children added later keep
     * whatever lock they had.
     */
    public void setLock(Object lock) {
        this.lock = lock;
        for (T child : children) {
            if (child instanceof CompositeProbabilityProvider) {
                ((CompositeProbabilityProvider) child).setLock(lock);
            }
        }
    }

    public Object getLock() {
        return lock;
    }

    public void lock() {
        // Needs a non-null lock from setLock, since synchronized on null throws a
        // NullPointerException. The parent is marked locked before its children, and unlock clears
        // it only after them.
        synchronized (lock) {
            locked = true;
            for (T child : children) {

                if (child instanceof CompositeProbabilityProvider) {
                    ((CompositeProbabilityProvider) child).lock();
                }
            }
        }
    }

    public void unlock() {
        synchronized (lock) {
            for (T child : children) {

                if (child instanceof CompositeProbabilityProvider) {
                    ((CompositeProbabilityProvider) child).unlock();
                }
            }
            locked = false;
        }
    }

    public boolean isLocked() {
        return locked;
    }
}
