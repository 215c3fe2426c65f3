package login;

import com.obterel.KX.manager.main.ManagerFacade;

public class LoginOptions {
    /**
     * Whether a receiver that already holds a session logs in again without asking.
     */
    public static boolean isFastLogin() {
        return ManagerFacade.getHostSettings().isFastLogin();
    }
}
