/*
 * Keeps received push messages in one SQLite table, hspush, and answers the app's queries over it:
 * range loads, checks against recent duplicates, and total and unread counts. A row's visible
 * column starts as "n" on insert and becomes "y" through markVisible or markAllVisible, or as a
 * side effect of loadByIdRange, so countUnread drops as messages are loaded. loadByIdRange and
 * countUnread read columns by index, relying on the order onCreate fixes: id, cmd, title, message,
 * url, imgurl, date, visible at 0 to 7.
 */
package com.welrotia.hybridshop.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PushDatabase extends SQLiteOpenHelper {

	private SQLiteDatabase database;
	private Context context;
	
	public PushDatabase(Context context) {

		// Schema version 1 of "hsdb.db"; raising this number runs onUpgrade, which discards every
		// stored row.
		super(context, "hsdb.db", null, 1);
		this.context = context;
		// Opening here runs onCreate on first use, so the table exists before any query method
		// runs.
		database = getWritableDatabase();
	}

	private String formatNow() {
	    // Local time in the device's default locale, in a fixed field order that sorts correctly
	    // as text.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date current = new Date();
	    String format = dateFormat.format(current);
	    Logger.logInfo("####","formatString ::"+format);
	    return format;
	}
	
	public int markAllVisible() {
		   ContentValues cv = new ContentValues();
		   cv.put("visible", "y");
		   // The null where clause updates every row; the return value is the number of rows
		   // changed.
		   return getWritableDatabase().update("hspush", cv, null, null);
		}

	public int markVisible(PushMessage msg) {
	   ContentValues cv = new ContentValues();
	   cv.put("visible", "y");
	   return getWritableDatabase().update("hspush", cv, "id = ?", new String[] { String.valueOf(msg.getId()) });
	}
	
	/**
	 * BETWEEN is inclusive at both ends: loadByIdRange(3, 5) returns whichever of ids 3, 4 and 5
	 * exist, and startId greater than endId returns an empty list.
	 */
	public ArrayList<PushMessage> loadByIdRange(int startId, int endId) {
	    ArrayList<PushMessage> msgs = new ArrayList<PushMessage>();
	    String selectQuery = "SELECT * FROM hspush WHERE id BETWEEN "+String.valueOf(startId)+" AND "+String.valueOf(endId);
	    Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);

	    // Walks from the last row back to the first, so the list comes out in reverse of the
	    // query's row order, and marks each message visible as it is read, with one update per
	    // row.
	    if (cursor.moveToLast()) {
	        do {
	        	PushMessage msg = new PushMessage();
	        	Logger.logInfo("####","id ::"+cursor.getInt(0));
	            msg.setId(cursor.getInt(0));
	            msg.setCmd(cursor.getString(1));
	            msg.setTitle(cursor.getString(2));
	            msg.setMessage(cursor.getString(3));
	            msg.setUrl(cursor.getString(4));
	            msg.setImgUrl(cursor.getString(5));
	            Logger.logInfo("####","date ::"+cursor.getString(6));
	            msg.setDate(cursor.getString(6));
	            msg.setVisibility(cursor.getString(7));

	            msgs.add(msg);
	            
	            markVisible(msg);
	            
	        } while (cursor.moveToPrevious());
	    }
	    cursor.close();
	 
	    return msgs;
	}
	
	public void insertPush(String cmd, String url, String message, String title, String imgurl) {
    	
		ContentValues cv = new ContentValues();
		
		// Nulls become empty strings; isDuplicate maps null arguments to "" the same way, so the
		// two still match.
		if(title == null)
			 title = "";
		if(message == null)
			message = "";
		if(url == null)
			url = "";
		if(imgurl == null)
			imgurl = "";
		if(cmd == null)
			cmd = "";
		 
		 cv.put("cmd", cmd);
		 cv.put("title", title);
		 cv.put("message", message);		 
		 cv.put("url", url);
		 cv.put("imgurl", imgurl);
		 cv.put("date", formatNow());
		 cv.put("visible", "n");
		 getWritableDatabase().insert("hspush", null, cv);
		 // Closes the helper's database after each insert; the next getWritableDatabase or
		 // getReadableDatabase call reopens it.
		 close();
	 }
	
	public boolean isDuplicate(String message, String url, String imgurl) {
		 
		 // Checks only the five most recent messages
		 String query = String.format("SELECT %s"
			 		+ " from (SELECT * from %s nolock order by %s desc limit 5) as t where %s=? and %s =? and %s =?;", 
			 		"id", "hspush", "id", "message", "url", "imgurl");
			
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
		 
		 int checkCount = 0;
		 
		 if(db != null) {
			 cursor = db.rawQuery(query, new String[] { message == null ? "" : message, url == null ? "" : url, imgurl == null ? "" : imgurl });
			 
			 checkCount = cursor.getCount();
			 
			
			 cursor.close();
		}
		 
		 // True when at least one of those five rows matches message, url and imgurl all at once.
		 return checkCount > 0;
}

	
	public int countAll() {
		String selectQuery = "SELECT * FROM hspush";
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    int count = cursor.getCount();
	    
	    cursor.close();
	    
	    return count;
	}

	public int countUnread() {
		String selectQuery = "SELECT * FROM hspush";
		SQLiteDatabase db = this.getReadableDatabase();
		int count = 0;
		
		if(db != null) {
	
			try {
				Cursor cursor = db.rawQuery(selectQuery, null);
			
		
				if(cursor.moveToLast()) {
					do {
						// Column 7 is visible, where "n" means not yet shown. If any step throws,
						// the catch below ends the walk and the count gathered so far is returned.
						if(cursor.getString(7).equals("n")) {
							count++;
						}
					} while (cursor.moveToPrevious());
				}
				cursor.close();
			} catch (Exception e) {
				
			}
		}
		
		
	    
	    return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE hspush(id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ "cmd TEXT,title TEXT,message TEXT,url TEXT,imgurl TEXT,date TEXT,visible TEXT)";
    	db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs on any version change: every stored message is lost and an empty table is
		// recreated.
		db.execSQL("DROP TABLE IF EXISTS hspush");
        onCreate(db);
	}
	
	
	
}
