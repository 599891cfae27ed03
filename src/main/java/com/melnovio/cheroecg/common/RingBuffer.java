/*
 * Keeps the last capacity items passed to add, overwriting the oldest once full; count totals
 * every add, and size caps it at capacity.
 */
package com.melnovio.cheroecg.common;

import java.lang.reflect.Array;

public class RingBuffer<T> {
    public T[] items;
    private int head = 0;
    private int count = 0;
    private int capacity;

    @SuppressWarnings("unchecked")
    public RingBuffer(int capacity, Class type) {
        this.items = createArray(type, capacity);
        this.capacity = capacity;
    }

    private T[] createArray(Class type, int capacity) {
        return (T[]) Array.newInstance(type, capacity);
    }

    //实际有效的元素数量
    public int size() {
        if (count > capacity) {
            return capacity;
        } else {
            return count;
        }
    }

    public T get(int index) {
        if (count <= capacity) {
            return items[index];
        }
        // After wrapping, head is the next slot to write and so holds the oldest item: with
        // capacity 3, adding a, b, c, d leaves [d, b, c] with head 1, so get(0) reads slot 1,
        // which is b.
        int indexInRing = (head + index) % capacity;
        return items[indexInRing];
    }

    public void add(T item) {
        count++;
        if (head >= capacity) {
            head = 0;
        }
        items[head] = item;
        head++;
    }

    //环形缓存的总计数
    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            b.append(get(i).toString());
            b.append(" ");
        }
        return b.toString();
    }
}
