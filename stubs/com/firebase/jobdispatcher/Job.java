package com.firebase.jobdispatcher;

/**
 * Replacement (see FirebaseJobDispatcher): a job. The stand-in scheduler runs nothing by itself,
 * so it keeps only what it schedules by: service, tag, trigger and whether to replace.
 */
public class Job implements JobParameters {

    private final Builder builder;

    private Job(Builder builder) {
        this.builder = builder;
    }

    public Class<? extends JobService> getService() {
        return builder.service;
    }

    @Override
    public String getTag() {
        return builder.tag;
    }

    public JobTrigger getTrigger() {
        return builder.trigger;
    }

    public boolean shouldReplaceCurrent() {
        return builder.replaceCurrent;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger = Trigger.NOW;
        private boolean replaceCurrent;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * This setter and the lifetime, retry-strategy and constraint setters ignore their
         * arguments in this stub. The library's builder keeps each of them on the built job.
         */
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
