/*
 * Shows the signed-in user's department tree in a list, first from the local database and then
 * refreshed from the server. On create, the department stored in shared preferences under the key
 * "<userId>_dep" is compared with the current user's department. If they differ, every cached
 * OrganizationStruct row is wiped, the stored status for "getPowerStruct" is reset and the new
 * department is stored. The cached rows with isBelong = 0 are then shown at once, and
 * requestOrganizationData fetches fresh data. The callback applies deletions, saves or updates
 * each returned department matched by its dep value, and rebuilds the adapter from the database.
 * mOrganizations holds the list currently shown, and whether it is empty decides if the loading
 * dialog and the failure toast appear.
 */
package com.dorbelor.pm.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.adapter.SimpleTreeAdapter;
import com.message.ui.models.JsonOrganizationStruct;
import com.message.ui.models.JsonOrganizationStructList;
import com.message.ui.models.OrganizationStruct;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.message.ui.view.tree.TreeListViewAdapter;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.List;

public class MyTeamActivity extends BaseActivity{

	private ListView mListView;
	private View mEmptyView;
	private TreeListViewAdapter mAdapter;
	
	private List<OrganizationStruct> mDatas = new ArrayList<OrganizationStruct>();
	/**
	 * Last list handed to setAdapter; null or empty means nothing is on screen yet, which is what
	 * the loading dialog and the failure toast test for.
	 */
	private List<OrganizationStruct> mOrganizations;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myteam_layout);
        findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTeamActivity.this.finish();
                BaseApplication.getInstance().pushOutActivity(MyTeamActivity.this);
            }
        });;
        ((TextView)findViewById(R.id.topbar_title)).setText(R.string.my_team);
        SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences();
        // Defaults to -1 when no department has been recorded, so a first launch differs from any
        // real department other than -1.
        long depart = sp.getLong(BaseApplication.getUserId_2() + "_dep", -1);
        UserInfo userinfo = BaseApplication.getInstance().getUserInfo();
        if (userinfo != null) {
            long newdep = userinfo.getDep();
            // A changed department means the cached tree belongs to the old one, so the table is
            // emptied and the request status is reset before fresh data arrives.
            if (depart != newdep) {
                try {
                    BaseApplication.getDataBaseUtils().deleteAll(OrganizationStruct.class);
                    RequestHelper.getInstance().updateStatus("getPowerStruct", "0", "", 0L);
                    // Reached only if deleteAll did not throw; after a DbException the old value
                    // stays, so the next launch sees the mismatch and tries again.
                    sp.edit().putLong(BaseApplication.getUserId_2() + "_dep", newdep).commit();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        mListView = (ListView) findViewById(R.id.activity_myteam_tree);
        mEmptyView = findViewById(R.id.empty_view);
        // The empty view appears while the adapter has no rows, and tapping it sends the request
        // again.
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOrganizationData();
            }
        });
        try {
            // Only rows with isBelong = 0 are listed, and the cached copy is shown before any
            // network reply so the screen is not blank while loading.
            List<OrganizationStruct> list = BaseApplication.getDataBaseUtils().findAll(Selector.from(OrganizationStruct.class).where("isBelong", "=", 0));
            if (list != null) {
                setAdapter(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent every time, even when cached rows are already shown, so the tree is always
        // refreshed.
        requestOrganizationData();
    }

    private void setAdapter(List<OrganizationStruct> data){
       try {
           // Assigned before the adapter is built, so mOrganizations reflects the data even if the
           // adapter constructor throws.
           mOrganizations = data;
           // A new adapter replaces the old one on each call rather than updating it, so expanded
           // state in the tree is rebuilt from the new list.
           mAdapter = new SimpleTreeAdapter<OrganizationStruct>(mListView, this, data, 0);
           mListView.setAdapter(mAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
   }
    
    private void requestOrganizationData() {
        RequestHelper.getInstance().getPowerStruct(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog appears only when nothing is on screen; a refresh over cached rows
                // stays silent.
                if (mOrganizations == null || mOrganizations.size() <= 0) {
                    LoadDialog.showDialg(MyTeamActivity.this, "努力加载中...");
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.i("ExceptionCode : " + error.getExceptionCode() + "; msg : " + msg);
                // On failure whatever list is shown stays as is, and no toast is given.
                LoadDialog.dismissDialog();
            }
            
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("requestOrganizationData : " + responseInfo.result);
                if (responseInfo != null && !TextUtils.isEmpty(responseInfo.result)) {
                    JSONObject jsonObject;
                    try {
                        // Bad JSON, or a top-level array that cannot be cast to JSONObject, lands
                        // here and ends the callback with no toast.
                        jsonObject = (JSONObject) JSON.parse(responseInfo.result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoadDialog.dismissDialog();
                        return;
                    }
                    Object obj = jsonObject.get("depName");
                    List<OrganizationStruct> delList = null;
                    List<OrganizationStruct> temp = null;
                    // "depName" comes either as a flat list or as a single nested tree
                    if (obj instanceof List<?>) {
                        LogUtils.i("requestOrganizationData ");
                        JsonOrganizationStructList json = JSON.parseObject(responseInfo.result, JsonOrganizationStructList.class);
                        RequestHelper.getInstance().updateStatus(this, json.getStatus(), json.getMessage(), json.getTimeStamp());
                        delList = json.getDelDepName();
                        temp = json.getDepName();
                    }else{
                        JsonOrganizationStruct json = JSON.parseObject(responseInfo.result, JsonOrganizationStruct.class);
                        RequestHelper.getInstance().updateStatus(this, json.getStatus(), json.getMessage(), json.getTimeStamp());
                        delList = json.getDelDepName();
                        OrganizationStruct organizationStruct = json.getDepName();
                        // Both branches end with a flat list, so the save code below does not care
                        // which shape the server sent.
                        temp = parseOrganizationStruct(organizationStruct);
                    }
                    // Each deleted entry is matched by its dep value; unknown entries are skipped,
                    // and a DbException on one entry is logged while the loop goes on.
                    if (delList != null) {
                        for (OrganizationStruct org : delList) {
                            try {
                                OrganizationStruct del = BaseApplication.getDataBaseUtils().findFirst(Selector.from(OrganizationStruct.class).where("dep", "=", org.getDep()));
                                if (del != null) {
                                    BaseApplication.getDataBaseUtils().delete(del);
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        if (temp != null && temp.size() > 0) {
                            // An empty table takes a bulk insert; otherwise each row takes the _id
                            // of the stored row with the same dep. For example, if dep 12 is
                            // already stored with _id 5, org gets _id 5 and saveOrUpdate updates
                            // that row instead of adding a second one.
                            if (BaseApplication.getDataBaseUtils().count(OrganizationStruct.class) == 0) {
                                BaseApplication.getDataBaseUtils().saveBindingIdAll(temp);
                            } else {
                                for (OrganizationStruct org : temp) {
                                    OrganizationStruct del = BaseApplication.getDataBaseUtils().findFirst(Selector.from(OrganizationStruct.class).where("dep", "=", org.getDep()));
                                    if (del != null) {
                                        org.set_id(del.get_id());
                                    }
                                    BaseApplication.getDataBaseUtils().saveOrUpdate(org);
                                }
                            }
                        }
                        // Runs when either list was sent, even empty, so a reply carrying only
                        // deletions still refreshes the view; the rows shown come from the
                        // database, so the isBelong filter applies again.
                        if (temp != null || delList != null) {
                            List<OrganizationStruct> list = BaseApplication.getDataBaseUtils().findAll(Selector.from(OrganizationStruct.class).where("isBelong", "=", 0));
                            if (list != null) {
                                try {
                                    setAdapter(list);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else if (mOrganizations == null || mOrganizations.size() <= 0) {
                    ToastHelper.makeTextShow(MyTeamActivity.this, "加载数据失败.", Toast.LENGTH_SHORT);
                }
                // Every path except a parse failure reaches this line; that case dismissed the
                // dialog before returning.
                LoadDialog.dismissDialog();
            }
        });
    }
    
    // Flattens the organization tree into a list, parent before its children
    private ArrayList<OrganizationStruct> parseOrganizationStruct(OrganizationStruct temp) {
        // Depth-first, parent first: root A with children B (which has child C) and D gives A, B,
        // C, D; a null node gives an empty list.
        ArrayList<OrganizationStruct> tempList = new ArrayList<OrganizationStruct>();
        if (temp != null) {
            tempList.add(temp);
            ArrayList<OrganizationStruct> list = temp.getList();
            if (list != null) {
                for (OrganizationStruct s : list) {
                    tempList.addAll(parseOrganizationStruct(s));
                }
            }
        }
        return tempList;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
  
    
}
