/*
 * Plain holder for one device's id, address, name, nickname and version tag; it is Serializable,
 * and the device table builds it from its rows.
 */
package robot.kidsblock.fdx.entity;

import java.io.Serializable;

/**
 * A Bluetooth device as found by a scan or stored in the device table. version tags the robot
 * family ("V2", "V3", "VScode").
 */
public class BTDevice implements Serializable {
    private long id;
    private String address;
    private String name;
    private String nickname;
    private String version;

    public BTDevice(long id, String address, String name, String nickname, String version) {
        this.id = id;
        this.address = address;
        this.name = name;
        this.nickname = nickname;
        this.version = version;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        // A null nickname falls back to the name, so callers such as saveDevice get null only when
        // the name is null too.
        return nickname != null ? nickname : name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getVersion() {
        return version;
    }
}
