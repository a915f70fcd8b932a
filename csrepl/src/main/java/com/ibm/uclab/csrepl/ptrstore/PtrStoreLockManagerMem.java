/*
 * Provides in-process striped locking with 16 ReentrantLocks, chosen by the top 4 bits of a UUID's
 * most significant half or of a 16-bit page number. An ID and the page it lives in always map to
 * the same lock. Each lock call must be paired with an unlock on the same thread; start and stop
 * do nothing.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Memory-based lock manager implementation.
 */
public class PtrStoreLockManagerMem implements PtrStoreLockManager {
    
    private static final int LOCK_BITS = 4;
    
    private static final int LOCK_COUNT = 1 << LOCK_BITS;
    
    private static final int PAGE_BITS = 16;
    
    private final Lock[] locks = new ReentrantLock[LOCK_COUNT];
    
    public PtrStoreLockManagerMem() {
        for (int i = 0; i < this.locks.length; ++i) {
            this.locks[i] = new ReentrantLock();
        }
    }
    
    public void lockById(UUID id) {
        getLockByID(id).lock();
    }
    
    public void unlockById(UUID id) {
        getLockByID(id).unlock();
    }
    
    public void lockByPage(int page) {
        getLockByPage(page).lock();
    }
    
    public void unlockByPage(int page) {
        getLockByPage(page).unlock();
    }
    
    public void start() {
        /* nop */
    }
    
    public void stop() {
        /* nop */
    }
    
    private Lock getLockByID(UUID id) {
        long msb = id.getMostSignificantBits();
        // The unsigned shift by 60 yields 0 to 15. For example, msb 0xabcd... selects lock 0xa.
        return this.locks[(int)(msb >>> (64 - LOCK_BITS))];
    }
    
    private Lock getLockByPage(int page) {
        // The shift by 12 keeps a page's top 4 bits, so page 0xabcd also selects lock 0xa.
        return this.locks[page >>> (PAGE_BITS - LOCK_BITS)];
    }
}
