/*
 * Hosts three tabs that each show an ExcellentDisplayFragment for one category, with the
 * categories fetched from the server. onCreate builds the tab bar, restores any fragments kept
 * across recreation by their tags, opens tab 0 and starts reqPearlTypes. When the types arrive
 * they replace mTypes, and message 0 on mHandler renames the tabs and has the visible fragment
 * load its type's data. Switching tabs goes from onCheckedChanged to setTabSelection, which hides
 * all fragments, then adds or shows the chosen one and passes it the matching type id once types
 * are known.
 */
package com.dorbelor.pm.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.fragment.ExcellentDisplayFragment;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.PearlTypeInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExcellentDisplayActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioButton mTabbar_left;
    private RadioButton mTabbar_center;
    private RadioButton mTabbar_right;
    private RadioGroup mTabbar_radiogroup;
    /**
     * The fragment of the selected tab; reshExcellentDisplayTitle loads data only into this one.
     */
    private ExcellentDisplayFragment currentFragment;
    private ExcellentDisplayFragment mPersonFragment;
    private ExcellentDisplayFragment mTeamFragment;
    private ExcellentDisplayFragment mProjectFragment;
    /**
     * The parsed server result replaces the whole list, and entry i gives the type for tab i. It
     * is null-checked wherever it is read because it holds whatever the parser returned.
     */
    private ArrayList<PearlTypeInfo> mTypes = new ArrayList<PearlTypeInfo>();

    private FragmentManager fragmentManager;
    /**
     * The selected tab, 0 to 2. It is kept so that the types response loads data into whichever
     * tab is showing when it arrives.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excellent_display_layout);
        initViews();
        fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the earlier fragments, so they are
        // found by the tags used in setTabSelection rather than created again.
        if (savedInstanceState != null) {
            mPersonFragment = (ExcellentDisplayFragment) fragmentManager.findFragmentByTag("person");
            mTeamFragment = (ExcellentDisplayFragment) fragmentManager.findFragmentByTag("team");
            mProjectFragment = (ExcellentDisplayFragment) fragmentManager.findFragmentByTag("project");
        }
        setTabSelection(0);
        reqPearlTypes(getApplicationContext());
        isNetworkConnectedShow = true;
    }

    private void initViews() {
        mTabbar_radiogroup = (RadioGroup) findViewById(R.id.tabbar_radiogroup);
        mTabbar_left = (RadioButton) findViewById(R.id.tabbar_left);
        mTabbar_center = (RadioButton) findViewById(R.id.tabbar_center);
        mTabbar_right = (RadioButton) findViewById(R.id.tabbar_right);
        mTabbar_left.setText(getString(R.string.excellent_person));
        mTabbar_center.setText(getString(R.string.excellent_team));
        mTabbar_right.setText(getString(R.string.excellent_project));
        findViewById(R.id.tabbar_leftButton).setOnClickListener(ExcellentDisplayActivity.this);
        mTabbar_radiogroup.setOnCheckedChangeListener(ExcellentDisplayActivity.this);
    }

    private void setTabSelection(int index) {
        currentIndex = index;
        // All three fragments are hidden first, so only the chosen one is visible after commit. A
        // fragment is created and added with its tag only the first time its tab opens.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (mPersonFragment == null) {
                    mPersonFragment = new ExcellentDisplayFragment();
                    transaction.add(R.id.content, mPersonFragment, "person");
                } else {
                    transaction.show(mPersonFragment);
                }
                currentFragment = mPersonFragment;
                break;
            case 1:
                if (mTeamFragment == null) {
                    mTeamFragment = new ExcellentDisplayFragment();
                    transaction.add(R.id.content, mTeamFragment, "team");
                } else {
                    transaction.show(mTeamFragment);
                }
                currentFragment = mTeamFragment;
                break;
            case 2:
                if (mProjectFragment == null) {
                    mProjectFragment = new ExcellentDisplayFragment();
                    transaction.add(R.id.content, mProjectFragment, "project");
                } else {
                    transaction.show(mProjectFragment);
                }
                currentFragment = mProjectFragment;
                break;
        }
        transaction.commit();
        // The type id is passed only if types are loaded. On the first call from onCreate mTypes
        // is still empty, so tab 0 gets its data later through reshExcellentDisplayTitle. For
        // example, with 2 types, choosing tab 2 sets no id.
        if(currentFragment != null && mTypes != null && mTypes.size()>index){
            currentFragment.setTypeId(mTypes.get(index).getId());
        }
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (mPersonFragment != null) {
            transaction.hide(mPersonFragment);
        }
        if (mTeamFragment != null) {
            transaction.hide(mTeamFragment);
        }
        if (mProjectFragment != null) {
            transaction.hide(mProjectFragment);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabbar_leftButton:
                finish();
                BaseApplication.getInstance().pushOutActivity(this);
                break;
        }
    }

    private void reshExcellentDisplayTitle() {
        // Labels are replaced only for the types present; with two types the right tab keeps its
        // string-resource label.
        if(mTypes != null && mTypes.size() > 0){
            if(mTabbar_left != null &&  mTypes.size() > 0 ){
                mTabbar_left.setText(mTypes.get(0).getName());
            }
            if(mTabbar_center != null  && mTypes.size() > 1 ){
                mTabbar_center.setText(mTypes.get(1).getName());
            }
            if(mTabbar_right != null  && mTypes.size() > 2 ){
                mTabbar_right.setText(mTypes.get(2).getName());
            }
        }
        // Data loads only into the visible fragment; other tabs receive their id when they are
        // selected.
        if(currentFragment != null && mTypes != null && mTypes.size()>currentIndex){
            currentFragment.loadData(mTypes.get(currentIndex).getId());
        }
    }

    /**
     * Message 0 follows a successful types response. Message 1, sent on an exception, falls to
     * default and is ignored.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    reshExcellentDisplayTitle();
                    break;
                default:
                    break;
            }
        }
    };


    public void reqPearlTypes(Context context) {
        HttpAdapter httpAdapter = new HttpAdapter(context, new IConnectListener() {

            @Override
            public void onStart(THttpRequest arg0) {

            }

            @Override
            public void onFinish(THttpRequest arg0, IResponse response) {
                // Response type 2 is taken as success. The refresh goes through mHandler, so the
                // tab and fragment updates run on the main thread.
                if (response != null && response.getResponseType() == 2) {
                    JSONObject json = (JSONObject) response.getResponse();
                    mTypes = HttpDataPaser.paserPearTypeList(json);
                    mHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onException(THttpRequest arg0, int arg1) {
                mHandler.sendEmptyMessage(1);
            }
        });
        httpAdapter.reqPearlTypes();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unrecognised id leaves index at 0, which selects the first tab.
        int index = 0;
        switch (checkedId) {
            case R.id.tabbar_left:
                index =0;
                break;
            case R.id.tabbar_center:
                index = 1;
                break;
            case R.id.tabbar_right:
                index = 2;
                break;
        }
        setTabSelection(index);
    }
}
