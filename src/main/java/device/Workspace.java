package device;

/**
 * One workspace of a receiver's desktop.
 */
public class Workspace {
    public byte workspaceId;
    public String workspaceName;
    public byte favoriteFlag;

    public byte getWorkspaceId() {
        return workspaceId;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }
}
