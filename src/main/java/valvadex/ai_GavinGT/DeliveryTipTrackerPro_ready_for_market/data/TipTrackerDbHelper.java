/*
 * Creates, opens and migrates the app's SQLite database, and copies it to and from a backup file.
 * SQLiteOpenHelper compares the file's stored version with version: a file with no schema runs
 * onCreate, an older one runs onUpgrade, and every open then runs onOpen, which turns write-ahead
 * logging off. restoreBackup closes the helper, checks through isBackupCompatible that the
 * backup's schema is not newer than this code's, and only then copies it over the live file. The
 * next getReadableDatabase or getWritableDatabase call reopens the copied file and upgrades it if
 * its version is lower.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;

import java.io.File;
import java.io.IOException;

public class TipTrackerDbHelper extends SQLiteOpenHelper {

    /**
     * restoreBackup does not use this name but resolves its target from the backup file name, so
     * it replaces this file only when the backup carries the same name.
     */
    private static final String databaseName = "tip_tracker.db";
    // If you ever change this schema or increment this version
    // make sure you have a method ready that migrates from the old schema properly
    private static final int version = 9;

    /**
     * Passing null as the cursor factory gives the default cursors; no file is opened here, only
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public TipTrackerDbHelper(Context context){
        super(context, databaseName, null, version);
    }

    /**
     * Opens the backup read-only just to read its stored version; anything at or below version
     * passes, e.g. a version 7 backup passes and is later brought up by onUpgrade, while a version
     * 10 backup fails. A file that is not a SQLite database makes openDatabase throw, and that
     * exception reaches the caller of restoreBackup.
     */
    private boolean isBackupCompatible(File backup){
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        boolean isBackupCompatible = db.getVersion() <= version;
        db.close();
        return isBackupCompatible;
    }

    /**
     * Returns the copied File, or null when no database file exists yet, e.g. before the first
     * open has created it, so callers must check for null. The two copy directions pass different
     * flags to ActivityHelper.copyFile: false here, true in restoreBackup.
     */
    public File backupDatabase(String databasePath, String backupPath) throws IOException {
        File db = new File(databasePath);
        File backup = new File(backupPath);
        if (db.exists()) {
            ActivityHelper.copyFile(db, backup, false);
            return backup;
        }
        // If you get here then there was no database file
        return null;
    }

    /**
     * Overwrites the database file named backupFileName in the app's database directory with the
     * file of the same name in backupFolderName. If the backup is absent nothing is copied and no
     * error is raised, though the helper has still been closed.
     */
    public void restoreBackup(Activity activity, String backupFolderName, String backupFileName) throws IOException {
        // Close the open database before overwriting it
        close();

        // getDatabasePath resolves the name against the app's database directory; since it uses
        // backupFileName rather than databaseName, the two must agree for the restored file to be
        // the one this helper opens.
        File db = new File(activity.getDatabasePath(backupFileName).getPath());
        // The folder and name are joined with a literal slash, e.g. folder a/b and file
        // tip_tracker.db give a/b/tip_tracker.db.
        File backup = new File(backupFolderName + "/" + backupFileName);

        if (backup.exists()) {
            if (!isBackupCompatible(backup)){
                // This must be a backup from a newer version of the app.
                throw new RuntimeException("This backup file is from a later version of the app. You must update the app before restoring it.");
            }
            // The compatibility check has to come before this copy: once a newer-schema file
            // replaces the live one, the next open would try a downgrade, which SQLiteOpenHelper's
            // default onDowngrade rejects with an exception.
            ActivityHelper.copyFile(backup, db, true);
        }
    }

    /**
     * Runs only for a file with no schema, and must produce the same tables that onUpgrade reaches
     * from any older version; new installs come here and existing ones go through onUpgrade, so a
     * column added in one place has to be added in the other too.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        // Every column except orderNumber is NOT NULL, and only addressIsCustom has a default, so
        // an insert must supply all the others or it fails.
        db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "shiftID INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "formattedTimeAndDate INTEGER NOT NULL, " +
                "tipAmount REAL NOT NULL, " +
                "mileage REAL NOT NULL, " +
                "address TEXT NOT NULL, " +
                "addressUnitNumber TEXT NOT NULL, " +
                "addressIsCustom INTEGER NOT NULL DEFAULT 0, " +
                "milesDriven REAL NOT NULL, " +
                "tipPaymentType INTEGER NOT NULL, " +
                "ordersTakenAtOnceCurrentValue INTEGER NOT NULL, " +
                "ordersTakenAtOnceTotalValue INTEGER NOT NULL, " +
                "milesDrivenFetchMethod INTEGER NOT NULL, " +
                "earningsPerMilesDriven REAL NOT NULL, " +
                "customerId INTEGER NOT NULL, " +
                "customerPhoneNumber INTEGER NOT NULL, " +
                "orderNumber TEXT, " +
                "orderPriceAmountPaidInCash REAL NOT NULL, " +
                "orderPriceAmountPaidInCredit REAL NOT NULL, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, " +
                "needsLocationUpdate INTEGER NOT NULL, " +
                "geocodeStatus INTEGER NOT NULL, " +
                "needsReverseGeocoding INTEGER NOT NULL, " +
                "lastUserEditTimestamp INTEGER NOT NULL, " +
                "mileageOptionData TEXT NOT NULL, " +
                "tipAmountPaidInCash REAL NOT NULL, " +
                "tipAmountPaidInCredit REAL NOT NULL" +
                ");");

        // order_history repeats the orders columns one for one, so rows can move between the two
        // tables column for column; a change to either CREATE statement needs the same change in
        // the other.
        db.execSQL("CREATE TABLE order_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "shiftID INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "formattedTimeAndDate INTEGER NOT NULL, " +
                "tipAmount REAL NOT NULL, " +
                "mileage REAL NOT NULL, " +
                "address TEXT NOT NULL, " +
                "addressUnitNumber TEXT NOT NULL, " +
                "addressIsCustom INTEGER NOT NULL DEFAULT 0, " +
                "milesDriven REAL NOT NULL, " +
                "tipPaymentType INTEGER NOT NULL, " +
                "ordersTakenAtOnceCurrentValue INTEGER NOT NULL, " +
                "ordersTakenAtOnceTotalValue INTEGER NOT NULL, " +
                "milesDrivenFetchMethod INTEGER NOT NULL, " +
                "earningsPerMilesDriven REAL NOT NULL, " +
                "customerId INTEGER NOT NULL, " +
                "customerPhoneNumber INTEGER NOT NULL, " +
                "orderNumber TEXT, " +
                "orderPriceAmountPaidInCash REAL NOT NULL, " +
                "orderPriceAmountPaidInCredit REAL NOT NULL, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, " +
                "needsLocationUpdate INTEGER NOT NULL, " +
                "geocodeStatus INTEGER NOT NULL, " +
                "needsReverseGeocoding INTEGER NOT NULL, " +
                "lastUserEditTimestamp INTEGER NOT NULL, " +
                "mileageOptionData TEXT NOT NULL, " +
                "tipAmountPaidInCash REAL NOT NULL, " +
                "tipAmountPaidInCredit REAL NOT NULL" +
                ");");

        // hourlyPayRate, wagesEarned, wagesAreEarnedAutomatically and storeAddress are the only
        // nullable columns here, matching the plain nullable columns onUpgrade adds for versions 3
        // and 4.
        db.execSQL("CREATE TABLE shift_metadata (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "thisRowNeedsRefresh INTEGER NOT NULL, " +
                "firstOrderTimestamp INTEGER NOT NULL, " +
                "startTime INTEGER NOT NULL, " +
                "endTime INTEGER NOT NULL, " +
                "startOdometerReading INTEGER NOT NULL, " +
                "endOdometerReading INTEGER NOT NULL, " +
                "adjustmentsTotal REAL NOT NULL, " +
                "tipsEarned REAL NOT NULL, " +
                "mileageEarned REAL NOT NULL, " +
                "earningsTotal REAL NOT NULL, " +
                "orderCount INTEGER NOT NULL, " +
                "milesDriven REAL NOT NULL, " +
                "hourlyPayRate REAL, " +
                "wagesEarned REAL, " +
                "wagesAreEarnedAutomatically INTEGER, " +
                "orderCountWithValidMilesDriven INTEGER NOT NULL, " +
                "earningsWithValidMilesDriven REAL NOT NULL, " +
                "mileageOptionData INTEGER NOT NULL, " +
                "storeAddress TEXT, "+
                "tipsEarnedOnCredit REAL NOT NULL, " +
                "tipsEarnedOnCash REAL NOT NULL" +
                ");");

        // Uniqueness is on phoneNumberNumbersOnly, not phoneNumber, so a second insert with the
        // same phoneNumberNumbersOnly value fails with a constraint error even when phoneNumber
        // differs.
        db.execSQL("CREATE TABLE customers (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "phoneNumber TEXT NOT NULL, " +
                "phoneNumberNumbersOnly INTEGER NOT NULL, " +
                "name TEXT NOT NULL, " +
                "notes TEXT NOT NULL, " +
                "mostRecentAddress TEXT NOT NULL, " +
                "mostRecentAddressUnitNumber TEXT NOT NULL, " +
                "mostRecentOrderTimestamp INTEGER NOT NULL, " +
                "CONSTRAINT phone_number_unique UNIQUE (phoneNumberNumbersOnly)" +
                ");");

        // adjustments and adjustment_history share one column layout; adjustmentNotes is nullable
        // because version 2 added it through ALTER TABLE.
        db.execSQL("CREATE TABLE adjustments (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "shiftID INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "adjustmentNotes TEXT, " +
                "adjustmentAmount REAL NOT NULL, " +
                "category TEXT NOT NULL" +
                ");");

        db.execSQL("CREATE TABLE adjustment_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "shiftID INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "adjustmentNotes TEXT, " +
                "adjustmentAmount REAL NOT NULL, " +
                "category TEXT NOT NULL" +
                ");");

        db.execSQL("CREATE TABLE store_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "storeAddressText INTEGER NOT NULL, " +
                "storeAddressLatitude REAL NOT NULL, " +
                "storeAddressLongitude REAL NOT NULL" +
                ");");

        // UNIQUE (address) uses the default binary comparison, so addresses differing only in case
        // or spacing are stored as separate rows.
        db.execSQL("CREATE TABLE address_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT NOT NULL, " +
                "notes TEXT NOT NULL, " +
                "CONSTRAINT address_unique UNIQUE (address)" +
                ");");

        // COLLATE NOCASE makes original unique regardless of ASCII letter case, e.g. Main and main
        // cannot both be stored.
        db.execSQL("CREATE TABLE voice_corrections (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "original TEXT NOT NULL, " +
                "replacement TEXT NOT NULL, " +
                "CONSTRAINT original_unique UNIQUE (original COLLATE NOCASE)" +
                ");");
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // With write-ahead logging off, committed data is written to the single .db file rather
        // than a separate -wal file, and that single file is what backupDatabase and restoreBackup
        // copy.
        db.disableWriteAheadLogging();
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back every
     * step and leaves the stored version unchanged. Each block runs when oldVersion is below its
     * step, so a jump applies several in order, e.g. 4 to 9 runs the <5, <7, <8 and <9 blocks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // If you get upgraded to V2+ you need to add a TEXT adjustmentNotes field to both adjustments and adjustment_history tables
        if (oldVersion < 2){
            // ADD COLUMN without a default leaves existing rows with NULL in the new column.
            db.execSQL("ALTER TABLE adjustments ADD COLUMN adjustmentNotes TEXT");
            db.execSQL("ALTER TABLE adjustment_history ADD COLUMN adjustmentNotes TEXT");
        }

        // If you get upgraded to V3+ you need to add three fields to shift_metadata
        if (oldVersion < 3){
            db.execSQL("ALTER TABLE shift_metadata ADD COLUMN hourlyPayRate REAL");
            db.execSQL("ALTER TABLE shift_metadata ADD COLUMN wagesEarned REAL");
            db.execSQL("ALTER TABLE shift_metadata ADD COLUMN wagesAreEarnedAutomatically INTEGER");
        }

        // If you get upgraded to V4+ you need to add an orderNumber TEXT field to both order tables
        // and a storeAddress TEXT field to shift_metadata
        if (oldVersion < 4){
            db.execSQL("ALTER TABLE orders ADD COLUMN orderNumber TEXT");
            db.execSQL("ALTER TABLE order_history ADD COLUMN orderNumber TEXT");
            db.execSQL("ALTER TABLE shift_metadata ADD COLUMN storeAddress TEXT");
        }

        // If you get upgraded to V5+ you need to add a address_notes table
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE address_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "address TEXT NOT NULL, " +
                    "notes TEXT NOT NULL, " +
                    "CONSTRAINT address_unique UNIQUE (address)" +
                    ");");
        }

        // If you get upgraded to V7+ you need to add an addressIsCustom INTEGER field to both order tables
        if (oldVersion < 7){
            // SQLite accepts NOT NULL on ADD COLUMN only with a non-null default, so DEFAULT 0 is
            // what fills every existing order row.
            db.execSQL("ALTER TABLE orders ADD COLUMN addressIsCustom INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE order_history ADD COLUMN addressIsCustom INTEGER NOT NULL DEFAULT 0");
        }

        // If you get upgraded to V8+ you need to add a voice_corrections table
        if (oldVersion < 8) {
            db.execSQL("CREATE TABLE voice_corrections (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "original TEXT NOT NULL, " +
                    "replacement TEXT NOT NULL, " +
                    "CONSTRAINT original_unique UNIQUE (original COLLATE NOCASE)" +
                    ");");
        }

        // If you get upgraded to V9+ you need to drop the voice_corrections table and create it again
        if (oldVersion < 9){
            // The table always exists at this point, from onCreate or from the <8 block just
            // above, so the DROP cannot miss; it deletes every stored correction and recreates the
            // table empty.
            db.execSQL("DROP TABLE voice_corrections");
            db.execSQL("CREATE TABLE voice_corrections (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "original TEXT NOT NULL, " +
                    "replacement TEXT NOT NULL, " +
                    "CONSTRAINT original_unique UNIQUE (original COLLATE NOCASE)" +
                    ");");
        }
    }
}
