package com.alvitra.eventbus;

/**
 * Defines the context on which a subscriber is called for an event.
 */
public enum ThreadMode {
  /** Subscriber will be called on the same thread as the posting thread. */
  PostThread,

  /** Subscriber will be called on a background thread. */
  BackgroundThread,

  /** Subscriber will be called on a separate thread. */
  Async
}
