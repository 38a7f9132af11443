/*
 * One emoticon: the texts that stand for it, its image file name under the smiles assets folder,
 * and its display size.
 */
package com.message.data;

import com.message.util.tools.CGSize;

import java.util.List;

public class SmileIcon {
	public List<String> allTexts;
	String iconFileName;
	CGSize iconSize;
}
