/*
 * Packs an app id, a user id and an extension into 14 bytes: an int at offset 0, a long at 4 and a
 * short at 12. Base64 is the string form, and toString and the string constructor convert between
 * the two.
 */
package cn.zenlatra.kmsg.data;

import cn.zenlatra.kmsg.utils.KMsgUtils;

import com.message.util.tools.Base64;

public class KID {
	private int appid4;
	private long userid;
	private short extend;

	public KID(String base64KidString) {
		// Any exception while decoding or reading is caught, and fields not yet read keep their
		// zero defaults.
		try {
			byte buffer[] = Base64.decode(base64KidString, 8);
			appid4 = KMsgUtils.readInteger(buffer, 0);
			userid = KMsgUtils.readLong(buffer, 4);
			extend = KMsgUtils.readShort(buffer, 12);
		} catch (Exception e) {

		}
	}

	public void setUserId(int u) {
		// The int is widened with its sign, so a negative argument stays negative.
		userid = u;
	}

	public int getAppId4() {
		return appid4;
	}

	public long getUserId() {
		return userid;
	}

	public short getExtend() {
		return extend;
	}

	public KID(byte[] bufferInfo) {
		appid4 = KMsgUtils.readInteger(bufferInfo, 0);
		userid = KMsgUtils.readLong(bufferInfo, 4);
		extend = KMsgUtils.readShort(bufferInfo, 12);
	}

	public KID(int id4, long id, short ext) {
		appid4 = id4;
		userid = id;
		extend = ext;
	}

	public String toString() {
		byte[] bufferInfo = new byte[14];
		KMsgUtils.writeInteger(bufferInfo, 0, appid4);
		KMsgUtils.writeLong(bufferInfo, 4, userid);
		KMsgUtils.writeShort(bufferInfo, 12, extend);

		return Base64.encodeBytes(bufferInfo, 8);
	}
	
	public String debugString(){
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("appid="+appid4+"\n");
		sbuf.append("userid="+userid+"\n");
		sbuf.append("extend="+extend+"\n");
		return sbuf.toString();
	}
}
