package com.obterel.KX.manager.main;

/**
 * A service call that ends with a result code other than SUCCESS.
 */
public class ResultException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ResultCode resultCode;

    public ResultException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
