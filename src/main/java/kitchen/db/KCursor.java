/*
 * Wraps an Android Cursor with column lookups by name; callers loop with next() and must call
 * close().
 */
package kitchen.db;

import android.database.Cursor;

public class KCursor {
	
	private Cursor _cursor;
	
	public KCursor(Cursor cursor) {
		_cursor = cursor;
	}
	
	public int count() {
		return _cursor.getCount();
	}
	
	public boolean next() {
		return _cursor.moveToNext();
	}
	
	public String getString(String field) {
		// The column is looked up by name on every call, so the field must be among the query's
		// result columns.
		return _cursor.getString(_cursor.getColumnIndex(field));
	}
	
	public int getInt(String field) {
		return _cursor.getInt(_cursor.getColumnIndex(field));
	}
	
	public double getDouble(String field) {
		return _cursor.getDouble(_cursor.getColumnIndex(field));
	}
	
	public boolean getBoolean(String field) {
		// Any positive stored value reads as true; zero or negative reads as false.
		int value = _cursor.getInt(_cursor.getColumnIndex(field));
		return (value > 0);
	}
	
	public void close() {
		_cursor.close();
	}
}
