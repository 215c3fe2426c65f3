/*
 * Handles command 0x284. The names field is decoded as UTF-8 and trimmed, then passed whole to the
 * connected device if it is a KillTarget. It is also matched against the session manager's
 * sessions, and each matching session whose ID equals a group member's session ID is killed
 * through the session manager. The reply is always SUCCESS via respond, even when nothing matched
 * or no device is connected.
 */
package com.obterel.KX.manager.messages.commands;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import device.MrDevice;
import host.KillTarget;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import session.DeviceGroup;
import session.Session;
import session.SessionManager;

/**
 * Kills the sessions of the given user names ("*" for all) on the devices of the connected device's group.
 */
public class KillSessionCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x284;

    public final static String FMT_CLIENT_KILL_SESSION
            = "I4<reserved>V2<names>";

    public int reserved;
    public byte[] names;

    public KillSessionCommand() {
        super(FMT_CLIENT_KILL_SESSION);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext context) {
        ResultCode resultCode = ResultCode.SUCCESS;

        String strNames = new String(names, StandardCharsets.UTF_8);
        strNames = strNames.trim();

        // The device is taken from the command's own connection, not from the context argument.
        Connection c = getConnection().getConnectedDevice();
        if (c != null) {
        	if (c instanceof KillTarget)
        		((KillTarget)c).killSessions(strNames);
            // The group is looked up by the connected device's ID; without a group, only the
            // KillTarget call above takes effect.
            DeviceGroup dg = ManagerFacade.getGroupRegistry().findGroup(c.getId());
            if (dg != null) {
                ArrayList<Session> matchingSessions = findMatchingSessions(strNames);

                MrDevice [] devices = dg.getDevices();
                SessionManager sm = ManagerFacade.getSessionManager();

                // Every group device's session ID is compared with every matching session. A
                // session shared by two devices' IDs is therefore passed to killSession once per
                // device.
                for (int i = 0; i < devices.length; i++) {
                    String devSessionId = devices[i].getSessionId();
                    for (Session s : matchingSessions) {
                        if (s.getId().equals(devSessionId)) {
                            sm.killSession(s);
                        }
                    }
                }
            }
        }

        return respond(context, resultCode);
    }

    /**
     * Returns every session for "*". Otherwise it returns the sessions whose username exactly
     * equals one of the trimmed '/'-separated names; e.g. "alice/ bob" matches users alice and
     * bob. The map serves only as a set of names.
     */
    private ArrayList<Session> findMatchingSessions(String request) {
        boolean isStar = false;
        Map<String, String> requestNames = new HashMap<>();
        ArrayList<Session> matchingSessions = new ArrayList<>();

        if ("*".equals(request)) {
            isStar = true;
        }
        else {
            // names are separated by '/'
            String [] sa = request.split("/");
            // A request made only of separators, such as "/", splits to an empty array and matches
            // nothing. An empty request splits to one empty name.
            if (sa.length < 1)
                return matchingSessions;
            for (String s : sa) {
                if (!requestNames.containsKey(s.trim())) {
                    requestNames.put(s.trim(),"");
                }
            }
        }

        for (Session s : ManagerFacade.getSessionManager().getSessions()) {
            if (isStar) {
                matchingSessions.add(s);
            } else if (requestNames.containsKey(s.getUsername())) {
                matchingSessions.add(s);
            }
        }
        return matchingSessions;
    }
}
