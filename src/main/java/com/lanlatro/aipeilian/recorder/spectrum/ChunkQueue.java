/*
 * Double-buffers audio chunks between the feeding side and the worker: add appends to a pending
 * list under a lock, and swap makes the pending list the visible items list while emptying the old
 * list for reuse as pending.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ChunkQueue {

    private List<AudioChunk> items = new CopyOnWriteArrayList<>();
    private List<AudioChunk> pending = new CopyOnWriteArrayList<>();
    private Lock lock = new ReentrantLock();

    public List<AudioChunk> getItems() {
        return items;
    }

    public int getPendingSize() {
        return pending.size();
    }

    public void add(AudioChunk chunk) {
        this.lock.lock();
        this.pending.add(chunk);
        this.lock.unlock();
    }

    public void clear() {
        this.lock.lock();
        this.items.clear();
        this.pending.clear();
        this.lock.unlock();
    }

    /**
     * Exchanging the two references avoids copying; a list obtained earlier from getItems becomes
     * the pending list and is cleared.
     */
    public void swap() {
        this.lock.lock();
        List<AudioChunk> tmp = this.items;
        this.items = pending;
        this.pending = tmp;
        this.pending.clear();
        this.lock.unlock();
    }

}
