/*
 * Opens the app's SQLite file and creates the device table when the file is first made; the one
 * BleDbAdapter it hands out works through this helper.
 */
package robot.kidsblock.fdx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one table of the Bluetooth devices the user has chosen.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "kids_robot.db";
    private static final int DB_VERSION = 1;

    /**
     * Built in a field initializer with this; it only keeps the reference, so no database is
     * opened until a query runs.
     */
    private final BleDbAdapter bleDbAdapter = new BleDbAdapter(this);

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BleDbAdapter.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public BleDbAdapter getBleDbAdapter() {
        return bleDbAdapter;
    }
}
