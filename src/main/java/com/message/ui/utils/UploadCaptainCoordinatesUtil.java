/*
 * Keeps one Baidu location client running while any activity id is registered, and on each fix
 * saves the coordinates, province and city to shared preferences, then uploads the position once
 * for each registered id. getInstance builds the client, attaches the static listener and starts
 * polling with the options from setLocationOption. startLocation adds an id and restarts a stopped
 * client. stopLocation removes an id and stops the client once no id is left. All state is static
 * and shared by every caller, so getInstance must run before the other methods touch
 * mLocationClient.
 */
package com.message.ui.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadCaptainCoordinatesUtil
{
	/**
	 * Set only by the first getInstance call; later calls with another context leave it unchanged,
	 * and the upload path builds its HttpAdapter from it.
	 */
	static Context context;
	public static UploadCaptainCoordinatesUtil instance;
	
	/**
	 * Created once in getInstance; startLocation and stopLocation dereference it, so they need
	 * getInstance to have run first.
	 */
	private static LocationClient mLocationClient;

	// 是否开始了定位
	private static boolean mIsStart = false;
	
	public static MyLocationListenner myListener = new MyLocationListenner();
	
	/**
	 * Keys and values are both the decimal text of an activity id, so registering the same id
	 * twice leaves a single entry and a single upload per fix.
	 */
	public static Map<String, String> map = new HashMap<String, String>();

	/**
	 * The client starts polling here even before any id is registered; fixes that arrive then are
	 * stored in preferences but trigger no upload because the map is empty.
	 */
	public static synchronized UploadCaptainCoordinatesUtil getInstance(Context c)
	{
		if(instance == null)
		{
			context = c;
			instance = new UploadCaptainCoordinatesUtil();

			mLocationClient = new LocationClient(context.getApplicationContext()); // 声明LocationClient类
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			if (!mIsStart) 
			{
				setLocationOption();
				mLocationClient.start();
				mIsStart = true;
			}
		}

		return instance;
	}
	
	/**
	 * 开启上传自队长位置信息
	 * 
	 * @param actid
	 */
	public void startLocation(int actid)
	{
		// For example actid 12 is stored as "12" -> "12".
		map.put(actid + "", actid + "");
		// Restarts the client after stopLocation stopped it; the options set on first creation are
		// kept, so they are not set again.
		if (!mIsStart) 
		{
			mLocationClient.start();
			mIsStart = true;
		}
	}

	/**
	 * 设置定位参数
	 */
	private static void setLocationOption() 
	{
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);                       	//关闭GPS
		option.setCoorType("gcj02");						//返回的定位结果坐标类型为gcj02
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);                    	//返回POI附加信息
		option.setAddrType("all");// 返回的定位结果包含地址信息												
		// Requests a fix every 30000 ms, which also sets how often each registered id is uploaded.
		option.setScanSpan(30000);// 设置发起定位请求的间隔时间为30000ms
		option.setPriority(1);
		option.setPoiNumber(10);							//最多返回POI个数
		option.disableCache(true);  						//禁止启用缓存定位	
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * 停止自队长位置信息
	 */
	public void stopLocation(int actid)
	{
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, String> entry = iter.next();
			
			String key = entry.getKey();
			String val = entry.getValue();
			// The loop ends right after removing, so the iterator is not advanced once the map has
			// changed; an id that was never registered removes nothing.
			if(actid == Integer.parseInt(val))
			{
				map.remove(actid + "");
				break;
			}
		}
		
		// The client stops only when the last id is gone, so one activity stopping does not halt
		// uploads for the others.
		if(map.keySet().size() == 0)
		{
			if (mIsStart) 
		    {
			   	mLocationClient.stop();
			   	mIsStart = false;
		    }
		}
	}
	
	
	
	/**
	 * 接收百度经纬度
	 *
	 */
	public static class MyLocationListenner implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			if (location == null)
	            return ;

	        if (location != null) 
	        {
	        	LogUtils.d("lat="+location.getLatitude());
	        	LogUtils.d("lng="+location.getLongitude());
	        	
	        	// Preferences are written for every non-null fix, including ones with zero
	        	// coordinates that are not uploaded below.
	        	BaseApplication.getInstance().getSharedPreferences().edit().putString("location_lat",
	        			location.getLatitude() + "").commit();
	        	BaseApplication.getInstance().getSharedPreferences().edit().putString("location_lng",
	        			location.getLongitude() + "").commit();
	        	BaseApplication.getInstance().getSharedPreferences().edit().putString("location_province",
	        			location.getProvince()).commit();
	        	BaseApplication.getInstance().getSharedPreferences().edit().putString("location_city",
	        			location.getCity()).commit();
	        			
	        	double lat = location.getLatitude();
	        	double lng = location.getLongitude();
	        	
	        	// A latitude or longitude of exactly 0 counts as no valid fix, so nothing is
	        	// uploaded for it.
	        	if(lat != 0 && lng != 0)
	        	{
	        		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
	        		while (iter.hasNext()) 
	        		{
	        			Map.Entry<String, String> entry = iter.next();
	        			
	        			String key = entry.getKey();
	        			String val = entry.getValue();
	        			// The double coordinates are narrowed to float before upload, e.g.
	        			// 39.9087654321 becomes about 39.908764.
	        			UploadCaptain_Coordinates(Integer.parseInt(val), (float)lat, (float)lng);
	        		}
	        	}
	        }
		}

		@Override
		public void onReceivePoi(BDLocation arg0) 
		{
		}
		
	}
	
	/**
	 * 上传活动位置
	 * 
	 * @param actid
	 * @param lat
	 * @param lng
	 */
	private static void UploadCaptain_Coordinates(int actid ,float lat ,float lng )
	{
		// Every callback is empty, so the upload's success, failure or exception has no effect
		// here.
		HttpAdapter httpAdapter = new HttpAdapter(context, new IConnectListener() 
		{
			@Override
			public void onStart(THttpRequest arg0) 
			{
			}
			
			@Override
			public void onFinish(THttpRequest arg0, IResponse response) 
			{
			}
			
			@Override
			public void onException(THttpRequest arg0, int arg1) 
			{
			}
		});
		
		// Sends the vnum from GlobalValue.sRegistVtinfo together with the id and coordinates; that
		// object must be set before the first fix arrives.
		httpAdapter.UploadCaptain_Coordinates(
				GlobalValue.sRegistVtinfo.vnum, 
				actid, 
				lat, 
				lng, 
				false);
	}
	
}
