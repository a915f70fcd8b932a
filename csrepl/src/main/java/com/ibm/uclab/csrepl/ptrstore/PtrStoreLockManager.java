package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/**
 * Locks of a pointer store, by artifact set ID or by page number.
 */
public interface PtrStoreLockManager {
    
    void lockById(UUID id);
    
    void unlockById(UUID id);
    
    void lockByPage(int page);
    
    void unlockByPage(int page);
    
    void start();
    
    void stop();
}
