/*
 * Stores favorite and downloaded ringtones in two tables of one SQLite file. The helper's onCreate
 * is empty, so the tables come from checkAndUpgrade, which must run first. It probes the file by
 * path, reads its version, and builds both tables with createTables when the file is missing or
 * older than databaseVersion. Later reads and writes go through the helper's getReadableDatabase
 * and getWritableDatabase. openReadOnly, openReadWrite and close manage a second connection kept
 * in the database field. Rows are keyed by the ringtone id held as text, and the download readers
 * delete rows whose file is gone.
 */
package com.fenmedor.popular.ringtones.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenmedor.popular.ringtones.classes.str_ringtone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RingtoneDatabase extends SQLiteOpenHelper {

    private static String databaseName = "mobogem.sqlite";
    /**
     * checkAndUpgrade compares the version stored in the file with this value; a lower stored
     * version sends it to createTables.
     */
    private static int databaseVersion = 1;

    private final String favoritesTable = "db_fav_ringtones";
    private final String downloadsTable = "db_dwnld_ringtones";

    /**
     * Both tables share these column names, except likeAddedColumn, which is only in favorites,
     * and downloadTimeColumn and downloadPathColumn, which are only in downloads.
     */
    private final String rowIdColumn = "N_ID";
    private final String ringtoneIdColumn = "R_ID";
    private final String titleColumn = "r_title";
    private final String artistColumn = "r_artist";
    private final String ringtoneColumn = "r_ringtone";
    private final String thumbnailColumn = "r_thumbnail";
    private final String downloadCountColumn = "r_download_count";
    private final String avgRatingColumn = "r_avg_rating";
    private final String totalVotesColumn = "r_total_votes";
    private final String userNameColumn = "r_user_name";
    private final String categoryNameColumn = "r_category_name";
    private final String likeAddedColumn = "r_like_added";
    private final String downloadTimeColumn = "r_download_time";
    private final String downloadPathColumn = "r_download_path";

    /**
     * Connection opened directly by path, separate from the one the helper caches; openReadOnly
     * and openReadWrite set it, and only close() closes it.
     */
    private SQLiteDatabase database;
    private String databasesDir;

    public RingtoneDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
        // Base directory for the direct opens; databaseExists, openReadOnly and openReadWrite each
        // append databaseName to it.
        databasesDir = context.getApplicationInfo().dataDir + "/databases/";
    }

    /**
     * Left empty, so a file created through the helper gets no tables here; createTables adds them
     * afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Returns true when the tables had to be (re)created.
    public boolean checkAndUpgrade() {
        // Starts true so both the missing-file case and the older-version case report a rebuild;
        // only a current version clears it.
        boolean updated = true;

        if (databaseExists()) {

            // This connection stays in the field until close() is called, unless the tables are
            // (re)created below.
            openReadOnly();
            // A file whose version was never set reads 0 here, which is below databaseVersion 1,
            // so it goes to createTables.
            int oldVersion = database.getVersion();

            if (oldVersion < databaseVersion) {
                // The read-only connection is closed before createTables replaces the field with a
                // read-write one.
                database.close();
                createTables();
            } else {
                updated = false;
            }

        } else {
            createTables();
        }

        return updated;
    }

    private void createTables() {

        // Opening through the helper first makes sure the file exists, because the direct
        // OPEN_READWRITE open below does not create a missing file.
        getReadableDatabase();

        openReadWrite();

        // The ringtone id, download count and average rating are stored as TEXT, and the readers
        // parse them back with Long.parseLong and Float.parseFloat, so each row must hold
        // parseable numbers there; total votes and the timestamps are INTEGER.
        database.execSQL("CREATE TABLE " + favoritesTable + " ( " + rowIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ringtoneIdColumn + " TEXT, " + titleColumn + " TEXT, " + artistColumn + " TEXT, " + ringtoneColumn + " TEXT, " +
                thumbnailColumn + " TEXT, " + downloadCountColumn + " TEXT, " + avgRatingColumn + " TEXT, " + totalVotesColumn +
                " INTEGER, " + userNameColumn + " TEXT, " + likeAddedColumn + " INTEGER, " + categoryNameColumn + " TEXT )");

        database.execSQL("CREATE TABLE " + downloadsTable + " ( " + rowIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ringtoneIdColumn + " TEXT, " + titleColumn + " TEXT, " + artistColumn + " TEXT, " + ringtoneColumn + " TEXT, " +
                thumbnailColumn + " TEXT, " + downloadCountColumn + " TEXT, " + avgRatingColumn + " TEXT, " + totalVotesColumn +
                " INTEGER, " + userNameColumn + " TEXT, " + downloadTimeColumn + " INTEGER, " + downloadPathColumn + " TEXT, " +
                categoryNameColumn + " TEXT )");

        Locale locale = new Locale("en_US.UTF-8");
        database.setLocale(locale);
        // The version is written last; on the next start, checkAndUpgrade reads it back to skip
        // this method.
        database.setVersion(databaseVersion);

        // Closes both the direct connection and the helper's, leaving later calls to reopen
        // through the helper.
        close();
    }

    /**
     * Probes by opening the file read-only. Any exception, such as a missing file, counts as
     * absent, and a successful probe connection is closed at once.
     */
    private boolean databaseExists() {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openDatabase(databasesDir + databaseName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            db = null;
        }

        if (db != null) {
            db.close();
        }

        return db != null;
    }

    public void openReadOnly() {
        database = SQLiteDatabase.openDatabase(databasesDir + databaseName, null, SQLiteDatabase.OPEN_READONLY);
    }

    private void openReadWrite() {
        database = SQLiteDatabase.openDatabase(databasesDir + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Inserts unconditionally, so adding the same ringtone twice leaves two rows, and
     * removeFavorite deletes both. The like time is whole seconds since the epoch cast to int; for
     * example, 1,700,000,000,000 ms becomes 1,700,000,000, which fits in an int.
     */
    public void addFavorite(str_ringtone ringtone) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(ringtoneIdColumn, String.valueOf(ringtone.getId()));
        cv.put(titleColumn, ringtone.getTitle());
        cv.put(artistColumn, ringtone.getArtist());
        cv.put(ringtoneColumn, ringtone.getRingtone());
        cv.put(thumbnailColumn, ringtone.getThumbnail());
        cv.put(downloadCountColumn, String.valueOf(ringtone.getDownload_count()));
        cv.put(avgRatingColumn, String.valueOf(ringtone.getAvg_rating()));
        cv.put(totalVotesColumn, ringtone.getTotal_votes());
        cv.put(userNameColumn, ringtone.getUser_name());
        cv.put(categoryNameColumn, ringtone.getCategory_name());
        cv.put(likeAddedColumn, (int) (System.currentTimeMillis() / 1000));

        db.insert(favoritesTable, null, cv);
    }

    /**
     * Deletes every favorites row with the item's id and returns true when at least one row was
     * removed.
     */
    public boolean removeFavorite(str_ringtone ringtone) {
        SQLiteDatabase db = this.getWritableDatabase();
        int affected = db.delete(favoritesTable, ringtoneIdColumn + " = ?", new String[]{String.valueOf(ringtone.getId())});

        return affected != 0;
    }

    /**
     * Most recent likes come first, and an empty table gives an empty list; the cursor is closed
     * before returning.
     */
    public List<str_ringtone> getFavorites() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + favoritesTable + " ORDER BY " + likeAddedColumn + " DESC";

        Cursor cursor = db.rawQuery(sql, null);
        List<str_ringtone> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ringtoneIdColumn)));
                String title = cursor.getString(cursor.getColumnIndex(titleColumn));
                String artist = cursor.getString(cursor.getColumnIndex(artistColumn));
                String ringtone = cursor.getString(cursor.getColumnIndex(ringtoneColumn));
                String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
                long downloadCount = Long.parseLong(cursor.getString(cursor.getColumnIndex(downloadCountColumn)));
                float avgRating = Float.parseFloat(cursor.getString(cursor.getColumnIndex(avgRatingColumn)));
                int totalVotes = cursor.getInt(cursor.getColumnIndex(totalVotesColumn));
                String userName = cursor.getString(cursor.getColumnIndex(userNameColumn));
                String categoryName = cursor.getString(cursor.getColumnIndex(categoryNameColumn));

                str_ringtone data = new str_ringtone(id, title, artist, userName, ringtone, categoryName, thumbnail,
                        avgRating, downloadCount, totalVotes);

                list.add(data);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Returns null when the id is not a favorite; with duplicate rows, the ascending order picks
     * the earliest liked one.
     */
    public str_ringtone getFavorite(str_ringtone data) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + favoritesTable + " WHERE " + ringtoneIdColumn + " = ?" + " ORDER BY " + likeAddedColumn + " ASC";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(data.getId())});
        str_ringtone favorite = null;

        if (cursor.moveToFirst()) {

            long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ringtoneIdColumn)));
            String title = cursor.getString(cursor.getColumnIndex(titleColumn));
            String artist = cursor.getString(cursor.getColumnIndex(artistColumn));
            String ringtone = cursor.getString(cursor.getColumnIndex(ringtoneColumn));
            String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
            long downloadCount = Long.parseLong(cursor.getString(cursor.getColumnIndex(downloadCountColumn)));
            float avgRating = Float.parseFloat(cursor.getString(cursor.getColumnIndex(avgRatingColumn)));
            int totalVotes = cursor.getInt(cursor.getColumnIndex(totalVotesColumn));
            String userName = cursor.getString(cursor.getColumnIndex(userNameColumn));
            String categoryName = cursor.getString(cursor.getColumnIndex(categoryNameColumn));

            favorite = new str_ringtone(id, title, artist, userName, ringtone, categoryName,
                    thumbnail, avgRating, downloadCount, totalVotes);
        }

        cursor.close();

        return favorite;
    }

    /**
     * Same layout as addFavorite, plus the download time in seconds and the saved file path, which
     * getDownloads and getDownload later check on disk.
     */
    public void addDownload(str_ringtone data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(ringtoneIdColumn, String.valueOf(data.getId()));
        cv.put(titleColumn, data.getTitle());
        cv.put(artistColumn, data.getArtist());
        cv.put(ringtoneColumn, data.getRingtone());
        cv.put(thumbnailColumn, data.getThumbnail());
        cv.put(downloadCountColumn, String.valueOf(data.getDownload_count()));
        cv.put(avgRatingColumn, String.valueOf(data.getAvg_rating()));
        cv.put(totalVotesColumn, data.getTotal_votes());
        cv.put(userNameColumn, data.getUser_name());
        cv.put(categoryNameColumn, data.getCategory_name());
        cv.put(downloadTimeColumn, (int) (System.currentTimeMillis() / 1000));
        cv.put(downloadPathColumn, data.getDownloadPath());

        db.insert(downloadsTable, null, cv);
    }

    public boolean removeDownload(str_ringtone data) {
        SQLiteDatabase db = this.getWritableDatabase();
        int affected = db.delete(downloadsTable, ringtoneIdColumn + " = ?", new String[]{String.valueOf(data.getId())});

        return affected != 0;
    }

    // Entries whose file no longer exists are removed from the table and skipped.
    public List<str_ringtone> getDownloads() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + downloadsTable + " ORDER BY " + downloadTimeColumn + " DESC";

        Cursor cursor = db.rawQuery(sql, null);
        List<str_ringtone> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ringtoneIdColumn)));
                String title = cursor.getString(cursor.getColumnIndex(titleColumn));
                String artist = cursor.getString(cursor.getColumnIndex(artistColumn));
                String ringtone = cursor.getString(cursor.getColumnIndex(ringtoneColumn));
                String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
                long downloadCount = Long.parseLong(cursor.getString(cursor.getColumnIndex(downloadCountColumn)));
                float avgRating = Float.parseFloat(cursor.getString(cursor.getColumnIndex(avgRatingColumn)));
                int totalVotes = cursor.getInt(cursor.getColumnIndex(totalVotesColumn));
                String userName = cursor.getString(cursor.getColumnIndex(userNameColumn));
                String categoryName = cursor.getString(cursor.getColumnIndex(categoryNameColumn));
                String downloadPath = cursor.getString(cursor.getColumnIndex(downloadPathColumn));

                str_ringtone data = new str_ringtone(id, title, artist, userName, ringtone,
                        categoryName, thumbnail, avgRating, downloadCount, totalVotes, downloadPath);

                // Each row's path is checked on disk. removeDownload matches by ringtone id, so a
                // missing file deletes every row sharing that id, not only this one.
                File file = new File(downloadPath);

                if (!file.exists()) {
                    removeDownload(data);
                } else {
                    list.add(data);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Looks only at the most recent download row for the id. If its file is gone, all rows for
     * that id are deleted and null is returned, with the cursor also closed on that early path.
     */
    public str_ringtone getDownload(str_ringtone ringtone) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + downloadsTable + " WHERE " + ringtoneIdColumn + " = ?" + " ORDER BY " + downloadTimeColumn + " DESC";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(ringtone.getId())});
        str_ringtone data = null;

        if (cursor.moveToFirst()) {

            long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ringtoneIdColumn)));
            String title = cursor.getString(cursor.getColumnIndex(titleColumn));
            String artist = cursor.getString(cursor.getColumnIndex(artistColumn));
            String ringtoneUrl = cursor.getString(cursor.getColumnIndex(ringtoneColumn));
            String thumbnail = cursor.getString(cursor.getColumnIndex(thumbnailColumn));
            long downloadCount = Long.parseLong(cursor.getString(cursor.getColumnIndex(downloadCountColumn)));
            float avgRating = Float.parseFloat(cursor.getString(cursor.getColumnIndex(avgRatingColumn)));
            int totalVotes = cursor.getInt(cursor.getColumnIndex(totalVotesColumn));
            String userName = cursor.getString(cursor.getColumnIndex(userNameColumn));
            String categoryName = cursor.getString(cursor.getColumnIndex(categoryNameColumn));
            String downloadPath = cursor.getString(cursor.getColumnIndex(downloadPathColumn));

            data = new str_ringtone(id, title, artist, userName, ringtoneUrl, categoryName,
                    thumbnail, avgRating, downloadCount, totalVotes, downloadPath);

            File file = new File(downloadPath);

            if (!file.exists()) {
                removeDownload(data);
                cursor.close();
                return null;
            }
        }

        cursor.close();

        return data;
    }

}
