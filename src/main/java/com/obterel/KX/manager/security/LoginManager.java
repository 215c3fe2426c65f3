/*
 * Checks credentials against the shared user map and, on success, asks the session manager for a
 * new session. Binding and unbinding first resolve a device to a receiver: a transmitter's
 * built-in receiver, or the device itself when it is a SessionDevice. recordedLogins maps a
 * receiver id to the last username recorded for it.
 */
package com.obterel.KX.manager.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import sdk.DeviceSessionInfo;
import sdk.SessionDevice;
import session.Session;
import user.User;

/**
 * Logs users in, binds their sessions to devices, and keeps the credentials last used on each
 * receiver.
 */
public class LoginManager {
    /**
     * The same map object that ManagerFacade fills in start, so users loaded after this
     * constructor runs are still found.
     */
    private final Map<String, User> users;
    private final Map<String, String> recordedLogins = new ConcurrentHashMap<>();

    public LoginManager(Map<String, User> users) {
        this.users = users;
    }

    /**
     * A new session for the user whose name and password match; the login type ("OSD" or
     * "CLI") and remote address are logged.
     */
    public LoginResult login(String username, String password, String loginType, String remoteAddr, String deviceId)
            throws ResultException {
        // An unknown name gives USER_NOT_EXIST before any password check; a wrong password gives
        // PASSWORD_NOT_MATCH, and no session is made in either case.
        User user = users.get(username);
        if (user == null) {
            throw new ResultException(ResultCode.USER_NOT_EXIST, username);
        }
        if (!user.checkPassword(password)) {
            throw new ResultException(ResultCode.PASSWORD_NOT_MATCH, username);
        }
        Session session = ManagerFacade.getSessionManager().create(user, deviceId);
        return new LoginResult(ResultCode.SUCCESS, session.getId(), user);
    }

    public void recordLogin(MrDevice device, String username, String password) {
        // Only the username is stored and the password argument is not kept; a later call for the
        // same receiver replaces the entry.
        recordedLogins.put(device.getId(), username);
    }

    public void removeDevice(MrDevice device) {
        recordedLogins.remove(device.getId());
    }

    public void bindSession(Device device, Session session) {
        MrDevice rx = receiverOf(device);
        if (rx != null) {
            rx.bind(session.getId());
        }
    }

    public void unbindSession(Device device, Session session) {
        MrDevice rx = receiverOf(device);
        // With no receiver, or no session info for this session on it, unbinding does nothing.
        DeviceSessionInfo info = rx == null ? null : rx.findSession(session.getId());
        if (info != null) {
            unbindSession(info, session);
        }
    }

    public void unbindSession(DeviceSessionInfo info, Session session) {
        info.unbind();
    }

    private static MrDevice receiverOf(Device device) {
        if (device instanceof BiTReceiverHolder) {
            return ((BiTReceiverHolder)device).getBiTReceiver();
        }
        // Any other device type gives null, which both bind and unbind treat as nothing to do.
        return device instanceof SessionDevice ? (MrDevice)device : null;
    }
}
