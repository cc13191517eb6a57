/*
 * Wraps a value with its creation time, so callers can test whether it has outlived a given
 * lifetime.
 */
package com.mivorio.kafka.oauth.common;

import java.time.Duration;
import java.time.LocalDateTime;

public class CachedItem<T> {

    final T item;
    final LocalDateTime createdAt;

    public T getItem() {
        return item;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public CachedItem(T item) {
        this.item = item;
        this.createdAt = LocalDateTime.now();
    }

    public boolean isExpired(Duration lifetime) {
        // Strictly after, so an item exactly at the end of its lifetime still counts as fresh.
        return LocalDateTime.now().isAfter(createdAt.plus(lifetime));
    }
}
