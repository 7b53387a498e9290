/*
 * SQLite helper for the "comment" database, which holds a single table of comment ids. insert adds
 * a row, has checks whether an id is present, and getAll joins every id into one comma-delimited
 * string. Each method opens the database and closes it before returning.
 */
package com.tc.yuanshi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CommentListHandler extends SQLiteOpenHelper { 
       	  
        private static final String DATABASE_NAME = "comment";
         
        private static final int DATABASE_VERSION = 1; 
         
        private static final String TABLE_LABELS = "commentlist"; 
         
        private static final String KEY_ID = "_id";

        private static final String KEY_COMMENT_ID = "comment_id"; 
 
        public CommentListHandler(Context context) { 
                 super(context, DATABASE_NAME, null, DATABASE_VERSION); 
         } 
 
         @Override 
         public void onCreate(SQLiteDatabase db) { 
                String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_LABELS 
                                 + "("
                                 + KEY_ID + " INTEGER PRIMARY KEY ," 
                                 + KEY_COMMENT_ID + " LONG " + ") ";  
                 db.execSQL(CREATE_CATEGORIES_TABLE); 
         } 
 
        // Upgrading database 
         @Override 
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
                 // An upgrade drops the table, so all stored ids are lost.
                 db.execSQL("DROP TABLE IF EXISTS " + TABLE_LABELS); 
                 onCreate(db); 
         } 
        
        public void insert(long comment_id) { 
                SQLiteDatabase db = this.getWritableDatabase(); 
                ContentValues values = new ContentValues();  
                values.put(KEY_COMMENT_ID, comment_id); 
                // The table has no uniqueness constraint, so inserting the same id twice stores
                // two rows.
                db.insert(TABLE_LABELS, null,values); 
                db.close(); 
         } 
       
        public boolean has(long comment_id)
        {
                boolean hasComment= false;
                String selectQuery = "SELECT  * FROM " + TABLE_LABELS +" WHERE "
                + KEY_COMMENT_ID + " = '"+comment_id+"'" ; 
                SQLiteDatabase db = this.getReadableDatabase(); 
                Cursor cursor = db.rawQuery(selectQuery, null); 
                if (cursor != null) { 
                        // Any number of matching rows, even duplicates, gives true.
                        if(cursor.getCount()>0){
                                hasComment= true;
                        }else{
                                hasComment= false;
                        }
                        cursor.close();
                 } 
                db.close();
                return hasComment; 
        }
        public String getAll(){
                // Starts with a comma, and every id is followed by one. For example, ids 4 and 9
                // give ",4,9,", and an empty table gives ",".
                StringBuffer sb=new StringBuffer(",");
                // There is no ORDER BY, so the order of ids is not fixed by the query.
                String selectQuery = "SELECT  * FROM " + TABLE_LABELS ;
                SQLiteDatabase db = this.getReadableDatabase(); 
                Cursor cursor = db.rawQuery(selectQuery, null); 
                if (cursor != null) { 
                        if ( cursor.getCount()>0&&cursor.moveToFirst()) { 
                                 int  comment_id_index=  cursor.getColumnIndex(KEY_COMMENT_ID);
                                do { 
                                        sb.append(cursor.getLong(comment_id_index)).append(",");
                                 } while (cursor.moveToNext()); 
                         } 
                        cursor.close();
                 } 
                db.close();
        	return sb.toString();
        }
}
