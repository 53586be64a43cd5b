/*
 * Creates and migrates the app's local SQLite schema through the platform open helper. onCreate
 * builds every table, the unique indexes and a one-row counter table in one pass. onUpgrade adds
 * columns to an existing database for the exact version pairs 1 to 2, 2 to 3 and 1 to 3. onOpen
 * switches on foreign key enforcement each time a connection opens. The constructor keeps the
 * requested version in mVersion, so that createTeresabase adds the later columns when it builds a
 * fresh database at a version above 1.
 */
package kr.galsavo.m_teresa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	String TAG = DBHelper.class.getCanonicalName();
	/**
	 * Schema version requested by the caller; createTeresabase reads it to decide whether the
	 * columns added after version 1 go into the CREATE TABLE statements.
	 */
	int mVersion;
	/**
	 * The helper compares version with the version stored in the database file and calls onCreate
	 * or onUpgrade when the database is first opened; the same value is also kept in mVersion for
	 * createTeresabase.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mVersion = version;
 	}

	@Override
	public void onCreate(SQLiteDatabase db) {				
		// Runs only when the database file has no schema yet.
		createTeresabase(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key enforcement off for each new connection, so it is switched on
		// at every open. With it on, the FOREIGN KEY clauses reject rows that point at missing
		// parents, such as a TPatient whose vgroup_key has no TVGroup row.
		db.execSQL("PRAGMA foreign_keys = ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.d(TAG, "onUpgrade DB: from ver."+oldVersion+" to ver."+newVersion);
				// Only these three exact version pairs are handled; any other pair, such as 2 to 4
				// or 3 to 4, matches no branch and changes nothing.
				if ( oldVersion == 1 && newVersion == 2) {
					
					try {
						// If any statement throws, setTransactionSuccessful is skipped and
						// endTransaction in finally rolls back the whole step; the exception is
						// printed and not rethrown.
						db.beginTransaction();
				 
						// 1. Add new columns.
						db.execSQL("ALTER TABLE TDocument ADD COLUMN related_document_uid TEXT");
						db.execSQL("ALTER TABLE TDocument ADD COLUMN relation_type TEXT");
						// SQLite table names are case-insensitive, so TDocset here is the TDocSet
						// table built in createTeresabase.
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_hash TEXT");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_size INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_count INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN deleted_dttm INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN updated_dttm INTEGER");
						 
						// 2. Update new columns - docset table documents_size, documents_count
						String sqlSum = "(SELECT SUM(document_size) FROM TDocument WHERE TDocument.docset_key = TDocset.docset_key)";
						String sqlCount = "(SELECT COUNT(1) FROM TDocument WHERE TDocument.docset_key = TDocset.docset_key)";
						// Correlated subqueries fill each docset row from its documents. A docset
						// with two documents of sizes 100 and 250 gets documents_size 350 and
						// documents_count 2. One with no documents gets a NULL size, because SUM
						// over no rows is NULL, and a count of 0.
						db.execSQL(String.format("UPDATE TDocset SET documents_size = %s, documents_count = %s", sqlSum, sqlCount));
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				} else if ( oldVersion == 2 && newVersion == 3) {
					// add deleted_dttm and updated_dttm columns
					try {
						db.beginTransaction();
						// Same commit-or-roll-back pattern as the 1 to 2 step, limited to the two
						// TPatient columns.
						db.execSQL("ALTER TABLE TPatient ADD COLUMN deleted_dttm INTEGER");
						db.execSQL("ALTER TABLE TPatient ADD COLUMN updated_dttm INTEGER");
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				} else if (oldVersion == 1 && newVersion == 3) {
					// both upgrades at once: the TDocument/TDocset columns of version 2,
					// then deleted_dttm, updated_dttm in TPatient table
					try {
						// Runs the 1 to 2 statements and then the 2 to 3 ones inside a single
						// transaction, so a failure anywhere leaves none of them applied.
						db.beginTransaction();
						db.execSQL("ALTER TABLE TDocument ADD COLUMN related_document_uid TEXT");
						db.execSQL("ALTER TABLE TDocument ADD COLUMN relation_type TEXT");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_hash TEXT");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_size INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN documents_count INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN deleted_dttm INTEGER");
						db.execSQL("ALTER TABLE TDocset ADD COLUMN updated_dttm INTEGER");
						// Update new columns - docset table documents_size, documents_count
						String sqlSum = "(SELECT SUM(document_size) FROM TDocument WHERE TDocument.docset_key = TDocset.docset_key)";
						String sqlCount = "(SELECT COUNT(1) FROM TDocument WHERE TDocument.docset_key = TDocset.docset_key)";
						db.execSQL(String.format("UPDATE TDocset SET documents_size = %s, documents_count = %s", sqlSum, sqlCount));
						
						db.execSQL("ALTER TABLE TPatient ADD COLUMN deleted_dttm INTEGER");
						db.execSQL("ALTER TABLE TPatient ADD COLUMN updated_dttm INTEGER");
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}
	}
	
	/**
	 * Builds each table as a raw SQL string and executes it at once. Optional columns are spliced
	 * in only when mVersion is above 1. Every piece before the FOREIGN KEY clauses ends with a
	 * comma, because those clauses close each statement.
	 */
	public void createTeresabase(SQLiteDatabase db) {
		String TUser = "CREATE TABLE TUser ( " +
				"user_key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"user_name TEXT NOT NULL, " +
				"email TEXT NOT NULL UNIQUE, " +
				"password TEXT NOT NULL, " +
				"remote_user_key INTEGER, " +
				"created_dttm INTEGER NOT NULL" +
				");";		
		
		db.execSQL(TUser);
		
		// TVGroup table
		String TVGroup = "CREATE TABLE TVGroup ( " +
				"vgroup_key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"vgroup_id TEXT NOT NULL, " +
				"vgroup_id_type TEXT NOT NULL, " +
				"vgroup_name TEXT, " +
				"vgroup_type TEXT, " +
				"remote_vgroup_key INTEGER, " +
				"created_dttm INTEGER NOT NULL" +
				");";
		
		db.execSQL(TVGroup);
		
		// TVGroupUser table
		String TVGroupUser = 
				"CREATE TABLE TVGroupUser ( " +
				"vgroup_key INTEGER NOT NULL, " + 
				"user_key INTEGER NOT NULL, " +
				"is_default INTEGER NOT NULL DEFAULT 0, " +
				"FOREIGN KEY(vgroup_key) REFERENCES TVGroup ( vgroup_key ), " +
				"FOREIGN KEY(user_key) REFERENCES TUser ( user_key )" +
				");";
		
		db.execSQL(TVGroupUser);
		
		
		// TPatient table
		String TPatient = "CREATE TABLE TPatient ( " +
				"patient_key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"vgroup_key INTEGER NOT NULL, " +
				"patient_id_value TEXT NOT NULL, " +
				"patient_name TEXT NOT NULL, " +
				"patient_sex TEXT, " +
				"patient_birth_dttm INTEGER, " +
				"patient_address TEXT, " +
				"patient_phone TEXT, " +
				"patient_guardian TEXT, " +
				"patient_photo TEXT, " +
				"is_temporary INTEGER, " +
				"sync_status INTEGER, " +
				"sync_dttm INTEGER, " +
				"remote_patient_key INTEGER, " +
				"created_dttm INTEGER NOT NULL,";
				
			// The base string already ends with a comma after created_dttm, and each added column
			// ends with one too. The FOREIGN KEY clause appended next therefore follows a comma
			// whether or not this block runs.
			if (mVersion > 1) {
				TPatient += "  deleted_dttm INTEGER,";
				TPatient += "  updated_dttm INTEGER,";
			}
				
		TPatient +=	" FOREIGN KEY(vgroup_key) REFERENCES TVGroup ( vgroup_key )" +
				");";
		
		db.execSQL(TPatient);
		
		// TDocSet table
		String TDocSet = "CREATE TABLE TDocSet (  " +
				"docset_key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  " +			
				"vgroup_key INTEGER NOT NULL,  " +		
				"patient_key INTEGER NOT NULL,  " +		
				"docset_uid TEXT NOT NULL,  " +		
				"docset_class_uid TEXT NOT NULL,  " +
				"docset_class_type TEXT NOT NULL,  " +
				"docset_class_name TEXT,  " +
				"docset_status  TEXT,    " +		
				"docset_title  TEXT,    " +		
				"docset_comments  TEXT,    " +		
				"submit_dttm  INTEGER,    " +		
				"author_key  INTEGER,    " +		
				"sync_status  INTEGER,    " +		
				"sync_dttm  INTEGER,    " +		
				"created_dttm  INTEGER NOT NULL, ";
				
		if (mVersion > 1) {
			TDocSet += "  documents_hash TEXT,";
			TDocSet += "  documents_size INTEGER,";
			// On a freshly created table documents_count may not be NULL and defaults to 0 when an
			// insert omits it.
			TDocSet += "  documents_count INTEGER NOT NULL DEFAULT 0,";
			TDocSet += "  deleted_dttm INTEGER,";
			TDocSet += "  updated_dttm INTEGER,";
		}
		
		TDocSet += "  FOREIGN KEY(vgroup_key) REFERENCES TVGroup ( vgroup_key ),  ";
		TDocSet += "  FOREIGN KEY(patient_key) REFERENCES TPatient ( patient_key ),  ";
		TDocSet += "  FOREIGN KEY(author_key) REFERENCES TUser ( user_key )  " +
				");";
		
		db.execSQL(TDocSet);
		
		
		// TDocument table
		String TDocument = "CREATE TABLE TDocument (    document_key  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,    " +
				"vgroup_key  INTEGER NOT NULL,    " +
				"patient_key  INTEGER NOT NULL,    " +
				"docset_key  INTEGER NOT NULL,    " +
				"document_uid  TEXT NOT NULL,    " +
				"document_status  TEXT,    " +
				"document_title  TEXT,    " +
				"document_comments  TEXT,    " +
				"author_id  TEXT,    " +
				"author_name  TEXT,    " +
				"class_code  TEXT,    " +										// code
				"format_code  TEXT,    " +										// code
				"h_f_type_code  TEXT,    " +									// code
				"language_code  TEXT,    " +									// code
				"practice_code  TEXT,    " +									// code
				"type_code  TEXT,    " +											// code
				"service_start_dttm  INTEGER,    " +
				"service_stop_dttm  INTEGER,    " +
				"mime_type  TEXT NOT NULL,    " +
				"location_root  TEXT NOT NULL,    " +
				"location_path  TEXT NOT NULL,    " +
				"document_size  INTEGER NOT NULL,    " +
				"document_hash,    " +
				"sync_status  INTEGER,    " +
				"sync_dttm  INTEGER,    " +
				"created_dttm  INTEGER NOT NULL,  ";
		
		if (mVersion > 1) {
			TDocument += "  related_document_uid TEXT,  ";
			TDocument += "  relation_type TEXT, ";
		}
		
		TDocument += "  FOREIGN KEY(vgroup_key) REFERENCES TVGroup ( vgroup_key ),  ";
		TDocument += "  FOREIGN KEY(patient_key) REFERENCES TPatient ( patient_key ),  ";
		TDocument += "  FOREIGN KEY(docset_key) REFERENCES TDocSet ( docset_key )  " +
				");";
		
		db.execSQL(TDocument);
		
		
		// create Unique Indexes
		db.execSQL("CREATE UNIQUE INDEX TVGroup$UK on TVGroup(vgroup_id, vgroup_id_type)");
		db.execSQL("CREATE UNIQUE INDEX TPatient$UK on TPatient(vgroup_key, patient_id_value)");
		db.execSQL("CREATE UNIQUE INDEX TDocument$UK on TDocument(vgroup_key, document_uid);");
		db.execSQL("CREATE UNIQUE INDEX TDocSet$UK on TDocSet(vgroup_key, docset_uid);");
		
		
		// tempIdCounter table
		String tempSequenceCreate = "CREATE TABLE tempIdCounter (seq INTEGER);";
		// Counter table with no key column; the insert below seeds it with its single row, seq 0.
		db.execSQL(tempSequenceCreate);
		
		ContentValues tempSequence_values = new ContentValues();
		tempSequence_values.put("seq", 0);
		db.insert("tempIdCounter", null, tempSequence_values);
	    db.execSQL("PRAGMA foreign_keys = ON;");
		
	}

	
}
