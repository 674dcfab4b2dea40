package com.soldelin.sdm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldelin.sdm.model.SDMEntityPriority;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Database helper to manage creating and upgrading of tables
 *
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Serializable {
    /**
     * name of the database file
     */
    public static final String DATABASE_NAME = "soldelin_sdm.db";

    /**
     * any time you make changes to your database objects, you may have to increase the database version
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * DAO for priority table
     */
    private Dao<SDMEntityPriority, Integer> simpleDao = null;

    /**
     * application context the helper was created with
     */
    private Context context;

    /**
     * constructs the DatabaseHelper using a given context
     *
     * @param context global information about an application environment
     */
    public DatabaseHelper(Context context) {
        // Passing DATABASE_VERSION here makes the platform call onUpgrade whenever that constant
        // is raised above the version stored on the device.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * this is called when the database is first created. Creates the priority table
     * and fills it with the default competition priorities if it did not exist yet.
     *
     * @param sqLiteDatabase  database part on Android device
     * @param connectionSource connection instance
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Existence must be checked before createTableIfNotExists, because after that call the
            // table always exists. This flag decides whether the defaults are seeded, so running
            // onCreate again over an existing table adds no duplicate rows.
            boolean isTableNew = !isTableExists("sdmentitypriority", sqLiteDatabase);

            TableUtils.createTableIfNotExists(connectionSource, SDMEntityPriority.class);

            if (isTableNew) {
                Log.i(DatabaseHelper.class.getSimpleName(), "Insert important competitions");
                // competition ids, ordered by priority
                int[] competitionIds = {
                        76,
                        8,
                        7,
                        13,
                        9,
                        121,
                        1,
                        16,
                        19,
                        63,
                        107,
                        215,
                        251,
                        10,
                        18,
                        284,
                        229,
                        224,
                        225,
                        227,
                        228,
                        72,
                        250,
                        25,
                        288,
                        753,
                        385,
                        221,
                        874,
                        1140,
                        602,
                        95,
                        70,
                        138,
                        135,
                        171,
                        104,
                        103
                };

                // The DAO comes from getPriorityDao, so it is cached in the field and reused
                // later.
                Dao<SDMEntityPriority, Integer> simpleDao = getPriorityDao();
                for (int i = 0; i < competitionIds.length; i++) {
                    // Priority is the array index, so reordering the array reorders the
                    // priorities. For example, 76 gets 0, 8 gets 1, and the last id, 103, gets 37.
                    simpleDao.create(new SDMEntityPriority("competition", competitionIds[i], i));
                }
            } else {
                Log.i(DatabaseHelper.class.getSimpleName(), "Priority table already exists");
            }
        } catch (SQLException e) {
            // The exception is only printed and not rethrown. The database still opens, possibly
            // without all default rows.
            e.printStackTrace();
        }
    }

    /**
     * this is called when your application is upgraded and it has a higher version number.
     *
     * @param sqLiteDatabase  database part on Android device
     * @param connectionSource connection instance
     * @param oldVer old version of the database
     * @param newVer new version of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        Log.i(DatabaseHelper.class.getSimpleName(), "onUpgrade");
        // An upgrade only re-runs onCreate. Existing tables and rows are kept, nothing is
        // migrated, and defaults are seeded only if the priority table was absent.
        onCreate(sqLiteDatabase, connectionSource);
    }

    /**
     * returns the DAO for the priority table, creating it on first use
     *
     * @return instance of the Dao
     * @throws SQLException database exception
     */
    public Dao<SDMEntityPriority, Integer> getPriorityDao() throws SQLException {
        if (simpleDao == null) {
            // Created on first use and kept until close() clears it.
            simpleDao = getDao(SDMEntityPriority.class);
        }
        return simpleDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        // Cleared after the connections close, so the next getPriorityDao call builds a DAO on the
        // new connection.
        simpleDao = null;
    }

    /**
     * check if a given table exists in the database or not
     *
     * @param tableName name of the table to be checked
     * @param db instance of the opened database
     * @return true if the table exists, false otherwise
     */
    public boolean isTableExists(String tableName, SQLiteDatabase db) {
        // A null name returns false without querying.
        if (tableName == null) {
            return false;
        }
        // sqlite_master lists every table. The "=" comparison is exact, so the name must match the
        // stored table name letter for letter.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        // The cursor is closed on both the found and the not-found paths.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

}
