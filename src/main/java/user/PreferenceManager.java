package user;

import props.ParamMap;

/**
 * The preferences every user starts from.
 */
public class PreferenceManager {
    private final ParamMap defaults;

    public PreferenceManager(ParamMap defaults) {
        this.defaults = defaults;
    }

    public ParamMap getDefaults() {
        return defaults;
    }
}
