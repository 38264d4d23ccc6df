/*
 * A process-wide singleton Observable; broadcast marks it changed and passes the message to every
 * registered observer.
 */
package ie.valdenia.money.support;

import java.util.Observable;

public class EventBus extends Observable {

    private static EventBus instance = new EventBus();

    private EventBus(){

    }

    public static EventBus getInstance(){

        return instance;
    }

    public void broadcast(Object message){

        // Holding one lock keeps a concurrent broadcast from clearing this one's changed flag in
        // between.
        synchronized (this){

            this.setChanged();
            this.notifyObservers(message);
        }
    }
}
