// Stand-in for Firebase JobDispatcher (not served by the registry): only the members the app calls.
package com.firebase.jobdispatcher;

public class JobParameters {
    private final String tag;
    final int startId;

    JobParameters(String tag, int startId) {
        this.tag = tag;
        this.startId = startId;
    }

    public String getTag() {
        return tag;
    }
}
