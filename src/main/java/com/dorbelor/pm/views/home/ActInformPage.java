/*
 * A page that wraps an activity list and opens a detail screen when a list item is tapped. The
 * list view is looked up after inflation. refreshData and filterData are passed through to that
 * list.
 */
package com.dorbelor.pm.views.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.views.component.TitleComponent;

public class ActInformPage extends FrameLayout implements OnRefreshListener {
	
	private ActListPage mListPage;

	public ActInformPage(Context context) {
		super(context);
	}
	
	public ActInformPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The list child exists only after inflation, so it is looked up here, which is also where the
	 * click handler is attached. A tapped item launches ActDetailActivity with only its "actid" as
	 * an extra.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		mListPage = (ActListPage) findViewById(R.id.list);
		
		mListPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActInfo actInfo = (ActInfo)parent.getAdapter().getItem(position);
				if (null != actInfo) {
					Intent actDetailIntent = new Intent (getContext(), ActDetailActivity.class);
					actDetailIntent.putExtra("actid", actInfo.actid);
					getContext().startActivity(actDetailIntent);
				}
			}
		});
	}

	/**
	 * Reloads the list by calling its initData.
	 */
	@Override
	public void refreshData() {
		mListPage.initData();
	}
	
	/**
	 * Does nothing, so this page shows no title.
	 */
	@Override
	public void setTitle(TitleComponent title) {
	}
	
	/**
	 * The filter string is handed unchanged to the list page.
	 */
	public void filterData(String filterStr) {
		mListPage.filterData(filterStr);
	}
}
