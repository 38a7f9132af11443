/*
 * Shows a map with the captain's position inside a 200 m circle plus the user's own position, and
 * signs the user out of an activity by location once they are within that radius. The user's
 * position comes from a Baidu location client with a 5-second scan span; each accepted fix is
 * saved to shared preferences, redrawn, and rechecked against the radius, and the checkout request
 * is sent only once. The captain's position is polled from the server through mHandler: message 1
 * requests it, message 2 redraws the overlays and schedules message 1 again 30 seconds later, and
 * message 0 records a successful checkout. A walking route from the user to the captain can be
 * requested on demand, and its steps can be browsed with the pre/next buttons.
 */
package com.dorbelor.pm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.utils.MapUtil;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.CommentSendActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutActivity extends Activity implements BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener, View.OnClickListener {
	LinearLayout outsideLinearLayout,checkOutLinearLayout,commentLinearLayout;
	TextView evaluateText,topbar_title;
	Button leftButton,rightButton,refresh;
	int mActId;
	String qrcode;
	
	BaiduMap mBaiduMap;
	MapView mMapView;
	Marker captainMarker;
	InfoWindow myInfoWindow,captainInfoWindow;
	RoutePlanSearch mSearch = null;
	Button mBtnPre = null;//上一个节点
	Button mBtnNext = null;//下一个节点
	int nodeIndex = -1;//节点索引,供浏览节点时使用
	WalkingRouteLine route = null;
	OverlayManager routeOverlay = null;
	boolean useDefaultIcon = false;
	private TextView popupText = null;//泡泡view

	/**
	 * Radius in meters, used both for the distance test in InitCheckOutLinearLayout and, truncated
	 * to 200, for the circle drawn in SetBgCircle.
	 */
	final double checkOutDistance = 200;
	double captainlat,captainlng,mylat,mylng;
	/**
	 * Only handler message 0 sets isCheckOut. isSendCheckOutRequest stops repeated checkout
	 * requests on later fixes, and only an exception clears it again.
	 */
	boolean isCheckOut = false,isSendCheckOutRequest=false;
	boolean isComment = false;
	/**
	 * Becomes true after the first successful walking route. From then on, each captain refresh
	 * (message 2) searches the route again, because addCustomElementsDemo clears every overlay,
	 * the route included.
	 */
	boolean isGetRoute = false;
	int myScore = 0;
	private final int timeSpan_getCaptainLatLng = 30;
	/**
	 * Set first in onDestroy so that handler messages posted later by network callbacks are
	 * ignored.
	 */
	private boolean mDestroyed = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_out);

		leftButton= (Button) findViewById(R.id.leftButton);
		rightButton= (Button) findViewById(R.id.rightButton);
		topbar_title= (TextView) findViewById(R.id.topbar_title);

		outsideLinearLayout = (LinearLayout) findViewById(R.id.outsideLinearLayout);
		checkOutLinearLayout = (LinearLayout) findViewById(R.id.checkOutLinearLayout);
		commentLinearLayout = (LinearLayout) findViewById(R.id.commentLinearLayout);
		evaluateText = (TextView) findViewById(R.id.evaluateText);
		
		refresh = (Button) findViewById(R.id.refresh);
		
		topbar_title.setText("位置签退");
		
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(null);
		rightButton.setText("签退码");
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		evaluateText.setOnClickListener(this);
		
		refresh.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// captainlat/captainlng are still 0 at this point, so this centres on the converted (0,0).
		// The extras block below centres the map again once the real values are read.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(getCaptainLatLng()));
		float zoomLevel = 17;
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
		mBaiduMap.animateMapStatus(u);

		// Shows the info window that belongs to the tapped marker. onGetWalkingRouteResult
		// replaces this listener with the route overlay, so after a route is drawn these windows
		// no longer open on a marker tap.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() 
		{
			@Override
			public boolean onMarkerClick(Marker arg0) {
				if(arg0==captainMarker)
				{
					if(captainInfoWindow!=null)
						mBaiduMap.showInfoWindow(captainInfoWindow);
				}
				else if(arg0==myMarker)
				{
					if(myInfoWindow!=null)
						mBaiduMap.showInfoWindow(myInfoWindow);
				}
				return false;
			}
		});

		mBtnPre = (Button) findViewById(R.id.pre);
		mBtnNext = (Button) findViewById(R.id.next);
		mBtnPre.setVisibility(View.INVISIBLE);
		mBtnNext.setVisibility(View.INVISIBLE);

		mBaiduMap.setOnMapClickListener(this);
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mActId = bundle.getInt("actId", 0);
			qrcode = bundle.getString("qrcode");
			captainlat = bundle.getDouble("lat", 0);
			captainlng = bundle.getDouble("lng", 0);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(getCaptainLatLng()));
		}
		
		// Last fix saved by MyLocationListenner. A missing key yields "0", and an unparsable value
		// falls back to 0 as well, so the user starts at (0,0) until a fix arrives.
		String latString2 = BaseApplication.getInstance().getSharedPreferences().getString("location_lat", "0");
		String lngString2 = BaseApplication.getInstance().getSharedPreferences().getString("location_lng", "0");
		try {
			mylat = Double.parseDouble(latString2);
			mylng = Double.parseDouble(lngString2);
		} catch (Exception e) {
			mylat = 0;
			mylng = 0;
		}

		// Overlays are drawn before the distance check. If the saved position is already within
		// 200 m, the checkout request goes out right away.
		addCustomElementsDemo();
		InitCheckOutLinearLayout();
		
		SrartLocation();
		// Starts the captain polling. If a request fails or returns another response type, message
		// 2 is never posted, so polling stops until refresh is pressed.
		mHandler.sendEmptyMessageDelayed(1, 30*1000);
	}

	/**
	 * Shows one of three panels: comment after checkout, checkout when within range, otherwise
	 * "outside". Example: a distance of 150 m ≤ 200 shows the checkout panel and sends the
	 * request, while 250 m shows the outside panel. The coordinate string is longitude#latitude
	 * and uses the raw, unconverted values, e.g. mylng 116.4 and mylat 39.9 give "116.4#39.9".
	 */
	private void InitCheckOutLinearLayout()
	{
		if(isCheckOut)
		{
			outsideLinearLayout.setVisibility(View.GONE);
			checkOutLinearLayout.setVisibility(View.GONE);
			commentLinearLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// Both points go through MapUtil.ConverterLatLng, so the distance is measured on the
			// same coordinates the map draws.
			if(DistanceUtil.getDistance(getMyLatLng(), getCaptainLatLng())<=checkOutDistance)
			{
				outsideLinearLayout.setVisibility(View.GONE);
				checkOutLinearLayout.setVisibility(View.VISIBLE);
				commentLinearLayout.setVisibility(View.GONE);
				String coordinates = new StringBuilder()
						.append(mylng).append("#")
						.append(mylat).toString();
				reqLocationCheckout(coordinates);
			}
			else
			{
				outsideLinearLayout.setVisibility(View.VISIBLE);
				checkOutLinearLayout.setVisibility(View.GONE);
				commentLinearLayout.setVisibility(View.GONE);
			}
		}
	}
        @Override
        //按返回键时调用
        public void onBackPressed() {
        	// super finishes the activity; the simulated click then also opens ActDetailActivity
        	// with the current checkout and comment state.
        	super.onBackPressed();
        	leftButton.performClick();
        }
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// When a bundle is present, any missing key resets isComment to false and myScore to 0.
		// These values are read later by evaluateText and leftButton.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			isComment = bundle.getBoolean("isComment",false);
			myScore = bundle.getInt("myScore",0);
		}
	}

	@Override
	public void onClick(View v) 
	{
		if(v==leftButton)
		{
			Intent intent = new Intent(this,ActDetailActivity.class);
			intent.putExtra("isCheckOut", isCheckOut);
			intent.putExtra("isComment", isComment);
			intent.putExtra("myScore", myScore);
			startActivity(intent);
			finish();
		}
		else if(v==rightButton)
		{
			Intent intent = new Intent(this,QRCodeActivity.class);
			intent.putExtra("qrcode", qrcode);
			startActivity(intent);
		}
		else if(v==evaluateText)
		{
			if(isComment)
			{
				Toast.makeText(this, "已经评论过了!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent intent = new Intent(this,CommentSendActivity.class);
				intent.putExtra("actid", mActId);
				intent.putExtra("sourceActivity", "SignOutActivity");
				startActivity(intent);
			}
		}
		else if(v==refresh)
		{
			// Removing the pending message first keeps only one poll queued while running a fresh
			// one right away.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created on the activity's thread, so the overlay and panel updates in these cases run on the
	 * UI thread even though network callbacks post them.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if (mDestroyed)
			{
				return;
			}
			switch (msg.what) 
			{
			case 0:
				isCheckOut = true;
				outsideLinearLayout.setVisibility(View.GONE);
				checkOutLinearLayout.setVisibility(View.GONE);
				commentLinearLayout.setVisibility(View.VISIBLE);
				Toast.makeText(SignOutActivity.this, "位置签退成功!", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				getCaptainLocation(mActId);
				break;
			case 2:
				// The captain may have moved, so everything is redrawn from scratch. If a route
				// was shown before, it has to be searched again because clear() removed it.
				addCustomElementsDemo();
				if(isGetRoute)
				{
					getRoute();
				}
				// The remove-then-send pair keeps at most one delayed poll pending, even when
				// refresh has already queued one.
				mHandler.removeMessages(1);
				mHandler.sendEmptyMessageDelayed(1, 30*1000);
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Clears the whole map first, because SetBgCircle and SetCaptainMarker add new overlays
	 * without removing the old ones. The captain window is shown last.
	 */
	public void addCustomElementsDemo() {
		clearClick();
		SetBgCircle();
		SetCaptainMarker();
		SetMyMarker();
		SetMyInfoWindow();
		SetCaptainInfoWindow();
	}

	private void SetBgCircle()
	{
		// ARGB colors: a translucent black fill and a semi-transparent border.
		int bgcolor = 0x32000000;
		int borderColor = 0xAABCEAE1;
		int borderWidth = 5;
		int radius = (int) checkOutDistance;
		OverlayOptions ooCircle = new CircleOptions().fillColor(bgcolor)
				.center(getCaptainLatLng()).stroke(new Stroke(borderWidth, borderColor))
				.radius(radius);
		mBaiduMap.addOverlay(ooCircle);
	}
	
	private void SetCaptainMarker()
	{
		BitmapDescriptor captainBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
		OverlayOptions captainOption = new MarkerOptions().position(getCaptainLatLng()).icon(captainBitmap);
		// Kept only for the identity check in the marker click listener; the clear() before this
		// call removes the old marker.
		captainMarker = (Marker) mBaiduMap.addOverlay(captainOption);
	}

	Marker myMarker;
	/**
	 * Removes the previous marker itself because location updates call this without clearing the
	 * map first.
	 */
	private void SetMyMarker()
	{
		if(myMarker!=null)
		{
			myMarker.remove();
			myMarker = null;
		}
		BitmapDescriptor myBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
		OverlayOptions myOption = new MarkerOptions().position(getMyLatLng()).icon(myBitmap);
		myMarker = (Marker) mBaiduMap.addOverlay(myOption);
	}
	
	private void SetCaptainInfoWindow()
	{
		View view = getLayoutInflater().inflate(R.layout.captain_info_window, null);
		LinearLayout navigationLinearLayout = (LinearLayout) view.findViewById(R.id.navigationLinearLayout);
		TextView address_title = (TextView) view.findViewById(R.id.address_title);
		TextView address = (TextView) view.findViewById(R.id.address);
		address_title.setText("队长位置");
		// 对地图的覆盖物Marker添加InfoWindow
		MapUtil mapUtil = new MapUtil();
		// Fills the address TextView from the captain's raw, unconverted coordinates.
		mapUtil.GetAddress(captainlat, captainlng, address);
		
		// 添加一个导航监听器,用于导航到选择的Marker点
		navigationLinearLayout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				getRoute();
			}
		});

		LatLng pt = getCaptainLatLng();
		// Stored so that a tap on the captain marker can show it again.
		captainInfoWindow = new InfoWindow(view, pt, -50);
		mBaiduMap.showInfoWindow(captainInfoWindow);
	}
	
	/**
	 * Drops the previous route. The result arrives in onGetWalkingRouteResult, which draws it and
	 * resets nodeIndex.
	 */
	public void getRoute()
	{
		route = null;
		PlanNode stNode = PlanNode.withLocation(getMyLatLng());
		PlanNode enNode = PlanNode.withLocation(getCaptainLatLng());
		mSearch.walkingSearch((new WalkingRoutePlanOption()).from(stNode).to(enNode));
	}
	
	private void SetMyInfoWindow()
	{
		View view = getLayoutInflater().inflate(R.layout.my_info_window, null);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.navigationLinearLayout);
		TextView address_title = (TextView) view.findViewById(R.id.address_title);
		address_title.setText("我的位置");
		// 对地图的覆盖物Marker添加InfoWindow
		
		LatLng pt = getMyLatLng();
		myInfoWindow = new InfoWindow(view, pt, -50);
		mBaiduMap.showInfoWindow(myInfoWindow);
	}

	/**
	 * Steps through route nodes. Example with 3 steps and nodeIndex -1: next moves to 0, then 1,
	 * then 2, and a further next returns. pre at 0, or at -1, returns without moving.
	 */
	public void nodeClick(View v) 
	{
		if (route == null || route.getAllStep() == null) 
		{
			return;
		}
		if (nodeIndex == -1 && v.getId() == R.id.pre) 
		{
			return;
		}
		if (v.getId() == R.id.next) 
		{
			if (nodeIndex < route.getAllStep().size() - 1) 
			{
				nodeIndex++;
			} 
			else 
			{
				return;
			}
		} 
		else if (v.getId() == R.id.pre) 
		{
			if (nodeIndex > 0)
			{
				nodeIndex--;
			}
			else 
			{
				return;
			}
		}
		LatLng nodeLocation = null;
		String nodeTitle = null;
		Object step = route.getAllStep().get(nodeIndex);
		if (step instanceof DrivingRouteLine.DrivingStep) 
		{
			nodeLocation = ((DrivingRouteLine.DrivingStep) step).getEntrace().getLocation();
			nodeTitle = ((DrivingRouteLine.DrivingStep) step).getInstructions();
		} 
		else if (step instanceof WalkingRouteLine.WalkingStep)
		{
			nodeLocation = ((WalkingRouteLine.WalkingStep) step).getEntrace().getLocation();
			nodeTitle = ((WalkingRouteLine.WalkingStep) step).getInstructions();
		} 
		else if (step instanceof TransitRouteLine.TransitStep) 
		{
			nodeLocation = ((TransitRouteLine.TransitStep) step).getEntrace().getLocation();
			nodeTitle = ((TransitRouteLine.TransitStep) step).getInstructions();
		}

		// Stops when the step type matched none of the three branches or it has no instruction
		// text.
		if (nodeLocation == null || nodeTitle == null) 
		{
			return;
		}
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(nodeLocation));
		// A new TextView is built on every step change and shown as the single popup at that node.
		popupText = new TextView(this);
		popupText.setBackgroundResource(R.drawable.popup);
		popupText.setTextColor(0xFF000000);
		popupText.setText(nodeTitle);
		mBaiduMap.showInfoWindow(new InfoWindow(popupText, nodeLocation, 0));
	}

	@Override
	public void onMapClick(LatLng point) {
		// A tap on empty map space hides whichever info window is open.
		mBaiduMap.hideInfoWindow();
	}
	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		// Any error or null result shows a toast. An ambiguous address then returns, other errors
		// draw nothing, and only NO_ERROR draws the first route line.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) 
		{
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		}
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) 
		{
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) 
		{
			nodeIndex = -1;
			mBtnPre.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.VISIBLE);
			route = result.getRouteLines().get(0);
			// Clearing start and terminal, together with MyWalkingRouteOverlay returning null
			// icons, leaves only the path; the captain and user markers stay as they are.
			route.setStarting(null);
			route.setTerminal(null);
			WalkingRouteOverlay overlay = new MyWalkingRouteOverlay(mBaiduMap);
			mBaiduMap.setOnMarkerClickListener(overlay);
			routeOverlay = overlay;
			overlay.setData(route);
			overlay.addToMap();
			overlay.zoomToSpan();

			isGetRoute = true;
		}
	}
	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {
	}
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
	}

	public void resetClick() {
		addCustomElementsDemo();
	}

	public void clearClick() {
		// The local variable shadows the field but refers to the same map.
		BaiduMap mBaiduMap = mMapView.getMap();
		mBaiduMap.clear();
	}

	@Override
	protected void onPause() {
		// MapView must receive the activity's pause and resume events so it can follow the
		// lifecycle.
		mMapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// The flag is set before cleanup, so messages 0 and 2 that are still queued are ignored.
		// Only message 1 is removed explicitly.
		mDestroyed = true;
		mMapView.onDestroy();
		StopLocation();
		mSearch.destroy();
		mHandler.removeMessages(1);
		super.onDestroy();
	}
	
	private class MyWalkingRouteOverlay extends WalkingRouteOverlay {
		public MyWalkingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}
		@Override
		public BitmapDescriptor getStartMarker() {
			return null;
		}
		@Override
		public BitmapDescriptor getTerminalMarker() {
			return null;
		}
	}

	LocationClient mLocationClient = null;
	private LocationClientOption option;
	MyLocationListenner myLocationListenner = new MyLocationListenner();
	/**
	 * Uses network positioning with GPS turned off and requests gcj02 coordinates. Every received
	 * position then passes through MapUtil.ConverterLatLng before it is drawn or measured.
	 */
	public void SrartLocation()
	{
		mLocationClient = new LocationClient(this); // 声明LocationClient类
		mLocationClient.setAK("YOUR_BAIDU_AK");
		mLocationClient.registerLocationListener(myLocationListenner); // 注册监听函数

		option = new LocationClientOption();
		option.setOpenGps(false);
		option.setAddrType("all");
		option.setCoorType("gcj02");
		option.setScanSpan(5*1000);
		option.disableCache(true);
		option.setPoiNumber(5);
		option.setPoiDistance(1000); // poi查询距离
		option.setPoiExtraInfo(true);

		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
	/**
	 * Relies on SrartLocation having set mLocationClient; onCreate calls it in every case.
	 */
	private void StopLocation()
	{
		mLocationClient.unRegisterLocationListener(myLocationListenner);
		mLocationClient.stop();
	}
	public class MyLocationListenner implements BDLocationListener 
	{
		/**
		 * Accepts only GPS or network fixes and drops any other location type. Each accepted fix
		 * is saved to preferences with one commit per key and redraws the user's marker and both
		 * info windows without clearing the map. It also reruns the distance check, which may send
		 * the one-time checkout request.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			if (location != null) 
			{
				LogUtils.e("SignOutActivity-ption.getScanSpan()="+option.getScanSpan());
				// 判断定位的类型是否值为61、161
				if (!(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation)) 
				{
					return;
				} 
				else 
				{
					LogUtils.e("location.getLocType()="+location.getLocType()+","+location.getLatitude()+","+location.getLongitude());

					BaseApplication.getInstance().getSharedPreferences().edit()
					.putString("location_lat", new StringBuilder().append(location.getLatitude()).toString()).commit();
					BaseApplication.getInstance().getSharedPreferences().edit()
					.putString("location_lng", new StringBuilder().append(location.getLongitude()).toString()).commit();
					BaseApplication.getInstance().getSharedPreferences().edit()
					.putString("location_province", location.getProvince()).commit();
					BaseApplication.getInstance().getSharedPreferences().edit()
					.putString("location_city", location.getCity()).commit();

					mylat = location.getLatitude();
					mylng = location.getLongitude();
					
					SetMyMarker();
					SetMyInfoWindow();
					SetCaptainInfoWindow();	
					InitCheckOutLinearLayout();
				}
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) 
		{
		}
	}

	/**
	 * The flag is set after dispatch, and a success response (type 2) posts message 0. Only
	 * onException clears the flag, so a reply of another type still blocks further attempts.
	 */
	private void reqLocationCheckout(String coordinates){
		if (isSendCheckOutRequest) {
			return ;
		}
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {
			@Override public void onStart(THttpRequest arg0){}
			@Override public void onFinish(THttpRequest arg0, IResponse arg1){
				if(arg1!=null&&arg1.getResponseType()==2)
				{
					mHandler.sendEmptyMessage(0);
				}
			}
			@Override public void onException(THttpRequest arg0, int arg1){
				isSendCheckOutRequest = false;
			}
		});
		
		httpAdapter.reqLocationCheckout(GlobalValue.sRegistVtinfo.vnum, mActId, coordinates, false);
		
		isSendCheckOutRequest = true;
	}
	
	private void getCaptainLocation(final int actid)
	{
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {
			@Override public void onStart(THttpRequest arg0){}
			@Override public void onFinish(THttpRequest arg0, IResponse arg1){
				if(arg1!=null&&arg1.getResponseType()==2)
				{
					// Assumes the response body is a JSONObject. If parsing fails partway,
					// latitude may already be updated while longitude is not, and message 2 is
					// sent anyway.
					JSONObject json = (JSONObject) arg1.getResponse();
					try {
						captainlat = json.getDouble("latitude");
						captainlng = json.getDouble("longitude");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(2);
				}
			}	
			@Override public void onException(THttpRequest arg0, int arg1){}
		});
		httpAdapter.reqCaptain_Coordinates(mActId);
	}	
	
	/**
	 * Every map position and distance for the captain goes through this conversion; the raw fields
	 * are used only for the address lookup.
	 */
	public LatLng getCaptainLatLng()
	{
		LatLng captainLatLng = new LatLng(captainlat, captainlng);
		return MapUtil.ConverterLatLng(captainLatLng);
	}

	public LatLng getMyLatLng()
	{
		LatLng myLatLng = new LatLng(mylat, mylng);
		return MapUtil.ConverterLatLng(myLatLng);
	}
}
