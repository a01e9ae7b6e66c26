/*
 * Transliterates Cyrillic letters to Latin, one character at a time, using a fixed table built
 * once when the class loads. Upper and lower case have separate entries. Each hard sign and soft
 * sign becomes an empty string and so is dropped. Any character not in the table, such as a Latin
 * letter, digit or space, is copied unchanged.
 */
package com.belrivio.pp.util;

import java.util.HashMap;

public class Transliterator {
    private final static HashMap<Character, String> charMap = new HashMap<Character, String>();
	
	static {
		charMap.put('А', "A");
		charMap.put('Б', "B");
		charMap.put('В', "V");
		charMap.put('Г', "G");
		charMap.put('Д', "D");
		charMap.put('Е', "E");
		// Ё gives the same output as Е, and Щ gives the same as Ш, so these pairs can't be told
		// apart after conversion.
		charMap.put('Ё', "E");
		charMap.put('Ж', "Zh");
		charMap.put('З', "Z");
		charMap.put('И', "I");
		charMap.put('Й', "J");
		charMap.put('К', "K");
		charMap.put('Л', "L");
		charMap.put('М', "M");
		charMap.put('Н', "N");
		charMap.put('О', "O");
		charMap.put('П', "P");
		charMap.put('Р', "R");
		charMap.put('С', "S");
		charMap.put('Т', "T");
		charMap.put('У', "U");
		charMap.put('Ф', "F");
		charMap.put('Х', "H");
		charMap.put('Ц', "C");
		charMap.put('Ч', "Ch");
		charMap.put('Ш', "Sh");
		charMap.put('Щ', "Sh");
		// The hard and soft signs map to an empty string, so Объект becomes Obekt.
		charMap.put('Ъ', "");
		charMap.put('Ы', "Y");
		charMap.put('Ь', "");
		charMap.put('Э', "E");
		charMap.put('Ю', "U");
		// Multi-letter outputs for capitals keep only their first letter upper case, so ЖУК
		// becomes ZhUK.
		charMap.put('Я', "Ya");
		charMap.put('а', "a");
		charMap.put('б', "b");
		charMap.put('в', "v");
		charMap.put('г', "g");
		charMap.put('д', "d");
		charMap.put('е', "e");
		charMap.put('ё', "e");
		charMap.put('ж', "zh");
		charMap.put('з', "z");
		charMap.put('и', "i");
		charMap.put('й', "j");
		charMap.put('к', "k");
		charMap.put('л', "l");
		charMap.put('м', "m");
		charMap.put('н', "n");
		charMap.put('о', "o");
		charMap.put('п', "p");
		charMap.put('р', "r");
		charMap.put('с', "s");
		charMap.put('т', "t");
		charMap.put('у', "u");
		charMap.put('ф', "f");
		charMap.put('х', "h");
		charMap.put('ц', "c");
		charMap.put('ч', "ch");
		charMap.put('ш', "sh");
		charMap.put('щ', "sh");
		charMap.put('ъ', "");
		charMap.put('ы', "y");
		charMap.put('ь', "");
		charMap.put('э', "e");
		charMap.put('ю', "u");
		charMap.put('я', "ya");
	}

	/**
	 * Walks the input one UTF-16 unit at a time, so a surrogate pair is never in the table and is
	 * copied through unchanged. A null input throws a NullPointerException.
	 */
	public String transliterate(String input) {
		StringBuilder out = new StringBuilder();
		for(int i=0; i<input.length(); i++) {
			Character c = input.charAt(i);
			// A null result means the character has no entry. An entry mapped to an empty string
			// is not null, so that character is removed instead of copied.
			String replacement = charMap.get(c);
			if(replacement == null)
				out.append(c);
			else
				out.append(replacement);
		}
		return out.toString();
	}
}
