package com.soldelin.sdm.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the public methods of registered subscribers that are annotated with
 * {@link SDMSubscribe}. The annotation's type selects the events a method receives (the parameter
 * type when the annotation names none). Delivery is synchronous on the calling thread.
 */
public class SDMDispatcher {

    /**
     * subscribers by identity, each with its annotated methods
     */
    private final Map<Object, List<Method>> subscribers = new IdentityHashMap<>();

    /**
     * Registers a subscriber. Registering it again changes nothing.
     */
    public synchronized void register(Object subscriber) {
        if (subscriber == null || subscribers.containsKey(subscriber)) {
            return;
        }
        // Only public methods, as the most derived class declares them: an override replaces the
        // annotation of the method it overrides.
        List<Method> methods = new ArrayList<>();
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.isAnnotationPresent(SDMSubscribe.class) && method.getParameterTypes().length == 1) {
                methods.add(method);
            }
        }
        subscribers.put(subscriber, methods);
    }

    /**
     * Unregisters a subscriber. Unregistering one that is not registered does nothing.
     */
    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Delivers an event to every subscribed method whose type is the given type, or, with
     * withSupertypes, a supertype of it.
     *
     * @param event the event
     * @param type the type the event is dispatched as
     * @param withSupertypes also deliver to methods subscribed to a supertype of type
     */
    public void dispatch(Object event, Class<?> type, boolean withSupertypes) {
        // A snapshot, so handlers may dispatch, register or unregister while this runs.
        List<Map.Entry<Object, List<Method>>> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(subscribers.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : snapshot) {
            Object subscriber = entry.getKey();
            for (Method method : entry.getValue()) {
                synchronized (this) {
                    // A subscriber unregistered by an earlier handler gets nothing more.
                    if (!subscribers.containsKey(subscriber)) {
                        break;
                    }
                }
                Class<?> subscribedType = method.getAnnotation(SDMSubscribe.class).type();
                if (subscribedType == Object.class) {
                    subscribedType = method.getParameterTypes()[0];
                }
                boolean matches = withSupertypes ? subscribedType.isAssignableFrom(type) : subscribedType == type;
                if (matches && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (InvocationTargetException e) {
                        Log.e("SDMDispatcher", method.getName() + " failed", e.getCause());
                    } catch (Exception e) {
                        Log.e("SDMDispatcher", method.getName() + " failed", e);
                    }
                }
            }
        }
    }
}
