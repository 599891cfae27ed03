/*
 * Bounded FIFO between the feeding thread and the parser thread. pull blocks until an element is
 * available. push never blocks, and it drops the element with a log line when the queue is full.
 */
package com.melnovio.cheroecg.parser;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class ParseQueue<T> {
    private int capacity = 1;
    private ArrayBlockingQueue<T> queue;
    private String tag = "null";

    public ParseQueue(int capacity, String tag) {
        this.tag = tag;
        this.capacity = capacity;
        queue = new ArrayBlockingQueue<>(this.capacity);
    }


    
    public T pull() throws InterruptedException {
        T data = this.queue.take();
        if (data == null){
            Log.e("ChQueue"+tag, "pull null ,queue count is 0!");
        }
        return data;
    }

    
    public void push(T data) {
        // offer returns false at once when the queue is full, so elements that arrive faster than
        // they are pulled are lost.
        if (!this.queue.offer(data)) {
            Log.e("ChQueue"+tag, "the queue is full!-----i can't insert data");
        }
    }

    
    public void clear() {
        queue.clear();
    }
}
