/*
 * Record of one sensor's id, type and version strings, all set once by the constructor. Only the
 * type and the version can be read back.
 */
package robot.kidsblock.fdx.entity;

/**
 * A wireless sensor that reported through the brick.
 */
public class Wireless {
    private String sensorId;
    private String sensorType;
    private String sensorVersion;

    public Wireless(String sensorId, String sensorType, String sensorVersion) {
        this.sensorId = sensorId;
        this.sensorType = sensorType;
        this.sensorVersion = sensorVersion;
    }

    public String getSensorType() {
        return sensorType;
    }

    public String getSensorVersion() {
        return sensorVersion;
    }
}
