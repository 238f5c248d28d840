/*
 * Publish/subscribe registry: observers register under a notification name, and postNotification
 * calls each observer listed under that name, in the order added, with the name and a data object.
 * defaultCenter creates one shared instance on first use.
 */
package cn.seldevan.lib.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KNotificationCenter {
    private static KNotificationCenter _instance = null;

    /**
     * Maps each name to its observers in the order they were added; a list is created on the first
     * add and stays in the map after it empties.
     */
    private Map<String, List<KNotificationObserver>> _observers = new HashMap<String, List<KNotificationObserver>>();

    public static KNotificationCenter defaultCenter() {
        if (_instance == null) {
            _instance = new KNotificationCenter();
        }

        return _instance;
    }

    public void addObserver(String notificationName, KNotificationObserver observer) {
        List<KNotificationObserver> observers = this._observers.get(notificationName);
        if (observers == null) {
            observers = new ArrayList<KNotificationObserver>();
        }
        // Duplicates are skipped, so an observer added twice under one name is notified once.
        if (!observers.contains(observer)) {
            observers.add(observer);
            this._observers.put(notificationName, observers);
        }
    }

    public void removeObserver(KNotificationObserver observer) {
        // Removes the observer from the list under every name.
        Collection<List<KNotificationObserver>> observersCollection = this._observers.values();
        for (List<KNotificationObserver> observers : observersCollection) {
            observers.remove(observer);
        }
    }

    public void removeObserver(String notificationName, KNotificationObserver observer) {
        List<KNotificationObserver> observers = this._observers.get(notificationName);
        if (observers != null) {
            observers.remove(observer);
        }
    }

    public void postNotification(String notificationName, Object data) {
        List<KNotificationObserver> observers = this._observers.get(notificationName);
        // A name with no list, including one never registered, calls nothing.
        if (observers != null) {
            for (KNotificationObserver observer : observers) {
                observer.onReceiveNotification(notificationName, data);
            }
        }
    }

    public Map<String, List<KNotificationObserver>> getObservers() {
        return this._observers;
    }

    public List<KNotificationObserver> getObservers(String notification) {
        return this._observers.get(notification);
    }
}
