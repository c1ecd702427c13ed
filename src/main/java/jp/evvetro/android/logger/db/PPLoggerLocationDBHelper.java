/*
 * Opens and creates the SQLite file that holds recorded location fixes. The file lives in a
 * sub-folder of the app's files directory rather than the default database directory. The
 * constructor makes sure that folder exists, and onCreate builds the single location table from
 * the column-name constants.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PPLoggerLocationDBHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_location.ppdb";
	// define TABLE
	public static final String TN_LOCATION = "tn_location";
	// define columns
	public static final String TNC_ID = "id";
	public static final String TNC_LATITUDE = "latitude";
	public static final String TNC_LONGITUDE = "longitude";
	public static final String TNC_ACCURACY = "accuracy";
	public static final String TNC_PROVIDER = "provider";
	public static final String TNC_CREATED = "created";

	public PPLoggerLocationDBHelper(Context context) {
		// SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
		// getWritableDatabase call, so the folder prepared after this call is still in place
		// before the file is opened.
		super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);
		File dbFile = new File(context.getFilesDir() + DATABASE_NAME);
		File rootFolder = dbFile.getParentFile();
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		} else {
			// A plain file sitting where the folder should be is deleted and replaced with a
			// directory; otherwise the database could not be created inside it.
			if (rootFolder.isFile()) {
				rootFolder.delete();
				rootFolder.mkdirs();
			}
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		StringBuilder create_tn = new StringBuilder();
		create_tn.append("CREATE TABLE ");
		create_tn.append(TN_LOCATION);
		create_tn.append(" ( ");
		// AUTOINCREMENT ids are never reused, so they keep rising in insert order even after rows
		// are deleted.
		create_tn.append(TNC_ID).append(" integer primary key autoincrement, ");
		create_tn.append(TNC_LATITUDE).append(" real, ");
		create_tn.append(TNC_LONGITUDE).append(" real, ");
		create_tn.append(TNC_ACCURACY).append(" real, ");
		create_tn.append(TNC_PROVIDER).append(" text, ");
		create_tn.append(TNC_CREATED).append(" text ); ");
		db.execSQL(create_tn.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
