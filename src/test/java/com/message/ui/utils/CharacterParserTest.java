package com.message.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contact lists filter names by the start of their pinyin, against lower-cased input
 * (ContactsFragment.filterData and the other contact screens).
 */
public class CharacterParserTest {

	@Test
	public void spellsNamesInLowerCasePinyin() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("lvbu", parser.getSelling("吕布"));
		assertEquals("tom li2", parser.getSelling("Tom 李2"));
		assertTrue(parser.getSelling("张三").startsWith("zh"));
	}
}
