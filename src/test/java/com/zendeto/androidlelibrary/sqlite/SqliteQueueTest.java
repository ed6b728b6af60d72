/*
 * Exercises the SQLite queues through their record objects: device-data rows are saved per MAC and
 * drained one at a time, device commands are loaded while unexecuted and then given their result,
 * download-status rows are updated in place, and whitelist devices are kept once per MAC. Each
 * test writes through save or updateRecord and checks through load, list, count and delete, all of
 * which take the application context. After every test, SQLiteHelper.onDestroy runs.
 */
package com.zendeto.androidlelibrary.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zendeto.androidlelibrary.config.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The SQLite queues used the way the device jobs fill them and the upload pass drains them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteQueueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit calls this after every test, passed or failed, so a failing assertion never skips
     * SQLiteHelper.onDestroy.
     */
    @After
    public void closeDatabase() {
        SQLiteHelper.onDestroy();
    }

    /**
     * Queues one device-data row with its record count stored as the string "1". The order of
     * these calls is the order the drain test later expects back.
     */
    private void saveDeviceData(String mac, byte[] data) {
        SqLiteDeviceData record = new SqLiteDeviceData();
        record.setMacAddress(mac);
        record.setData(data);
        record.setDownloadRecordCount("1");
        record.save(context);
    }

    /**
     * Two rows go in. list(context, 1) must give only the older one, and deleting it must move the
     * second row to the head of the queue.
     */
    @Test
    public void uploadPassDrainsDeviceDataOldestFirst() {
        saveDeviceData("AA:00:00:00:00:01", new byte[]{1, 2});
        saveDeviceData("AA:00:00:00:00:02", new byte[]{3});
        assertEquals(2, new SqLiteDeviceData().count(context));

        // one record per request; it is deleted once the server took it
        SqLiteDeviceData first = new SqLiteDeviceData().list(context, 1).get(0);
        assertEquals("AA:00:00:00:00:01", first.getMacAddress());
        assertArrayEquals(new byte[]{1, 2}, first.getData());
        // delete on a loaded record removes only that row and reports true.
        assertTrue(first.delete(context));
        assertEquals("AA:00:00:00:00:02", new SqLiteDeviceData().list(context, 1).get(0).getMacAddress());

        // clearing the storage: a fresh record empties the table and says whether it deleted any
        assertTrue(new SqLiteDeviceData().delete(context));
        assertEquals(0, new SqLiteDeviceData().count(context));
        // The table is already empty, so a second clear deletes nothing and must report false.
        assertFalse(new SqLiteDeviceData().delete(context));
    }

    /**
     * Follows one command from pending (ExecutedAt 0) to executed, and checks that no pending row
     * is left behind.
     */
    @Test
    public void remoteCommandRunsThenItsResultIsQueued() {
        SqLiteDeviceCommand pending = new SqLiteDeviceCommand();
        pending.setSmartDeviceCommandId(77);
        pending.setMacAddress("AABBCCDDEEFF");
        pending.setValue("142C01");
        pending.save(context);

        // The stored MAC has no colons, so this query matches only because
        // Utils.getRemoveColonMacFormat turns AA:BB:CC:DD:EE:FF into AABBCCDDEEFF.
        List<SqLiteDeviceCommand> commands = new SqLiteDeviceCommand().load(context,
                "ExecutedAt = 0 and MacAddress = ?", new String[]{Utils.getRemoveColonMacFormat("AA:BB:CC:DD:EE:FF")});
        // remove(0) needs load to return a modifiable list.
        SqLiteDeviceCommand command = commands.remove(0);
        // The hex value 142C01 must come back as the three bytes 0x14, 0x2C and 0x01.
        assertArrayEquals(new byte[]{0x14, 0x2C, 0x01}, command.getCommandBytes());

        // the result goes into the command's own row, as the device job writes it
        SqLiteDeviceCommand result = new SqLiteDeviceCommand();
        // Copying the loaded id makes updateRecord target the existing row instead of a new one.
        // The cast narrows the id to int.
        result.setId((int) command.getId());
        result.setSmartDeviceCommandId(command.getSmartDeviceCommandId());
        result.setIsSuccess(true);
        result.setExecutedAt(Utils.getUnixTime());
        result.setMacAddress("AABBCCDDEEFF");
        result.updateRecord(context, command.getSmartDeviceCommandId());
        // a command the app ran on its own is logged as a new row
        SqLiteDeviceCommand log = new SqLiteDeviceCommand();
        // Id 0 makes save insert a row, so the log sits beside the updated command instead of
        // replacing it.
        log.setId(0);
        log.setExecutedAt(Utils.getUnixTime());
        log.save(context);

        // An empty result proves the pending row was updated in place, not duplicated.
        assertTrue(new SqLiteDeviceCommand().load(context, "ExecutedAt = 0", null).isEmpty());
        List<SqLiteDeviceCommand> executed = new SqLiteDeviceCommand().list(context, 0, "ExecutedAt > 0", null);
        assertEquals(2, executed.size());
        // The updated command row comes first, ahead of the log row inserted after it.
        assertEquals(command.getId(), executed.get(0).getId());
        assertTrue(executed.get(0).getIsSuccess());
        // A limit of 1 cuts the two executed rows to one, while the 0 above returned both.
        assertEquals(1, new SqLiteDeviceCommand().list(context, 1, "ExecutedAt > 0", null).size());
    }

    @Test
    public void loadedRowIsUpdatedAndDeviceDetailsAreKeptOncePerMac() {
        for (int attempt = 1; attempt <= 2; attempt++) {
            List<SqliteDeviceDataDownloadStatus> saved = new SqliteDeviceDataDownloadStatus().load(context,
                    "deviceMAC = ?", new String[]{"AA:00:00:00:00:03"});
            // The first pass finds nothing and builds a new row. The second pass loads that row,
            // and its save must update it, so retries go from 1 to 2 in a single row.
            SqliteDeviceDataDownloadStatus status = saved.isEmpty() ? new SqliteDeviceDataDownloadStatus() : saved.get(0);
            status.setDeviceMac("AA:00:00:00:00:03");
            status.setRetryAttempts(status.getRetryAttempts() + 1);
            status.save(context);
        }
        // The column is written DeviceMAC here and deviceMAC above. SQLite column names ignore
        // case, so both queries reach the same row.
        List<SqliteDeviceDataDownloadStatus> rows = new SqliteDeviceDataDownloadStatus().load(context, "DeviceMAC = ?",
                new String[]{"AA:00:00:00:00:03"});
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getRetryAttempts());

        for (String password : new String[]{"111111", "222222"}) {
            SqLiteWhiteListDeviceModel device = new SqLiteWhiteListDeviceModel();
            device.setMacAddress("AA:00:00:00:00:04");
            device.setDefaultPassword(password);
            device.save(context);
        }
        // Two saves for one MAC leave one whitelist row, and the later password replaces the
        // first.
        assertEquals(1, new SqLiteWhiteListDeviceModel().count(context));
        assertEquals("222222", Utils.getBLEPassword(context, "AA:00:00:00:00:04"));
        // A MAC with no whitelist row yields an empty string, not null.
        assertEquals("", Utils.getBLEPassword(context, "AA:00:00:00:00:05"));
    }
}
