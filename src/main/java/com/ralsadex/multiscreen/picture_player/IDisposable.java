/*
 * Contract for objects that release their resources when dispose is called.
 */
package com.ralsadex.multiscreen.picture_player;

public  interface IDisposable 
{
	/** 回收对象 */
	public void dispose();
}
