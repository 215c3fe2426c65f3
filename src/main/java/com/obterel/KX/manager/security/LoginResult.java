package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.ResultCode;

import user.User;

public class LoginResult {
    private final ResultCode rc;
    private final String sessionId;
    private final User user;

    public LoginResult(ResultCode rc, String sessionId, User user) {
        this.rc = rc;
        this.sessionId = sessionId;
        this.user = user;
    }

    public ResultCode getRc() {
        return rc;
    }

    public String getSessionId() {
        return sessionId;
    }
}
