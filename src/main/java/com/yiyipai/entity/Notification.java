package com.yiyipai.entity;

import java.io.Serializable;

/**
 * 系统消息。Field names are the keys of the User/GetUserNewsList rows. Type and ID are filled
 * from FPassKey ({"Type":int,"Id":int}) by the list that loads them.
 */
public class Notification implements Serializable {
	private int Id;
	private String FTitle;
	private String FContent;
	private String FSendTime;
	private boolean FState;
	private int FType;
	private String FPassKey;
	private int Type;
	private int ID;

	public int getId() {
		return Id;
	}

	public String getFTitle() {
		return FTitle;
	}

	public String getFContent() {
		return FContent;
	}

	public String getFSendTime() {
		return FSendTime;
	}

	public boolean isFState() {
		return FState;
	}

	public void setFState(boolean fState) {
		FState = fState;
	}

	public int getFType() {
		return FType;
	}

	public String getFPassKey() {
		return FPassKey;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}
}
