/*
 * Lists data categories, each row showing its HTML-formatted name and an icon read from the app's
 * assets through the image loader. The icon path is image/<category code>.png. getUri walks up the
 * dot-separated code until it finds an asset that exists, so a subcategory without its own picture
 * reuses a parent's.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.Classification;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.io.IOException;
import java.util.List;

public class DataCollectionAdapter extends BaseAdapter {

	private List<Classification> classificationList;
	private LayoutInflater inflater;

	public DataCollectionAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public DataCollectionAdapter(Context context,
			List<Classification> classificationList) {
		this(context);
		updateClassificationList(classificationList);
	}

	public void updateClassificationList(
			List<Classification> classificationList) {
		this.classificationList = classificationList;
	}

	public List<Classification> getClassificationList() {
		return classificationList;
	}

	@Override
	public int getCount() {
		if (classificationList != null) {
			return classificationList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (classificationList != null) {
			return classificationList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Classification classification = classificationList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_datacollection_item, null);
			holder = new ViewHolder();
			holder.categoryImageview = (ImageView) convertView
					.findViewById(R.id.datacollection_item_categoryImageview);
			holder.categoryName = (TextView) convertView
					.findViewById(R.id.datacollection_item_categoryName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Category names may contain markup, which Html.fromHtml renders as styled text.
		holder.categoryName
				.setText(Html.fromHtml(classification.getCategoryName()));

		// The category code goes straight into the path; its dots are what getUri trims.
		String imageUrl = "assets://image/" + classification.getCurrentCategoryCode() + ".png";
		// Resolved on every bind, so at least one asset is opened each time a row is shown.
		imageUrl = getUri(imageUrl);
		
		LogUtils.d(imageUrl);
		ImageLoader.getInstance().displayImage(
				imageUrl, holder.categoryImageview,
				BaseApplication.getInstance().getDisplayImageOptions());

		return convertView;
	}
	
	/**
	 * 图片不存在时去掉编码最后一段，改用上级分类的图片
	 */
	private String getUri(String imageUrl) {
		try {
			BaseApplication.getInstance().getAssets().open(imageUrl.substring("assets://".length(), imageUrl.length())).close();
		} catch (IOException e) {
			e.printStackTrace();
			String new_uri = imageUrl.substring(0, imageUrl.indexOf(".png"));
			int lastDot = new_uri.lastIndexOf(".");
			if (lastDot < 0) {
				// A code with no dot left cannot be shortened, so the path that failed is returned
				// as is.
				return imageUrl;
			}
			String now_uri = new_uri.substring(0, lastDot)+".png";
			imageUrl = getUri(now_uri);
		}
		return imageUrl;
	}

	private class ViewHolder {
		private ImageView categoryImageview;
		private TextView categoryName;
	}

}
