package calnovan.io;

import java.nio.channels.WritableByteChannel;

/**
 * The answer of a ServiceHandler: a table stream written to the registered channel.
 */
public class DataOutput extends WriteNet {

    public void registerChannel(WritableByteChannel channel) {
        setChannel(channel);
    }
}
