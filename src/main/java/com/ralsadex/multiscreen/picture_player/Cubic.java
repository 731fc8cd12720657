/*
 * Cubic ease-out curve: moves from b toward b + c over duration d, fast first and slow at the end.
 */
package com.ralsadex.multiscreen.picture_player;

/** 缓动类 */
public  class Cubic
{
	public static float easeOut(float t, float b, float c, float d) 
	{
		// t is rescaled to run from -1 to 0; at t = d/2 this gives c * ((-0.5)^3 + 1) + b = b +
		// 0.875c.
		return c * ((t = t / d - 1) * t * t + 1) + b;
	}
}
