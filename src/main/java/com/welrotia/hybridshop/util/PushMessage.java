/*
 * Plain holder for one hspush row, filled column by column by PushDatabase.loadByIdRange and read
 * back through its getters; markVisible uses only its id.
 */
package com.welrotia.hybridshop.util;

public class PushMessage {
	
	private int id;
	private String cmd;
	private String title;
	private String message;
	private String url;
	private String imgUrl;
	private String date;
	/**
	 * Starts as "n", the same value insertPush stores for a new row.
	 */
	private String visible = "n";
	private String visibility;

	public PushMessage() {
		
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getImgUrl() {
		return this.imgUrl;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getVisible() {
		return this.visible;
	}
	
	public void setVisible(String visible) {
		this.visible = visible;
	}
	
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
}
