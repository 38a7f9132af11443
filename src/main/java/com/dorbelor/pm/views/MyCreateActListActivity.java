/*
 * Shows the signed-in user's own activities in a list, first from the local database cache and
 * then from a server request whose reply replaces the list. loadData runs from onResume, so the
 * list is reloaded on first start and again after returning from the detail or drafts screen. The
 * server reply is reordered so items with vstatus 2 come first, shown on screen, and written back
 * over the cached table. The inner ActListAdapter reads mDataList directly, so each change to that
 * list is followed by notifyDataSetChanged. The right top-bar button opens the drafts list and the
 * left one closes the screen.
 */
package com.dorbelor.pm.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.model.ActInfo_MyCreate;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 类描述：我发起的活动
 */
public class MyCreateActListActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Pull-to-refresh is switched off in onCreate with Mode.DISABLED, so the list is only reloaded
     * through onResume.
     */
    PullToRefreshListView mListPage;
    private TextView mTitleView;
    /**
     * Backing list shared by loadData and ActListAdapter; the adapter keeps no copy and reads this
     * list on every call, so it must only be changed on the UI thread and followed by
     * notifyDataSetChanged.
     */
    private List<ActInfo> mDataList = new ArrayList<ActInfo>();
    Button leftButton, rightButton;
    private ActListAdapter mAdapter;
    private TextView mTipText;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_create_act);
        mTitleView = (TextView) findViewById(R.id.topbar_title);
        leftButton = (Button) findViewById(R.id.leftButton);
        rightButton = (Button) findViewById(R.id.rightButton);
        // With the background removed, the right button shows only its text label.
        rightButton.setBackgroundDrawable(null);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        rightButton.setText("草稿箱");

        mListPage = (PullToRefreshListView) findViewById(R.id.my_activity_list);
        mTitleView.setText("已发起活动");
        mTipText = (TextView) findViewById(R.id.text);
        mListPage.setMode(PullToRefreshBase.Mode.DISABLED);
        mListPage.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The item is looked up through the list view's adapter at the tapped position; a
                // null item starts nothing.
                ActInfo item = (ActInfo) parent.getAdapter().getItem(position);
                if (item != null)
                {
                    Intent intent = new Intent(MyCreateActListActivity.this, ActDetailActivity.class);
                    // The detail screen gets only the activity id, under the key "actid".
                    intent.putExtra("actid",item.actid);
                    startActivity(intent);
                }
            }
        });
        mAdapter = new ActListAdapter();

        mListPage.setAdapter(mAdapter);
        isNetworkConnectedShow = true;
    }

    @Override
    public void onClick(View view)
    {
        // Only the two top-bar buttons are registered with this listener, so other ids fall
        // through and do nothing.
        switch (view.getId())
        {
            case R.id.leftButton:
                finish();
                break;
            case R.id.rightButton:
                Intent intent = new Intent(this, DraftsListActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Because onResume also follows onCreate, this is the first load as well as the refresh
        // after coming back from another screen.
        loadData();
    }

    /**
     * Visitors only see the tip text. Blacklisted users see neither the tip nor data. Any other
     * user whose vnum is not "0" gets the cached list at once, then a server request whose reply
     * replaces it. No other case loads data.
     */
    public void loadData()
    {
        if (GlobalValue.sIsVisitor == true)
        {
            mTipText.setVisibility(View.VISIBLE);
        }
        else
        {
            mTipText.setVisibility(View.GONE);
            // The else-if below repeats the visitor and blacklist checks and adds the vnum test; a
            // vnum of "0" loads nothing.
            if (GlobalValue.sIsBlacklist == true)
            {
                mTipText.setVisibility(View.GONE);
            }
            else if (GlobalValue.sIsBlacklist == false && GlobalValue.sIsVisitor == false && !GlobalValue.sRegistVtinfo.vnum.equals("0"))
            {
                //首先取数据库本地的
                try
                {
                    // Reads every row of the ActInfo_MyCreate cache table; these rows are added to
                    // the List<ActInfo>, so ActInfo_MyCreate is a subtype of ActInfo.
                    List<ActInfo_MyCreate> mycreatelist = BaseApplication.getDataBaseUtils().findAll(Selector.from(ActInfo_MyCreate.class));
                    // A null result leaves whatever mDataList already held from an earlier load.
                    if (mycreatelist != null)
                    {
                        mDataList.clear();
                        mDataList.addAll(mycreatelist);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                catch (DbException e)
                {
                    // A database error is only logged; the server request below is still sent.
                    e.printStackTrace();
                }

                //从新请求服务端刷新
                HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener()
                {

                    @Override
                    public void onStart(THttpRequest request)
                    {

                    }

                    // Only response type 2 is handled; a null response or any other type leaves
                    // the list on screen as it is.
                    @Override
                    public void onFinish(THttpRequest request, IResponse response)
                    {
                        if (response != null)
                        {
                            if (response.getResponseType() == 2)
                            {
                                // The list is cleared before parsing, so the reply fully replaces
                                // the cached items shown a moment ago.
                                mDataList.clear();
                                JSONObject json = (JSONObject) response.getResponse();
                                ArrayList<ActInfo> actlist = HttpDataPaser.paserMyCreateActList(json);
                                List<ActInfo> alist = new ArrayList<ActInfo>();
                                List<ActInfo> blist = new ArrayList<ActInfo>();
                                // Stable split into two groups: items with vstatus 2, which the
                                // adapter shows as passed, go first and all others after, each
                                // group keeping server order. Example: statuses [1, 2, -1, 2] end
                                // up as [2, 2, 1, -1].
                                for (int i = 0; i < actlist.size(); i++)
                                {
                                    if (actlist.get(i).vstatus == 2)
                                    {
                                        alist.add(actlist.get(i));
                                    }
                                    else
                                    {
                                        blist.add(actlist.get(i));
                                    }
                                }
                                mDataList.addAll(alist);
                                mDataList.addAll(blist);
                                mAdapter.notifyDataSetChanged();
                                //缓存到本地
                                List<ActInfo_MyCreate> list = ActInfo_MyCreate.CreateFromParentList(mDataList);
                                if (list.size() > 0)
                                {
                                    try
                                    {
                                        // Old rows are deleted first so the table holds just the
                                        // latest reply instead of piling up; a failure here is
                                        // logged and the save is still tried.
                                        BaseApplication.getDataBaseUtils().deleteAll(ActInfo_MyCreate.class);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    try
                                    {
                                        BaseApplication.getDataBaseUtils().saveAll(list);
                                    }
                                    catch (DbException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Network errors are ignored, leaving whatever the cache put on screen.
                    @Override
                    public void onException(THttpRequest request, int errorCode)
                    {

                    }
                });
                // The second argument is true only when mDataList is still empty here, meaning
                // neither the cache nor an earlier load filled it; how HttpAdapter uses it is
                // decided there.
                if (mDataList == null || mDataList.size() == 0)
                {
                    httpAdapter.reqMyCreateActList(GlobalValue.sRegistVtinfo.vnum, true);
                }
                else
                {
                    httpAdapter.reqMyCreateActList(GlobalValue.sRegistVtinfo.vnum, false);
                }

            }
        }
    }

    /**
     * As an inner class the adapter reads the activity's mDataList directly; it is created in
     * onCreate, after the activity has a context for the inflater below.
     */
    class ActListAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ActListAdapter()
        {

        }

        @Override
        public int getCount()
        {
            return mDataList != null ? mDataList.size() : 0;
        }

        @Override
        public ActInfo getItem(int i)
        {
            // An index at or beyond the size yields null, which both getView and the item click
            // handler check for.
            return mDataList != null && i < mDataList.size() ? mDataList.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder holder = null;
            ActInfo itemData = getItem(i);
            if (null == itemData)
            {
                // No row view is built when the index has no item.
                return null;
            }

            if (view == null)
            {
                view = mInflater.inflate(R.layout.my_act_list_item, null);
                holder = new ViewHolder();
                holder.activtyImage = (ImageView) view.findViewById(R.id.activtyImage);
                holder.actname = (TextView) view.findViewById(R.id.actname);
                holder.pass = (TextView) view.findViewById(R.id.pass);
                holder.date = (TextView) view.findViewById(R.id.date);
                view.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            // A recycled view that carries no holder tag is replaced by a fresh inflation, so the
            // setters below have a holder to write into.
            if (holder == null)
            {
                view = mInflater.inflate(R.layout.my_act_list_item, null);
                holder = new ViewHolder();
                holder.activtyImage = (ImageView) view.findViewById(R.id.activtyImage);
                holder.actname = (TextView) view.findViewById(R.id.actname);
                holder.pass = (TextView) view.findViewById(R.id.pass);
                holder.date = (TextView) view.findViewById(R.id.date);
                view.setTag(holder);
            }
            if (itemData != null)
            {
                holder.actname.setText(itemData.actname);//活动名称
                // The start time is shown as a date only: dashes become slashes and the text is
                // cut to its first ten characters, so "YYYY-MM-DD hh:mm" becomes "YYYY/MM/DD". A
                // null time is passed to setText unchanged.
                String time = itemData.acttime;
                if (time != null)
                {
                    time = itemData.acttime.replaceAll("-", "/").trim();
                    if (time.length() >= 10)
                    {
                        time = time.substring(0, 10);
                    }
                }
                holder.date.setText(time);//活动开始时间
                // Review status: -1 shows not passed, 2 passed and 1 not yet reviewed, each with
                // its own text color and icon. Any other value sets neither, so a recycled row
                // keeps the status text and icon it showed before.
                if (itemData.vstatus == -1)//不通过
                {

                    holder.pass.setText("不通过");
                    holder.pass.setTextColor(0xffa60100);
                    holder.activtyImage.setImageResource(R.drawable.unpass);
                }
                else if (itemData.vstatus == 2)//通过
                {

                    holder.pass.setText("通过");
                    holder.pass.setTextColor(0xff02529b);
                    holder.activtyImage.setImageResource(R.drawable.pass);
                }
                else if (itemData.vstatus == 1)//未审核
                {

                    holder.pass.setText("未审核");
                    holder.pass.setTextColor(0xffa6aa8e);
                    holder.activtyImage.setImageResource(R.drawable.not_audit);
                }
            }
            return view;
        }
    }

    /**
     * Caches the four child views of one row so a recycled row skips findViewById.
     */
    static class ViewHolder
    {
        TextView actname;
        ImageView activtyImage;
        TextView pass;
        TextView date;
    }

}
