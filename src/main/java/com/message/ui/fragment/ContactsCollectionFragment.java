/*
 * Shows the user's collected contacts in a list with sticky letter headers and a letter side bar,
 * kept in step between the server and a local database table of UserSimpleInfo rows.
 * onActivityCreated wires the list, side bar and adapter, then asks the server for the collection
 * when a user id is set. onResume reloads the shown rows from the database, and the network
 * callback merges server deletions and additions into the database before refreshing the adapter.
 * A long press removes one contact from the collection on the server and then locally. All paths
 * share mUserSimpleInfoList as the current unfiltered list and feed it to mAdapter.
 */
package com.message.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.adapter.ContactsBaseAdapter;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.UIUtils;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsCollectionFragment extends Fragment implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener, AdapterView.OnItemLongClickListener {

    /**
     * Current unfiltered contact list. onResume and the network callback replace it, and a
     * successful removal shrinks it. filterData only reads it, so a search always works on the
     * last loaded list and not on an earlier search result.
     */
    private List<UserSimpleInfo> mUserSimpleInfoList;
    private ContactsBaseAdapter mAdapter;
    private StickyListHeadersListView stickyList;
    private TextView sectionIndexer;
    private SortListviewSideBar sortListviewSideBar;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; adapter
     * changes from the network callbacks are routed through it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("onCreateView");
        return inflater.inflate(R.layout.fragment_contacts_collection_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d("onActivityCreated");
        // The adapter must exist before onResume, which calls update on it without a null check.
        // onActivityCreated runs earlier in the fragment lifecycle, so creating it here meets that
        // need.
        mAdapter = new ContactsBaseAdapter(getActivity());

        stickyList = (StickyListHeadersListView) getView().findViewById(R.id.friend_list);
        stickyList.setOnItemLongClickListener(this);
        stickyList.setOnItemClickListener(this);
        stickyList.setOnStickyHeaderChangedListener(this);
        stickyList.setOnStickyHeaderOffsetChangedListener(this);
        // The list shows this view in place of rows whenever the adapter reports no items.
        stickyList.setEmptyView(getView().findViewById(R.id.contacts_collection_empty));
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setAdapter(mAdapter);
        stickyList.setStickyHeaderTopOffset(-20);

        // Image loading keeps running during a normal scroll but pauses during a fling, so rows
        // flung past quickly do not start loads.
        stickyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        sectionIndexer = (TextView) getView().findViewById(R.id.sectionindexer);
        sortListviewSideBar = (SortListviewSideBar) getView().findViewById(R.id.sidebar);
        sortListviewSideBar.setTextView(sectionIndexer);
        // Jumps the list to the first row of the touched letter's section; setTextView above lets
        // the side bar show the letter in sectionIndexer.
        sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // There is nothing to jump to before any contacts are loaded.
                if (mAdapter == null || mAdapter.getCount() < 1)
                    return;
                // Section keys are compared as Characters against the first char of the touched
                // label. For sections A, B, D and a touch on "B", i is 1 and the list scrolls to
                // the position the adapter gives for section 1. A letter with no section, or a
                // position of -1, leaves the list where it is.
                Character[] arr = (Character[]) mAdapter.getSections();
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i].equals(s.charAt(0))) {
                        int position = mAdapter.getPositionForSection(i);
                        if (position != -1) {
                            stickyList.setSelection(position);
                        }
                        return;
                    }
                }
            }
        });


        // Without a positive user id no request is made, and only the cached rows loaded in
        // onResume are shown.
        if (BaseApplication.getUserId_2() > 0) {
            requestData();
        }
    }

    /**
     * Fetches the collection for the current user and session key and reconciles it with the local
     * database. The loading dialog is dismissed on cancel, on failure and at the end of every
     * success path.
     */
    private void requestData() {

        RequestHelper.getInstance().getCollections(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                // The dialog needs a live activity. It is shown only when no rows are loaded yet,
                // so a list already filled from the database is not covered.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() < 1)
                        LoadDialog.showDialg(getActivity(), "正在为你获取收藏列表...");
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                LoadDialog.dismissDialog();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.i("ExceptionCode : " + error.getExceptionCode() + "; msg : " + msg);
                LoadDialog.dismissDialog();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseinfo) {
                LogUtils.i("getCollections : " + responseinfo.result);
                if (responseinfo != null && !TextUtils.isEmpty(responseinfo.result)) {
                    JsonUserSimpleInfoList jsonUserSimpleInfo = JSON.parseObject(responseinfo.result, JsonUserSimpleInfoList.class);
                    // Status "0" is success and "1" shows the server message as a failure toast;
                    // any other status only dismisses the dialog.
                    if (jsonUserSimpleInfo.getStatus().equals("0")) {
                        RequestHelper.getInstance().updateStatus(this, jsonUserSimpleInfo.getStatus(), jsonUserSimpleInfo.getMessage(), jsonUserSimpleInfo.getTimeStamp());

                        List<UserSimpleInfo> jsonUserSimpleInfoList = jsonUserSimpleInfo.getUserlist();
                        // Deletions run before additions, so a contact named in both lists ends up
                        // stored by the later save.
                        List<UserSimpleInfo> jsonDelUserSimpleInfoList = jsonUserSimpleInfo.getDelUserList();
                        //先处理删除列表，更新数据库中的数据
                        for (UserSimpleInfo delUserSimpleInfo : jsonDelUserSimpleInfoList) {
                            try {
                                UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", delUserSimpleInfo.getId()));
                                // Ids with no local row need no change.
                                if (mDBUserSimpleInfo == null) {
                                    continue;
                                }
                                // A row with isFriend 1 is deleted outright. Any other row is
                                // rewritten from the server copy with isCollection set to 1,
                                // taking the local _id so saveOrUpdate overwrites that row instead
                                // of inserting a new one.
                                if (mDBUserSimpleInfo.getIsFriend() == 1) {
                                    BaseApplication.getDataBaseUtils().delete(mDBUserSimpleInfo);
                                } else {
                                    delUserSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
                                    delUserSimpleInfo.setIsCollection(1);
                                    BaseApplication.getDataBaseUtils().saveOrUpdate(delUserSimpleInfo);
                                }
                            } catch (DbException e) {
                                // A failing row is logged and skipped, and the remaining deletions
                                // still run.
                                e.printStackTrace();
                            }
                        }

                        try {
                            // An empty table means a first sync. The server list is saved in one
                            // batch and shown exactly as received, without the isCollection filter
                            // used in the other branch.
                            if (BaseApplication.getDataBaseUtils().count(UserSimpleInfo.class) == 0) {
                                mUserSimpleInfoList = jsonUserSimpleInfoList;
                                BaseApplication.getDataBaseUtils().saveBindingIdAll(mUserSimpleInfoList);

                                // Adapter changes go through the handler, and update is followed
                                // by restore here as in every refresh in this class.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        mAdapter.update(mUserSimpleInfoList);
                                        mAdapter.restore();
                                    }
                                });
                            } else {
                                // Later syncs merge by server id. An empty or missing server list
                                // leaves both the database and the adapter unchanged.
                                if (jsonUserSimpleInfoList != null && jsonUserSimpleInfoList.size() > 0) {
                                    for (UserSimpleInfo userSimpleInfo : jsonUserSimpleInfoList) {
                                        UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", userSimpleInfo.getId()));
                                        if (mDBUserSimpleInfo != null) {
                                            // Copying the local _id makes saveOrUpdate update the
                                            // existing row; an id that is new locally carries no
                                            // _id and is inserted.
                                            userSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
                                        }
                                        BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
                                    }
                                    // The shown list is reread from the database. It therefore
                                    // holds only rows whose isCollection is 0, including earlier
                                    // cached rows the server did not send this time.
                                    mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class).where("isCollection", "=", 0));

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mAdapter.update(mUserSimpleInfoList);
                                            mAdapter.restore();
                                        }
                                    });
                                }
                            }
                        } catch (DbException e) {
                            // A database error here abandons the refresh, but the loading dialog
                            // is still dismissed below.
                            e.printStackTrace();
                        }
                    } else if (jsonUserSimpleInfo.getStatus().equals("1")) {
                        if (getActivity() != null)
                            ToastHelper.makeTextShowFail(getActivity(), jsonUserSimpleInfo.getMessage(), Toast.LENGTH_SHORT);
                    }
                } else {
                    // An empty response body warns only when nothing is on screen yet.
                    if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() == 0) {
                        if (getActivity() != null)
                            ToastHelper.makeTextShowFail(getActivity(), "获取收藏列表为空.", Toast.LENGTH_SHORT);
                    }
                }

                LoadDialog.dismissDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("onResume");
        try {
            // Reloads on every resume so changes made to the table elsewhere show up. The same
            // isCollection 0 filter as the sync keeps removed contacts out.
            mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class).where("isCollection", "=", 0));
            mAdapter.update(mUserSimpleInfoList);
            mAdapter.restore();
        } catch (DbException e) {
            // On failure the adapter keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    /**
     * Opens a small menu for one contact. The delete entry leads to a confirmation, and confirming
     * removes the contact from the server collection, then updates the list and the database.
     */
    private void showDialog(final UserSimpleInfo userSimpleInfo) {

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // The custom layout is set after show(), because AlertDialog installs its own content when
        // first shown and would replace a layout set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_contacts_delete_friend);
        LinearLayout contactsDeleteFriend = (LinearLayout) window.findViewById(R.id.contacts_delete_friend);
        contactsDeleteFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu closes before the confirmation opens, so only one dialog is on screen.
                dialog.cancel();
                CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(getActivity());
                deletefriendBuilder.setTitle(R.string.dialog_tips).setMessage(R.string.dialog_delete_collect_message).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        LoadDialog.showDialg(getActivity(), "正在为你将此联系人移出收藏列表...");
                        // The server call takes an array of ids, so the single contact is sent as
                        // a one-element array.
                        RequestHelper.getInstance().delCollections(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), new Long[]{userSimpleInfo.getId()}, new AgentRequestListener() {

                            @Override
                            public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
                                LogUtils.e("state = " + state + " ;resultString =  " + resultString);
                                // The result is handled through the handler, so the dialog, toast
                                // and adapter are touched on its thread.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        LoadDialog.dismissDialog();
                                        // Success needs state 0, a non-empty body and JSON status
                                        // "0"; every other outcome shows the same retry toast.
                                        if (state == 0 && !TextUtils.isEmpty(resultString)) {
                                            JsonStatus jsonStatus = JSON.parseObject(resultString, JsonStatus.class);
                                            if (jsonStatus != null && jsonStatus.getStatus().equals("0")) {

                                                // The in-memory list changes first, so the adapter
                                                // drops the row even if the database write below
                                                // fails.
                                                mUserSimpleInfoList.remove(userSimpleInfo);
                                                mAdapter.update(mUserSimpleInfoList);
                                                try {
                                                    // A non-friend keeps its row but is marked
                                                    // isCollection 1, which hides it from the
                                                    // isCollection 0 queries. A friend's row is deleted.
                                                    if (userSimpleInfo.getIsFriend() == 0) {
                                                        userSimpleInfo.setIsCollection(1);
                                                        BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
                                                    } else {
                                                        BaseApplication.getDataBaseUtils().delete(userSimpleInfo);
                                                    }

                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }

                                                mAdapter.restore();
                                            } else {
                                                ToastHelper.makeTextShowFail(getActivity(), "将此联系人移出收藏列表失败，请重试...", Toast.LENGTH_SHORT);
                                            }
                                        } else {
                                            ToastHelper.makeTextShowFail(getActivity(), "将此联系人移出收藏列表失败，请重试...", Toast.LENGTH_SHORT);
                                        }
                                    }

                                });
                                return false;
                            }
                        });
                        // The confirmation closes at once; the loading dialog stays up until the
                        // result arrives.
                        dialog1.dismiss();
                    }
                });
                deletefriendBuilder.create();
            }
        });
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.e("position : " + position);
        // Positions past the adapter's items are ignored. Returning true consumes the long press,
        // so onItemClick does not also fire.
        if (position < mAdapter.getCount()) {
            showDialog((UserSimpleInfo) mAdapter.getItem(position));
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.e("position : " + position);
        Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
        Bundle bundle = new Bundle();
        // The chosen contact is passed whole, as a Serializable under "friendinfo_key".
        bundle.putSerializable("friendinfo_key", (UserSimpleInfo) mAdapter.getItem(position));
        intent.putExtras(bundle);
        startActivity(intent);
        BaseApplication.getInstance().pushInActivity(getActivity());
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                              boolean currentlySticky) {
        Toast.makeText(getActivity(), "onHeaderClick " + headerId + " currentlySticky ? " + currentlySticky, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (UIUtils.hasHoneycomb()) {
            // Fades the sticky header as it is pushed. Alpha falls linearly with offset over the
            // header height, so an offset of 20 on a 40-pixel header gives 1 - 0.5 = 0.5. View
            // alpha needs Honeycomb, so older versions skip the fade.
            header.setAlpha(1 - (offset / (float) header.getMeasuredHeight()));
        }
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        if (UIUtils.hasHoneycomb()) {
            // A new sticky header starts fully opaque, undoing any fade left from the previous
            // one.
            header.setAlpha(1);
        }
    }

    /**
     * Public entry for a search query. Filtering never changes mUserSimpleInfoList, so an empty
     * query shows the full list again.
     */
    public void search(String search) {
        filterData(search);
    }

    private void filterData(String filterStr) {
        List<UserSimpleInfo> filterDateList = new ArrayList<>();
        // An empty query shows the whole current list, which may be null. A non-empty query with
        // no list loaded yields an empty list.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mUserSimpleInfoList;
        } else if (mUserSimpleInfoList != null) {
            filterDateList.clear();
            for (UserSimpleInfo sortModel : mUserSimpleInfoList) {
                String name = sortModel.getName();
                // A contact matches when the query appears anywhere in its name, or when the
                // getSelling form of the name starts with the query. Both checks are case
                // sensitive.
                if (name.indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }
        mAdapter.update(filterDateList);
        // The query is also passed to the adapter, followed by restore as in the other refreshes.
        mAdapter.search(filterStr);
        mAdapter.restore();
    }

}
