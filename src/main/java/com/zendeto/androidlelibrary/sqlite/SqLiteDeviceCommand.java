package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendeto.androidlelibrary.config.Utils;

/**
 * Device commands and their results. A row with ExecutedAt 0 is a remote command waiting to run
 * on the device with that MacAddress (no colons); a row with ExecutedAt above 0 is a result
 * waiting for upload. Value holds the command bytes as hex: the command index, then the payload.
 */
public class SqLiteDeviceCommand extends SqLiteModel<SqLiteDeviceCommand> {

    private static final String TAG = "SqLiteDeviceCommand";
    /** Name of the table. */
    public static final String TABLE = "DeviceCommand";

    private int smartDeviceCommandId;
    private int smartDeviceTypeCommandId;
    private boolean isSuccess;
    private String result;
    private long executedAt;
    private String macAddress;
    private int modifiedByUserId;
    private String value;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteDeviceCommand newRecord() {
        return new SqLiteDeviceCommand();
    }

    @Override
    protected void putValues(ContentValues values) {
        values.put("SmartDeviceCommandId", smartDeviceCommandId);
        values.put("SmartDeviceTypeCommandId", smartDeviceTypeCommandId);
        values.put("IsSuccess", isSuccess);
        values.put("Result", result);
        values.put("ExecutedAt", executedAt);
        values.put("MacAddress", macAddress);
        values.put("ModifiedByUserId", modifiedByUserId);
        values.put("Value", value);
    }

    @Override
    protected void readValues(Cursor c) {
        smartDeviceCommandId = c.getInt(c.getColumnIndexOrThrow("SmartDeviceCommandId"));
        smartDeviceTypeCommandId = c.getInt(c.getColumnIndexOrThrow("SmartDeviceTypeCommandId"));
        isSuccess = c.getInt(c.getColumnIndexOrThrow("IsSuccess")) == 1;
        result = c.getString(c.getColumnIndexOrThrow("Result"));
        executedAt = c.getLong(c.getColumnIndexOrThrow("ExecutedAt"));
        macAddress = c.getString(c.getColumnIndexOrThrow("MacAddress"));
        modifiedByUserId = c.getInt(c.getColumnIndexOrThrow("ModifiedByUserId"));
        value = c.getString(c.getColumnIndexOrThrow("Value"));
    }

    /**
     * Sets the row id; a command loaded from the table keeps its id so that updateRecord finds
     * its row.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the execution result into the row with this id and the given server command id,
     * or adds it as a new row when there is no such row.
     */
    public void updateRecord(Context context, int smartDeviceCommandId) {
        ContentValues values = new ContentValues();
        putValues(values);
        int updated = SQLiteHelper.getDatabase(context).update(TABLE, values, "Id = ? AND SmartDeviceCommandId = ?",
                new String[]{String.valueOf(id), String.valueOf(smartDeviceCommandId)});
        if (updated == 0) {
            id = SQLiteHelper.getDatabase(context).insert(TABLE, null, values);
        }
    }

    /**
     * The command bytes kept in Value: the command index, then the payload. Empty when there
     * is no value.
     */
    public byte[] getCommandBytes() {
        return Utils.hexToBytes(value == null ? "" : value);
    }

    public int getSmartDeviceCommandId() {
        return smartDeviceCommandId;
    }

    public void setSmartDeviceCommandId(int smartDeviceCommandId) {
        this.smartDeviceCommandId = smartDeviceCommandId;
    }

    public int getSmartDeviceTypeCommandId() {
        return smartDeviceTypeCommandId;
    }

    public void setSmartDeviceTypeCommandId(int smartDeviceTypeCommandId) {
        this.smartDeviceTypeCommandId = smartDeviceTypeCommandId;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getExecutedAt() {
        return executedAt;
    }

    public void setExecutedAt(long executedAt) {
        this.executedAt = executedAt;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getModifiedByUserId() {
        return modifiedByUserId;
    }

    public void setModifiedByUserId(int modifiedByUserId) {
        this.modifiedByUserId = modifiedByUserId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
