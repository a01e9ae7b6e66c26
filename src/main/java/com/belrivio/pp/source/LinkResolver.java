/*
 * Single-method contract that turns one link string into another.
 */
package com.belrivio.pp.source;

public interface LinkResolver {
	public String resolve(String link);
}
