/*
 * Shows a swipeable pager of images whose URLs come from the "friendinfo_listImage" extra; that
 * list is copied into urls once in onCreate, and the adapter reads only the copy. Each page is a
 * plain ImageView made on demand and filled by the shared image loader with the application's
 * display options. The pager removes the page again when it lets it go.
 */
package com.message.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbelor.pm.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnodor.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the extra "friendinfo_listImage" (their URLs, put as a raw list), one a page,
 * swiped through; a tap closes the screen. The my-center tab shows the user's head picture here.
 */
public class ImagePagerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager_layout);
		final List<String> urls = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		// With no extras, or a value under that key that is not a List, urls stays empty and the
		// pager has zero pages.
		Object list = extras == null ? null : extras.get("friendinfo_listImage");
		if (list instanceof List) {
			for (Object url : (List<?>) list) {
				// String.valueOf turns each element into text, so a null entry becomes the text
				// "null" and still gets a page.
				urls.add(String.valueOf(url));
			}
		}
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so comparing
				// identity is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				ImageLoader.getInstance().displayImage(urls.get(position), image,
						BaseApplication.getInstance().getDisplayImageOptions());
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view the page was keyed by undoes the addView in instantiateItem.
				container.removeView((View) object);
			}
		});
	}
}
