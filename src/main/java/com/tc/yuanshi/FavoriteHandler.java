/*
 * SQLite helper for the "favorite" database, which stores favourite points as rows of type, city
 * id and point id. insertPoi, deletePoi and the three-argument hasPoi each open the database and
 * close it before returning. getPois writes one city's rows, newest first, as "type:id," pairs.
 * The four-argument hasPoi searches such a string in memory instead of querying the database.
 */
package com.tc.yuanshi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteHandler extends SQLiteOpenHelper { 
       	  
        private static final String DATABASE_NAME = "favorite";
         
        private static final int DATABASE_VERSION = 1; 
         
        private static final String TABLE_LABELS = "poi"; 
         
        private static final String KEY_ID = "_id";

        private static final String KEY_TYPE = "type"; 
       
        private static final String KEY_CITY_ID = "city_id"; 
        
        private static final String KEY_POI_ID = "poi_id"; 
        
 
        public FavoriteHandler(Context context) { 
                 super(context, DATABASE_NAME, null, DATABASE_VERSION); 
         } 
 
         @Override 
         public void onCreate(SQLiteDatabase db) { 
                String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_LABELS 
                                 + "("
                                 + KEY_ID + " INTEGER PRIMARY KEY ," 
                                 + KEY_TYPE + " TEXT , " 
                                 + KEY_CITY_ID + " INTEGER , " 
                                 + KEY_POI_ID + " INTEGER " + ") ";  
                 db.execSQL(CREATE_CATEGORIES_TABLE); 
         } 
 
        // Upgrading database 
         @Override 
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
                 // An upgrade drops the table, so all saved favourites are lost.
                 db.execSQL("DROP TABLE IF EXISTS " + TABLE_LABELS); 
                 onCreate(db); 
         } 
        
        public void insertPoi(String city_id,String type,int poi_id) { 
                SQLiteDatabase db = this.getWritableDatabase(); 
                ContentValues values = new ContentValues(); 
                // city_id is passed as a String although the column is declared INTEGER.
                values.put(KEY_CITY_ID, city_id); 
                values.put(KEY_TYPE, type); 
                values.put(KEY_POI_ID, poi_id); 
                // There is no uniqueness constraint, so the same point can be saved more than
                // once.
                db.insert(TABLE_LABELS, null,values); 
                db.close(); 
         } 
        
        public void deletePoi(String city_id,String type,int poi_id) { 
                SQLiteDatabase db = this.getWritableDatabase(); 
                String whereClause = KEY_CITY_ID+" = ? "
                + " AND " + KEY_TYPE + " = ? "
                + " AND "+ KEY_POI_ID + " = ?";
                // Removes every row that matches, including duplicates.
                db.delete(TABLE_LABELS, whereClause,new String[]{city_id,type,String.valueOf(poi_id)}); 
                db.close(); 
         } 
        
        public boolean hasPoi(String pois, String city_id,String type,int poi_id){  
        	// Does a substring match on a string from getPois and does not use city_id. For
        	// example, "site:12,hotel:3," with type "site" and id 12 gives true.
        	return pois.contains(type+":"+poi_id+",");
        }
        
        public boolean hasPoi(String city_id,String type,int poi_id)
        {
                boolean hasPoi= false;
                String selectQuery = "SELECT  * FROM " + TABLE_LABELS +" WHERE "
                                 + KEY_CITY_ID + " = ?" + " AND " + KEY_TYPE + " = ?"
                                 +" AND " + KEY_POI_ID + " = ?" ; 
                SQLiteDatabase db = this.getReadableDatabase(); 
                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(city_id), String.valueOf(type), String.valueOf(poi_id)}); 
                if (cursor != null) { 
                        // Any matching row gives true.
                        if(cursor.getCount()>0){
                                hasPoi= true;
                        }else{
                                hasPoi= false;
                        }
                        cursor.close();
                 } 
                db.close();
                return hasPoi; 
        }
        
        public String getPois(String city_id){
        	StringBuffer sb=new StringBuffer();
        	 String selectQuery = "SELECT  * FROM " + TABLE_LABELS +" WHERE "
             + KEY_CITY_ID + " = ?" +" ORDER BY " + KEY_ID + " DESC " ; 
	         SQLiteDatabase db = this.getReadableDatabase(); 
	         Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(city_id)}); 
	         if (cursor != null) { 
	                 if ( cursor.getCount()>0&&cursor.moveToFirst()) { 
	                         int  type_index=  cursor.getColumnIndex(KEY_TYPE);
	                         int  poi_column_index=  cursor.getColumnIndex(KEY_POI_ID);
	                        do { 
	                                // For example, two rows give "hotel:3,site:12,", with a
	                                // trailing comma after each pair; a city with no rows gives
	                                // "".
	                                sb.append(cursor.getString(type_index)).append(":").append(cursor.getInt(poi_column_index)).append(",");
	                         } while (cursor.moveToNext()); 
	                 } 
	                cursor.close();
	          } 
	         db.close();
        	return sb.toString();
        }
        		
}
