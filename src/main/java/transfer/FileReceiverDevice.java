package transfer;

import com.obterel.KX.manager.messages.commands.ReceiveFile;

/**
 * A device that sends files to the manager in chunks.
 */
public interface FileReceiverDevice {
    ReceiveFile getReceiveFile();

    void setReceiveFile(ReceiveFile file);

    /**
     * Tells others about the transfer: 20486 when it starts, 20487 when it is complete.
     */
    void dispatch(int event, ReceiveFile file);

    /**
     * Answers a chunk taken in.
     */
    void acknowledge();
}
