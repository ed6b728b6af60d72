package com.brivibex.elstat.request;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The event bus that carries request updates to their subscribers. Register, unregister and post
 * only on the main thread.
 */
public class RequestManager {
    private static RequestManager instance;

    private final Bus bus = new Bus(ThreadEnforcer.MAIN);

    private RequestManager() {
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** Starts delivering events to the @Subscribe methods of subscriber. */
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    /** Stops delivering events to subscriber. */
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /** Delivers event to its subscribers. */
    public void post(Object event) {
        bus.post(event);
    }
}
