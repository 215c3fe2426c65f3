package device;

import java.util.ArrayList;
import java.util.List;

import util.HexCodec;

/**
 * A saved layout of connections (a TV wall), as the data file gives it.
 */
public class Preset {
    private String id;
    private String name;
    private String description = "";
    private int type = 1;
    private List<String> users = new ArrayList<>();
    private List<Mapping> connections = new ArrayList<>();

    /**
     * One receiver shown one target.
     */
    public static class Mapping {
        public String rx;
        public String target;
    }

    public String getId() {
        return id;
    }

    public byte[] getTvwallIdBytes() {
        return HexCodec.hexToBytes(id);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFor(String username, int type) {
        return this.type == type && users.contains(username);
    }

    public List<Mapping> getConnections() {
        return connections;
    }
}
