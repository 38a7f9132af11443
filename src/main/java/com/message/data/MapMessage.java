/*
 * Location message of type 5: the KMessage body holds "latitude, longitude", parsed with
 * parseMapHint into coordinate and rebuilt by buildContent.
 */
package com.message.data;

import android.graphics.Bitmap;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.util.tools.LocationCoordinate2D;

public class MapMessage extends BaseMessage {
	public LocationCoordinate2D coordinate;
	public Bitmap cacheBitmap;
	public boolean isNetworking;

	public MapMessage() {
		type = 5;
	}

	public void parseKMessage(KMessage m) {
		buildBaseMessage(m);
		String body = m.getMsgBody();
		coordinate = parseMapHint(body);
	}

	public void parseContent(String text) {
		coordinate = parseMapHint(text);
	}

	public String buildContent() {
		return coordinate.latitude + ", " + coordinate.longitude;
	}
	
	@Override
	public KMessage buildSendMessage() {
		KMessage m =  new KMessage(5,mUIId,from);
		m.setMsgBody(buildContent());
		m.setGroupId(groupId);
		m.setSrcKid(to);
		return m;
	}

}
