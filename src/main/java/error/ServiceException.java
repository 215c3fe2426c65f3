package error;

import com.obterel.KX.manager.main.ResultCode;

/**
 * A service that cannot answer for the session or device asked about.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ResultCode resultCode;

    public ServiceException(ResultCode resultCode, String message) {
        super(resultCode + ": " + message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
