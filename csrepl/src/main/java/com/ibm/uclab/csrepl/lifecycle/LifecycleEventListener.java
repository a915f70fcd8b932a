package com.ibm.uclab.csrepl.lifecycle;

/**
 * Callbacks run by a {@link Lifecycle} when its owner starts and stops.
 */
public interface LifecycleEventListener {

    void onStart();

    void onStop();
}
