/*
 * Keeps one SQLite database per user id, each in its own file under the app's document path and
 * seeded from a bundled raw resource the first time. defaultDb and sharedDb look up or lazily
 * create instances in a static map. The constructor runs _setup, which creates the file, copies in
 * the seed, then opens it read-write. Statements from getStatement run queries on that handle, and
 * exec runs raw SQL, keeping the error text on failure.
 */
package kitchen.db;

import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.seldevan.lib.utils.KApp;
import cn.seldevan.xxa.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kitchen.KLog;

public class KDb {

	/**
	 * Keyed by user id; entries are never removed, so a closed instance stays cached until
	 * reload() reopens it.
	 */
	private static Map<Integer, KDb> _dbs = new HashMap<Integer, KDb>();

	private SQLiteDatabase _sqlite;

	private int _userId = 0;
	/**
	 * Limits the corruption retry in _setup to one reseed per instance, including across reload().
	 */
	private boolean _reseeded = false;
	private int _errorCode = 0;
	private String _errorMessage = "";

	private KDb(int userId) {
		_userId = userId;
		_setup();
	}

	public static KDb defaultDb() {
		KDb db = null;
		// The user id is read from KApp on each call, so after a user switch the next call returns
		// that user's database; user id 0 gives the same instance as sharedDb.
		int userId = KApp.defaultApp().getUserId();
		if (_dbs.containsKey(userId)) {
			db = _dbs.get(userId);
		} else {
			db = new KDb(userId);
			_dbs.put(userId, db);
		}
		return db;
	}
	
	public static KDb sharedDb() {
		KDb db = null;
		int userId = 0;
		if (_dbs.containsKey(userId)) {
			db = _dbs.get(userId);
		} else {
			db = new KDb(userId);
			_dbs.put(userId, db);
		}
		return db;
	}
	
	private void _setup() {
		// For user 7 the file is /DB/kitchen7.db under the document path; sharedDb uses
		// kitchen0.db.
		File file = new File(KApp.defaultApp().getDocumentPath("/DB/kitchen" + _userId + ".db"));
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Seeding happens only when the file is absent, so a failed copy deletes what it wrote.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				KLog.e(e);
			}

			// Seed the new database file from the bundled raw resource
			Resources res = KApp.defaultApp().getActivity().getResources();
			// The resources come from KApp's current activity, which KActivity.onCreate sets, so
			// no database can be seeded before the first KActivity is created.
			InputStream is = res.openRawResource(R.raw.kitchen);
			FileOutputStream os = null;

			try {
				os = new FileOutputStream(file);

				// Copies in 1 KB chunks; read returns how many bytes it filled, and -1 ends the
				// loop.
				byte[] buffer = new byte[1024];

				int length = 0;

				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file.delete();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						KLog.e(e);
					}
				}
				try {
					is.close();
				} catch (IOException e) {
					KLog.e(e);
				}
			}
		}
		// Android deletes a file that it finds corrupt before the open fails. The bundled database
		// is then copied in again, once; on any other failure _sqlite stays unset.
		try {
			_sqlite = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE
					);
		} catch (SQLiteException e) {
			KLog.e(e);
			if (!file.exists() && !_reseeded) {
				_reseeded = true;
				// The retry re-enters _setup, which finds the file missing and copies the seed
				// again before the second open.
				_setup();
			}
		}
	}
	
	public boolean exec(String sql) {
		boolean ok = true;
		try {
			// On SQLException the result is false and the text goes to getErrorMessage; a later
			// success does not clear it.
			_sqlite.execSQL(sql);
		} catch (SQLException e) {
			KLog.e(e);
			_errorMessage = e.getMessage();
			ok = false;
		}
		return ok;
	}
	
	public KStatement getStatement(String table) {
		// The statement holds this handle, so it stops working after close() or after reload()
		// replaces the handle.
		return new KStatement(_sqlite, table);
	}
	
	public void close() {
		_sqlite.close();
	}
	
	public void reload() {
		this.close();
		// close() releases the old handle first; _setup then reopens the same file and seeds it
		// only if the file is gone.
		_setup();
	}
	
	public int getUserId() {
		return _userId;
	}
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}
}
