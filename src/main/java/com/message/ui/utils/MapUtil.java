/*
 * Builds static map image URLs and looks up addresses for coordinates, first converting each point
 * with the map SDK's CoordinateConverter from the COMMON type. Addresses found by reverse
 * geocoding are kept in a static map keyed by the converted "lat,lng" text. That map is shared by
 * all instances, so a repeated point is answered without a request.
 */
package com.message.ui.utils;

import android.content.Context;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.pelnodor.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {
	static Map<String,String> map = new HashMap<String,String>();
	/**
	 * Size is 200 by 150 dp in pixels; center and marker give longitude first, e.g. lat 30.5 and
	 * lng 114.3 give "114.3,30.5".
	 */
	public String GetMapURL(final Context context,double lat,double lng){

		LatLng sourceLatLng = new LatLng(lat,lng);
		LatLng  latLng = ConverterLatLng(sourceLatLng);
		double latitude = latLng.latitude;
		double longitude = latLng.longitude;
		
		int heightPX = PixelConversion.dip2px(context, 150.0F);
		int widthPX = PixelConversion.dip2px(context, 200.0F);
		String urlString = "http://api.map.baidu.com/staticimage?"+ "width="+widthPX+"&height="+heightPX+"&center="+
						longitude+","+latitude+"&"+
						"markers="+longitude+","+latitude+
						"&zoom=16&markerStyles=m,A,0xff0000";
		return urlString;
	}
	
	public void GetAddress(final double sourcelat,final double sourcelng,final TextView textView){
		
		
		LatLng sourceLatLng = new LatLng(sourcelat,sourcelng);
		LatLng  latLng = ConverterLatLng(sourceLatLng);
		double lat = latLng.latitude;
		double lng = latLng.longitude;
		String address = null;
		// The key is the two double values joined by a comma, so only an exactly equal converted
		// point hits.
		if(map!=null){
			address = map.get(lat+","+lng);
		}
		if(address!=null){
			textView.setText(address); 
			return;
		}
		
		BaseApplication.getInstance();
		GeoCoder mSearch = GeoCoder.newInstance();
		MyOnGetGeoCoderResultListener listener = this.new MyOnGetGeoCoderResultListener(lat,lng,textView);
		listener.geoCoder = mSearch;
		mSearch.setOnGetGeoCodeResultListener(listener);
		LatLng ptCenter = new LatLng(lat, lng);
		// If the request cannot start, the geocoder is destroyed here, since no result will arrive
		// to destroy it.
		if (!mSearch.reverseGeoCode(new ReverseGeoCodeOption()
				.location(ptCenter))) {
			mSearch.destroy();
		}

	}
	
	
	/**
	 * Holds the converted point used as the cache key, the target view and the geocoder to destroy
	 * once a result arrives.
	 */
	class MyOnGetGeoCoderResultListener implements
		OnGetGeoCoderResultListener {
		double lat ;
		double lng ;
		TextView textView;
		GeoCoder geoCoder;

		public MyOnGetGeoCoderResultListener(double aLat,double aLng,TextView aTextView) {
			lat = aLat;
			lng = aLng;
			textView = aTextView;
		}
		
		@Override
		public void onGetGeoCodeResult(GeoCodeResult arg0) {

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			try {
				map.put(lat+","+lng, result.getAddress());
				textView.setText(result.getAddress());
			} finally {
				// Runs even if setting the text throws, so the geocoder and the view reference are
				// always released.
				if (geoCoder != null) {
					geoCoder.destroy();
					geoCoder = null;
				}
				textView = null;
			}
		}

	}
	
	public static LatLng ConverterLatLng(LatLng sourceLatLng){
		
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		return desLatLng;
		
	}
}
