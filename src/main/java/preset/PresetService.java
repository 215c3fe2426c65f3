package preset;

import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

import device.Preset;
import device.Target;
import user.User;

/**
 * The presets of the data file, and the connections they make.
 */
public class PresetService {
    private static final Logger log = Log.getLogger(PresetService.class);

    private final List<Preset> presets;

    public PresetService(List<Preset> presets) {
        this.presets = presets;
    }

    /**
     * The presets of this type that the session's user may use.
     */
    public Preset[] getPresets(String sessionId, int type) throws ResultException {
        User user = ManagerFacade.getSessionManager().findUser(sessionId);
        if (user == null) {
            throw new ResultException(ResultCode.SESSION_INVALID, sessionId);
        }
        return presets.stream().filter(p -> p.isFor(user.getName(), type)).toArray(Preset[]::new);
    }

    /**
     * Brings the target's stream states up to date with the open connections.
     */
    public void refreshTarget(String targetId, String tag) {
        Target target = ManagerFacade.getDeviceFactory().getTarget(targetId);
        if (target != null) {
            target.refreshStatus();
            log.debug("Target {} refreshed ({})", targetId, tag);
        }
    }

    /**
     * Closes every connection the preset makes; in mode 4 the session is logged out as well.
     */
    public ResultCode disconnectPreset(String sessionId, String presetId, int mode) {
        for (Preset preset : presets) {
            if (preset.getId().equals(presetId)) {
                if (preset.getConnections().isEmpty()) {
                    return ResultCode.PRESET_NO_MAPPING;
                }
                for (Preset.Mapping m : preset.getConnections()) {
                    ManagerFacade.getConnectionManager().closeStreams(m.rx, m.target, (byte)0xFF);
                }
                if (mode == 4) {
                    ManagerFacade.getInstance().logout(sessionId);
                }
                return ResultCode.SUCCESS;
            }
        }
        return ResultCode.PRESET_DOES_NOT_EXIST;
    }
}
