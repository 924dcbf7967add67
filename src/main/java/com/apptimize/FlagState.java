package com.apptimize;

/**
 * The flag state of a config node: overridden, pinned and enabled.
 */
public final class FlagState {
    public final boolean overridden;
    public final boolean pinned;
    public final boolean enabled;

    public FlagState(OverrideStatus override, PinStatus pin, EnabledStatus enabled) {
        this.overridden = override == OverrideStatus.OVERRIDDEN;
        this.pinned = pin == PinStatus.PINNED;
        this.enabled = enabled == EnabledStatus.ENABLED;
    }

    /**
     * The state above the root: not overridden, not pinned, enabled.
     */
    public static FlagState initial() {
        return new FlagState(OverrideStatus.NOT_OVERRIDDEN, PinStatus.UNPINNED, EnabledStatus.ENABLED);
    }
}
