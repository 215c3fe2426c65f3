package profile;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

/**
 * A user profile or preference that cannot be read.
 */
public class ProfileException extends ResultException {
    private static final long serialVersionUID = 1L;

    public ProfileException(ResultCode resultCode, String message) {
        super(resultCode, message);
    }
}
