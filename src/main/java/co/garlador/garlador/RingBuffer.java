package co.garlador.garlador;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** A fixed-size queue that drops its oldest item when a new one does not fit. */
class RingBuffer<T> {
  private final int capacity;
  private final ArrayDeque<T> items;

  RingBuffer(int capacity) {
    this.capacity = capacity;
    this.items = new ArrayDeque<>(capacity);
  }

  void add(T item) {
    if (items.size() >= capacity) {
      items.poll();
    }
    items.add(item);
  }

  int size() {
    return items.size();
  }

  boolean isEmpty() {
    return items.isEmpty();
  }

  /** Removes and returns the oldest item, null when empty. */
  T poll() {
    return items.poll();
  }

  /** The items, oldest first. */
  List<T> toList() {
    return new ArrayList<>(items);
  }
}
