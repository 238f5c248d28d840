/*
 * Fluent builder for one table's insert, update, delete and select, run against a shared
 * SQLiteDatabase. Each setter adds state to the object, so a statement reused after a call keeps
 * its earlier where clause, values and ordering. insert and update read the values added with
 * attr; update, delete and both finders read the where clause.
 */
package kitchen.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import kitchen.KLog;

public class KStatement {
	
	private String _table;
	private String _orderBy = "";
	/**
	 * Stays null until result() is called, which selects every column.
	 */
	private String[] _resultFields;
	private String _where;
	private String[] _whereArgs;
	private ContentValues _attrs = new ContentValues();
	
	/**
	 * -1 means unset; findAll adds a LIMIT clause only when both this and _limit are set.
	 */
	private int _offset = -1;
	private int _limit = -1;
	
	private SQLiteDatabase _sqlite;
	
	public KStatement(SQLiteDatabase sqlite, String table) {
		_sqlite = sqlite;
		_table = table;
	}
	
	public KStatement result(String ...fields) {
		_resultFields = fields;
		return this;
	}
	
	public KStatement asc(String field) {
		// Each call appends, so asc("a").desc("b") builds " a ASC, b DESC".
		if (null != _orderBy && _orderBy.length() > 0) {
			_orderBy += ",";
		}
		
		_orderBy += " " + field + " ASC";
		return this;
	}
	
	public KStatement desc(String field) {
		if (null != _orderBy && _orderBy.length() > 0) {
			_orderBy += ",";
		}
		
		_orderBy += " " + field + " DESC";
		return this;
	}
	
	public KStatement where(String clause, String ...args) {
		_where = clause;
		_whereArgs = args;
		return this;
	}
	
	public KStatement attr(String name, String value) {
		_attrs.put(name, value);
		return this;
	}
	
	public KStatement attr(String name, boolean value) {
		_attrs.put(name, value);
		return this;
	}
	
	public KStatement attr(String name, int value) {
		_attrs.put(name, value);
		return this;
	}
	
	public KStatement attr(String name, long value) {
		_attrs.put(name, value);
		return this;
	}
	
	public KStatement attr(String name, Double value) {
		_attrs.put(name, value);
		return this;
	}
	
	public KStatement offset(int v) {
		_offset = v;
		return this;
	}
	
	public KStatement limit(int v) {
		// A limit alone defaults the offset to 0, so limit(10) yields "0,10", while offset(20)
		// alone yields no limit.
		if (_offset < 0) {
			_offset = 0;
		}
		_limit = v;
		return this;
	}
	
	public int insert() {
		try {
			long ret = _sqlite.insertOrThrow(_table, null, _attrs);
			// The row id is narrowed to int; on a constraint or other SQLite error the result is
			// -1.
			return (int) ret;
		} catch(SQLiteException e) {
			KLog.e(e);
		}
		return -1;
	}
	
	public int update() {
		// Without a where() call both where values are null, so every row in the table is updated;
		// delete() does the same.
		return _sqlite.update(_table, _attrs, _where, _whereArgs);
	}
	
	public int delete() {
		return _sqlite.delete(_table, _where, _whereArgs);
	}
	
	public KCursor findOne() {
		// Ignores offset and limit and takes the first row under the current ordering.
		return new KCursor(_sqlite.query(_table, _resultFields, _where, _whereArgs, null, null, _orderBy, "0,1"));
	}
	
	public KCursor findAll() {
		String limit = null;
		if (_offset >= 0 && _limit >= 0) {
			limit = _offset + "," + _limit;
		}
		return new KCursor(_sqlite.query(_table, _resultFields, _where, _whereArgs, null, null, _orderBy, limit));
	}
}
