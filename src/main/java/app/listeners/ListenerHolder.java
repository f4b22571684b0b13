package app.listeners;

import androidx.emoji2.text.h_2;

import handlers.IndexedHandler;

import pending.PendingValue;

import sources.DefaultSource;

import java.util.ArrayList;

public final class ListenerHolder {
    public volatile Object cachedValue;
    public volatile Object factory;
    public final Object listeners;

    public ListenerHolder(h_2 value) {
        this.listeners = value;
    }

    public ListenerHolder(PendingValue pending) {
        DefaultSource defaultSource = new DefaultSource();
        IndexedHandler handler = new IndexedHandler(7);

        this.cachedValue = defaultSource;
        this.listeners = new ArrayList();
        this.factory = handler;

        // Registered after all three fields are assigned, so a callback that fires at once already
        // sees them set.
        pending.whenReady(new ReadyCallback(this));
    }
}
