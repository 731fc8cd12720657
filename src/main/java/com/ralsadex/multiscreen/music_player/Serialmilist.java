/*
 * Wraps a list of milist in a Serializable holder, so it can be put in a Bundle and read back with
 * getMilist.
 */
package com.ralsadex.multiscreen.music_player;

import java.io.Serializable;
import java.util.List;

/**
 * Carries the whole music list through an Intent extra ("allserial"). The list may be null.
 */
public class Serialmilist implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<milist> list;

	public Serialmilist(List<milist> list) {
		this.list = list;
	}

	public List<milist> getMilist() {
		return list;
	}
}
