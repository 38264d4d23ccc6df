package ie.valdenia.money.support;

/**
 * Service callbacks plus notice when the current step index changes.
 */
public interface ExtendedServiceCallbacks extends ServiceCallbacks {

    void onStepChanged(int index);

}
