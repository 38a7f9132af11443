/*
 * Shows the services tab as four entries, each opening its own activity. The fragment listens for
 * clicks on all four itself. onClick maps the clicked view's id to an activity class, starts it
 * and then calls pushInActivity on the application.
 */
package com.dorbelor.pm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ExcellentDisplayActivity;
import com.dorbelor.pm.activity.MyTeamActivity;
import com.dorbelor.pm.activity.SupplyDemandInfoActivity;
import com.dorbelor.pm.activity.UnionBusinessActivity;

/**
 * Services tab of MainActivity: the entries to the union businesses, the excellent display, the
 * supply and demand information and my team.
 */
public class ServicesFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_services_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Hidden rather than gone, so the title bar keeps its layout while the tab offers no back
		// action.
		view.findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.topbar_title)).setText(R.string.tab_services);
		view.findViewById(R.id.services_union_business).setOnClickListener(this);
		view.findViewById(R.id.services_excellent_display).setOnClickListener(this);
		view.findViewById(R.id.services_supply_demand).setOnClickListener(this);
		view.findViewById(R.id.services_my_team).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Set only by the four known ids; any other id returns early and starts nothing.
		Class<?> target;
		switch (v.getId()) {
		case R.id.services_union_business:
			target = UnionBusinessActivity.class;
			break;
		case R.id.services_excellent_display:
			target = ExcellentDisplayActivity.class;
			break;
		case R.id.services_supply_demand:
			target = SupplyDemandInfoActivity.class;
			break;
		case R.id.services_my_team:
			target = MyTeamActivity.class;
			break;
		default:
			return;
		}
		startActivity(new Intent(getActivity(), target));
		BaseApplication.getInstance().pushInActivity(getActivity());
	}
}
