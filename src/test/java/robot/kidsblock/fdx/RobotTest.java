/*
 * Subclasses reach the running LoopbackServer through the protected server field; teardown
 * disconnects the SendingCodeUtils singleton before stopping that server, so no link outlives a
 * test.
 */
package robot.kidsblock.fdx;

import org.junit.After;
import org.junit.Before;

import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import standin.LoopbackServer;

/**
 * Each test on a fresh device (Harness.environment) with the servers up; the app-wide brick link
 * is dropped afterwards.
 */
public abstract class RobotTest {
    protected LoopbackServer server;

    @Before
    public void startServers() throws Exception {
        server = Harness.environment();
    }

    @After
    public void stopServers() {
        SendingCodeUtils.getInstance().disConnect();
        server.stop();
    }
}
