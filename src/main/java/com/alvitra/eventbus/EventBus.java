/*
 * Keeps a handler registry and a producer registry per event type, fills them from EventBusUtils
 * scans on register, and delivers events by walking an event's class chain. register first records
 * producers and replays their current events to subscribers already known. It then adds the
 * listener's subscribers and replays any existing producer's event to them. dispatch picks the
 * thread from each handler's threadMode. Handler sets are CopyOnWriteArraySets, so post can
 * iterate while another thread registers or unregisters.
 */
package com.alvitra.eventbus;

import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own annotation bus: objects register their @Subscribe methods (and @Produce methods),
 * and post(event) calls every method taking the event's class or one of its superclasses, on the
 * thread its ThreadMode names.
 */
public class EventBus {

	static final ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * A concurrent map, so post needs no locking for lookups. A type's set is created once and
	 * never removed, so a type whose handlers all unregister keeps an empty set.
	 */
	private final Map<Class<?>, Set<EventHandler>> handlersByType = new ConcurrentHashMap<Class<?>, Set<EventHandler>>();
	/**
	 * Holds one producer per event type; registering another producer for the same type replaces
	 * the earlier one.
	 */
	private final Map<Class<?>, EventProducer> producersByType = new ConcurrentHashMap<Class<?>, EventProducer>();
	private final BackgroundPoster backgroundPoster = new BackgroundPoster(this);

	public void register(Object listener) {
		Map<Class<?>, EventProducer> producers = EventBusUtils.findAllProducers(listener);
		for (Map.Entry<Class<?>, EventProducer> entry : producers.entrySet()) {
			producersByType.put(entry.getKey(), entry.getValue());
			// Subscribers registered earlier for this type get the new producer's current event at
			// once.
			Set<EventHandler> handlers = handlersByType.get(entry.getKey());
			if (handlers != null) {
				for (EventHandler handler : handlers) {
					dispatchProduced(entry.getValue(), handler);
				}
			}
		}

		Map<Class<?>, Set<EventHandler>> subscribers = EventBusUtils.findAllSubscribers(listener);
		for (Map.Entry<Class<?>, Set<EventHandler>> entry : subscribers.entrySet()) {
			Set<EventHandler> handlers = handlersByType.get(entry.getKey());
			// The set is created lazily, when the first subscriber of a type registers.
			if (handlers == null) {
				handlers = new CopyOnWriteArraySet<EventHandler>();
				handlersByType.put(entry.getKey(), handlers);
			}
			handlers.addAll(entry.getValue());
			// A producer for this type hands its current event to the new subscribers at once.
			EventProducer producer = producersByType.get(entry.getKey());
			if (producer != null) {
				for (EventHandler handler : entry.getValue()) {
					dispatchProduced(producer, handler);
				}
			}
		}
	}

	public void unregister(Object listener) {
		for (Map.Entry<Class<?>, EventProducer> entry : EventBusUtils.findAllProducers(listener)
				.entrySet()) {
			producersByType.remove(entry.getKey());
		}
		for (Map.Entry<Class<?>, Set<EventHandler>> entry : EventBusUtils.findAllSubscribers(
				listener).entrySet()) {
			Set<EventHandler> handlers = handlersByType.get(entry.getKey());
			if (handlers != null) {
				// Removal relies on EventHandler equality (same target instance and same Method),
				// so handlers from this fresh scan match the ones register added.
				handlers.removeAll(entry.getValue());
			}
		}
	}

	public void post(Object event) {
		// Walks superclasses up to Object. For example, posting an ArrayList reaches handlers for
		// ArrayList, AbstractList, AbstractCollection and Object; interfaces are not visited.
		for (Class<?> type = event.getClass(); type != null; type = type.getSuperclass()) {
			Set<EventHandler> handlers = handlersByType.get(type);
			if (handlers != null) {
				for (EventHandler handler : handlers) {
					dispatch(event, handler);
				}
			}
		}
	}

	/**
	 * A producer that returns null has nothing current to send, so no handler is called.
	 */
	private void dispatchProduced(EventProducer producer, EventHandler handler) {
		Object event = producer.produceEvent();
		if (event != null) {
			dispatch(event, handler);
		}
	}

	private void dispatch(Object event, EventHandler handler) {
		switch (handler.threadMode) {
			case BackgroundThread:
				// On the main thread the call is moved off it through backgroundPoster; on any
				// other thread it is already in the background and runs directly.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					backgroundPoster.enqueue(event, handler);
				} else {
					invokeSubscriber(event, handler);
				}
				break;
			case Async:
				backgroundPoster.enqueue(event, handler);
				break;
			// Every other mode runs synchronously on the thread that called post or register.
			default:
				invokeSubscriber(event, handler);
				break;
		}
	}

	/**
	 * Exceptions from handleEvent are not caught here and reach whoever triggered the delivery.
	 */
	void invokeSubscriber(Object event, EventHandler handler) {
		handler.handleEvent(event);
	}
}
