/*
 * Stores camera devices and a PIN record in two SQLite tables, encrypting text fields on write and
 * decrypting them on read. Instance methods share one writable connection opened in the
 * constructor. Most static add, update and delete methods open their own connection through the
 * nested open helper and close it in a finally block. Text fields go through AES/CBC with PKCS5
 * padding, then Base64, and the resulting string is reversed. Lookups by device id encrypt the id
 * the same way, so they depend on equal input giving equal stored text. The helper creates and
 * upgrades the schema, and each device load refills a shared static list that is also used to drop
 * repeated device ids.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import camera.protocol.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceDatabase
{
	/**
	 *  Constant
	 */
	private static String logTag = "DatabaseHelper";
	/**
	 * Defaults to false; it guards the logging that prints decrypted device names and ids.
	 */
	private static boolean debug;
	private static String cameraTable = "TabCameras";
	private static String paraTable = "TabPara";
	private static String idColumn = "_id";
	private static String nameColumn = "cam_name";
	private static String devId1Column = "dev_id1";
	private static String devId2Column = "dev_id2";
	private static String devId3Column = "dev_id3";
	private static String viewPwdColumn = "view_pwd";
	private static String devIdColumn = "dev_id";
	private static String snapshotColumn = "snapshot";
	/**
	 * The para-prefixed names hold the same column names as the camera ones but are used only with
	 * the PIN table; reserv2Column and reserv4Column are shared by both tables.
	 */
	private static String reserv1Column = "reserv1";
	private static String reserv3Column = "reserv3";
	private static String paraReserv1Column = "reserv1";
	private static String reserv2Column = "reserv2";
	private static String paraReserv3Column = "reserv3";
	private static String reserv4Column = "reserv4";
	private static String pinCodeColumn = "pin_code";
	private static String intercomAmpColumn = "intercom_amp";
	private static String wakeupPatternColumn = "wakeup_pattern";
	private static String intercomSeekbarVisibleColumn = "intercom_seekbar_visible";
	
	/**
	 * Ascending id order puts the oldest insert first, so getLastDevice returns the newest row and
	 * loadDevices keeps the earliest row when device ids repeat.
	 */
	private static String orderByIdAsc = "_id ASC";
	
	/**
	 * The full current schema; onUpgrade adds intercom_amp, wakeup_pattern and
	 * intercom_seekbar_visible with the same types and defaults, so upgraded and freshly created
	 * databases end up with the same columns.
	 */
	private static String cameraTableSql = "CREATE TABLE " + cameraTable + "("
			+ idColumn + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ nameColumn + " VARCHAR(100) NULL, "
			+ devId1Column + " VARCHAR(100) NULL, "
			+ devId2Column + " VARCHAR(10) NULL, "
			+ devId3Column + " VARCHAR(10) NULL, "
			+ viewPwdColumn + " VARCHAR(100) NULL, "
			+ devIdColumn + " VARCHAR(30) NULL, "
			+ snapshotColumn + " BLOB, "
			+ reserv1Column + " VARCHAR(100) NULL, "
			+ reserv2Column + " VARCHAR(100) NULL, "
			+ reserv3Column + " NUMERIC DEFAULT 0, "
			+ reserv4Column + " NUMERIC DEFAULT 0, "
			+ intercomAmpColumn + " REAL DEFAULT 2.0, "
			+ wakeupPatternColumn + " VARCHAR(30) NULL, "
			+ intercomSeekbarVisibleColumn + " NUMERIC DEFAULT 1);";
	
	/**
	 * The statement that onCreate and recreateTables run.
	 */
	protected static String createCameraTableSql = cameraTableSql;
		
	private static String dropCameraTableSql = "drop table if EXISTS " + cameraTable + ";";
	
	private static String insertCameraSql = "insert into " + cameraTable + "(" + nameColumn + ") values('');";
	
	private static String createParaTableSql = "CREATE TABLE " + paraTable + "("
			+ idColumn + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ pinCodeColumn + " VARCHAR(30) NULL, "
			+ paraReserv1Column + " VARCHAR(30) NULL, "
			+ reserv2Column + " VARCHAR(50) NULL, "
			+ paraReserv3Column + " NUMERIC DEFAULT 0, "
			+ reserv4Column + " NUMERIC DEFAULT 0);";
	
	private static String insertParaSql = "insert into " + paraTable + "(" + pinCodeColumn + ") values('');";
	private static String dropParaTableSql = "drop table if EXISTS " + paraTable + ";";
	
	/**
	 * Shared by every instance: loadDevices clears and refills this same list object and returns
	 * it, so a list returned earlier changes on the next load.
	 */
	private static List<Thumbnail> devicesCache = new ArrayList<Thumbnail>();
	/**
	 * The instance connection used by the instance queries until close() is called.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Construct function
	 */
	public DeviceDatabase(Context context)
	{
		// getWritableDatabase runs onCreate or onUpgrade on first open when the stored version is
		// missing or older.
		db = new CameraOpenHelper(context).getWritableDatabase();
	}
	
	/**
	 * Opens the database named CameraDB1 at version 9; a stored database at a lower version is
	 * passed to onUpgrade.
	 */
	static class CameraOpenHelper extends SQLiteOpenHelper
	{
		private static String dbName = "CameraDB1";
		private static int dbVer = 9;
		
		public CameraOpenHelper(Context context)
		{
			super(context, dbName, null, dbVer);
		}
		
		/**
		 * update reserv3 to 0 for every device
		 * @param db
		 */
		private void updateReserv3ColomunZero(SQLiteDatabase db)
		{
			// Each row's _id is held in the size field, because readDevice fills it from column 0.
			// loadDevices drops rows whose device id repeats an earlier one, so those later rows
			// keep their reserv3 value.
			List<Thumbnail> devLst = loadDevices(db);
			
			ContentValues values = new ContentValues();
			values.put(reserv3Column, 0);
			
			for(int i=0; i<devLst.size(); i++)
			{
				// Failures are caught per row so that one failed update does not stop the
				// remaining rows.
				try
				{				
					Thumbnail thumbid = devLst.get(i);
					String whereClause = " " + idColumn + " = ?";
					String[] whereArgs = new String[] {String.valueOf(thumbid.getSize())};

					db.update(cameraTable, values, whereClause, whereArgs);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * backup devices and pin code, recreate the tables and restore them
		 * @param db
		 */
		private void backupData(SQLiteDatabase db)
		{
			// Rows are read in the old format: name and reserv1 as stored, device id and password
			// only un-reversed and Base64-decoded. The PIN record is read the same way.
			List<Thumbnail> devsList = readDevicesFromDb(db);
			Stamp pinCode = readPinRecord(db);
			
			if(debug) Log.i(logTag, "backup devsList size:" + devsList.size()
				+ " pin code index:" + pinCode.getTime());
			
			// The tables are dropped only after both reads have finished. Re-inserted rows get new
			// autoincrement ids, and columns other than name, id, password and reserv1 take their
			// defaults.
			db.execSQL(dropCameraTableSql);
			db.execSQL(dropParaTableSql);

			onCreate(db);
			
			if(devsList != null && devsList.size() > 0)
			{
				for(int i=0; i<devsList.size(); i++)
				{
					Thumbnail device = devsList.get(i);
					insertDeviceRow(db, device.getTitle(),
							device.getAuthor(), device.getUrl(), device.getSummary());
				}				
			}			
			if(pinCode != null)
				insertPinCode(db, pinCode.getTag());			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// CREATE TABLE fails if the table already exists. The exception is swallowed here, and
			// if the camera table exists, the PIN table statement is skipped as well.
			try
			{
				db.execSQL(createCameraTableSql);
				db.execSQL(createParaTableSql);
			}
			catch (Exception e) {}			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
		{
			if(debug) Log.i(logTag, "onUpgrade, oldVer:" + oldVer + " newVer:" + newVer);
			boolean upgradeSuccess = true;
			
			// Versions 4 and below are rebuilt with the full current schema before the transaction
			// starts.
			if(oldVer <= 4)
			{
				backupData(db);
			}	
			
			if(newVer > oldVer)
			{
				// The ALTER statements below are kept only if setTransactionSuccessful runs before
				// endTransaction.
				db.beginTransaction();
				
				// The cases deliberately fall through. From version 6, wakeup_pattern and then
				// intercom_seekbar_visible are added, and reserv3 is reset because 6 ≤ 7. From
				// version 8, only the seekbar column is added and reserv3 is kept.
				switch(oldVer)
				{
				case 5:
					// add intercom amplitude column.
					String addIntAmp = "ALTER TABLE " + cameraTable + " ADD COLUMN "
							+ intercomAmpColumn + " REAL DEFAULT 2.0";

					db.execSQL(addIntAmp);
				case 6:
					String addWakeupPattern = "ALTER TABLE " + cameraTable + " ADD COLUMN "
							+ wakeupPatternColumn + " VARCHAR(30) NULL";

					db.execSQL(addWakeupPattern);
				case 7:
				case 8:
					String addIntercomSeekBar = "ALTER TABLE " + cameraTable + " ADD COLUMN "
							+ intercomSeekbarVisibleColumn + " NUMERIC DEFAULT 1";
					
					db.execSQL(addIntercomSeekBar);
					// loadDevices reads the seekbar column, so the reset runs after it exists.
					if(oldVer <= 7)
						updateReserv3ColomunZero(db);
					break;
				// Versions 4 and below were already rebuilt by the backup above. Other versions
				// without a case leave the transaction unmarked, so endTransaction rolls back.
				default:
					upgradeSuccess = oldVer <= 4;	
					break;
				}			
			
				if(upgradeSuccess)
					db.setTransactionSuccessful();
				
				db.endTransaction();
			}
			else
			{
				// Reached when the stored version is not lower; onCreate's swallowed failures
				// leave existing tables in place.
				onCreate(db);
			}
		}
	}
	
	/**
	 * Closes the shared connection. Instance queries after this fail inside their catch blocks and
	 * return their default values.
	 */
	public void close()
	{		
		closeDb(db);
	}
	
	/**
	 * Returns -1 when no row matches or the query fails.
	 */
	public int getReserv3ByDevId(String devId)
	{
		return queryInt(devId, reserv3Column);
	}
	
	/**
	 * get count of Cameras.
	 * @return count
	 */
	public int getCameraCount()
	{
		// Counts every row, including repeated device ids, so the result can exceed
		// getDevices().size().
		return countCameras(db);
	}
	public List<Thumbnail> getDevices()
	{
		// Returns the shared, deduplicated list described at devicesCache.
		return loadDevices(db);
	}
	/**
	 * Moving to the last row of an ascending-id query picks the highest _id. The result is null
	 * when the table is empty or the query fails, and no duplicate filtering is applied.
	 */
	public Thumbnail getLastDevice()
	{
		Thumbnail item = null;
		
		try
		{
			Cursor cursor = db.query(cameraTable, deviceColumns(), null, null, null, null, orderByIdAsc);
			
			if(cursor.moveToLast())
			{
				item = readDevice(cursor);
				
				if(debug) Log.v(logTag, "getLastDevice, index:" + item.getSize() + 
						" name:" + item.getTitle() + " did:" + item.getAuthor()
						+ " model:" + item.getSummary());				
			}

			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(logTag, "getLastDevice exception:" + e.toString());
		}

		return item;	
	}
	
	public Stamp getPinRecord()
	{

		// Decrypts with AES, unlike readPinRecord, which reads the old format. An empty PIN table
		// yields a fresh Stamp with its default fields.
		return readPinRecordRaw(db);
	}
	
	public int getParaCount()
	{
		// Stays 0 when the query fails.
		int count = 0;
		try
		{
			Cursor cursor = db.query(paraTable, new String[] {
					idColumn, pinCodeColumn, paraReserv1Column},
					null, null, null, null, null);
				
			count = cursor.getCount();
			cursor.close();
		}
		catch (Exception e) {}
			
		return count;
	}
	
	public float getIntercomAmp(String devId)
	{
		// Returns 1.0 when no row matches; unlike readDevice, no lower bound of 2.0 is applied.
		return queryFloat(devId, intercomAmpColumn);
	}
	
	public int getDbVersion()
	{
		return db.getVersion();
	}
	
	public String getWakeupPattern(String devId)
	{
		// A missing row gives null from queryString, which decryptAndDecode turns into "".
		return decryptAndDecode(queryString(devId, wakeupPatternColumn));
	}
	
	public String getNameByDevId(String devId)
	{
		return queryNameByDevId(db, devId);
	}
	
	/**
	 * add device into database
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @param pinCode
	 */
	public static long addDevice(Context context, String deviceName, String deviceId,
			String viewPwd, String pinCode)
	{		
		// Stores type 0 in reserv3.
		return addDeviceWithType(context, deviceName, deviceId, viewPwd, pinCode, 0);
	}

	public static long addDevice(Context context, String deviceName, String deviceId, String viewPwd)
	{
		// With no PIN code, reserv1 stays NULL.
		return addDevice(context, deviceName, deviceId, viewPwd, null);
	}
	
	/**
	 * add type for device or reserv3 for 720P
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @param pinCode
	 * @param reserv3
	 * @return
	 */
	public static long addDeviceWithType(Context context, String deviceName, String deviceId,
			String viewPwd, String pinCode, int reserv3)
	{
		return addDeviceFull(context, deviceName, deviceId, viewPwd, pinCode, reserv3, null);
	}
	
	/**
	 * add snapshot
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @param pinCode
	 * @param reserv3
	 * @param snapshot
	 * @return
	 */
	public static long addDeviceFull(Context context, String deviceName, String deviceId,
			String viewPwd, String pinCode, int reserv3, byte[] snapshot)
	{
		// encryptField turns a null or empty name, id or password into "", so these columns are
		// never left NULL by this method.
		ContentValues values = new ContentValues();
		
		values.put(nameColumn, encryptField(deviceName));
		values.put(devId1Column, encryptField(deviceId));
		values.put(viewPwdColumn, encryptField(viewPwd));
		
		// An empty PIN code leaves reserv1 NULL rather than "".
		if(pinCode != null && pinCode.length() > 0)
			values.put(reserv1Column, encryptField(pinCode));		
		// reserv3 is always written; the snapshot is written only when given, otherwise the BLOB
		// stays NULL.
		values.put(reserv3Column, reserv3);
		
		if(snapshot != null)
			values.put(snapshotColumn, snapshot);
		
		// Returns the new row id, or -1 on failure.
		return insertRow(context, cameraTable, values);
	}
	
	public static long updateDevice(Context context, String deviceName, String deviceId,
			String viewPwd, long position)
	{
		// Passing null for reserv1 and wakeupPattern leaves those columns unchanged.
		return updateDeviceFields(context, deviceName, deviceId, viewPwd, null, null, position);	
	}
	
	/**
	 * add reserv1, wakeupPattern
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @param reserv1
	 * @param wakeupPattern
	 * @param position
	 * @return
	 */
	public static long updateDeviceFields(Context context, String deviceName, String deviceId,
			String viewPwd, String reserv1, String wakeupPattern, long position)
	{
		// Only non-empty arguments are written, so this method cannot clear a field to empty text.
		// The other columns in the row keep their values.
		ContentValues values = new ContentValues();
		
		if(deviceName != null && deviceName.length() > 0)
			values.put(nameColumn, encryptField(deviceName));
		
		if(deviceId != null && deviceId.length() > 0)
			values.put(devId1Column, encryptField(deviceId));
		
		if(viewPwd != null && viewPwd.length() > 0)	
			values.put(viewPwdColumn, encryptField(viewPwd));
		
		if(reserv1 != null && reserv1.length() > 0)
			values.put(reserv1Column, encryptField(reserv1));
			
		if(wakeupPattern != null && wakeupPattern.length() > 0)
			values.put(wakeupPatternColumn, encryptField(wakeupPattern));
			
		// position is matched against _id. The result is the number of updated rows, 0 when no row
		// has that id, or -1 on an exception.
		return updateById(context, cameraTable, values, position);	
	}
	
	// update reserv3
	public static long updateReserv3Column(Context context, int reserv3int, long position)
	{
		// Stored as a plain number, without encryption.
		ContentValues values = new ContentValues();
		values.put(reserv3Column, reserv3int);
		return updateById(context, cameraTable, values, position);
	}
	
	public static long updateWakeupPattern(Context context, String wakeupPattern, long position)
	{
		return updateDeviceFields(context, null, null, null, null, wakeupPattern, position);
	}
	
	public static long updateReserv1Column(Context context, String reserv, long position)
	{
		return updateDeviceFields(context, null, null, null, reserv, null, position);
	}
	
	/**
	 * update name by id.
	 * @param context
	 * @param name
	 * @param position
	 * @return rows updated, or -1 on error
	 */
	public static long updateName(Context context, String name, long position)
	{
		return updateDeviceFields(context, name, null, null, null, null, position);		
	}
	
	/**
	 * update password by id.
	 * @param context
	 * @param password
	 * @param position
	 * @return rows updated, or -1 on error
	 */
	public static long updatePassword(Context context, String password, long position)
	{
		return updateDeviceFields(context, null, null, password, null, null, position);		
	}
	
	
	static public long updatePinCode(Context context, String pinCode, long position)
	{
		ContentValues values = new ContentValues();
		// Updates the PIN table row with this _id, not a camera row.
		values.put(pinCodeColumn, encryptField(pinCode));
		return updateById(context, paraTable, values, position);
	}	

	/**
	 * add if not exist
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @return row id, or -1 if the device already exists
	 */
	public static long addDeviceIfAbsent(Context context, String deviceName,
			String deviceId, String viewPwd)
	{
		// A null result means no match or a failed lookup, and both lead to an insert. A stored
		// empty name comes back as "" and counts as present.
		String strName = findNameByDevId(context, deviceId);
		
		if(strName == null)
			return addDevice(context, deviceName, deviceId, viewPwd, null);
		else
			return (-1l);
	}
	
	/**
	 * row id of a saved device
	 * @param context
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @return row id, or -1 if no row has this device id
	 */
	public static long queryTimeOffset(Context context, String deviceName,
			String deviceId, String viewPwd)
	{
		// Uses a temporary instance that is closed right after the lookup. The result is the _id
		// of the first matching row, or -1.
		DeviceDatabase database = new DeviceDatabase(context);
		long id = database.queryInt(deviceId, idColumn);
		database.close();
		return id;
	}
	
	public static long updateIntercomAmp(Context context, float amplitude, long position)
	{
		ContentValues values = new ContentValues();
		// Stored as given; readDevice raises values below 2.0 to 2.0 when it reads them.
		values.put(intercomAmpColumn, amplitude);
		
		return updateById(context, cameraTable, values, position);
	}
	
	/**
	 * Writes through the caller's connection and leaves it open, which onUpgrade needs because the
	 * helper owns that connection.
	 */
	private static long insertRowQuiet(SQLiteDatabase db, String table, ContentValues values)
	{
		long position = -1;
		
		try
		{
			position = db.insert(table, null, values);
		}
		catch (Exception e) {}
		
		return position;
	}
	
	/**
	 * Opens a fresh connection for this single insert. The finally block closes it even if the
	 * insert throws, and closeDb accepts null when the open itself failed.
	 */
	private static long insertRow(Context context, String table, ContentValues values)
	{
		long position = -1;
		SQLiteDatabase db = null;
		
		try
		{			
			db = openWritableDb(context);			
			position = db.insert(table, null, values);	
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}	
		finally
		{
			closeDb(db);
		}
		
		return position;
	}	
	
	private static long updateById(Context context, String table, ContentValues values, long position)
	{
		long rowUpdate = -1;
		SQLiteDatabase db = null;

		try
		{
			db = openWritableDb(context);

			String whereClause = " " + idColumn + " = ?";
			String[] whereArgs = new String[] {String.valueOf(position)};
			// execute the query
			rowUpdate = db.update(table, values, whereClause, whereArgs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDb(db);
		}

		return rowUpdate;
	}	
	
	/**
	 * delete device by id.
	 * @param context
	 * @param position
	 * @return rows deleted, or -1 on error
	 */
	public static int deleteDevice(Context context, long position)
	{
		// The row count is computed before finally closes the connection. Only camera rows are
		// removed; the PIN table is untouched.
		SQLiteDatabase db = null;
		
		try
		{
			db = openWritableDb(context);
			
			String whereClause = " " + idColumn + " = ?";
			String[] whereArgs = new String[] {String.valueOf(position)};
			
			return db.delete(cameraTable, whereClause, whereArgs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDb(db);
		}
		
		return -1;
	}
	
	/**
	 * Called during backupData through the helper's connection.
	 */
	static private long insertPinCode(SQLiteDatabase db, String pinCode)
	{
		ContentValues values = new ContentValues();
		values.put(pinCodeColumn, encryptField(pinCode));
		
		return insertRowQuiet(db, paraTable, values);
	}
	
	/**
	 * insert a device row without snapshot or type
	 * @param db
	 * @param deviceName
	 * @param deviceId
	 * @param viewPwd
	 * @param reserv1
	 * @return row id, or -1 on error
	 */
	private static long insertDeviceRow(SQLiteDatabase db, String deviceName, String deviceId,
			String viewPwd, String reserv1)
	{
		ContentValues values = new ContentValues();
		
		values.put(nameColumn, encryptField(deviceName));
		values.put(devId1Column, encryptField(deviceId));
		values.put(viewPwdColumn, encryptField(viewPwd));
		
		if(reserv1 != null && reserv1.length() > 0)
			values.put(reserv1Column, encryptField(reserv1));
		
		return insertRowQuiet(db, cameraTable, values);
	}
	
	/**
	 * Reads the old format: the first PIN row by _id is only un-reversed and Base64-decoded, with
	 * no AES step.
	 */
	static private Stamp readPinRecord(SQLiteDatabase db)
	{
		Stamp codeRecord = new Stamp();
						
		try
		{		
			Cursor cursor = db.query(paraTable, new String[] {
					idColumn, pinCodeColumn, paraReserv1Column},
					null, null, null, null, orderByIdAsc);
			
			if(cursor.moveToNext())
			{		
				codeRecord.setTime(cursor.getLong(0));
				codeRecord.setTag(decryptReversed(cursor.getString(1)));
			}
	
			cursor.close();
		}
		catch (Exception e) {}
			
		return codeRecord;
	}
	
	/**
	 * Reads the first PIN row by _id, so additional PIN rows never change the result.
	 */
	private static Stamp readPinRecordRaw(SQLiteDatabase db)
	{
		Stamp codeRecord = new Stamp();

		try
		{		
			Cursor cursor = db.query(paraTable, new String[] {
					idColumn, pinCodeColumn, paraReserv1Column},
					null, null, null, null, orderByIdAsc);
			
			if(cursor.moveToNext())
			{		
				codeRecord.setTime(cursor.getLong(0));
				codeRecord.setTag(decryptAndDecode(cursor.getString(1)));
			}

			cursor.close();
		}
		catch (Exception e) {}
			
		return codeRecord;
	}
	
	/**
	 * read devices stored in the old format (name and model not AES encrypted)
	 * @param db
	 * @return device list
	 */
	private static List<Thumbnail> readDevicesFromDb(SQLiteDatabase db)
	{
		List<Thumbnail> devices = new ArrayList<Thumbnail>();
		
		try
		{
			Cursor cursor = db.query(cameraTable, new String[] {
					idColumn, nameColumn, devId1Column, devId2Column, devId3Column,
					viewPwdColumn, snapshotColumn, reserv1Column},
					null, null, null, null, orderByIdAsc);
			
			while(cursor.moveToNext())
			{
				Thumbnail device = new Thumbnail();
				
				device.setSize(cursor.getLong(0));
				device.setTitle(cursor.getString(1));
				device.setAuthor(decryptReversed(cursor.getString(2)));
				device.setUrl(decryptReversed(cursor.getString(5)));
				device.setImage(cursor.getBlob(6));
				device.setSummary(cursor.getString(7));
				devices.add(device);
				
				if(debug) Log.d(logTag, "V4 pos:" + cursor.getPosition() +
						" index:" + device.getSize() +
						" name:" + device.getTitle() + " did:" + device.getAuthor()
						+ " model:" + device.getSummary()
						+ " Authorized:" + device.getCount());
			}
			
			cursor.close();
		}
		catch (Exception e) {}
		
		return devices;
	}
	
	private static List<Thumbnail> loadDevices(SQLiteDatabase db)
	{
		// Clearing first makes isDuplicate compare only against rows from this pass.
		devicesCache.clear();	
		Thumbnail item = null;
		
		try
		{
			Cursor cursor = db.query(cameraTable, deviceColumns(), null, null, null, null, orderByIdAsc);
		
			while(cursor.moveToNext())
			{
				item = readDevice(cursor);
				
				// Example: rows 3 and 7 decrypt to "abc" and "ABC". Row 3 is kept, and row 7 is
				// skipped because the comparison ignores case.
				if(!isDuplicate(item.getAuthor()))
				{
					devicesCache.add(item);

					if(debug) Log.i(logTag, "V5 pos:" + cursor.getPosition() +
							" index:" + item.getSize() +
							" name:" + item.getTitle() + " did:" + item.getAuthor()
							+ " model:" + item.getSummary()
							+ " auth:" + item.getCount() + " amp:" + item.getRating()
							+ " mac:" + item.getLabel());
				}	
			}
			
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(logTag, "getDevicesListV5 exception:" + e.toString());
		}
		
		return devicesCache;
	}
	
	/**
	 * if is duplicated return true.
	 * @param deviceId
	 * @return boolean
	 */
	private static boolean isDuplicate(String deviceId)
	{
		// A linear scan per row, so a load costs time quadratic in the number of rows.
		int count = devicesCache.size();		
		for(int i=0; i<count; i++)
		{
			if(devicesCache.get(i).getAuthor().equalsIgnoreCase(deviceId))
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * reverse the string and Base64-decode it
	 * @param encryptedStr
	 * @return
	 */
	private static String decryptReversed(String encryptedStr)
	{
		// Null or empty input gives "". The decoded bytes become a String in the platform default
		// charset.
		if(encryptedStr == null || encryptedStr.length() <= 0)		
			return "";		
		
		return new String(reverseDecryptBytes(encryptedStr));	
	}
	
	/**
	 * reverse the string and Base64-decode it to bytes.
	 * @param encodedStr
	 * @return
	 */
	private static byte[] reverseDecryptBytes(String encodedStr)
	{
		// Undoes bytesToReversedString: the string is reversed back, then decoded.
		StringBuffer sb = new StringBuffer(encodedStr);
		sb = sb.reverse();
		
		byte[] encodedBytes = sb.toString().getBytes();
					
		return Base64Codec.decode(encodedBytes, 0, encodedBytes.length);
	}
	
	/**
	 * Base64-encode the bytes and reverse the string.
	 * @param plainBytes
	 * @return
	 */
	private static String bytesToReversedString(byte[] plainBytes)
	{	
		// The reversal is what the stored text holds, so every reader must reverse the string
		// before decoding.
		String encodedStr = Base64Codec.encodeToString(plainBytes);
		
		StringBuffer sb = new StringBuffer(encodedStr);
		return sb.reverse().toString();
	}
	
	/**
	 * read device from cursor
	 * @param cursor
	 * @return
	 */
	private static Thumbnail readDevice(Cursor cursor)
	{
		// Indexes follow deviceColumns(); 3 and 4 are skipped, and the reserv3 value at 8 becomes
		// the count.
		Thumbnail device = new Thumbnail();
		
		device.setSize(cursor.getLong(0));
		device.setTitle(decryptAndDecode(cursor.getString(1)));
		device.setAuthor(decryptAndDecode(cursor.getString(2)));
		device.setUrl(decryptAndDecode(cursor.getString(5)));
		device.setImage(cursor.getBlob(6));
		device.setSummary(decryptAndDecode(cursor.getString(7)));
		device.setCount(cursor.getInt(8));
		
		float amp = cursor.getFloat(9);
		
		// Example: a stored 1.5 is read as 2.0, while 3.0 stays 3.0.
		if(amp < 2.0f)
			amp = 2.0f;
		
		device.setRating(amp);
		device.setLabel(cursor.getString(10));		
		return device;
	}
	
	private String queryString(String devId, String column)
	{
		// Null when no row matches or the query fails.
		String stringValue = null;
		
		try
		{
			Cursor cursor = queryByDevId(column, devId);
			
			if(cursor.moveToFirst())
				stringValue = cursor.getString(0);
			
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return stringValue;
	}
	
	private int queryInt(String devId, String column)
	{
		// -1 when no row matches or the query fails.
		int intValue = -1;
		
		try
		{							
			Cursor cursor = queryByDevId(column, devId);
			
			if(cursor.moveToFirst())
				intValue = cursor.getInt(0);
			
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return intValue;
	}
	
	private float queryFloat(String devId, String column)
	{
		float rating = 1.0f;
		
		try
		{		
			Cursor cursor = queryByDevId(intercomAmpColumn, devId);
			
			if(cursor.moveToFirst())
			{
				rating = cursor.getFloat(0);
			}
			
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rating;
	}
	
	/**
	 * columns read by readDevice
	 * @return String columns
	 */
	private static String[] deviceColumns()
	{
		// readDevice reads these columns by position, so reordering this array changes which
		// fields it fills. A new array is built on each call.
		return new String[]{idColumn, nameColumn, devId1Column,
		devId2Column, devId3Column, viewPwdColumn, snapshotColumn, reserv1Column,
		reserv3Column, intercomAmpColumn, wakeupPatternColumn,
		intercomSeekbarVisibleColumn};
	}
	
	/**
	 * private key
	 * @return
	 */
	private static byte[] keyBytes()
	{
		// 32 bytes, which selects a 256-bit AES key.
		return "12345678901234567890123456789012".getBytes();
	}
	
	private static byte[] ivBytes()
	{
		// 16 bytes, the AES block size that CBC requires for the IV.
		return "1234567890abcdef".getBytes();
	}
	
	/**
	 * query by devid, 
	 * @param column 
	 * @param devId
	 * @return Cursor
	 */
	private Cursor queryByDevId(String column, String devId)
	{
		// The id is encrypted with the same key and IV that were used when it was stored, so the
		// WHERE clause can match stored text directly. The match is exact and case-sensitive,
		// unlike isDuplicate. A null id encrypts to "" and matches rows with an empty id.
		String whereClause = " " + devId1Column + " = ?";
		String[] whereArgs = new String[] {encryptField(devId)}; 

		Cursor cursor = db.query(cameraTable, new String[] {column},
				whereClause, whereArgs, null, null, orderByIdAsc);
		
		return cursor;
	}
	
	/**
	 * count the user cameras
	 * @param db
	 * @return
	 */
	private static int countCameras(SQLiteDatabase db)
	{
		int count = 0;
		
		try
		{
			Cursor cursor = db.query(cameraTable, new String[] {
					idColumn, nameColumn},
					null, null, null, null, null);

			// With no rows the count stays 0.
			if (cursor != null)
			{
				count = cursor.getCount();
				cursor.close();
			}
		}
		catch (Exception e) {}

		return count;
	}	
	
	/**
	 * open a writable database
	 * @param context
	 * @return
	 */
	private static SQLiteDatabase openWritableDb(Context context)
	{
		// Each call builds a new helper, so the first open can still create or upgrade the schema.
		return new CameraOpenHelper(context).getWritableDatabase();
	}
	
	/**
	 * Drops and recreates only the camera table, which deletes every device; the PIN table is
	 * kept.
	 */
	static void recreateTables(Context context)
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = openWritableDb(context);			
			db.execSQL(dropCameraTableSql);
			db.execSQL(createCameraTableSql);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDb(db);
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param devId
	 * @return Name or null
	 */
	private static String findNameByDevId(Context context, String devId)
	{
		// Stays null when no row matches or the lookup fails.
		String strName = null;
		SQLiteDatabase db = null;
		
		try
		{
			db = openWritableDb(context);
			strName = queryNameByDevId(db, devId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDb(db);
		}
		
		return strName;
	}
	
	private static String queryNameByDevId(SQLiteDatabase db, String devId)
	{
		String deviceName = null;
		
		String whereClause = " " + devId1Column + " = ?";
		String[] whereArgs = new String[] {encryptField(devId)}; 
		
		try
		{
			// query the device name.
			Cursor cursor = db.query(cameraTable, new String[] {nameColumn},
					whereClause, whereArgs, null, null, orderByIdAsc);
			
			if(cursor.moveToFirst())
			{
				// Only the first match by _id is returned when several rows share the id.
				deviceName = decryptAndDecode(cursor.getString(0));
			}
						
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return deviceName;
	}	
	
	/**
	 * insert pin code into database.
	 * @param context
	 * @param pinCode
	 */
	public static long insertPinCodeValue(Context context, String pinCode)
	{
		ContentValues values = new ContentValues();
		values.put(pinCodeColumn, encryptField(pinCode));
		
		// Adds another PIN row. Readers use the first row by _id, so when a row already exists,
		// this one is not what they return.
		return insertRow(context, paraTable, values);
	}	
	
	/**
	 * Both arguments may be null.
	 */
	private static void closeDbAndCursor(SQLiteDatabase db, Cursor cursor)
	{
		if(cursor != null)
			cursor.close();
		
		if(db != null)
			db.close();
	}
	
	private static void closeDb(SQLiteDatabase db)
	{
		closeDbAndCursor(db, null);
	}
		
	/**
	 * Returns null on any failure instead of throwing.
	 */
	private static byte[] encryptAes(byte[] ivContent, byte[] keyContent, byte[] content)
	{
		try
		{
			IvParameterSpec iv = new IvParameterSpec(ivContent);
			SecretKeySpec skeySpec = new SecretKeySpec(keyContent, "AES");	
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);	
		 
			return cipher.doFinal(content);
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * Returns null on failure, for example when the data does not decrypt to valid padding.
	 */
	private static byte[] decryptAes(byte[] ivContent, byte[] keyContent, byte[] content)
	{
		try
		{
			IvParameterSpec iv = new IvParameterSpec(ivContent);
			SecretKeySpec skeySpec = new SecretKeySpec(keyContent, "AES");	
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);	
		 
			return cipher.doFinal(content);
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	private static String encryptField(String strText)
	{
		String strRet = "";
		
		// Null or empty input is stored as "", and decryptAndDecode maps "" back to "". The other
		// text is encoded with the platform default charset.
		if(strText != null && strText.length() > 0)
		{
			byte[] enc = encryptAes(ivBytes(), keyBytes(), strText.getBytes());
			strRet = bytesToReversedString(enc);
		}
		
		return strRet;
	}
	
	/**
	 * AES PKCS5PADDING
	 * @param encryptedStr
	 * @return String
	 */
	private static String decryptAndDecode(String encryptedStr)
	{
		if(encryptedStr == null || encryptedStr.length() <= 0)		
			return "";
		
		// Reverses the encryptField steps in reverse order: un-reverse and decode, decrypt, then
		// turn the bytes into text.
		byte[] encryptedBytes = reverseDecryptBytes(encryptedStr);	
		byte[] decryptedBytes = decryptAes(ivBytes(), keyBytes(), encryptedBytes);
		
		String rets = ByteUtils.decodeString(decryptedBytes);	

		return rets;
	}
}
