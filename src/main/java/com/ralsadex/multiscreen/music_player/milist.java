/*
 * Serializable record of one music track's fields, with one plain getter and setter per field and
 * no checks or copying on any setter.
 */
package com.ralsadex.multiscreen.music_player;

import java.io.Serializable;

public class milist implements Serializable{
	
	/**
	 * Fixed stream version: instances serialized with a different set of fields may fail to read
	 * back unless this value is managed.
	 */
	private static final long serialVersionUID = 1L;
	private String musicname;
	/**
	 * The only field given a start value, so getMusiclrc returns an empty string rather than null
	 * until set; the other strings start null and number starts at 0.
	 */
	private String musiclrc = "";
	private String musictime;
	private String songer;
	private String musictype;
	private int number;
	private String musicpath;
	private String thrumbnails;

	public String getMusiclrc() {
		return musiclrc;
	}

	public String getMusicname() {
		return musicname;
	}

	public String getMusicpath() {
		return musicpath;
	}

	public String getMusictime() {
		return musictime;
	}

	public String getMusictype() {
		return musictype;
	}
	
	public int getNumber(){
		return number;
	}

	public String getSonger() {
		return songer;
	}
	
	public String getThrumbnails(){
		return thrumbnails;
	}
	public void setThrumbnails(String thrumbnails){
		this.thrumbnails = thrumbnails;
	}

	public void setMusiclrc(String arg) {
		musiclrc = arg;
	}

	public void setMusicname(String arg) {
		musicname = arg;
	}

	public void setMusicpath(String arg) {
		musicpath = arg;
	}

	public void setMusictime(String arg) {
		musictime = arg;
	}

	public void setMusictype(String arg) {
		musictype = arg;
	}
	public void setNumber(int arg){
		number = arg;
	}

	public void setSonger(String arg) {
		songer = arg;
	}
}
