/*
 * One programme entry: title, start and stop times, description and category.
 */
package com.belrivio.pp.cache;

public class Programme {
	public String title = null;
	public long start = 0L;
	public long stop = 0L;
	public String description = null;
	public String category = null;
}
