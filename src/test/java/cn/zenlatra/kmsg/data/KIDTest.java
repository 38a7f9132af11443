package cn.zenlatra.kmsg.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A KID travels as one line of padded Base64 (com.message.util.tools.Base64, option 8).
 */
@RunWith(RobolectricTestRunner.class)
public class KIDTest {

	@Test
	public void kidTextRoundTrips() {
		KID kid = new KID(12345, 20201643L, (short) 7);
		String text = kid.toString();
		KID parsed = new KID(text);

		assertEquals(12345, parsed.getAppId4());
		assertEquals(20201643L, parsed.getUserId());
		assertEquals(7, parsed.getExtend());
		assertEquals(text, parsed.toString());
		assertEquals("FgAA8AGQAQABAAAAAAA=", new KID("FgAA8AGQAQABAAAAAAA=").toString());
	}
}
