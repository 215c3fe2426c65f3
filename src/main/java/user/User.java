package user;

import props.ParamMap;

/**
 * A user of the manager, as the data file lists it.
 */
public class User {
    private String id;
    private String name;
    private String password;
    private int role;
    private ParamMap preferences = new ParamMap();

    /**
     * The user's id: 16 hex digits.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean checkPassword(String password) {
        return this.password.equals(password);
    }

    public int getRole() {
        return role;
    }

    public ParamMap getPreferences() {
        return preferences;
    }
}
