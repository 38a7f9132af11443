/*
 * Lets a page receive a title component and be told to reload its data.
 */
package com.dorbelor.pm.views.home;

import com.dorbelor.pm.views.component.TitleComponent;

public interface OnRefreshListener {
	public void setTitle(TitleComponent titleView);
	public void refreshData();
}
