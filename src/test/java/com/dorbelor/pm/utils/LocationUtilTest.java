package com.dorbelor.pm.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LocationUtil as the nearby shops and the captain's position use it: one fix per start, carrying
 * the id set on it, and a fresh fix after pauseLoc and reLocation.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

	@Test
	public void oneFixPerStartWithTheGivenId() {
		final List<String> fixes = new ArrayList<String>();
		System.setProperty("baidu.location.lat", "23.09");
		try {
			LocationUtil loc = new LocationUtil(RuntimeEnvironment.getApplication(), new LocationUtil.onLocRecvListener() {
				@Override
				public void onReceived(BDLocation location, int id) {
					fixes.add(location.getLatitude() + "#" + id);
				}
			});
			loc.setActId(7);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals("[23.09#7]", fixes.toString());

			loc.pauseLoc();
			loc.reLocation();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals("[23.09#7, 23.09#7]", fixes.toString());
		} finally {
			System.clearProperty("baidu.location.lat");
		}
	}
}
