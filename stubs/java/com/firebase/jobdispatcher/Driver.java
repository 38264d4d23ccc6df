// Stand-in for Firebase JobDispatcher (not served by the registry): only the members the app calls.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
