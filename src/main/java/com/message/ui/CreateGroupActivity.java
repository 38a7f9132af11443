/*
 * Lets the user pick people from an alphabetically indexed list with sticky headers, then either
 * opens a one-to-one chat or creates or extends a group chat. The list holds the members stored
 * locally for the group passed in the intent, and they are re-fetched from the server when the
 * cached fetch status is missing or over two hours old. Each pick is kept in groupUserTxIdMap and
 * mirrored both as an avatar in checkLayout and as check state in the adapter, while people
 * already in the group stay locked. Confirming joins the picked txids with "|" and runs
 * create-then-add-member through one GroupManagerListener, whose last callback saves the group and
 * its members locally and opens Chat.
 */
package com.message.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.GroupManagerListener;
import com.message.ui.activity.BaseActivity;
import com.message.ui.adapter.CreateChatAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupUserList;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ClearEditText;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 发起群聊功能类
 */

public class CreateGroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {
    private Button leftButton, rightButton;
    private TextView topbar_title;
    private TextView sectionIndexer;
    private SortListviewSideBar sortListviewSideBar;
    private StickyListHeadersListView stickyList;
    private ClearEditText searchEditText;
    private CreateChatAdapter mAdapter;
    private LinearLayout checkLayout;

    /**
     * Holds the full, unfiltered list behind the adapter. It is null when no group was passed in.
     * filterData always filters from this list, so the search box can widen its results again, and
     * a server refresh replaces it.
     */
    private List<UserSimpleInfo> mUserSimpleInfoList;// 要显示的联系人列表

    DisplayImageOptions options;

    /**
     * Current picks, keyed by txid and mapped to display name. onItemClick always puts autoboxed
     * Long keys, so containsKey with a Long works. In create mode onClick also copies the existing
     * members into this map before building the member list.
     */
    private HashMap<Object, String> groupUserTxIdMap = new HashMap<Object, String>(); // 要创建群组聊天的用户txid集合
    /**
     * Members already in the group, keyed by txid and mapped to name, filled in onCreate from the
     * intent's id list. onItemClick ignores these rows, and the adapter receives the map so it can
     * show them as already checked.
     */
    private HashMap<Long, String> alreadyGroupUserTxIdMap = new HashMap<Long, String>(); // 已经是该群组成员的txid集合
    /**
     * Group the confirm button works on. It is loaded from the database when groupId is non-zero,
     * or built fresh for a new group, and the listener callbacks later fill in its server id and
     * member list.
     */
    private GroupItem groupItem;
    /**
     * Written only by requestGroupUserListData. onClick declares its own final local with the same
     * name, which the listener captures.
     */
    private String memberIdList;
    /**
     * Zero means no existing group id was passed, so confirming creates a new group instead of
     * adding members to this one.
     */
    private int groupId = 0; // 群聊ID

    /**
     * Group passed in the intent. It drives which members are shown and fetched, and
     * requestGroupUserListData returns early while it is null.
     */
    private GroupItem mGroupItem;
    private boolean isAddGroupmember = false;

