/*
 * Delivers an event away from the posting thread by submitting a task to EventBus's shared
 * executorService that calls invokeSubscriber with the event and its handler.
 */
package com.alvitra.eventbus;

import java.util.concurrent.Callable;

public class BackgroundPoster {
	private final EventBus eventBus;

	BackgroundPoster(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void enqueue(final Object event, final EventHandler subscription) {
		EventBus.executorService.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				eventBus.invokeSubscriber(event, subscription);
				return null;
			}
		});
	}

}
