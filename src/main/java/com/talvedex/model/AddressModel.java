/*
 * Looks up rows of the cs_district table in a local SQLite database named address, either listing
 * the children of a parent id at one level or turning level 1, 2 and 3 ids into names. Every
 * public method first calls initdb, which keeps one shared static database handle. Rows are read
 * by column position, so the table must keep id, name, level and upid as its first four columns.
 */
package com.talvedex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvibex.util.SqliteUtil;
import com.talvedex.TalvedexApplication;

import java.util.ArrayList;

public class AddressModel {
	
	static String db_name = "address";   //address数据库名称
	static String tb_name = "cs_district";                             //表名称
	static SQLiteDatabase db;
	static SqliteUtil sqliteUtil ;
	
	/**
	 * A new SqliteUtil is built on every call, but the database is opened only while db is still
	 * null, so all later calls reuse the same handle.
	 */
	static void initdb(){
		sqliteUtil = new SqliteUtil(db_name);
		if(db==null)
		   db = sqliteUtil.openDatabase(TalvedexApplication.getInstance(), db_name);
	}
	public static class AddressItem{
    	public int id;
    	public String name;
    	public int level;  //1省份，2城市，3地区
    	public int upid;   //父节点id
    }
    
    public static ArrayList<AddressItem> getAddressList(int level,int parentid){
    	initdb();
        Cursor cursor;
        // At level 0 the query also keeps only ids below 35; other levels filter on level and
        // parent id alone.
        if(level==0){
        	 cursor = db.query(tb_name, null, 
        			 "level=? and upid=? and id<35",
        			 new String[]{level+"",parentid+""}, null, null, null);
		}else{
			 cursor = db.query(tb_name, null, 
	        			 "level=? and upid=?",
	        			 new String[]{level+"",parentid+""}, null, null, null);
		}
        // A null cursor and a query with no matching rows both give an empty list.
        if(cursor!=null){
        	ArrayList<AddressItem> addresses = new ArrayList<AddressItem>();
	        while(cursor.moveToNext()){
	        	AddressItem address= new AddressItem();
	        	address.id = cursor.getInt(0);
	        	address.name = cursor.getString(1);
	        	address.level = cursor.getInt(2);
	        	address.upid = cursor.getInt(3);
	        	addresses.add(address);
	        }
	        cursor.close();
	        return addresses;
        }else{
        	return new ArrayList<AddressItem>();
        }
    }
    
	/**
	 * Returns the name column of the level 1 row with this id, or an empty string when none
	 * matches; getCityValue and getAreaValue do the same for levels 2 and 3.
	 */
	public static String getStateValue(int state) {
		initdb();
		String _addStr="";
		Cursor cursor = db.query(tb_name, null, 
				 "level=1 and id=?",
				 new String[]{state+""}, null, null, null);
		if(cursor!=null){
		    //遍历cursor
		    if(cursor.moveToNext()){
		    	_addStr+=cursor.getString(1);
		    	cursor.close();
		    }else{
		    	cursor.close();
		    	return "";
		    }
		}
		
		return _addStr;
	}
	
	public static String getCityValue(int city) {
		initdb();
		String _addStr="";
		Cursor cursor = db.query(tb_name, null, 
				 "level=2 and id=?",
				 new String[]{city+""}, null, null, null);
		if(cursor!=null){
		    //遍历cursor
		    if(cursor.moveToNext()){
		    	_addStr+=cursor.getString(1);
		    	cursor.close();
		    }else{
		    	cursor.close();
		    	return "";
		    }
		}
		
		return _addStr;
	}

	public static String getAreaValue(int area) {
		initdb();
		String _addStr="";
		Cursor cursor = db.query(tb_name, null, 
				 "level=3 and id=?",
				 new String[]{area+""}, null, null, null);
		if(cursor!=null){
		    //遍历cursor
		    if(cursor.moveToNext()){
		    	_addStr+=cursor.getString(1);
		    	cursor.close();
		    }else{
		    	cursor.close();
		    	return "";
		    }
		    
		}
		return _addStr;
	}
	
	/**
	 * Joins the state, city and area names with single spaces and stops at the first level that is
	 * not found. An unknown state gives an empty string. If only the city is missing, the result
	 * is the state name alone. If only the area is missing, the result is the state and city, as
	 * in "A B".
	 */
	public static String getAddressValue(int state,int city,int area) {
		initdb();
		String _addStr="";
		Cursor cursor = db.query(tb_name, null, 
				 "level=1 and id=?",
				 new String[]{state+""}, null, null, null);
		if(cursor!=null){
		    //遍历cursor
		    if(cursor.moveToNext()){
			    	_addStr+=cursor.getString(1);
			    	cursor.close();
			    	
			    	cursor = db.query(tb_name, null, 
							 "level=2 and id=?",
							 new String[]{city+""}, null, null, null);
					if(cursor!=null){
					    //遍历cursor
					    if(cursor.moveToNext()){
					   	    _addStr+=" "+cursor.getString(1);
					   	    cursor.close();
					   	    
					   		cursor = db.query(tb_name, null, 
									 "level=3 and id=?",
									 new String[]{area+""}, null, null, null);
							if(cursor!=null){
							    //遍历cursor
							    if(cursor.moveToNext()){
							   	    _addStr+=" "+cursor.getString(1);
							    }
							    cursor.close();			    
							}
					    }else{
					    	cursor.close();
					   	    
							return _addStr;
					    }				    
					}
		    }else{
		    	cursor.close();				    	
		    	return "";
		    }
		    
		}
		return _addStr;
	}

}
