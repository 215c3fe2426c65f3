/*
 * Carries a login's outcome back to the caller: the result code and the id of the session that the
 * login created.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.ResultCode;

import user.User;

public class LoginResult {
    private final ResultCode rc;
    private final String sessionId;
    /**
     * The user is not kept: the session holds it.
     */
    public LoginResult(ResultCode rc, String sessionId, User user) {
        this.rc = rc;
        this.sessionId = sessionId;
    }

    public ResultCode getRc() {
        return rc;
    }

    public String getSessionId() {
        return sessionId;
    }
}
