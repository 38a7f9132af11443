/*
 * Shows one entry from a list cached per type id: it loads the entry's web page and lets the user
 * like or unlike it. onCreate finds the entry from the position and TypeId extras, loads its page
 * in the WebView and sets the like icon from the entry's flag. Tapping the icon sends a visitor to
 * LoginActivity; for anyone else it calls sendPraiseNum. A successful reply flips the entry's flag
 * and count, redraws the icon, reloads the page and puts the list back in the cache.
 */
package com.dorbelor.pm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.model.PearlInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.RequestUtils;

import java.util.ArrayList;

public class ExcellentDetailActivity extends Activity implements View.OnClickListener {
    /**
     * The cached list for mTypeId; its entries are changed in place when a like succeeds.
     */
    private ArrayList<PearlInfo> mDataList;
    private WebView detailView;
    private ImageView praise;
    private int mTypeId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excellent_detail_layout);
        findViewById(R.id.leftButton).setOnClickListener(this);
        TextView topbarTitle = ((TextView) findViewById(R.id.topbar_title));
        praise =(ImageView) findViewById(R.id.excellent_detail_praise);
        final int position = getIntent().getIntExtra("position", -1);
        mTypeId = getIntent().getIntExtra("TypeId", -1);
        // Both extras default to -1. If either is missing, or the cache has no list for the type,
        // nothing below is set up and only the bare layout shows.
        if(mTypeId != -1 && RequestUtils.getInstance().getPearlInfoListHashMap()!=null && RequestUtils.getInstance().getPearlInfoListHashMap().containsKey(mTypeId)){
            mDataList = (ArrayList<PearlInfo>) RequestUtils.getInstance().getPearlInfoListHashMap().get(mTypeId);
        }
        if(position != -1 && mDataList != null){
            // position is not checked against the list size, so it must index an existing entry.
            final PearlInfo info = mDataList.get(position);
            if(info != null){
                String strName ;
                String strUrl;
                strName = info.name;
                // The page address is built from the entry's pearlid.
                strUrl = "http://portal.example/volunteer/per?id=" + info.pearlid;
                topbarTitle.setText(strName);
                LogUtils.e(strName+" = "+ strUrl);
                detailView = (WebView) findViewById(R.id.detail);
                WebSettings settings = detailView.getSettings();
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                detailView.loadUrl(strUrl);
                updateParise(info.flag);
                praise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(GlobalValue.sIsVisitor){
                            Intent intent = new Intent(ExcellentDetailActivity.this,LoginActivity.class);
                            startActivity(intent);
                            BaseApplication.getInstance().pushOutActivity(ExcellentDetailActivity.this);
                        }else{
                            // Sends the opposite of the current state: a liked entry (flag true)
                            // sends 0 to unlike, and otherwise 1 is sent to like.
                            sendPraiseNum(info, info.flag ? 0 : 1);
                        }
                    }
                });
               
            }
        }
    }
    
    /**
     * The pressed artwork marks a liked entry and the normal artwork an unliked one.
     */
    private void updateParise(boolean flag){
        if(flag){
            praise.setBackgroundResource(R.drawable.btn_detail_praise_pressed);
        }else{
            praise.setBackgroundResource(R.drawable.btn_detail_praise_normal);
        }
    }
    private void sendPraiseNum(final PearlInfo piInfo , final int nice){
        HttpAdapter httpAdapter = new HttpAdapter(ExcellentDetailActivity.this, new IConnectListener() {
            
            @Override
            public void onStart(THttpRequest arg0) {
                
            }
            @Override
            public void onFinish(THttpRequest arg0, IResponse response) {
                // Response type 2 is taken as success; other responses and exceptions leave the
                // entry unchanged. For example, praisenum 5 with nice 1 becomes 6 and flag becomes
                // true.
                if (response != null && response.getResponseType() == 2) {
                    if(nice == 1){
                        piInfo.flag = true;
                        piInfo.praisenum+=1;
                    }else{
                        piInfo.flag = false;
                        piInfo.praisenum-=1;
                    }
                    updateParise(piInfo.flag);
                    detailView.reload();
                    // The same list object goes back under mTypeId, so other readers of the cache
                    // see the new flag and count.
                    if(RequestUtils.getInstance().getPearlInfoListHashMap()!=null){
                        RequestUtils.getInstance().getPearlInfoListHashMap().put(mTypeId, mDataList);
                    }
                }
            }
            
            @Override
            public void onException(THttpRequest arg0, int arg1) {
                
            }
        });
        // Sends the entry id, the vnum of the registration info held in GlobalValue, and the like
        // value.
        httpAdapter.reqPraiseNum(piInfo.pearlid, GlobalValue.sRegistVtinfo.vnum, nice);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.leftButton:
            finish();
            BaseApplication.getInstance().pushOutActivity(this);
            break;
            
        default:
            break;
        }
    }
}
