/*
 * Callbacks on the main thread through which SendingCodeUtils reports how a connection attempt
 * ended.
 */
package robot.kidsblock.fdx.blueutils;

public interface ConnectListener {
    /**
     * @param data the brick's handshake reply (8 bytes or more; byte 7 is its version)
     */
    void connectSuccess(byte[] data);

    void connectFail();
}
