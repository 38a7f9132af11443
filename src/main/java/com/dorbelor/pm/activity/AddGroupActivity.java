/*
 * Shows a group's details fetched by id and lets the signed-in user join it. onCreate reads the
 * groupId extra and calls getGroupInfo. Its callback is posted through handler to the main thread,
 * matched to any locally stored copy of the group and passed to updateView. updateView fills the
 * views and wires the join button, which sends an add-member request with a listener. A successful
 * add saves the group and a membership row to the local database, then opens the chat screen and
 * closes this one.
 */
package com.dorbelor.pm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.net.GroupManagerListener;
import com.message.ui.Chat;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupSingleItem;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class AddGroupActivity extends Activity{

	private ImageView  groupImageView;
	private TextView groupName; 
	private TextView groupCount;
	private TextView groupLabel;
	private Button addgroup;
	/**
	 * Built on the first updateView call and reused after that, so later calls share one set of
	 * caching and rounded-corner settings.
	 */
	private DisplayImageOptions options;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread; getGroupInfo
	 * uses it to touch views from the network callback.
	 */
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addgroup_layout);
        // The back button closes the screen and also reports it to the application through
        // pushOutActivity.
        findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                BaseApplication.getInstance().pushOutActivity(AddGroupActivity.this);
            }
        });
        ((TextView) findViewById(R.id.topbar_title)).setText("加入群组");
        groupImageView = (ImageView) findViewById(R.id.addgroup_imageview);
        groupName  = (TextView) findViewById(R.id.addgroup_name);
        groupCount = (TextView) findViewById(R.id.addgroup_count);
        groupLabel = (TextView) findViewById(R.id.addgroup_label);
        addgroup = (Button) findViewById(R.id.addgroup);
        // A missing extra yields 0, which is still sent to getGroupInfo, so the server response
        // decides what the screen shows.
        long groupId = getIntent().getLongExtra("groupId",0);
		getGroupInfo(groupId);
	}
	/**
	 * Expects a non-null item, since image, name and count are read before the join button is
	 * wired; the listener keeps this same item and updates it later.
	 */
	private void updateView(final GroupItem groupItem){
		if(options==null){
		     options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.build();
		}
        String imgURL = groupItem.getImg();
        // Paths for which StartWithHttp is false are treated as relative and prefixed with the API
        // base address held by the application.
        if (!TextUtil.StartWithHttp(imgURL)) {
			imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
		}
		ImageLoader.getInstance().displayImage(imgURL, groupImageView,options);
		groupName.setText(groupItem.getGroupName());
		groupCount.setText(String.valueOf(groupItem.getCount()));
		groupLabel.setText("确定加入" + groupItem.getGroupName()+"群组");
		addgroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the create and add-member callbacks act on results; the others only log
				// their arguments, and every callback returns false.
				GroupManagerListener managerListener = new GroupManagerListener(){
					@Override
					public boolean UpdateGroupResultCome(int appId4, String kid, int state,
							String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						return false;
					}
					@Override
					public boolean GetGroupMemberCome(int appId4, String kid, int state,
							String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						return false;
					}
					@Override
					public boolean ExitGroupMemberResultCome(int appId4, String kid,
							int state, String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						return false;
					}
					@Override
					public boolean DeleteGroupResultCome(int appId4, String kid, int state,
							String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						return false;
					}
					@Override
					public boolean DeleteGroupMemberResultCome(int appId4, String kid,
							int state, String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						return false;
					}
					@Override
					public boolean CreateGroupResultCome(int appId4, String kid, int state,
							final String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						// State 0 means success, and resultString must then hold the chat id as a
						// decimal integer or parseInt throws. The member add reuses this listener,
						// so its outcome arrives in AddGroupMemberResultCome.
						if(state == 0){
							int groupChatId = Integer.parseInt(resultString);
							RequestHelper.getInstance().addGroupChatMember(groupChatId,groupItem.getTxid(),String.valueOf(BaseApplication.getInstance().getUserInfo().getTxid()), this);
						}else{
							runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                        LoadDialog.dismissDialog();
			                        ToastHelper.makeTextShowFail(AddGroupActivity.this, "创建群组聊天失败，error = " + resultString, ToastHelper.LENGTH_SHORT);
			                    }
			                });
						}
						return false;
					}
					@Override
					public boolean AddGroupMemberResultCome(int appId4, String kid, final int state, final String resultString) {
						LogUtils.i("appId4 = " + appId4 + "; kid ="  + kid  + "; state = " + state + "; resultString =" + resultString);
						// All handling runs on the main thread, so the dialog, the database writes
						// and the chat launch happen in one ordered step.
						runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        LoadDialog.dismissDialog();
		                        if(state == 0){
		                        	int groupChatId = Integer.parseInt(resultString);
		                        	// The chat id from the server is stored on the item before
		                        	// saving, so the local row carries the id that is used to open
		                        	// the chat.
		                        	groupItem.setGroupId(groupChatId);
		                        	try {
										BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
										// A membership row for the current user in this group is
										// added only when none exists, so joining twice does not
										// add a duplicate.
										GroupUser mDBGroupUser =  BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupUser.class).where("txid","=",String.valueOf(BaseApplication.getInstance().getUserInfo().getTxid())).and("groupId","=",groupChatId));
		                        	    if(mDBGroupUser == null){
		                        		    GroupUser mGroupUser = new GroupUser(groupChatId,BaseApplication.getInstance().getUserInfo());
		                        		   BaseApplication.getDataBaseUtils().saveOrUpdate(mGroupUser);
		                        	   }
									} catch (DbException e) {
										e.printStackTrace();
									}
		                            Intent intent = new Intent(AddGroupActivity.this, Chat.class);
		                            intent.putExtra("groupId", groupChatId);
		                            intent.putExtra("userName", groupItem.getGroupName());
		                            startActivity(intent);
		                            AddGroupActivity.this.finish();
	                                BaseApplication.getInstance().pushInActivity(AddGroupActivity.this);
		                        }else{
		                            ToastHelper.makeTextShowFail(AddGroupActivity.this, "添加群组聊天联系人失败，error = " + resultString, ToastHelper.LENGTH_SHORT);
		                        }
		                        
		                    }
		                });
						return false;
					}
				};
				// The request needs a non-zero group id and a non-zero txid. For example, an item
				// with groupId 0 takes the else branch and only shows a failure toast with the id
				// and the txid.
				if(groupItem != null && groupItem.getGroupId() != 0 && groupItem.getTxid()!=0){
					LoadDialog.showDialg(AddGroupActivity.this, "正在添加好友到群聊对话...");
                    RequestHelper.getInstance().addGroupChatMember(groupItem.getGroupId(),groupItem.getTxid(), String.valueOf(BaseApplication.getInstance().getUserInfo().getTxid()), managerListener);
				}else{
					if(groupItem != null){
						ToastHelper.makeTextShowFail(getApplicationContext(), "加入" + groupItem.getGroupName()+"(" + groupItem.getGroupId() + ")群组失败："+ groupItem.getTxid(),ToastHelper.LENGTH_LONG);
					}
				}
			}
		});
	}
    /**
     * Queries the server with the stored user id and session key. The loading dialog stays up
     * until the posted runnable runs.
     */
    private void getGroupInfo(final long groupId){
		LoadDialog.showDialg(this, "正在为你查询...");
		RequestHelper.getInstance().getGroupInfo(BaseApplication.getInstance().getUserId_2(),BaseApplication.getInstance().getSessionKey(),groupId, new AgentRequestListener() {
			
			@Override
			public boolean AgentRequestResultCome(int appId4, String kid, final int state,
					final String resultString) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						LoadDialog.dismissDialog();
						// A non-zero state or an empty body counts as a failed lookup: a toast is
						// shown, but the screen stays open with its views unfilled.
						if(state == 0 && !TextUtils.isEmpty(resultString)){
							LogUtils.e("getGroupInfo : " + resultString);
							JsonResultGroupSingleItem  jsonResultGroupSingleItem
	                         = JSON.parseObject(resultString, JsonResultGroupSingleItem.class);
							// The payload status is compared as text, so only "0" in any case
							// counts as found. Any other status shows the server's message and
							// closes the screen.
							if (jsonResultGroupSingleItem.getStatus().equalsIgnoreCase("0")) {
				                GroupItem jsonGroupItem = jsonResultGroupSingleItem
				                        .getGroupInfo();
				                try {
									// If the group already exists locally, its _id is copied onto
									// the server copy, so the later saveOrUpdate targets that row
									// instead of adding a second one.
									GroupItem groupItem = (GroupItem) BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupItem.class).where("groupId","=",groupId));
									if(groupItem != null){
										jsonGroupItem.set_id(groupItem.get_id());
									}
					                updateView(jsonGroupItem);
								} catch (DbException e) {
									e.printStackTrace();
								}
				            } else {
				                ToastHelper.makeTextShow(AddGroupActivity.this, jsonResultGroupSingleItem.getMessage(), ToastHelper.LENGTH_SHORT);
				                finish();
				                BaseApplication.getInstance().pushOutActivity(AddGroupActivity.this);
				            }
						}else{
							ToastHelper.makeTextShow(AddGroupActivity.this, "查找群组失败...", ToastHelper.LENGTH_SHORT);
						}
					}
				});
				
				return false;
			}
		});
	}
}
