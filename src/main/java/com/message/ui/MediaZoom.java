/*
 * Full-screen viewer for one chat message's media, chosen by the "msg_type" extra of the launching
 * intent: 2 shows an image, 5 shows a location on a Baidu map, 4 plays a video. onCreate finds the
 * views, hides the unused ones and calls LoadImage, LoadMap or LoadVideo. The image bitmaps are
 * kept in fields so that onDestroy can recycle them after it destroys the map view.
 */
package com.message.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.ImageBase64Util;
import com.message.ui.utils.MapUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorbelor.pm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MediaZoom extends BaseActivity {

	private ImageView imageView1 = null ;
	private ImageView imageView2 = null ;
	private VideoView videoView1 = null ;
	MapView mMapView;
	BaiduMap mBaiduMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediazoom);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		
		videoView1 = (VideoView) findViewById(R.id.videoView1);
		Intent intent=getIntent();
		// With no extras nothing is loaded, and every view keeps the visibility set in the layout.
		if(intent.getExtras()!=null){
			Bundle bundle=intent.getExtras();
			if(bundle!=null) {
				// getInt returns 0 for a missing key, so an absent type matches no branch.
				int msg_type = bundle.getInt("msg_type");
				if(msg_type == 2)
				{
					String path = bundle.getString("path");
					String thumbData = bundle.getString("thumbData");
					int send_type = bundle.getInt("send_type");
					
					// imageView2's visibility is set inside LoadImage.
					mMapView.setVisibility(View.GONE);
					imageView1.setVisibility(View.VISIBLE);
					videoView1.setVisibility(View.GONE);
					
					LoadImage(path,thumbData,send_type);
					
				}
				else if(msg_type == 5)
				{
					double lat = bundle.getDouble("lat");
					double lng = bundle.getDouble("lng");
					
					mMapView.setVisibility(View.VISIBLE);
					imageView1.setVisibility(View.GONE);
					videoView1.setVisibility(View.GONE);
					
					LoadMap(lat,lng);
					
				}
				else if(msg_type == 4)
				{
					String path = bundle.getString("path");
					
					mMapView.setVisibility(View.GONE);
					imageView1.setVisibility(View.GONE);
					videoView1.setVisibility(View.VISIBLE);
					
					LoadVideo(path);
				}
				
			}
		}
	}
	
	public void LoadMap(double lat,double lng)
	{
		LatLng p_loc = new LatLng(lat, lng);
		
		// The raw coordinates are converted by MapUtil first, and both the marker and the map
		// centre use the converted point.
		LatLng p_loc_baidu = MapUtil.ConverterLatLng(p_loc);

		BitmapDescriptor bitmapa = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

		OverlayOptions optiona = new MarkerOptions().position(p_loc_baidu).icon(bitmapa);
		mBaiduMap.addOverlay(optiona);

		// The zoom to level 16 is animated, while setMapStatus moves the centre at once.
		MapStatusUpdate ms = MapStatusUpdateFactory.zoomTo(16.0f);
		mBaiduMap.animateMapStatus(ms);

		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(p_loc_baidu));
				
	}
    
	Bitmap bitmap;
	Bitmap thumbnailBitmap;
	FileInputStream fis;
	
    /**
     * Shows the Base64 thumbnail in imageView1 first. For send_type 1 it downloads the path with
     * ImageLoader and swaps to imageView2 when loading completes. Otherwise it decodes the local
     * file into imageView1 in place of the thumbnail.
     */
    public void LoadImage(String path,String thumbData,int send_type)
    {
    	ImageBase64Util imageBase64Util = new ImageBase64Util();
    	thumbnailBitmap = imageBase64Util.stringtoBitmap(thumbData);
    	imageView1.setImageBitmap(thumbnailBitmap);
    	imageView1.setVisibility(View.VISIBLE);
    	imageView2.setVisibility(View.GONE);
    	
    	if(send_type==1)//网络图像
    	{
    		Log.i("MediaZoom","path="+path);
    		Log.i("MediaZoom","thumbData="+thumbData);

			if(path != null && !path.equals("")  && !path.startsWith("http://") && !path.startsWith("https://")) {
				path  = "http://"+path; //补全http前缀
			}
	    	// Loading is asynchronous; on failure or cancellation the thumbnail stays in
	    	// imageView1.
	    	ImageLoader.getInstance().loadImage(path,new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// This bitmap is not stored in a field, so onDestroy does not recycle it.
					BitmapDrawable bmpDraw = new BitmapDrawable(loadedImage);
					imageView2.setImageDrawable(bmpDraw);
					imageView1.setVisibility(View.GONE);
			    	imageView2.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view){
				}
			});
    	}
    	else//本地图像
    	{
    		try
			{
				File imageFile = new File(path);
				long length = imageFile.length();
				// Files of 4 MiB (4194304 bytes) or larger are skipped, so only the thumbnail
				// stays on screen.
				if(length<(4*1024*1024))
				{
					// 每约0.8MB采样率加一
					int wr = (int) (length/838860);
					wr++;
					InputStream in = new FileInputStream(path);  
					BitmapFactory.Options opt = new BitmapFactory.Options();  
					opt.inJustDecodeBounds = false;  
					opt.inSampleSize = wr;  
					bitmap = BitmapFactory.decodeStream(in, null, opt);
					imageView1.setImageBitmap(bitmap);
					in.close();
				}
			}
			catch (Exception e)
			{
				// Any failure, such as a missing file or a null path, is printed and leaves the
				// thumbnail in place.
				e.printStackTrace();				
			}
    	}
    }

	public void LoadVideo(String path)//path也可为uri
    {
    	Uri uri = Uri.parse(path);
    	// Attaches playback controls and sets the source; start is not called here, so playback
    	// begins from the controller.
    	videoView1.setMediaController(new MediaController(this));
    	videoView1.setVideoPath(path);
	    videoView1.requestFocus();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The MapView needs the activity's onDestroy passed on to it so it can release its map
		// resources.
		mMapView.onDestroy();
		try
    	{
    		// Each bitmap is recycled only if it is present and not already recycled, and the
    		// field is then cleared so the bitmap is not drawn again.
    		if(bitmap != null && !bitmap.isRecycled())
    		{
    			bitmap.recycle();
    			bitmap = null;
    		}
    		if(thumbnailBitmap != null && !thumbnailBitmap.isRecycled())
    		{
    			thumbnailBitmap.recycle();
    			thumbnailBitmap = null;
    		}
			System.gc();
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
