package com.pelvador.push;

import java.util.ArrayDeque;

/**
 * A bounded frame queue between the thread that adds frames and the one that takes them: add keeps
 * a copy and drops the oldest frame when full.
 */
public class CircleQueue {
    private final int capacity;
    private final ArrayDeque<byte[]> frames;

    public CircleQueue(int capacity) {
        this.capacity = capacity;
        frames = new ArrayDeque<>(capacity);
    }

    public synchronized void add(byte[] frame) {
        if (frames.size() >= capacity) {
            frames.pollFirst();
        }
        frames.addLast(frame.clone());
    }

    /**
     * Copies the oldest frame into out and removes it; false when there was none.
     */
    public synchronized boolean getCircleQueueItem(byte[] out) {
        byte[] frame = frames.pollFirst();
        if (frame == null) {
            return false;
        }
        System.arraycopy(frame, 0, out, 0, Math.min(frame.length, out.length));
        return true;
    }
}
