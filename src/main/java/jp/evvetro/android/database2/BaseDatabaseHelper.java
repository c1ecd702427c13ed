/*
 * Base class for the SQLite helpers in this package. It places each database file under the app's
 * files directory and offers shared SQL fragments that subclasses splice into their CREATE TABLE
 * statements.
 */
package jp.evvetro.android.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    public static final Columns columns = new Columns();

    public static final class Columns {

        /**
         * Returns "_id INTEGER PRIMARY KEY AUTOINCREMENT, " with a trailing comma, so it must come
         * first and be followed directly by more columns.
         */
        public final String getPrimaryKeyColumn() {
            StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" ").append("INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(", ");
            return sb.toString();
        }

        /**
         * Builds the same path as the constructor, files dir plus dbName. For example, "/x/files"
         * + "/ppsdk2/db/beacon.ppdb" gives parent "/x/files/ppsdk2/db", which is created if
         * absent. dbName must start with a slash because no separator is added. Returns true when
         * the directory already existed or mkdirs succeeded.
         */
        public final boolean ensureDirectoryExists(Context context, String dbName) {
            // データベース保存先ディレクトリを生成
            StringBuilder sb = new StringBuilder();
            sb.append(context.getFilesDir().toString()).append(dbName);

            File dbFile = new File(sb.toString());
            File dirFile = dbFile.getParentFile();
            boolean isDirCreated = true;
            if (!dirFile.exists()) {
                isDirCreated = dirFile.mkdirs();
            }
            return isDirCreated;
        }

        public final String getCommonColumns() {
            StringBuilder sb = new StringBuilder();
            // Ends with a space and no comma, so these columns must be the last ones before the
            // closing parenthesis.
            sb.append("_ng_flag").append(" ").append("INTEGER NOT NULL DEFAULT '0'")
                    .append(", ").append("_update_class").append(" ").append("TEXT NOT NULL")
                    .append(", ").append("_created").append(" ").append("TEXT NOT NULL")
                    .append(", ").append("_modified").append(" ").append("TEXT NOT NULL")
                    .append(" ");
            return sb.toString();
        }
    }

    public BaseDatabaseHelper(Context context,
                              String dbName,
                              SQLiteDatabase.CursorFactory cursorFactory,
                              int version) {
        super(context, context.getFilesDir().toString() + dbName, cursorFactory, version);
    }
}