    /**
     * Wires up the views, reads the intent extras, fills the locked-member map, loads the local
     * member list into the adapter, and then triggers a server refresh if the cached data is
     * stale. The adapter must be created before the list and sidebar listeners are attached,
     * because those listeners read mAdapter.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_layout);

        leftButton = (Button) this.findViewById(R.id.leftButton);
        rightButton = (Button) this.findViewById(R.id.rightButton);
        topbar_title = (TextView) this.findViewById(com.ericssonlabs.R.id.topbar_title);
        topbar_title.setText(R.string.contacts_add_member);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(android.R.color.transparent);
        rightButton.setText(R.string.confirm);
        checkLayout = (LinearLayout) this.findViewById(R.id.select_friends_checkLayout);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mGroupItem = (GroupItem) bundle.getSerializable("GroupItem_key");
            groupId = bundle.getInt("chat_groupId", 0);
            isAddGroupmember = bundle.getBoolean("chat_isAddGroupmember", false);
        }
        // isAddGroupmember can only be true when bundle was non-null, so the bundle.getString
        // below cannot run against a missing bundle.
        if (isAddGroupmember) {
            topbar_title.setText(R.string.contacts_add_member);
            String memberIdList = bundle.getString("chat_groupMemberIdList");
            if (!TextUtils.isEmpty(memberIdList)) {
                // The argument to split is a regex, so the pipe must be escaped. Unescaped, "|"
                // would split between every character.
                String[] userIdList = memberIdList.split("\\|");
                for (int i = 0; i < userIdList.length; i++) {
                    LogUtils.i("群组成员 ： " + userIdList[i]);
                    try {
                        GroupUser mDBGroupUser = BaseApplication
                                .getDataBaseUtils()
                                .findFirst(
                                        Selector.from(GroupUser.class).where("txid", "=", userIdList[i]));
                        // The name comes from a GroupUser row first and falls back to a
                        // UserSimpleInfo row. An id with neither row is left out of the map, so
                        // that person is not locked in the list.
                        if (mDBGroupUser != null) {
                            alreadyGroupUserTxIdMap.put(Long.parseLong(userIdList[i]), mDBGroupUser.getName());
                        } else {
                            UserSimpleInfo mDBUserSimpleInfo = BaseApplication
                                    .getDataBaseUtils()
                                    .findFirst(
                                            Selector.from(UserSimpleInfo.class).where("txid", "=",
                                                    userIdList[i]));
                            if (mDBUserSimpleInfo != null) {
                                alreadyGroupUserTxIdMap.put(Long.parseLong(userIdList[i]),
                                        mDBUserSimpleInfo.getName());
                            }
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With no group item, mUserSimpleInfoList stays null and the adapter starts with nothing.
        // The empty view set below is then what the list shows.
        try {
            if (mGroupItem != null) {
                mUserSimpleInfoList = BaseApplication
                        .getDataBaseUtils()
                        .findAll(
                                Selector.from(GroupUser.class).where("groupId", "=",
                                        mGroupItem.getGroupId()));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        mAdapter = new CreateChatAdapter(this, mUserSimpleInfoList);
        // The locked members go to the adapter before it is attached, so its first draw already
        // marks them as checked.
        mAdapter.alreadyCheckMap(alreadyGroupUserTxIdMap);
        // StickyListHeads
        stickyList = (StickyListHeadersListView) this.findViewById(R.id.select_friends_list);
        stickyList.setEmptyView(findViewById(R.id.select_friends_empty));

        stickyList.setOnItemClickListener(this);

        stickyList.setOnHeaderClickListener(this);
        stickyList.setOnStickyHeaderChangedListener(this);
        stickyList.setOnStickyHeaderOffsetChangedListener(this);

        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);

        stickyList.setAdapter(mAdapter);
        // The negative offset pulls the sticky header 20 px above the list's top edge.
        stickyList.setStickyHeaderTopOffset(-20);

        sectionIndexer = (TextView) findViewById(R.id.select_friends_sectionindexer);
        sortListviewSideBar = (SortListviewSideBar) this.findViewById(R.id.select_friends_sidebar);
        sortListviewSideBar.setTextView(sectionIndexer);

        // Touching a letter on the side bar scrolls the list to the first row of that letter's
        // section. Letters with no section, or with no row, leave the scroll where it is.
        sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                if (mAdapter != null) {
                    if (mAdapter.getCount() < 1)
                        return;

                    // Section i of the adapter maps to index i of this array, so the index of the
                    // matching letter is passed straight to getPositionForSection. The equals call
                    // compares the Character with the autoboxed first char of the touched string.
                    Character[] letters = (Character[]) mAdapter.getSections();

                    for (int i = 0; i < letters.length; i++) {
                        if (letters[i].equals(s.charAt(0))) {
                            int position = mAdapter.getPositionForSection(i);

                            if (position != -1) {
                                stickyList.setSelection(position);
                            }
                            break;
                        }

                    }
                }

            }
        });
        searchEditText = (ClearEditText) this.findViewById(R.id.select_friends_edittext);
        // Each keystroke re-filters against a lower-cased copy of the text. For example, typing
        // "Li" filters on "li".
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtils.i(s.toString());
                // 根据输入框的变化来过滤ListView显示的内容
                filterData(s.toString().toLowerCase());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The Enter key only hides the soft keyboard. Returning false lets the key event go on to
        // the field's default handling.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // 关闭软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        try {
            // One JsonStatus row per command name records when that request last ran. The refresh
            // runs when there is no such row or when the gap is over 2*60*60*1000 = 7,200,000 ms.
            // For example, a stamp from three hours ago gives a gap of 10,800,000 ms and triggers
            // a fetch.
            long now = System.currentTimeMillis();
            JsonStatus mJsonStatus = BaseApplication
                    .getDataBaseUtils()
                    .findFirst(
                            Selector.from(JsonStatus.class).where("cmd", "=", "getGroupUserList"));
            if (mJsonStatus != null) {
                LogUtils.e("时间差值  = " + (now - mJsonStatus.getTimeStamp()) / 1000);
            }
            if (mJsonStatus == null || (now - mJsonStatus.getTimeStamp()) > 2 * 60 * 60 * 1000) { // 超过2小时就重新刷新一次
                requestGroupUserListData();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取群组成员
     */
    public void requestGroupUserListData() {
        // Fetches this group's member list and merges it into the local GroupUser table in two
        // steps, deletions first and then inserts or updates. It then rebuilds the group's
        // "|"-joined member list, saves the group, and refreshes the adapter. Without a group id
        // there is nothing to request.
        if (mGroupItem == null) {
            return;
        }
        RequestHelper.getInstance().getGroupUserList(BaseApplication.getUserId_2(),
                BaseApplication.getInstance().getSessionKey(), mGroupItem.getGroupId(),
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String message) {
                        LogUtils.i(error.getExceptionCode() + " : " + message);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseinfo) {
                        LogUtils.i(responseinfo.result);
                        // A null or empty body is ignored, and so is any status other than "0". In
                        // those cases the local data and the list stay as they were.
                        if (responseinfo != null && !TextUtils.isEmpty(responseinfo.result)) {
                            JsonResultGroupUserList jsonResultGroupUserList = JSON.parseObject(
                                    responseinfo.result, JsonResultGroupUserList.class);
                            if (jsonResultGroupUserList.getStatus().equals("0")) {
                                // The response's status, message and time stamp are handed to
                                // updateStatus. This happens before any rows are merged.
                                RequestHelper.getInstance().updateStatus(this,
                                        jsonResultGroupUserList.getStatus(),
                                        jsonResultGroupUserList.getMessage(),
                                        jsonResultGroupUserList.getTimeStamp());
                                // Deleted members are removed by server id within this group; ids with
                                // no local row are skipped.
                                List<GroupUser> jsonDelGroupUserList = jsonResultGroupUserList.getDelUserList();
                                for (GroupUser delGroupUser : jsonDelGroupUserList != null ? jsonDelGroupUserList
                                        : new ArrayList<GroupUser>()) {
                                    try {
                                        GroupUser mDBGroupUser = BaseApplication
                                                .getDataBaseUtils()
                                                .findFirst(
                                                        Selector.from(GroupUser.class).where(
                                                                "id", "=", delGroupUser.getId())
                                                                .and("groupId", "=", mGroupItem.getGroupId()));
                                        if (mDBGroupUser != null) {
                                            BaseApplication.getDataBaseUtils().delete(mDBGroupUser);
                                        }
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Server rows carry no group id, so each one is stamped with this
                                // group's id before lookup and save. A missing user list is
                                // treated as empty.
                                List<GroupUser> jsonGroupUserList = jsonResultGroupUserList.getUserlist();
                                try {
                                    for (GroupUser groupUser : jsonGroupUserList != null ? jsonGroupUserList
                                            : new ArrayList<GroupUser>()) {
                                        groupUser.setGroupId(mGroupItem.getGroupId());
                                        GroupUser mDBGroupUser = BaseApplication
                                                .getDataBaseUtils()
                                                .findFirst(
                                                        Selector.from(GroupUser.class)
                                                                .where("id", "=", groupUser.getId())
                                                                .and("groupId", "=",
                                                                        mGroupItem.getGroupId()));
                                        if (mDBGroupUser != null) {
                                            // Copying the local primary key onto the server object
                                            // makes saveOrUpdate overwrite the existing row for
                                            // this id and group instead of inserting a second one.
                                            groupUser.set_id(mDBGroupUser.get_id());
                                        }
                                        BaseApplication.getDataBaseUtils().saveOrUpdate(groupUser);
                                    }
                                    // The list is re-read only when the server sent at least one
                                    // of the two lists. The re-read covers both the deletions and
                                    // the upserts made above.
                                    if (jsonGroupUserList != null || jsonDelGroupUserList != null) {
                                        mUserSimpleInfoList = BaseApplication
                                                .getDataBaseUtils()
                                                .findAll(
                                                        Selector.from(GroupUser.class).where(
                                                                "groupId", "=",
                                                                mGroupItem.getGroupId()));
                                        if (mGroupItem != null && mUserSimpleInfoList != null && mUserSimpleInfoList.size() > 0) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = 0; i < mUserSimpleInfoList.size(); i++) {
                                                sb.append(mUserSimpleInfoList.get(i).getTxid() + "|");
											}
                                            // Drops the trailing separator. For txids 5, 8 and 9
                                            // the builder holds "5|8|9|" and becomes "5|8|9". The
                                            // size > 0 guard ensures a separator exists for
                                            // lastIndexOf to find.
                                            memberIdList = sb.substring(0, sb.lastIndexOf("|"));
                                            mGroupItem.setMemberTxIdList(memberIdList);
                                            BaseApplication.getDataBaseUtils().saveOrUpdate(mGroupItem);
											// update swaps in the fresh list and restore is called
											// after it, the same pair of calls filterData makes.
											mAdapter.update(mUserSimpleInfoList);
											mAdapter.restore();
                                        }
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                });
    }

    private void requestData() {
        RequestHelper.getInstance().getMyFriends(BaseApplication.getUserId_2(),
                BaseApplication.getInstance().getSessionKey(), new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() < 1) {
                            LoadDialog.showDialg(CreateGroupActivity.this, "正在为你获取好友列表...");
                        }
                    };

                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                        LoadDialog.dismissDialog();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.i("ExceptionCode : " + error.getExceptionCode() + "; msg : " + msg);
                        LoadDialog.dismissDialog();
                        if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() < 1) {
                            ToastHelper.makeTextShowFail(CreateGroupActivity.this, "获取好友列表失败", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseinfo) {
                        long startTime = System.currentTimeMillis();
                        LogUtils.i("getMyFriends : " + responseinfo.result + "\n" + startTime);
                        if (responseinfo != null && !TextUtils.isEmpty(responseinfo.result)) {
                            JsonUserSimpleInfoList jsonUserSimpleInfo = JSON.parseObject(responseinfo.result,
                                    JsonUserSimpleInfoList.class);
                            if (jsonUserSimpleInfo.getStatus().equals("0")) {
                                RequestHelper.getInstance().updateStatus(this,
                                        jsonUserSimpleInfo.getStatus(), jsonUserSimpleInfo.getMessage(),
                                        jsonUserSimpleInfo.getTimeStamp());
                                List<UserSimpleInfo> jsonDelUserSimpleInfoList = jsonUserSimpleInfo.getDelUserList();
                                for (UserSimpleInfo delUserSimpleInfo : jsonDelUserSimpleInfoList) {
                                    try {
                                        UserSimpleInfo mDBUserSimpleInfo = BaseApplication
                                                .getDataBaseUtils()
                                                .findFirst(
                                                        Selector.from(UserSimpleInfo.class).where(
                                                                "id", "=", delUserSimpleInfo.getId()));
                                        if (mDBUserSimpleInfo != null) {
                                            if (mDBUserSimpleInfo.getIsCollection() == 1) { // 判断该用户是否为即是好友也是收藏用户
                                                BaseApplication.getDataBaseUtils().delete(mDBUserSimpleInfo);
                                            } else {
                                                mDBUserSimpleInfo.setIsFriend(1);
                                                BaseApplication.getDataBaseUtils().saveOrUpdate(mDBUserSimpleInfo);
                                            }
                                        }
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                                List<UserSimpleInfo> jsonUserSimpleInfoList = jsonUserSimpleInfo.getUserlist();
                                try {
                                    if (jsonUserSimpleInfoList != null && jsonUserSimpleInfoList.size() > 0) {
                                        if (BaseApplication.getDataBaseUtils().count(UserSimpleInfo.class) == 0) {
                                            BaseApplication.getDataBaseUtils().saveBindingIdAll(jsonUserSimpleInfoList);
                                        } else {
                                            for (UserSimpleInfo userSimpleInfo : jsonUserSimpleInfoList) {
                                                UserSimpleInfo mDBUserSimpleInfo = BaseApplication
                                                        .getDataBaseUtils()
                                                        .findFirst(
                                                                Selector.from(UserSimpleInfo.class).where(
                                                                        "id", "=", userSimpleInfo.getId()));
                                                if (mDBUserSimpleInfo != null) {
                                                    userSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
                                                }
                                                BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
                                            }
                                        }
                                    }
                                    if (jsonUserSimpleInfoList != null || jsonDelUserSimpleInfoList != null) {
                                        mUserSimpleInfoList = BaseApplication
                                                .getDataBaseUtils()
                                                .findAll(
                                                        Selector.from(UserSimpleInfo.class).where(
                                                                "isFriend", "=", 0));
                                        mAdapter.update(mUserSimpleInfoList);
                                        mAdapter.restore();
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() == 0) {
                                    if (CreateGroupActivity.this != null && !CreateGroupActivity.this.isFinishing()) {
                                        ToastHelper.makeTextShowFail(CreateGroupActivity.this, "获取好友失败.",
                                                Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            LogUtils.i("耗时 : " + (System.currentTimeMillis() - startTime));
                        } else {
                            if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() == 0) {
                                if (CreateGroupActivity.this != null && !CreateGroupActivity.this.isFinishing()) {
                                    ToastHelper.makeTextShowFail(CreateGroupActivity.this, "获取好友数据为空.",
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        }
                        LoadDialog.dismissDialog();
                    }

                });
    }

    /**
     * Back without key repeat closes the screen and calls pushOutActivity, the same steps as the
     * left button. Any other key returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            BaseApplication.getInstance().pushOutActivity(this);
            return true;
        }
        return false;
    }

    @Override
	protected void onDestroy() {
        // Empties the collection returned by the application's getMessageForward when this screen
        // is destroyed.
        super.onDestroy();
        BaseApplication.getInstance().getMessageForward().clear();
    }

    @Override
	public void onClick(View v) {
        // The left button leaves the screen. The right button confirms the picks and chooses one
        // of three paths: a direct chat, adding members to an existing group, or creating a new
        // group.
        switch (v.getId()) {
            case R.id.leftButton:
                finish();
                BaseApplication.getInstance().pushOutActivity(this);
                break;
            case R.id.rightButton:
                // Nothing picked shows a toast and does nothing else.
                if (groupUserTxIdMap != null && groupUserTxIdMap.size() == 0) {
                    ToastHelper.makeTextShowFail(getApplicationContext(), "请先选择好友！！！", Toast.LENGTH_SHORT);
                } else {
                    // 点击的是一对一的群聊直接发起聊天
                    if (alreadyGroupUserTxIdMap != null && alreadyGroupUserTxIdMap.size() == 0 && groupUserTxIdMap != null && groupUserTxIdMap.size() == 1) {
                        Iterator<Map.Entry<Object, String>> iterator = groupUserTxIdMap.entrySet().iterator();
                        Map.Entry<Object, String> groupUserTxIdMapEntry = iterator.next();
                        long otherUserTxId = (Long)groupUserTxIdMapEntry.getKey();
                        try {
                            // The txid must have a local UserSimpleInfo row. Without one, the chat
                            // is not opened and the screen stays open.
                            UserSimpleInfo userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid", "=", otherUserTxId));
                            
                            if(userSimpleInfo!=null)
                            {
                                KID otherKid = new KID(BaseApplication.getInstance().getAppId(),otherUserTxId,(short)0);
                                Intent intent = new Intent(CreateGroupActivity.this, Chat.class);
                                // A group id of 0 in the Chat extras marks a one-to-one
                                // conversation. Here the peer is identified by the KID string and
                                // the txid.
                                intent.putExtra("groupId", 0);
                                intent.putExtra("kid", otherKid.toString());
                                intent.putExtra("chat_otherUserTxId", otherUserTxId);
                                intent.putExtra("userName", userSimpleInfo.getName());
                                startActivity(intent);
                                finish();
                                BaseApplication.getInstance().pushInActivity(this);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        
                    } else if (groupUserTxIdMap != null && groupUserTxIdMap.size() > 0) { // 点击的是群组聊天
                        // A non-zero groupId means adding members to an existing group. If the
                        // lookup finds no row or fails, groupItem stays null and a new item is
                        // built below.
                        if (groupId != 0) {
                            try {
                                groupItem = BaseApplication.getDataBaseUtils().findFirst(
                                        Selector.from(GroupItem.class).where("groupId", "=", groupId));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else {// 把原来群中的好友添加到选中的用户集合KEy中
                            // When creating a new group, the locked members are merged into the
                            // picks, so the new group's member list includes them.
                            if (alreadyGroupUserTxIdMap != null && !alreadyGroupUserTxIdMap.isEmpty()) {
                                Iterator<Map.Entry<Long, String>> alreadyGroupUserTxIdMapEntry = alreadyGroupUserTxIdMap.entrySet().iterator();
                                while (alreadyGroupUserTxIdMapEntry.hasNext()) {
                                    Map.Entry<Long, String> entry = alreadyGroupUserTxIdMapEntry.next();
                                    groupUserTxIdMap.put(entry.getKey(), entry.getValue().toString());
                                }
                            }
                        }

                        StringBuilder sb = new StringBuilder();
                        StringBuilder mGroupName = new StringBuilder();
                        // The member string follows HashMap iteration order, so the txid order is
                        // not the order in which people were picked.
                        Iterator<Map.Entry<Object, String>> iterator = groupUserTxIdMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Object, String> groupUserTxIdMapEntry = iterator.next();
                            sb.append(groupUserTxIdMapEntry.getKey() + "|");
                            if (groupItem == null) {
                                // Names are appended only while the builder is under 12
                                // characters. The check runs before each append, so the result can
                                // pass 12. For example, with names "Alice", "Bob", "Carol",
                                // "Dave": "Alice," is 6, "Alice,Bob," is 10, "Alice,Bob,Carol," is
                                // 16, and appending then stops.
                                if (mGroupName.length() < 12) { //利用好友名称作为群组名称
                                    mGroupName.append(groupUserTxIdMapEntry.getValue() + ",");
                                }
							}
                        }
                        // Strips the trailing "|". The selection is non-empty on this path, so at
                        // least one separator is present.
                        final String memberIdList = sb.substring(0, sb.lastIndexOf("|"));
                        // Only a newly built group gets a name and owner. Continuing the example,
                        // the name becomes "Alice,Bob,Carol...", with the last comma cut and "..."
                        // added. With no names collected, the name falls back to the builder's
                        // default text.
                        if (groupItem == null) {
                            groupItem = new GroupItem();
                            if (mGroupName.length() < 1) {
                                mGroupName.append("群聊");
                                groupItem.setGroupName(mGroupName.toString());
							}else {
								groupItem.setGroupName(mGroupName.substring(0, mGroupName.lastIndexOf(","))+"...");
							}
                            groupItem.setUserId(BaseApplication.getUserId_2());
                            groupItem.setType(1);
                            if (BaseApplication.getInstance().getUserInfo() != null) {
                                // The owner txid is left at its default when the application holds
                                // no user info. The dispatch below then reports the failure.
                                groupItem.setTxid(BaseApplication.getInstance().getUserInfo().getTxid());
							}
                        }
                        // Only the create and add-member callbacks act on the result. The others
                        // only log. The same listener is passed to both requests, so a create's
                        // success leads into an add-member call whose result comes back to
                        // AddGroupMemberResultCome.
                        final GroupManagerListener managerListener = new GroupManagerListener() {

                            @Override
                            public boolean UpdateGroupResultCome(int appId, String kid, int state, String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                return false;
                            }

                            @Override
                            public boolean GetGroupMemberCome(int appId, String kid, int state, String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                return false;
                            }

                            @Override
                            public boolean ExitGroupMemberResultCome(int appId, String kid, int state, String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                return false;
                            }

                            @Override
                            public boolean DeleteGroupResultCome(int appId, String kid, int state, String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                return false;

                            }

                            @Override
                            public boolean DeleteGroupMemberResultCome(int appId, String kid, int state,
                                    String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                return false;
                            }

                            @Override
                            public boolean CreateGroupResultCome(int appId, String kid, int state, final String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                // State 0 means the group was created, and resultString then
                                // carries the new numeric group id. The picked members are then
                                // added to that id, with the current user's txid passed as the
                                // owner.
                                if (state == 0) {
                                    int groupChatId = Integer.parseInt(resultString);
                                    RequestHelper.getInstance().addGroupChatMember(groupChatId, groupItem.getTxid(),
                                            memberIdList, this);
                                } else {
                                    // The failure path closes the dialog and shows the toast
                                    // through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadDialog.dismissDialog();
                                            ToastHelper.makeTextShowFail(CreateGroupActivity.this,
                                                    "创建群组聊天失败，error = " + resultString, Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                                return false;
                            }

                            @Override
                            public boolean AddGroupMemberResultCome(int appId, String kid, final int state,
                                    final String resultString) {
                                LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state
                                        + "; resultString =" + resultString);
                                // All dialog, database and navigation work is posted to the UI
                                // thread. On success resultString carries the group id, which
                                // becomes this item's id.
                                CreateGroupActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialog.dismissDialog();
                                        if (state == 0) {
                                            int groupChatId = Integer.parseInt(resultString);
                                            groupItem.setGroupId(groupChatId);
                                            // Builds the stored member list from the picks plus
                                            // any locked member not already picked. When creating
                                            // a group, the locked members were already merged in,
                                            // so nothing is appended. When adding to an existing
                                            // group, they are appended, for example "12|15" plus
                                            // existing 3 gives "12|15|3".
                                            StringBuilder allMemberIds = new StringBuilder(memberIdList);
                                            for (Long txid : alreadyGroupUserTxIdMap.keySet()) {
                                                if (!groupUserTxIdMap.containsKey(txid)) {
                                                    allMemberIds.append("|").append(txid);
                                                }
                                            }
                                            groupItem.setMemberTxIdList(allMemberIds.toString());
                                            try {
                                                // The group row is saved before its members. A
                                                // failure at any point in this try block skips only
                                                // the remaining saves, and the chat still opens.
                                                BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
                                                // 添加成员
                                                if (groupUserTxIdMap != null && groupUserTxIdMap.size() > 0) {
                                                    Iterator<Map.Entry<Object, String>> iterator = groupUserTxIdMap.entrySet().iterator();
                                                    while (iterator.hasNext()) {
                                                        Map.Entry<Object, String> groupUserTxIdMapEntry = iterator.next();
                                                        GroupUser mDBGroupUser = BaseApplication
                                                                .getDataBaseUtils()
                                                                .findFirst(
                                                                        Selector.from(GroupUser.class)
                                                                                .where("txid", "=",
                                                                                        groupUserTxIdMapEntry.getKey())
                                                                                .and("groupId", "=",
                                                                                        groupChatId));
                                                        // A GroupUser row is created only for picks that
                                                        // have no row in this group yet and do have a
                                                        // UserSimpleInfo row to copy from.
                                                        if (mDBGroupUser == null) {
                                                            UserSimpleInfo mUserSimpleInfo = BaseApplication
                                                                    .getDataBaseUtils()
                                                                    .findFirst(
                                                                            Selector.from(UserSimpleInfo.class).where(
                                                                                    "txid", "=",
                                                                                    groupUserTxIdMapEntry.getKey()));
                                                            if (mUserSimpleInfo != null) {
                                                                GroupUser mGroupUser = new GroupUser(groupChatId,
                                                                        mUserSimpleInfo);
                                                                BaseApplication.getDataBaseUtils().saveOrUpdate(
                                                                        mGroupUser);
                                                            }
                                                        }
                                                    }
												}
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            // The group chat opens with the group's id and its
                                            // display name. This screen then closes.
                                            Intent intent = new Intent(CreateGroupActivity.this, Chat.class);
                                            intent.putExtra("groupId", groupChatId);
                                            intent.putExtra("userName", groupItem.getGroupName());
                                            startActivity(intent);
                                            finish();
                                            BaseApplication.getInstance().pushInActivity(CreateGroupActivity.this);
                                        } else {
                                            ToastHelper.makeTextShowFail(CreateGroupActivity.this, "添加群组聊天联系人失败，error = "
                                                    + resultString, Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                                return false;
                            }
                        };

                        // An existing group with a known owner goes straight to add-member.
                        // Otherwise a group with a known owner is created first, and add-member
                        // follows from CreateGroupResultCome. An owner txid of 0 leads only to the
                        // error toast.
                        if (groupId != 0 && groupItem != null && groupItem.getTxid() != 0) {
                            LoadDialog.showDialg(this, "正在添加好友到群聊对话...");
                            RequestHelper.getInstance().addGroupChatMember(groupId, groupItem.getTxid(), memberIdList,
                                    managerListener);
                        } else if (groupItem != null && groupItem.getTxid() != 0) {
                            LoadDialog.showDialg(this, "正在创建群聊对话...");
                            RequestHelper.getInstance().createGroupChat(groupItem.getGroupName(), managerListener);
                        } else {
                            ToastHelper.makeTextShowFail(CreateGroupActivity.this, "发起聊天失败，请重新操作...",
                                    Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

	public void BindKidCome(String UidIn, String UserKid) {
    }

	public void AuthEnd(boolean IsComeIn, String Kid) {
    }

	public void NetStateChange(int NetState) {
    }

	public void KMsgStateChange(int KMsgstate) {
    }

    /**
     * Builds the avatar display options once and reuses them for every avatar. The same
     * placeholder is used while loading, for an empty URL and on failure, with images cached in
     * memory and on disk and drawn with 20 px rounded corners.
     */
    public DisplayImageOptions getDisplayImageOptions() {
        if (options == null) {
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_userinfo_head)
                    .showImageForEmptyUri(R.drawable.ic_userinfo_head).showImageOnFail(R.drawable.ic_userinfo_head)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(20)).build();
        }
        return options;
    }

    private void addHeaderImageView(long userTxId) {
        LogUtils.i("addHeaderImageView userTxId = " + userTxId);
        try {
            // The avatar is a square whose width and height both use the same dimension resource.
            // It has a 15 px left margin and 10 px top and bottom margins.
            ImageView headImageView = new ImageView(getApplicationContext());
            // 这里的LayoutParams一定要用线性布局的
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.default_headimageview_height),
                    (int) getResources().getDimension(R.dimen.default_headimageview_height));
            layoutParams.setMargins(15, 10, 0, 10);
            headImageView.setLayoutParams(layoutParams);
            // The avatar is looked up through the GroupUser table by txid. If no row is found, no
            // view is added, and removeHeaderImageView later finds nothing to remove.
            UserSimpleInfo userSimpleInfo = BaseApplication
                    .getDataBaseUtils()
                    .findFirst(Selector.from(GroupUser.class).where("txid", "=", userTxId));
            if (userSimpleInfo != null) {
                String imgURL = userSimpleInfo.getIcon();
                // An icon path that does not start with http is treated as relative and prefixed
                // with the HTTP API base address.
                if (!TextUtil.StartWithHttp(imgURL)) {
                    imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
                }
                ImageLoader.getInstance().displayImage(imgURL, headImageView, getDisplayImageOptions());
                // The txid stored as the tag is the key removeHeaderImageView matches on.
                headImageView.setTag(userTxId);
                checkLayout.addView(headImageView);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void removeHeaderImageView(long userTxId) {
        // Removes the first avatar whose tag equals the txid, then stops. The tag was stored as an
        // autoboxed Long, so equals with the autoboxed argument compares values.
        for (int i = 0; i < checkLayout.getChildCount(); i++) {
            View headImageView = checkLayout.getChildAt(i);
            if (headImageView.getTag().equals(userTxId)) {
                LogUtils.i("removeHeaderImageView userId = " + userTxId);
                checkLayout.removeView(headImageView);
                break;
            }
        }
    }

    /**
     * Tapping a row toggles that person's pick. The pick is kept in the map and shown as an
     * avatar, then the adapter gets the new check map and redraws. Rows of locked members do
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long userTxId = ((UserSimpleInfo) mAdapter.getItem(position)).getTxid();
        // 如果是已有的就不需要点击
        if (!alreadyGroupUserTxIdMap.containsKey(userTxId)) {
            // A second tap on a picked row un-picks it, removing both the map entry and the
            // avatar.
            if (groupUserTxIdMap.containsKey(userTxId)) {
                groupUserTxIdMap.remove(userTxId);
                removeHeaderImageView(userTxId);
            } else {
                groupUserTxIdMap.put(userTxId, ((UserSimpleInfo) mAdapter.getItem(position)).getName());
                addHeaderImageView(userTxId);
            }
            mAdapter.updateCheckMap(groupUserTxIdMap);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
            boolean currentlySticky) {
    }

    /**
     * Fades the header as it is pushed away. The alpha is 1 - offset/height, so an offset of 0
     * gives 1 and an offset of half the height gives 0.5. View.setAlpha exists only from API 11.
     */
    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (Build.VERSION.SDK_INT >= 11) {
            header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
        }
    }

    /**
     * A newly stuck header is reset to full opacity, undoing the fade from the previous header's
     * scroll.
     */
    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        if (Build.VERSION.SDK_INT >= 11) {
            header.setAlpha(1);
        }
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     * 
     * @param filterStr
     */
    private void filterData(String filterStr) {
        // An empty filter shows the full list again. With no source list and a non-empty filter,
        // the adapter gets an empty list.
        List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mUserSimpleInfoList;
        } else if (mUserSimpleInfoList != null) {
            filterDateList.clear();
            for (UserSimpleInfo sortModel : mUserSimpleInfoList) {
                String name = sortModel.getName();
                // A row matches if its lower-cased name contains the filter, or if the getSelling
                // result for the name starts with it. For example, filter "wa" matches a name
                // whose getSelling result begins with "wa".
                if (name.toLowerCase().indexOf(filterStr.toString()) != -1
                        || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // The filtered list and the filter text both go to the adapter before restore, so a later
        // search starts from this state.
        mAdapter.update(filterDateList);
        mAdapter.search(filterStr);
        mAdapter.restore();
    }

}
