package user;

import java.util.Arrays;
import java.util.List;

import props.ParamMap;

/**
 * The stored preferences of one user.
 */
public class UserPreference {
    private final ParamMap params;

    public UserPreference(ParamMap params) {
        this.params = params;
    }

    /**
     * A copy of the preferences: only the included keys (all when null), less the excluded ones.
     */
    public ParamMap getParams(String[] includes, String[] excludes) {
        List<String> in = includes == null ? null : Arrays.asList(includes);
        List<String> out = excludes == null ? List.of() : Arrays.asList(excludes);
        ParamMap result = new ParamMap();
        params.forEach((k, v) -> {
            if ((in == null || in.contains(k)) && !out.contains(k)) {
                result.put(k, v);
            }
        });
        return result;
    }
}
