/*
 * Reads and writes the ble_device table through the shared DatabaseHelper: saveDevice replaces by
 * address, and fetchAllDevices returns the rows of one version tag in _id order.
 */
package robot.kidsblock.fdx.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import robot.kidsblock.fdx.entity.BTDevice;

/**
 * The stored devices, one row per address; the discovery screens read their nicknames.
 */
public class BleDbAdapter {
    /**
     * address is UNIQUE, which lets saveDevice replace an earlier row for the same device.
     */
    static final String CREATE_TABLE = "CREATE TABLE ble_device (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "address TEXT UNIQUE NOT NULL, name TEXT, nickname TEXT, version TEXT)";

    private final DatabaseHelper helper;

    BleDbAdapter(DatabaseHelper helper) {
        this.helper = helper;
    }

    public ArrayList<BTDevice> fetchAllDevices(String version) {
        ArrayList<BTDevice> devices = new ArrayList<>();
        // The cursor is closed by try-with-resources even if building a device throws.
        try (Cursor cursor = helper.getReadableDatabase().query("ble_device",
                new String[]{"_id", "address", "name", "nickname", "version"},
                "version = ?", new String[]{version}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                devices.add(new BTDevice(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        return devices;
    }

    /**
     * Stores the chosen device, replacing an earlier row of the same address.
     */
    public void saveDevice(BTDevice device) {
        ContentValues values = new ContentValues();
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        // getNickname falls back to the name, so a device without a nickname is stored with its
        // name as the nickname.
        values.put("nickname", device.getNickname());
        values.put("version", device.getVersion());
        // SQLite's replace deletes the old row for that address and inserts a new one, so the
        // device gets a new _id and moves to the end of fetchAllDevices' order.
        helper.getWritableDatabase().insertWithOnConflict("ble_device", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
