package device;

import util.HexCodec;

/**
 * What every managed thing has: an id of hex digits, a name and a description.
 */
public class DeviceBase implements Entity {
    /**
     * Stands for no entity: its id is all zeros.
     */
    public static final Entity DUMMY_ENTITY = new DeviceBase("0000000000000000", "", "");

    private String id;
    private String name;
    private String description;

    public DeviceBase() {
    }

    public DeviceBase(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public byte[] getIdBytes() {
        return HexCodec.hexToBytes(id);
    }
}
