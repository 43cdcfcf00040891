/*
 * Stores the message list in the local SQLite table MsgList through one shared instance whose
 * DBHelp supplies the database. Writes bind a Message's seven fields in a fixed order, and
 * queryAll reads them back by the same column positions, so insert and read agree only while that
 * order and the table's column order match. Every public method opens its own database, runs its
 * statement and closes it before returning.
 */
package com.zentafen.carsmileseller.dbhelp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentafen.carsmileseller.entity.Message;

import java.util.ArrayList;
import java.util.List;

//消息列表数据 本地数据管理
public class MsgDBAdmin {
	/**
	 * Holds the single shared instance; it is set on the first getInstance call and is never
	 * replaced.
	 */
	public static MsgDBAdmin sqliteManager;
	DBHelp sqliteHelp;
	private MsgDBAdmin(Context context){
		  sqliteHelp=new DBHelp(context);
		}
	/**
	 * 得到MsgDBAdmin的实例
	 * @param context
	 * @return
	 */
	public static MsgDBAdmin getInstance(Context context){
		MsgDBAdmin sqliteManager=null;
		// Only the first caller's context builds the DBHelp; contexts passed on later calls are
		// ignored.
		if(MsgDBAdmin.sqliteManager==null){
			MsgDBAdmin.sqliteManager=new MsgDBAdmin(context);
			sqliteManager= MsgDBAdmin.sqliteManager;
		}else{
			sqliteManager= MsgDBAdmin.sqliteManager;
		}
		return sqliteManager;
	}
	/**
	 * 获得插入用的sql字符串（参数以?占位）
	 * @return
	 */
	private String getInsterSql(){
		// With no column list, the seven values bind to the table's columns by position, in the
		// order getInsterArgs gives them.
		String sql="insert into MsgList values(?,?,?,?,?,?,?);";
		return sql;
	}
	/**
	 * 获得插入用的参数
	 * @param msg
	 * @return
	 */
	private Object[] getInsterArgs(Message msg){
		return new Object[]{
			msg.getId(),
			msg.getType(),
			msg.getValue(),
			msg.getTitle(),
			msg.getContent(),
			msg.getIs_read(),
			msg.getPost_time()};
	}
	/**
	 * 插入一条数据
	 * @param msg
	 */
	public void insert(Message msg){
		SQLiteDatabase db=sqliteHelp.getWritableDatabase();
		db.execSQL(getInsterSql(), getInsterArgs(msg));
		db.close();
	}
	/**
	 * 插入多条数据
	 * @param msgList
	 */
	public void insert(List<Message> msgList){
		SQLiteDatabase db=sqliteHelp.getWritableDatabase();
		// All rows go through one open database as separate statements; an empty list opens and
		// closes the database without writing.
		for(int i=0;i<msgList.size();i++){
			String sql = getInsterSql();
			db.execSQL(sql, getInsterArgs(msgList.get(i)));
		}
		db.close();
	}


	/**
	 * 查询所有数据
	 * @return
	 */
	public List<Message> queryAll(){
		List<Message> msgList = new ArrayList<Message>();
		String sql="select * from MsgList";
		SQLiteDatabase db=sqliteHelp.getReadableDatabase();
		Cursor cursor=db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			Message msg =new Message();
			// Indexes 0 to 6 follow the same column order that the insert uses.
			msg.setId(cursor.getString(0));
			msg.setType(cursor.getString(1));
			msg.setValue(cursor.getString(2));
			msg.setTitle(cursor.getString(3));
			msg.setContent(cursor.getString(4));
			msg.setIs_read(cursor.getString(5));
			msg.setPost_time(cursor.getString(6));
			msgList.add(msg);
		 }
		cursor.close();
		db.close();
		return msgList;
	}
	/**
	 * 根据已读消息的id，设置为已读
	 * @param id
	 */
	public void update(String id){
		// is_read is stored as the text 'true'; an id with no matching row changes nothing.
		String sql="update MsgList set is_read='true' where id=?";
		SQLiteDatabase db=sqliteHelp.getWritableDatabase();
		db.execSQL(sql, new Object[]{id});
		db.close();
	}
	/**
	 * 删除指定
	 * @param id
	 */
	public void delete(String id){
		String sql="delete from MsgList where id=?";
		SQLiteDatabase db=sqliteHelp.getWritableDatabase();
		db.execSQL(sql, new Object[]{id});
		db.close();
	}
	/**
	 * 删除本地所有列表数据
	 */
	public void deleteAll(){
		String sql="delete from MsgList ";
		SQLiteDatabase db=sqliteHelp.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
}
