package com.yiyipai.entity;

import java.io.Serializable;

/**
 * 系统消息。Field names are the keys of the User/GetUserNewsList rows. Type and ID are filled
 * from FPassKey ({"Type":int,"Id":int}) by the list that loads them.
 */
public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;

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

	public void setId(int id) {
		Id = id;
	}

	public String getFTitle() {
		return FTitle;
	}

	public void setFTitle(String fTitle) {
		FTitle = fTitle;
	}

	public String getFContent() {
		return FContent;
	}

	public void setFContent(String fContent) {
		FContent = fContent;
	}

	public String getFSendTime() {
		return FSendTime;
	}

	public void setFSendTime(String fSendTime) {
		FSendTime = fSendTime;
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

	public void setFType(int fType) {
		FType = fType;
	}

	public String getFPassKey() {
		return FPassKey;
	}

	public void setFPassKey(String fPassKey) {
		FPassKey = fPassKey;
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
