/*
 * A message object carrying an event kind and optional Bundle extras; it defaults to GENERAL with
 * no extras.
 */
package ie.valdenia.money.support;

import android.os.Bundle;

public class MoneyEvent {

    /**
     * Null until setExtras is called, so readers must check before use.
     */
    private Bundle extras;
    private MoneyEvent.Event event = MoneyEvent.Event.GENERAL;

    public MoneyEvent(){

    }

    public MoneyEvent(Event event) {
        this.event = event;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Kinds of events that listeners can branch on; GENERAL is the default.
     */
    public enum Event
    {
        GENERAL,CASH_IN_COMPLETE,CASH_IN_RESET,CASH_OUT_COMPLETE,CASH_OUT_RESET,CASH_OUT_DENIED, MERCHANT_PAYMENT_RESET, SIGN_OUT
    }
}
