package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics crash reporting, not
 * served): only holds whether reporting is disabled.
 */
public class CrashlyticsCore extends Kit {

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
