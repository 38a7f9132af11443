/*
 * Collects a volunteer's name, sex, ID number and area, then either registers a new account with a
 * password or submits the details for an existing account. onCreate picks the mode from the
 * "account" extra and loads the team list over HTTP; in edit mode it also loads the saved details.
 * The handler splits each team name on hyphens into up to three area levels and stores them as
 * Routes and as a shared adjacency list in nodes; each area spinner's selection refills the next
 * spinner's list from that list. The done button validates the form, maps the three chosen levels
 * back to one team through routes, and sends the request; success replaces
 * GlobalValue.sRegistVtinfo and opens LoginActivity.
 */
package com.dorbelor.pm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.view.ClearEditText;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VlounteerTeam;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.IDCard;
import com.dorbelor.pm.utils.LoginUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterFillDetailActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener{
	private ClearEditText mAccountEdit;
	private ClearEditText mPasswordEdit;
	private ClearEditText mConfirmPasswordEdit;
	private EditText mNameEdit;
	private EditText mIdentityEdit;
	private Spinner mAreaSpinner;
	private Spinner mAreaSpinner1;
	private Spinner mAreaSpinner2;
	private Button rightButton;
	private Button leftButton;
	private Spinner  mSexSpinner;
	private SharedPreferences appSharedPreferences;
	private MyBroadcastReciver mReciver;
	private View mAccountLayout;
	/**
	 * Index order matters: position 0 is stored as sex code 1 and position 1 as code 2, both in
	 * onClick and in setInfo.
	 */
	public static final String[] SEX_STRING=new String[]{"男","女"};
	private final int DATE_DIALOG_ID=1;
	/**
	 * adapter starts as the sex spinner's adapter and is reassigned to the level-1 area adapter
	 * when the team list arrives; after that, onItemSelected and setInfo read area names from it.
	 */
	private ArrayAdapter<String> adapter,adapter2,adapter3;
	private VolunteerInfo mInfo;
	public ArrayList<VlounteerTeam> mTeamList;
    /**
     * Backing lists of adapter2 and adapter3: they are cleared and refilled in place and the
     * adapter is then notified, so they must stay the same list objects.
     */
    ArrayList<String> zone2=new ArrayList<String>();
    ArrayList<String> zone3=new ArrayList<String>();
    /**
     * Scratch list for child names; its contents are copied into zone2 or zone3 before it is
     * reused.
     */
    ArrayList<String> zoneItems=new ArrayList<String>();
    /**
     * One HeadNode per distinct pair of name and level; ChildNode.childIndex values are positions
     * in this list, so during a build entries are only appended.
     */
    private ArrayList<HeadNode> nodes=new ArrayList<HeadNode>();
    /**
     * One Route per team, holding the three area names used to find that team again.
     */
    private ArrayList<Route> routes=new ArrayList<Route>();
    private String account;
    private boolean isRegister;
    /**
     * Fills the levels a team name lacks, so a two-part name still gets a level-3 node and a
     * matching route.
     */
    private final String NULL_STR="--- --- --- ---";
    
    /**
     * Adjacency-list head: node starts the list of child positions, and level is 1, 2 or 3.
     */
    static class HeadNode{
    	ChildNode node;
    	String data;
    	int level;
    	
    	public HeadNode(String data,int level){
    		this.data=data;
    		this.level=level;
    	}
    }
    static class ChildNode{
    	int childIndex;
    	ChildNode next;
    	
    	public ChildNode(int index,ChildNode next){
    		this.childIndex=index;
    		this.next=next;
    	}
    }
    /**
     * Ties a team's id and full name to its three area names.
     */
    static class Route{
    	VlounteerTeam info;
    	String nodelevel1;
    	String nodelevel2;
    	String nodelevel3;
    	
    	public Route(int orgid,String orgname,String nodelevel1,String nodelevel2,String nodelevel3){
    		info=new VlounteerTeam(orgid, orgname);
    		this.nodelevel1=nodelevel1;
    		this.nodelevel2=nodelevel2;
    		this.nodelevel3=nodelevel3;
    	}
    }
    
    
    private VlounteerTeam getRouteInfo(String level1,String level2,String level3){
    	// Linear scan: the first route whose three names all equal the choices wins. The result is
    	// null when none match, including when level1 is null because a spinner is empty.
    	for(int i=0;i<routes.size();i++){
    		if(routes.get(i).nodelevel1.equals(level1)&&routes.get(i).nodelevel2.equals(level2)&&routes.get(i).nodelevel3.equals(level3)){
    			return routes.get(i).info;
    		}
    	}
    	return null;
    }
    
    private int isNode(String data,int level){
    	// Returns the position of the first node with this exact name and level, or -1; the same
    	// name at another level counts as a different node.
    	for(int i=0;i<nodes.size();i++){
    		if(nodes.get(i).data.equals(data)&&nodes.get(i).level==level){
    			return i;
    		}
    	}
    	return -1;
    }
  
    /**
     * 将子节点挂到父节点的孩子链表末尾（已存在则不重复添加）
     * @param prevIndex
     * @param curIndex
     */
    private void linkChildNode(int prevIndex,int curIndex){
    	// Walks the child list while prevNode tracks the last entry checked. If curIndex is found,
    	// firstChild is dropped; otherwise it is appended after prevNode. For children 3→5,
    	// linking 5 leaves the list unchanged and linking 7 gives 3→5→7, so children keep
    	// first-seen order.
    	HeadNode headnode=nodes.get(prevIndex);
    	ChildNode curChildNode=headnode.node;
    	ChildNode verifyNode=curChildNode;
    	ChildNode prevNode=null;
    	ChildNode firstChild=new ChildNode(curIndex, null);
    	if(curChildNode!=null){
    		while(true){
    			if(verifyNode.childIndex==curIndex){
    				firstChild=null;
    				break;
    			}
    			else{
    				prevNode=verifyNode;
    			}
    			if(verifyNode.next!=null){
    				verifyNode=verifyNode.next;
    			}
    			else{
    				break;
    			}
    		}
    		if(firstChild!=null){
    			prevNode.next=firstChild;
    		}
    		
    	}
    	else{
    		// Empty list: the new entry becomes the head.
    		headnode.node=firstChild;
    	}
    	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_filldeatail_layout);
		findViewById(R.id.leftButton).setOnClickListener(this);
		rightButton=(Button) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		((TextView)findViewById(R.id.topbar_title)).setText("填写信息");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(android.R.color.transparent);
		rightButton.setText("完成");
		mAccountEdit=(ClearEditText) findViewById(R.id.register_fillaccount_edit);
		mPasswordEdit=(ClearEditText) findViewById(R.id.register_fillpassword_edit);
		mConfirmPasswordEdit=(ClearEditText) findViewById(R.id.register_fillconfirmpassword_edit);
		mNameEdit=(EditText) findViewById(R.id.fillname_edit);
		mSexSpinner=(Spinner) findViewById(R.id.fillsex_spinner);
		mIdentityEdit=(EditText) findViewById(R.id.fillidentity_edit);
		mAreaSpinner=(Spinner) findViewById(R.id.fillarea_spinner);
		mAreaSpinner1=(Spinner) findViewById(R.id.fillarea_spinner1);
		mAreaSpinner2=(Spinner) findViewById(R.id.fillarea_spinner2);
		mAccountLayout=findViewById(R.id.linear_account_layout);
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,SEX_STRING);//构建数组适配器
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉下的列表样式
		mSexSpinner.setAdapter(adapter);//将数组适配器和spinner绑定起来
		mSexSpinner.setOnItemSelectedListener(this);
		// A non-empty "account" extra means edit mode: the account and password fields are hidden
		// and the saved details are fetched.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			account=bundle.getString("account");
		}
		if(TextUtils.isEmpty(account)){
			isRegister=true;
			mAccountLayout.setVisibility(View.VISIBLE);
		}
		else{
			isRegister=false;
			mAccountLayout.setVisibility(View.GONE);
			init();
		}
		// Removed again in onDestroy; its onReceive only reads the action.
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("action.volunteer.updata.headimg");
		mReciver=new MyBroadcastReciver();
		registerReceiver(mReciver, intentFilter);
		// Runs in both modes; the area spinners stay empty until this request's message 1 is
		// handled.
		getAreas();
		
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mReciver!=null){
			unregisterReceiver(mReciver);
		}
	}
	private void init(){
		// Only response type 2 is parsed; a null response, any other type and any exception leave
		// the form unchanged.
		HttpAdapter httpAdapter=new HttpAdapter(RegisterFillDetailActivity.this, new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {
			}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if(response!=null){
					if(response.getResponseType()==2){
						JSONObject json=(JSONObject) response.getResponse();
						mInfo=HttpDataPaser.paserVolunteerInfo(json);
						setInfo(mInfo);
					}
				}
			}
			
			@Override
			public void onException(THttpRequest request, int code) {}
		});
		// Relies on GlobalValue.sRegistVtinfo already holding this account's uid.
		httpAdapter.getVolunteerInfo(GlobalValue.sRegistVtinfo.uid);
	}
	
	private void getAreas(){
		HttpAdapter httpAdapter=new HttpAdapter(this, new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest request) {
				LogUtils.e(request.toString());
				
			}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// A null response or an exception posts message 2, which shows the failure toast;
				// a non-null response of another type posts nothing.
				if(response==null){
					handler.sendEmptyMessage(2);
				}else{
					if(response.getResponseType()==2){
						JSONObject json=(JSONObject) response.getResponse();
						mTeamList=HttpDataPaser.paserVlounteerTeamList(json);
						handler.sendEmptyMessage(1);
					}
				}
				
			}
			
			@Override
			public void onException(THttpRequest request, int code) {
				LogUtils.e(request.toString());
				handler.sendEmptyMessage(2);
			}
		});
		httpAdapter.reqVolunteerTeamInfo();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			Intent leftButtonIntent = new Intent(RegisterFillDetailActivity.this,LoginActivity.class);
			startActivity(leftButtonIntent);
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.rightButton:
			// Without a team list no route can be resolved, so the click only refetches and stops;
			// a failed fetch shows the handler's toast.
			if(!NetworkUtils.isNetworkConnected(this)){
				Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			else if(mTeamList==null||mTeamList.size()==0){
				getAreas();
				return;
			}
			if(mInfo==null){
				mInfo=new VolunteerInfo();
			}
			String account=null;
			String password=null;
			String confirmPassword=null;
			String name=mNameEdit.getText().toString();
			// Fields are written into mInfo before validation, so a rejected click leaves them
			// updated; the next click overwrites them all again.
			mInfo.vname=name;	
			String identity=mIdentityEdit.getText().toString();
			String sex=mSexSpinner.getSelectedItem().toString();
			mInfo.idnum=identity;
			// Any value other than "男" is stored as 2.
			mInfo.sex=sex.equals("男")?1:2;
			String area1=(String) mAreaSpinner.getSelectedItem();
			String area2=(String) mAreaSpinner1.getSelectedItem();
			String area3=(String) mAreaSpinner2.getSelectedItem();
			// Level 3 may be NULL_STR for a two-part team name, and that still matches the route
			// built with the same filler.
			VlounteerTeam vt=getRouteInfo(area1, area2, area3);
			// Level-2 names are shared between level-1 areas, so three choices may name no team.
			if(vt==null){
				Toast.makeText(this, "所选地区没有联队,请重新选择！", Toast.LENGTH_SHORT).show();
				return;
			}
			// A fresh list on each click, so only the currently chosen team is sent.
			mInfo.organizes=new ArrayList<VlounteerTeam>();
			mInfo.organizes.add(vt);
		    if(TextUtils.isEmpty(mInfo.vname)){
		    	mNameEdit.setError("姓名要填上哦！");
		    	mNameEdit.requestFocus();
				return;
		    }else if(!RegexpUtils.isRegexpValidate(mInfo.vname,"^[\u4e00-\u9fa5]{2,5}$")){
				mNameEdit.setError("姓名为2-5个中文！");
		    	mNameEdit.requestFocus();
				return;
			}
			if(TextUtils.isEmpty(mInfo.idnum)){
		    	mIdentityEdit.setError("身份证号要填上哦！");
		    	mIdentityEdit.requestFocus();
				return;
		    }else if(!IDCard.IDCardValidate(mInfo.idnum).equals("YES")){
		    	mIdentityEdit.setError("身份证号码有误！");
		    	mIdentityEdit.requestFocus();
				return;
		    }
			// Only register mode checks the account and password; edit mode goes straight to
			// registerInfo.
			if(isRegister){
				account=mAccountEdit.getText().toString();
				mInfo.uname=account;
				if(TextUtils.isEmpty(account)){
			    	mAccountEdit.setError("用户名要填上哦！");
			    	mAccountEdit.requestFocus();
					return;
			    }else if(!RegexpUtils.isRegexpValidate(account,"^[A-Za-z0-9\u4e00-\u9fa5]{4,10}$")){
			    	mAccountEdit.setError("用户名不能少于4位或超过10位！");
			    	mAccountEdit.requestFocus();
					return;
				}
		    	password=mPasswordEdit.getText().toString();
		    	confirmPassword=mConfirmPasswordEdit.getText().toString();
		    	if(TextUtils.isEmpty(password)){
			    	mPasswordEdit.setError("密码要填上哦！");
			    	mPasswordEdit.requestFocus();
					return;
			    }else if(!RegexpUtils.isRegexpValidate(password,"^[A-Za-z0-9]{6,12}$")){
			    	mPasswordEdit.setError("密码为6-12位数字、字母组合！");
			    	mPasswordEdit.requestFocus();
					return;
			    }
		    	
			    // Compared only after the first password has passed its checks.
			    if(!confirmPassword.equals(password)){
			    	mConfirmPasswordEdit.setError("两次输入密码不一致！");
			    	mConfirmPasswordEdit.requestFocus();
					return;
			    }
			    
			    register(mInfo, password);
				// The break keeps the new-account path from also reaching registerInfo.
				break;
			}
			registerInfo(mInfo);
			break;
		default:
			break;
		}
	}
	
	private void registerInfo(final VolunteerInfo info) {
		LoginUtil.getInstance();
		// On a type-2 response, the parsed result replaces GlobalValue.sRegistVtinfo and the
		// blacklist flag is recomputed from its vstatus before LoginActivity opens; every other
		// outcome is silent.
		HttpAdapter httpAdapter=new HttpAdapter(RegisterFillDetailActivity.this,new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if(response!=null){
					if(response.getResponseType()==2){
						Log.e("Reg", "uname:"+mInfo.uname);
						JSONObject json=(JSONObject) response.getResponse();
						GlobalValue.sRegistVtinfo=HttpDataPaser.paserRegistVtinfo(json);
						GlobalValue.sIsVisitor=false;
						GlobalValue.sIsBlacklist=GlobalValue.sRegistVtinfo.vstatus==GlobalValue.STATE_BLACKLIST?true:false;
						Intent intent=new Intent(RegisterFillDetailActivity.this, LoginActivity.class);
				    	startActivity(intent);
				    	finish();
					}
				}
			}
			
			@Override
			public void onException(THttpRequest request, int code) {}
		});
		// Reads uid and uname from the current GlobalValue.sRegistVtinfo, so that value must be
		// set before this call.
		Log.e("VolunteerRegist", "uid:"+GlobalValue.sRegistVtinfo.uid+" uname:"+GlobalValue.sRegistVtinfo.uname);
		httpAdapter.reqRegistVolunteer(info
				, GlobalValue.sRegistVtinfo.uid, GlobalValue.sRegistVtinfo.uname);
		
	}

	private void register(final VolunteerInfo info,final String password) {
		// Same success handling as registerInfo plus a toast, but this request creates a new
		// account with the password.
		HttpAdapter httpAdapter=new HttpAdapter(RegisterFillDetailActivity.this,new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if(response!=null){
					if(response.getResponseType()==2){
						Log.e("Reg", "uname:"+mInfo.uname);
						JSONObject json=(JSONObject) response.getResponse();
						GlobalValue.sRegistVtinfo=HttpDataPaser.paserRegistVtinfo(json);
						GlobalValue.sIsVisitor=false;
						GlobalValue.sIsBlacklist=GlobalValue.sRegistVtinfo.vstatus==GlobalValue.STATE_BLACKLIST?true:false;
						ToastHelper.makeTextShow(RegisterFillDetailActivity.this, "注册成功！", Toast.LENGTH_SHORT);
						Intent intent=new Intent(RegisterFillDetailActivity.this, LoginActivity.class);
				    	startActivity(intent);
				    	finish();
					}
				}
			}
			
			@Override
			public void onException(THttpRequest request, int code) {}
		});
		httpAdapter.reqRegistAccount(info, password);
		
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The sex and level-3 spinners share this listener but match neither branch, so their
		// selections change nothing here.
		if(parent==mAreaSpinner){
			String zoneItem=adapter.getItem(position);
			int index=isNode(zoneItem,1);
			if(index>=0){
				// Children come out in first-seen order: teams "A-B-C" and "A-D" give level-1 "A"
				// the list B, D.
				zoneItems.clear();
				ChildNode childNode=nodes.get(index).node;
				while(childNode!=null){
					zoneItems.add(nodes.get(childNode.childIndex).data);
					childNode=childNode.next;
				}
				// zone2 is filled before the nested call, which clears and reuses zoneItems.
				zone2.clear();
				zone2.addAll(zoneItems);
				adapter2.notifyDataSetChanged();
				// A level-2 spinner left at the same position fires no selection, so level 3 is
				// rebuilt here for the new level-2 item.
				int position2=mAreaSpinner1.getSelectedItemPosition();
				if(position2>=0&&position2<zone2.size()){
					onItemSelected(mAreaSpinner1, null, position2, position2);
				}
			}
			else{
				Log.e("VolunteerRegist", "index<0");
			}
		}
		else if(parent==mAreaSpinner1){
			// Level-2 nodes are keyed by name alone, so this list holds the level-3 names found
			// under that name for every level-1 area.
			String zoneItem=adapter2.getItem(position);
			int index=isNode(zoneItem,2);
			if(index>=0){
				zoneItems.clear();
				ChildNode childNode=nodes.get(index).node;
				while(childNode!=null){
					zoneItems.add(nodes.get(childNode.childIndex).data);
					childNode=childNode.next;
				}
				
				zone3.clear();
				zone3.addAll(zoneItems);
				adapter3.notifyDataSetChanged();
			}
			else{
				Log.e("VolunteerRegist", "index<0");
			}
		}
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void setInfo(VolunteerInfo mInfo) {
		mNameEdit.setText(mInfo.vname);
		// Only codes 1 and 2 map to spinner positions 0 and 1; any other value keeps the current
		// choice.
		if(mInfo.sex>0&&mInfo.sex<3){
			mSexSpinner.setSelection(mInfo.sex-1);
		}
		if(!TextUtils.isEmpty(mInfo.idnum)){
			mIdentityEdit.setText(mInfo.idnum);
		}
		// If the team list has not arrived yet, the area is not preset; the two requests run
		// independently.
		if(mTeamList!=null&&mTeamList.size()>0){
	    	// The loop does not stop at the first match, so the last team with an equal name sets
	    	// the selection.
	    	for(int i=0;i<mTeamList.size();i++){
	    		VlounteerTeam vt=mTeamList.get(i);
	    		if(vt.orgname.equals(mInfo.orgname)){
					// The area spinner lists level-1 names, not teams: select the team's level 1.
					mAreaSpinner.setSelection(adapter.getPosition(vt.orgname.split("\\s*-\\s*",3)[0]));
				}
	    	}
		}
		else{
			return;
		}
		
		
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is read and discarded, so broadcasts have no effect.
			intent.getAction();
		}
	}
	
	
	/**处理 getAreas 请求结果*/
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 means the team list was parsed; message 2 means the request failed.
			int what = msg.what;
			switch (what) {
			case 1:
				// For an empty or unparsed list, the spinners keep their previous adapters.
				if(mTeamList==null||mTeamList.size()==0){
					//无有效数据
				}
				else{
					//构建三级列表
					nodes.clear();
					for(int i=0;i<mTeamList.size();i++){
						String str=mTeamList.get(i).orgname;
						// Splits on hyphens with optional surrounding spaces into at most three
						// parts: "A - B - C" gives A, B, C; "A-B" gives A, B and NULL_STR;
						// "A-B-C-D" gives A, B and "C-D".
						String[] nodeStr=str.split("\\s*-\\s*",3);
						String[] areas={NULL_STR,NULL_STR,NULL_STR};
						for (int j = 0; j < nodeStr.length; j++) {
							areas[j]=nodeStr[j];
						}
						int orgid=mTeamList.get(i).orgid;
						String orgname=mTeamList.get(i).orgname;
						Route route=new Route(orgid, orgname, areas[0], areas[1], areas[2]);
						routes.add(route);
						/*邻接表*/
						HeadNode headnode;
						int index;
						int index2;
						// Each level is looked up before it is added, so a name shared by several
						// teams yields one node; level 1 is then linked to level 2, and level 2 to
						// level 3.
						index=isNode(areas[0],1);
						if(index<0){
							headnode=new HeadNode(areas[0], 1);
							nodes.add(headnode);
							index=nodes.size()-1;
						}
						index2=isNode(areas[1],2);
						if(index2<0){
							headnode=new HeadNode(areas[1], 2);
							nodes.add(headnode);
							index2=nodes.size()-1;
						}
						linkChildNode(index,index2);
						int index3;
						index3=isNode(areas[2],3);
						if(index3<0){
							headnode=new HeadNode(areas[2], 3);
							nodes.add(headnode);
							index3=nodes.size()-1;
						}
						linkChildNode(index2,index3);
					}
					//构建一级spinner对应的HeadNode 
					ArrayList<String> items=new ArrayList<String>();
					// Level-1 names appear in the order in which teams first introduced them.
					for(HeadNode headnode:nodes){
						if(headnode.level==1){
							items.add(headnode.data);
						}
					}
					// Replacing adapter here is what makes later reads of adapter return area
					// names instead of sex choices.
					adapter=new ArrayAdapter<String>(RegisterFillDetailActivity.this, R.layout.my_fset_spinner,items);//构建数组适配器
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉下的列表样式
					mAreaSpinner.setAdapter(adapter);//将数组适配器和spinner绑定起来
					mAreaSpinner.setOnItemSelectedListener(RegisterFillDetailActivity.this);//spiner选择要有的行为
					// adapter2 and adapter3 wrap zone2 and zone3 themselves, so onItemSelected
					// refreshes them by changing those lists and notifying.
					adapter2=new ArrayAdapter<String>(RegisterFillDetailActivity.this, R.layout.my_fset_spinner,zone2);//构建数组适配器
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉下的列表样式
					mAreaSpinner1.setAdapter(adapter2);//将数组适配器和spinner绑定起来
					mAreaSpinner1.setOnItemSelectedListener(RegisterFillDetailActivity.this);//spiner选择要有的行为
					adapter3=new ArrayAdapter<String>(RegisterFillDetailActivity.this, R.layout.my_fset_spinner,zone3);//构建数组适配器
					adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//设置下拉下的列表样式
					mAreaSpinner2.setAdapter(adapter3);//将数组适配器和spinner绑定起来
					mAreaSpinner2.setOnItemSelectedListener(RegisterFillDetailActivity.this);//spiner选择要有的行为
				}
				
				break;
			case 2:
				// Shown for a null response or an exception from getAreas.
				Toast.makeText(RegisterFillDetailActivity.this, "加载联队失败,请重新操作...", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	
}
