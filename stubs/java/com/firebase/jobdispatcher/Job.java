// Stand-in for Firebase JobDispatcher (not served by the registry): only the members the app calls.
package com.firebase.jobdispatcher;

public class Job {
    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            // This stub never checks that a service and tag are set; the real build rejects such a
            // job.
            return new Job(this);
        }
    }
}
