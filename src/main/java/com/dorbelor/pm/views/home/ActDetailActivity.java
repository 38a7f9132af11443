/*
 * Shows one volunteer activity and picks which sections and action buttons to show from a computed
 * state code. onCreate binds the views, hides every section with cleanView, then calls reqData.
 * reqData renders any locally cached ActDetailInfo at once, then requests fresh details from the
 * server, saves them and renders again. initInfo derives thisAction from ownership, activity
 * status, enrollment and review status, sets the title, then calls InitView to set visibility for
 * that state and fills the fields. Most server actions post a numbered message to mHandler on
 * success; the handler patches actinfo in place and calls initInfo again rather than refetching.
 */
package com.dorbelor.pm.views.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.SystemChat;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.ActivityStackUtils;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.TimerUtil;
import com.message.ui.utils.UMengSahreUtil;
import com.message.ui.utils.UploadCaptainCoordinatesUtil;
import com.message.ui.view.CustomAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ActMemberListActivity;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.activity.QRCodeActivity;
import com.dorbelor.pm.activity.SignOutActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqActDetailInfo;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.utils.DateTimePickDialogUtil;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LocationUtil;
import com.dorbelor.pm.utils.QRCodeUtil;
import com.dorbelor.pm.views.CommentGetActivity;
import com.dorbelor.pm.views.CommentSendActivity;
import com.dorbelor.pm.views.CreateActivity;
import com.zxing.activity.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情页面
 *
 */
public class ActDetailActivity extends BaseActivity implements View.OnClickListener, LocationUtil.onLocRecvListener {

    /**
     * Request codes that onActivityResult matches against.
     */
    private static final int REQ_CODE_VICE_CAPTIAN = 1;//设置副队长请求码
    private static final int REQ_CODE_CHECK_IN = 2;//签到请求码
    private static final int REQ_CODE_CHECK_OUT = 3;//签退请求码

    /**
     * Current screen state, one of the sixteen constants 0–15 below. onCreate seeds it from the
     * "action" extra, and initInfo overwrites it whenever one of its branches matches. The title
     * switch in initInfo, the visibility switch in InitView and several onClick branches all read
     * it. If no branch in initInfo matches, for example a creator's activity with actstatus 0 and
     * a vstatus other than -1, 1 or 2, the previous value stays.
     */
    private int thisAction;
	/**
	 * States 0–4 apply when the user neither owns the activity nor has signed up (enter != 1).
	 * initInfo chooses among them from actstatus and regstatus.
	 */
	public static final int ActivityInformationStartAction = 0;
	public static final int ActivityInformationCompleteAction = 1;
	public static final int ActivityInformationSigningAction = 2;
	public static final int ActivityInformationSignedAction = 3;
    public static final int ActivityInformationNotSignAction = 4;
    
    
    /**
     * States 5–10 apply when the user has signed up (enter == 1). initInfo chooses among them from
     * actstatus, reg_check_status and role.
     */
    public static final int MyApplyNoStartAuditedAction = 5;
    public static final int MyApplyNoStartAuditFailAction = 6;
    public static final int MyApplyNoStartNoAuditAction = 7;
    public static final int MyApplyStartMemberAction = 8;
    public static final int MyApplyStartViceCaptainAction = 9;
    public static final int MyApplyCompleteAction = 10;

    
	/**
	 * States 11–15 apply when the user's vnum equals actinfo.belong. initInfo chooses among them
	 * from actstatus and vstatus.
	 */
	public static final int MyCreateStartAction = 11;
	public static final int MyCreateCompleteAction = 12;
	public static final int MyCreateNoStartAuditedAction = 13;
    public static final int MyCreateNoStartAuditFailAction = 14;
    public static final int MyCreateNoStartNoAuditAction = 15;
    
    /**
     * Inner scroll view that holds the detail text. initInfo's layout listener caps its height,
     * and the touch listeners in onCreate let it scroll inside the outer scroll view.
     */
    ScrollView childScroll;
    private boolean isFirst = true;
    
	private ImageView mLeftImg;
	private ImageView mRightImg;
	
	private TextView titleText;
	private TextView detail_text;

	private TextView simple_act_name_text;
	private TextView simple_act_place_text;
	private TextView simple_regstime_text;
	
	private TextView create_act_text;
	private TextView act_begin_time_text;
	private TextView act_end_time_text;
	private TextView regstime_text;
	private TextView regetime_text;
	private EditText act_place_text;
	private EditText act_need_num_text;
	private TextView act_sex_text;
	private TextView act_cost_text;
	private TextView act_type_text;
	private TextView act_area_text;
	private TextView on_line_text;
	private TextView limit_persion_text;
	
	private TextView btn_detail;
	
	private Button leftButton;
	private Button rightButton;
	private TextView topbar_title;
	
	LinearLayout actIntroduce_layout;
    LinearLayout dateLinearLayout;
    LinearLayout actDetail_layout;
	TableRow locationCheckOutTopLineTableRow;
	TableRow locationCheckOutTableRow;
	ImageView locationCheckoutCheckBox;
	LinearLayout btn_layout;
	LinearLayout apply_layout;
	LinearLayout checkin_layout;
	LinearLayout scan_layout;
	LinearLayout showMemberList_layout;
	LinearLayout startAct_layout;
	LinearLayout evaluate_layout;
	LinearLayout submit_layout;
	LinearLayout tel_layout;
	
	Button apply_Button;
	Button checkin_Button;
	Button scanCheckin_Button;
	Button scanCheckout_Button;
	Button showMemberList_Button;
	Button setViceCaptain_Button;
	Button startAct_Button;
	Button showEvaluateButton;
	Button evaluateButton;
	Button submit_Button;
	
    LinearLayout act_name_LinearLayout;
	LinearLayout act_begin_time_LinearLayout;
	LinearLayout act_end_time_LinearLayout;
    LinearLayout regstime_LinearLayout;
    LinearLayout regetime_LinearLayout;
	LinearLayout act_need_num_LinearLayout;
	LinearLayout act_place_LinearLayout;
	LinearLayout act_sex_LinearLayout;
	LinearLayout act_cost_LinearLayout;
	LinearLayout act_type_LinearLayout;
	LinearLayout act_area_LinearLayout;
	LinearLayout on_line_LinearLayout;
	LinearLayout limit_persion_LinearLayout;

	TextView act_name_UnderLine;
	TextView act_begin_time_UnderLine;
	TextView act_end_time_UnderLine;
    TextView regstime_UnderLine;
    TextView regetime_UnderLine;
	TextView act_need_num_UnderLine;
	TextView act_place_UnderLine;
	TextView act_sex_UnderLine;
	TextView act_cost_UnderLine;
	TextView act_type_UnderLine;
	TextView act_area_UnderLine;
	TextView on_line_UnderLine;
	TextView limit_persion_UnderLine;
	
	/**
	 * The model every render reads. It is replaced by the database cache, by the server response
	 * or by an "actinfo" extra in onNewIntent, and mHandler mutates it in place after successful
	 * actions. Most click branches dereference it without a null check, so it must already be
	 * loaded when those buttons are reachable.
	 */
	ActDetailInfo actinfo;
	/**
	 * Stays 0 until initInfo first runs; every request method sends this id, not the "actid"
	 * extra.
	 */
	private int mActId;
	private boolean isDetailMode = false;
	/**
	 * Set only when btn_detail opens the inline edit form. OnBack then restores the normal layout
	 * with InitView instead of finishing the activity.
	 */
	private boolean isEditMode = false;
	
	/**
	 * Created when location checkout is switched on. This activity is passed as its listener, so
	 * fixes come back through onReceived.
	 */
	private LocationUtil mLocUtil;

    /**
     * Main-thread handler for the success codes 0–9 posted by the network callbacks below. Most
     * cases update actinfo locally and call initInfo, so the screen changes state without another
     * detail request. Because the handler is built with the no-argument constructor while the
     * activity is constructed, it is bound to the main looper, and touching views here is allowed.
     */
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0://报名成功
				Toast.makeText(ActDetailActivity.this, "报名成功!", Toast.LENGTH_SHORT).show();
				apply_Button.setEnabled(false);
				// 成员数量增1
				int currentregnum = actinfo.getCurrentregnum();
				actinfo.setCurrentregnum(++currentregnum);
				actinfo.enter = 1; actinfo.reg_check_status = 1;// initInfo reads these: signed up, pending review
				// initInfo recomputes thisAction right after this. With enter 1 and
				// reg_check_status 1, a non-owner maps to MyApplyNoStartNoAuditAction whether
				// actstatus is 0, 1 or 2, so the value set here and the derived one agree.
				thisAction = MyApplyNoStartNoAuditAction;
				initInfo(actinfo);
				break;
			case 1://签到成功
				int qd = actinfo.getQd();
				// Bumping the local sign-in count updates titles that show 已签到, the vice-captain
				// and creator states. For example, qd 4 becomes 5 without refetching the details.
				actinfo.setQd(++qd);
				initInfo(actinfo);
				Toast.makeText(ActDetailActivity.this, "签到成功!", Toast.LENGTH_SHORT).show();
				break;
			case 2://签退成功
				int qt = actinfo.getQt();
				actinfo.setQt(++qt);
				initInfo(actinfo);
				Toast.makeText(ActDetailActivity.this, "签退成功!", Toast.LENGTH_SHORT).show();
				break;
			case 3://开始活动
				Toast.makeText(ActDetailActivity.this, "成功启动啦，赶紧召唤您的小伙伴签到吧!", Toast.LENGTH_SHORT).show();
				actinfo.setActstatus(1);
				// Setting actstatus to 1 first makes initInfo derive MyCreateStartAction for the
				// owner as well, and its startAct_Button text becomes the end label.
				thisAction = MyCreateStartAction;
				initInfo(actinfo);
				break;
			case 4://活动成功结束
				Toast.makeText(ActDetailActivity.this, "活动成功结束啦!", Toast.LENGTH_SHORT).show();
				actinfo.setActstatus(2);
				thisAction = MyCreateCompleteAction;
				initInfo(actinfo);
				
				// Ending the activity stops the periodic coordinate upload that initInfo starts
				// while actstatus is 1 and flag is 0.
				UploadCaptainCoordinatesUtil.getInstance(ActDetailActivity.this).stopLocation(mActId);
				break;
			case 5://设置副队长成功
				Toast.makeText(ActDetailActivity.this, "设置副队长成功!", Toast.LENGTH_SHORT).show();
				break;
			case 6://修改活动
				Toast.makeText(ActDetailActivity.this, "活动修改成功!", Toast.LENGTH_SHORT).show();
				// The edit form succeeded, so the same field values UpdateActInfo sent are copied
				// into actinfo. Times keep the slash form shown in the text views.
				String actplace2 = act_place_text.getText().toString();
				String actstarttime2 = act_begin_time_text.getText().toString();
				String actendtime2 = act_end_time_text.getText().toString();
				String regstime2 = regstime_text.getText().toString();
				String regetime2 = regetime_text.getText().toString();
				
				// A non-integer count falls back to 0, although UpdateActInfo has already refused
				// to send one. For example, "12" is stored as the string "12".
				int neednum2 = 0;
				try {
					neednum2 = Integer.parseInt(act_need_num_text.getText().toString());
				} catch (Exception e) {
				}
				
				actinfo.setActplace(actplace2);
				actinfo.setActstarttime(actstarttime2);
				actinfo.setActendtime(actendtime2);
				actinfo.setRegstime(regstime2);
				actinfo.setRegetime(regetime2);
				actinfo.setNeednum(""+neednum2);
				
				initInfo(actinfo);
				break;
			case 7://位置签退
				Toast.makeText(ActDetailActivity.this, "位置签退成功!", Toast.LENGTH_SHORT).show();
				break;
			case 8://改变位置签退
				// 1 - flag toggles between 0 and 1; flag 0 means location checkout is on and shows
				// btn_check. For example, flag 0 becomes 1, the icon becomes btn_uncheck and
				// uploads stop. The toggle relies on the request having sent the opposite of the
				// old flag, which is what the locationCheckOutTableRow click does.
				actinfo.setFlag(1 - actinfo.getFlag());
				locationCheckoutCheckBox.setImageResource( actinfo.getFlag()==0?R.drawable.btn_check:R.drawable.btn_uncheck );
				Toast.makeText(ActDetailActivity.this, "更改成功!", Toast.LENGTH_SHORT).show();
				if(actinfo.getFlag()==0)
				{
					UploadCaptainCoordinatesUtil.getInstance(ActDetailActivity.this).startLocation(mActId);
				}
				else
				{
					UploadCaptainCoordinatesUtil.getInstance(ActDetailActivity.this).stopLocation(mActId);
				}
				break;
            // Posted from setLocationCheckout's onException. The flag and the icon are left
            // unchanged.
            case 9://改变位置签退失败
                Toast.makeText(ActDetailActivity.this, "更改失败!", Toast.LENGTH_SHORT).show();
                break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view lookups below need this layout to be set first; findViewById returns views only
		// from the current content view.
		setContentView(R.layout.act_detail_page);
		
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		
		// Placeholder title; initInfo replaces it with the activity name once data arrives.
		topbar_title.setText("南海义工");
		leftButton.setVisibility(View.VISIBLE);

		rightButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		mLeftImg = (ImageView) findViewById(R.id.img_left);
		mRightImg = (ImageView) findViewById(R.id.img_right);
		
		rightButton.setBackgroundResource(R.drawable.btn_more);
		
		titleText = (TextView) findViewById(R.id.titleText);
		detail_text = (TextView) findViewById(R.id.detail_text);
		
		simple_act_name_text = (TextView) findViewById(R.id.simple_act_name_text);
		simple_regstime_text = (TextView) findViewById(R.id.simple_regstime_text);
		simple_act_place_text = (TextView) findViewById(R.id.simple_act_place_text);
		
		create_act_text = (TextView) findViewById(R.id.create_act_text);
		act_begin_time_text = (TextView) findViewById(R.id.act_begin_time_text);
		act_end_time_text = (TextView) findViewById(R.id.act_end_time_text);
		regstime_text = (TextView) findViewById(R.id.regstime_text);
		regetime_text = (TextView) findViewById(R.id.regetime_text);
		act_place_text = (EditText) findViewById(R.id.act_place_text);
		act_need_num_text = (EditText) findViewById(R.id.act_need_num_text);
		act_sex_text = (TextView) findViewById(R.id.act_sex_text);
		act_cost_text = (TextView) findViewById(R.id.act_cost_text);
		act_type_text = (TextView) findViewById(R.id.act_type_text);
		act_area_text = (TextView) findViewById(R.id.act_area_text);
		on_line_text = (TextView) findViewById(R.id.on_line_text);
		limit_persion_text = (TextView) findViewById(R.id.limit_persion_text);
		
		
		btn_detail = (TextView) findViewById(R.id.btn_detail);
		
		// 位置签退相关
		locationCheckoutCheckBox = (ImageView) findViewById(R.id.locationCheckoutCheckBox);
		
		actIntroduce_layout = (LinearLayout) findViewById(R.id.actIntroduce_layout);
		dateLinearLayout = (LinearLayout) findViewById(R.id.dateLinearLayout);
		actDetail_layout = (LinearLayout) findViewById(R.id.actDetail_layout);
		locationCheckOutTopLineTableRow = (TableRow) findViewById(R.id.locationCheckOutTopLineTableRow);
		locationCheckOutTableRow = (TableRow) findViewById(R.id.locationCheckOutTableRow);
		btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
		apply_layout = (LinearLayout) findViewById(R.id.apply_layout);
		checkin_layout = (LinearLayout) findViewById(R.id.checkin_layout);
		scan_layout = (LinearLayout) findViewById(R.id.scan_layout);
		showMemberList_layout = (LinearLayout) findViewById(R.id.showMemberList_layout);
		startAct_layout = (LinearLayout) findViewById(R.id.startAct_layout);
		evaluate_layout = (LinearLayout) findViewById(R.id.evaluate_layout);
		submit_layout = (LinearLayout) findViewById(R.id.submit_layout);
		tel_layout = (LinearLayout) findViewById(R.id.tel_layout);
		
		apply_Button = (Button) findViewById(R.id.apply_Button);
		checkin_Button = (Button) findViewById(R.id.checkin_Button);
		scanCheckin_Button = (Button) findViewById(R.id.scanCheckin_Button);
		scanCheckout_Button = (Button) findViewById(R.id.scanCheckout_Button);
		showMemberList_Button = (Button) findViewById(R.id.showMemberList_Button);
		setViceCaptain_Button = (Button) findViewById(R.id.setViceCaptain_Button);
		startAct_Button = (Button) findViewById(R.id.startAct_Button);
		showEvaluateButton = (Button) findViewById(R.id.showEvaluateButton);
		evaluateButton = (Button) findViewById(R.id.evaluateButton);
		submit_Button = (Button) findViewById(R.id.submit_Button);
		
		act_name_LinearLayout = (LinearLayout) findViewById(R.id.act_name_LinearLayout);
		act_begin_time_LinearLayout = (LinearLayout) findViewById(R.id.act_begin_time_LinearLayout);
		act_end_time_LinearLayout = (LinearLayout) findViewById(R.id.act_end_time_LinearLayout);
        regstime_LinearLayout = (LinearLayout) findViewById(R.id.regstime_LinearLayout);
        regetime_LinearLayout = (LinearLayout) findViewById(R.id.regetime_LinearLayout);
        
		act_place_LinearLayout = (LinearLayout) findViewById(R.id.act_place_LinearLayout);
		act_need_num_LinearLayout = (LinearLayout) findViewById(R.id.act_need_num_LinearLayout);
		act_sex_LinearLayout = (LinearLayout) findViewById(R.id.act_sex_LinearLayout);
		act_cost_LinearLayout = (LinearLayout) findViewById(R.id.act_cost_LinearLayout);
		act_type_LinearLayout = (LinearLayout) findViewById(R.id.act_type_LinearLayout);
		act_area_LinearLayout = (LinearLayout) findViewById(R.id.act_area_LinearLayout);
		on_line_LinearLayout = (LinearLayout) findViewById(R.id.on_line_LinearLayout);
		limit_persion_LinearLayout = (LinearLayout) findViewById(R.id.limit_persion_LinearLayout);
		
		act_name_UnderLine = (TextView) findViewById(R.id.act_name_UnderLine);
		act_begin_time_UnderLine = (TextView) findViewById(R.id.act_begin_time_UnderLine);
		act_end_time_UnderLine = (TextView) findViewById(R.id.act_end_time_UnderLine);
        regstime_UnderLine = (TextView) findViewById(R.id.regstime_UnderLine);
        regetime_UnderLine = (TextView) findViewById(R.id.regetime_UnderLine);
		act_place_UnderLine = (TextView) findViewById(R.id.act_place_UnderLine);
		act_need_num_UnderLine = (TextView) findViewById(R.id.act_need_num_UnderLine);
		act_sex_UnderLine = (TextView) findViewById(R.id.act_sex_UnderLine);
		act_cost_UnderLine = (TextView) findViewById(R.id.act_cost_UnderLine);
		act_type_UnderLine = (TextView) findViewById(R.id.act_type_UnderLine);
		act_area_UnderLine = (TextView) findViewById(R.id.act_area_UnderLine);
		on_line_UnderLine = (TextView) findViewById(R.id.on_line_UnderLine);
		limit_persion_UnderLine = (TextView) findViewById(R.id.limit_persion_UnderLine);
		
		ScrollView parentScroll = (ScrollView) findViewById(R.id.parent_scroll);
		childScroll = (ScrollView)findViewById(R.id.child_scroll);
		
		// These two fields stay read-only outside edit mode. Only the btn_detail edit branch
		// enables them, and InitView disables them again.
		create_act_text.setEnabled(false);
		act_need_num_text.setEnabled(false);
		
		
		locationCheckOutTableRow.setOnClickListener(this);
		
		btn_detail.setOnClickListener(this);
		tel_layout.setOnClickListener(this);
		apply_Button.setOnClickListener(this);
		checkin_Button.setOnClickListener(this);
		scanCheckin_Button.setOnClickListener(this);
		scanCheckout_Button.setOnClickListener(this);
		showMemberList_Button.setOnClickListener(this);
		setViceCaptain_Button.setOnClickListener(this);
		startAct_Button.setOnClickListener(this);
		showEvaluateButton.setOnClickListener(this);
		evaluateButton.setOnClickListener(this);
		submit_Button.setOnClickListener(this);
		
		Intent intent = getIntent();
		// A missing "actid" yields 0 and a missing "action" yields 0, which is
		// ActivityInformationStartAction, until initInfo derives the real state.
		int actId = intent.getIntExtra("actid", 0);
        thisAction = intent.getIntExtra("action",0);
        
        // Hiding every section must come before reqData. reqData can call initInfo synchronously
        // from the cache, and hiding afterwards would undo the layout initInfo has just shown.
        cleanView();
        
		reqData(actId);
		
		//为了解决Scrollview 嵌套Scrollview的滚动
		parentScroll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//返回false，不消费此次Touch事件，只恢复父ScrollView的拦截
				findViewById(R.id.child_scroll).getParent()
						.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		childScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 触摸子ScrollView时禁止父ScrollView拦截事件
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
        
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Handles a relaunch with extras. Each key group is checked separately, so one intent can
	 * carry several of them. The comment, member-count and check-out branches dereference actinfo,
	 * so it must already be loaded. For example, isComment with myScore 4 on totalscore 20 and
	 * scoreusernum 5 gives 24 and 6, which showEvaluateButton later averages to 4.0.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			// A full model in the extras replaces the current one and is rendered through
			// initInfo, which re-derives thisAction.
			ActDetailInfo actDetailInfo = (ActDetailInfo) bundle.get("actinfo");
			if(actDetailInfo != null)
			{
				actinfo = actDetailInfo;
				isFirst = true;
				initInfo(actinfo);
			}
			
			// After a comment is posted, comm set to 1 makes InitView disable evaluateButton in
			// the completed states. InitView alone leaves the title text unchanged.
			boolean isComment = bundle.getBoolean("isComment", false);
			int myScore = bundle.getInt("myScore", 0);
			if(isComment){
				actinfo.setComm(1);//已评价	 
				actinfo.setTotalscore(actinfo.getTotalscore()+myScore);
				actinfo.setScoreusernum(actinfo.getScoreusernum()+1);//加上评论人数
				
				InitView();
			}
			
			// -1 marks that the member-count extras are absent. The other counts default to 0 when
			// missing, and they are applied only when passNumber is present.
			int passNumber = bundle.getInt("passNumber", -1);//通过人数
			int pendingNum = bundle.getInt("pendingNum");
			int qdNumber = bundle.getInt("qdNumber");//已签人数
			int qtNumber = bundle.getInt("qtNumber");//已签退人数
			
			if(passNumber != -1){
				actinfo.setPass(passNumber);//通过人数
				actinfo.setPending(pendingNum);
				actinfo.setQd(qdNumber);
				actinfo.setQt(qtNumber);
				
				isFirst = true;
				initInfo(actinfo);
			}
			
			// A completed check-out bumps qt and forces the member completed layout. Only InitView
			// runs, so the title keeps its previous counts.
			boolean isCheckOut = bundle.getBoolean("isCheckOut", false);
			if(isCheckOut){
				int qt = actinfo.getQt();
				qt++;
				actinfo.setQt(qt);
				
				thisAction = MyApplyCompleteAction;
				InitView();
			}
			 
		}
	}

	/**
	 * Hides every top-level section so nothing state-specific shows before the first initInfo. The
	 * inner button layouts stay hidden with their parent btn_layout.
	 */
	private void cleanView(){
		
		actIntroduce_layout.setVisibility(View.GONE);
		dateLinearLayout.setVisibility(View.GONE);
		actDetail_layout.setVisibility(View.GONE);
		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
		locationCheckOutTableRow.setVisibility(View.GONE);
		tel_layout.setVisibility(View.GONE);
		btn_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Applies visibility for thisAction. It first undoes the edit-form side effects, disabling the
	 * fields and removing the date pickers' click listeners, so OnBack from edit mode returns to a
	 * read-only view. Inner layouts under btn_layout are set only in states that show btn_layout;
	 * elsewhere the parent is hidden and they keep earlier values. An unknown state hits default
	 * and changes nothing.
	 */
	private void InitView(){
		
		create_act_text.setEnabled(false);
		act_need_num_text.setEnabled(false);
		
		act_begin_time_text.setOnClickListener(null);
		act_end_time_text.setOnClickListener(null);
		regstime_text.setOnClickListener(null);
		regetime_text.setOnClickListener(null);
		
		// The member and vice-captain states can change thisAction and call InitView again. Each
		// such recursion lands in a state that does not recurse, so the depth is at most two.
		switch (thisAction) {
		case ActivityInformationStartAction://活动进行中
		case ActivityInformationCompleteAction://活动已结束
		case ActivityInformationSignedAction:	//报名截止
		case ActivityInformationNotSignAction: //未开始报名
			 
			actIntroduce_layout.setVisibility(View.VISIBLE);
			dateLinearLayout.setVisibility(View.VISIBLE);
			actDetail_layout.setVisibility(View.GONE);
			locationCheckOutTopLineTableRow.setVisibility(View.GONE);
			locationCheckOutTableRow.setVisibility(View.GONE);	
			tel_layout.setVisibility(View.GONE);
			btn_layout.setVisibility(View.GONE);
			break;
		case ActivityInformationSigningAction:    //接受报名(其它用户)
			 
			actIntroduce_layout.setVisibility(View.VISIBLE);
			dateLinearLayout.setVisibility(View.VISIBLE);
			actDetail_layout.setVisibility(View.GONE);
			locationCheckOutTopLineTableRow.setVisibility(View.GONE);
			locationCheckOutTableRow.setVisibility(View.GONE);	
			tel_layout.setVisibility(View.GONE);
			btn_layout.setVisibility(View.VISIBLE);	
			apply_layout.setVisibility(View.VISIBLE);
			checkin_layout.setVisibility(View.GONE);
			scan_layout.setVisibility(View.GONE);
			showMemberList_layout.setVisibility(View.GONE);
			startAct_layout.setVisibility(View.GONE);
			evaluate_layout.setVisibility(View.GONE);
			submit_layout.setVisibility(View.GONE);
			
			break;
		case MyApplyNoStartAuditedAction:    //活动未开始(报名已通过)
		case MyApplyNoStartNoAuditAction: //等待审核报名(自己报名 活动未开始)
			 
			actIntroduce_layout.setVisibility(View.VISIBLE);
			dateLinearLayout.setVisibility(View.VISIBLE);
			actDetail_layout.setVisibility(View.GONE);
			locationCheckOutTopLineTableRow.setVisibility(View.GONE);
			locationCheckOutTableRow.setVisibility(View.GONE);	
			tel_layout.setVisibility(View.GONE);
			btn_layout.setVisibility(View.GONE);	
			 
			break;
        case MyApplyNoStartAuditFailAction: //报名不通过
            
        	actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.GONE);	
			 
            break;
		case MyApplyStartMemberAction: //活动进行中(自己报名成功-成员)
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.VISIBLE);
    		scan_layout.setVisibility(View.GONE);
    		showMemberList_layout.setVisibility(View.GONE);
    		startAct_layout.setVisibility(View.GONE);
    		evaluate_layout.setVisibility(View.GONE);
			submit_layout.setVisibility(View.GONE);	
			
			// Uses one button for both sign-in and sign-out: vactstatus 0 shows the sign-in label,
			// 1 shows the sign-out label, and 2 moves to the completed layout. Any other value
			// keeps the earlier button text.
			if(actinfo.getVactstatus() == 0)//未签到
			{
				checkin_Button.setText("活动签到");
			}
			else if(actinfo.getVactstatus() == 1) //已签到
			{
				checkin_Button.setText("活动签退");
			}
			else if(actinfo.getVactstatus() == 2)//(签到签退完成)
			{
				thisAction = MyApplyCompleteAction;
				InitView();
			}
			
			
            break;
		case MyApplyStartViceCaptainAction: //活动进行中(自己报名成功-副队长)
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.VISIBLE);
    		scan_layout.setVisibility(View.VISIBLE);
    		showMemberList_layout.setVisibility(View.GONE);
    		startAct_layout.setVisibility(View.GONE);
    		evaluate_layout.setVisibility(View.GONE);
			submit_layout.setVisibility(View.GONE);	
			
			// A vice-captain who has not signed in yet is shown the plain member layout, which
			// hides scan_layout again. thisAction stays as MyApplyStartMemberAction afterwards,
			// and the title set before InitView still uses the vice-captain format.
			if(actinfo.getVactstatus() == 0)//未签到
			{
				checkin_Button.setText("活动签到");
				thisAction = MyApplyStartMemberAction;
				InitView();
			}
			else if(actinfo.getVactstatus() == 1) //已签到
			{
				checkin_Button.setText("活动签退");
			}
			else if(actinfo.getVactstatus() == 2)//(签到签退完成)
			{
				thisAction = MyApplyCompleteAction;
				InitView();
			}
			   
			break;
        case MyApplyCompleteAction: //活动结束
            
        	actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.GONE);
    		scan_layout.setVisibility(View.GONE);
    		showMemberList_layout.setVisibility(View.GONE);
    		startAct_layout.setVisibility(View.GONE);
    		evaluate_layout.setVisibility(View.VISIBLE);
			submit_layout.setVisibility(View.GONE);	
			
			// Evaluation is offered only while comm is 0; onNewIntent sets comm to 1 after a
			// comment is sent.
			if(actinfo.getComm() == 0)
				evaluateButton.setEnabled(true);
			else
				evaluateButton.setEnabled(false);
			 
            break;
		// Running activity owned by the user. The introduction is hidden, the location-checkout
		// row is shown, and scanning, the member list and the end button are offered.
		case MyCreateStartAction: //活动进行中(我创建并开始的)
			
			actIntroduce_layout.setVisibility(View.GONE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.VISIBLE);
    		locationCheckOutTableRow.setVisibility(View.VISIBLE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.GONE);
    		scan_layout.setVisibility(View.VISIBLE);
    		showMemberList_layout.setVisibility(View.VISIBLE);
    		startAct_layout.setVisibility(View.VISIBLE);
    		evaluate_layout.setVisibility(View.GONE);
			submit_layout.setVisibility(View.GONE);	
			
			btn_detail.setText("活动详情");
			showMemberList_Button.setText("查看活动人员");
			startAct_Button.setText("结束活动");
			   
			break;
		case MyCreateCompleteAction://活动已结束
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.GONE);
    		scan_layout.setVisibility(View.GONE);
    		showMemberList_layout.setVisibility(View.GONE);
    		startAct_layout.setVisibility(View.GONE);
    		evaluate_layout.setVisibility(View.VISIBLE);
			submit_layout.setVisibility(View.GONE);	
			
			if(actinfo.getComm() == 0)
				evaluateButton.setEnabled(true);
			else
				evaluateButton.setEnabled(false);
			   
			break;
		case MyCreateNoStartAuditedAction: //已审核通过(我创建的，活动未开始)
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.VISIBLE);	
    		apply_layout.setVisibility(View.GONE);
    		checkin_layout.setVisibility(View.GONE);
    		scan_layout.setVisibility(View.GONE);
    		showMemberList_layout.setVisibility(View.VISIBLE);
    		startAct_layout.setVisibility(View.VISIBLE);
    		evaluate_layout.setVisibility(View.GONE);
			submit_layout.setVisibility(View.GONE);	
			
			// In this state the btn_detail label names editing, and onClick opens the inline edit
			// form instead of the full-detail screen.
			btn_detail.setText("修改活动信息");
			showMemberList_Button.setText("审核&查看活动人员");
			
			break;
		case MyCreateNoStartAuditFailAction://审核不通过
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		// Only this rejected-creation state shows tel_layout, whose click dials
    		// R.string.telNumber.
    		tel_layout.setVisibility(View.VISIBLE);
    		btn_layout.setVisibility(View.GONE);	
			
			btn_detail.setText("活动详情");
			
			break;
		case MyCreateNoStartNoAuditAction: //等待审核(我创建的，待审核)
			
			actIntroduce_layout.setVisibility(View.VISIBLE);
    		dateLinearLayout.setVisibility(View.VISIBLE);
    		actDetail_layout.setVisibility(View.GONE);
    		locationCheckOutTopLineTableRow.setVisibility(View.GONE);
    		locationCheckOutTableRow.setVisibility(View.GONE);	
    		tel_layout.setVisibility(View.GONE);
    		btn_layout.setVisibility(View.GONE);	
			
			btn_detail.setText("修改活动信息");
			 
			break;
		default:
			break;
		}
		
	}
	
    /**
     * Loads in two phases. The cached row with a matching actid is rendered immediately if
     * present. Then the server request runs and its result is merged, saved and rendered again.
     * The last argument to reqActDetail is true only when nothing was cached. A DbException on
     * lookup is printed and the request still goes out.
     */
    public void reqData(int actId) {
    	
    	try {
			// If several rows share this actid, findFirst returns just one; a null result leaves
			// actinfo null, which later decides the reqActDetail flag.
			actinfo = (ActDetailInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(ActDetailInfo.class).where("actid", "=", actId));
			
			if(actinfo != null)
				initInfo(actinfo);
			
		} catch (DbException e) {
			e.printStackTrace();
		}
    	
		HttpAdapter adapter = new HttpAdapter(this,
				new IConnectListener() {
					@Override
					public void onException(THttpRequest arg0, int arg1) {
					}

					@Override
					public void onStart(THttpRequest arg0) {
					}

					@Override
					public void onFinish(THttpRequest arg0,
							IResponse response) {
						if (null != response) {
							// Only response type 2 carries the JSON detail. Null or any other type
							// is ignored, leaving the cached render, or the blank cleaned view, on
							// screen.
							if (response.getResponseType() == 2) {
								JSONObject mJsonObj = (JSONObject) response
										.getResponse();

								RqActDetailInfo rqActDetailInfo = HttpDataPaser.paserRqActDetailInfo(mJsonObj);
								
								if (rqActDetailInfo != null) {
									actinfo = rqActDetailInfo.actDetailInfo;
									
									// vactdata holds the caller's own role and sign-in progress,
									// which initInfo needs for states 8 and 9. Without it,
									// whatever the parsed detail contains is kept.
									if(rqActDetailInfo.vactdata != null)
									{									
										//更新
										actinfo.setRole(rqActDetailInfo.vactdata.role);
										actinfo.setVactstatus(rqActDetailInfo.vactdata.vactstatus);
									}
									
									try {
										// Copying the cached row's _id onto the fresh model makes
										// saveOrUpdate update that row rather than add a second
										// one for the same actid.
										ActDetailInfo mActDetailInfo = (ActDetailInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(ActDetailInfo.class).where("actid", "=", actinfo.getActid()));
										if(mActDetailInfo != null)
											actinfo.set_id(mActDetailInfo.get_id());
										 
										BaseApplication.getDataBaseUtils().saveOrUpdate(actinfo);
										
									} catch (DbException e) {
										e.printStackTrace();
									}
									
									initInfo(actinfo);
									
			    				}
							}
						}
					}
				});
		
		// A missing cache means the screen is still blank, so the flag differs from the case where
		// cached data is already shown.
		if(actinfo == null)
			adapter.reqActDetail(GlobalValue.sRegistVtinfo.vnum, actId, true);
		else
			adapter.reqActDetail(GlobalValue.sRegistVtinfo.vnum, actId, false);
	}
	
	
	//初始界面信息
	private void initInfo(ActDetailInfo actinfo) {
		
		// Derives thisAction, sets the title for it, runs InitView, then fills every field from
		// the model. It runs from the cache, from the server response, from onNewIntent and from
		// most mHandler cases, so a state set manually by a caller is overwritten whenever a
		// branch below matches.
		topbar_title.setText(actinfo.getActname());
		 
		if(actinfo != null)
		{
			// Owner check: the current user's vnum equals actinfo.belong. For an unstarted
			// activity, vstatus -1, 1 and 2 select the rejected, pending-review and approved
			// creator states.
			if(GlobalValue.sRegistVtinfo.vnum.equals(actinfo.belong))
			{
				if(actinfo.actstatus==0)
				{
					if(actinfo.vstatus==-1)
					{
						thisAction = MyCreateNoStartAuditFailAction;
					}
					else if(actinfo.vstatus==1)
					{
						thisAction = MyCreateNoStartNoAuditAction;
					}
					else if(actinfo.vstatus==2)
					{
						thisAction = MyCreateNoStartAuditedAction;
					}
				}
				else if(actinfo.actstatus==1)
				{
					thisAction = MyCreateStartAction;
				}
				else if(actinfo.actstatus==2)
				{
					thisAction = MyCreateCompleteAction;
				}
			}
			else
			{
				// The user has signed up. After the activity starts or ends, reg_check_status -1
				// or 1 still maps to the NoStart failure or pending states. For example, actstatus
				// 2 with reg_check_status 1 shows the pending-review title.
				if(actinfo.enter == 1){ //已报名
					if(actinfo.actstatus==0)
					{
						if(actinfo.reg_check_status == -1)//-1不通过
						{
							thisAction = MyApplyNoStartAuditFailAction;
						}
						else if(actinfo.reg_check_status == 1)//1待审核
						{
							thisAction = MyApplyNoStartNoAuditAction;
						}
						else if(actinfo.reg_check_status == 2)//2已通过审核
						{
							thisAction = MyApplyNoStartAuditedAction;
						}
					}
					else if(actinfo.actstatus==1)
					{
						if(actinfo.reg_check_status == 2)//2已通过审核
						{ 		
							// Role 1 is a member and role 2 is a vice-captain. Any other role
							// leaves thisAction unchanged.
							if(actinfo.getRole() == 1)//1:报名成员、2:副队长
							{			 
								thisAction = MyApplyStartMemberAction;
							}							
							else if(actinfo.getRole() == 2)//1:报名成员、2:副队长
							{
								thisAction = MyApplyStartViceCaptainAction;
							}
						}
						else if(actinfo.reg_check_status == -1) //-1不通过
						{
							thisAction = MyApplyNoStartAuditFailAction;
						}
						else if(actinfo.reg_check_status == 1)//1待审核
						{
							thisAction = MyApplyNoStartNoAuditAction;
						}
					}
					else if(actinfo.actstatus==2)
					{
						if(actinfo.reg_check_status == 2)
						{
							thisAction = MyApplyCompleteAction;
						}
						else if(actinfo.reg_check_status == -1) //-1不通过
						{
							thisAction = MyApplyNoStartAuditFailAction;
						}
						else if(actinfo.reg_check_status == 1) //1待审核
						{
							thisAction = MyApplyNoStartNoAuditAction;
						}
					}
				}
				else
				{
			        // Not signed up. For an unstarted activity, regstatus 0 means registration has
			        // not opened and 1 means it is open. Otherwise, vstatus 2 selects the
			        // closed-registration state.
			        if(actinfo.actstatus==0)
			        {
				        if(actinfo.regstatus==0)//未开始报名
				        {
				        	thisAction = ActivityInformationNotSignAction;
				        }
				        else if(actinfo.regstatus==1)//接受报名
				        {
				        	thisAction = ActivityInformationSigningAction;
				        }
				        else if(actinfo.vstatus==2)//已通过
				        {
				        	thisAction = ActivityInformationSignedAction;
				        }
			        }
			        else if(actinfo.actstatus==1)//进行中
					{
						thisAction = ActivityInformationStartAction;
					}
					else if(actinfo.actstatus==2)//已结束
					{
						thisAction = ActivityInformationCompleteAction;
					}
				}
			}
		}
		
		// Builds the status line from the derived state. For example, needing "10" with
		// currentregnum 7 and pass 5 gives 接受报名(需要:10,已报名:7,已通过:5). The vice-captain and creator
		// running or completed states show sign-in and sign-out counts instead, and the approved
		// creator state shows passed and pending counts.
		switch (thisAction) {
		case ActivityInformationStartAction://活动进行中
			titleText.setText("活动进行中");
			break;
		case ActivityInformationCompleteAction://活动已结束 
			titleText.setText("活动已结束");
			break;
		case ActivityInformationSigningAction://接受报名  
			titleText.setText("接受报名("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case ActivityInformationSignedAction://报名截止
			titleText.setText("报名截止");
			break;
		case ActivityInformationNotSignAction://未开始报名
			titleText.setText("未开始报名");
			break;
		case MyApplyNoStartAuditedAction://活动未开始
			titleText.setText("活动未开始("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case MyApplyStartMemberAction://活动进行中
			titleText.setText("活动进行中("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case MyApplyStartViceCaptainAction: //活动进行中(自己报名成功-副队长)
			titleText.setText("活动进行中("
					+ "需要:" + actinfo.getNeednum()
					+ ",已签到:" + actinfo.getQd()
					+ ",已签退:" + actinfo.getQt()
					+")");
			break;
		case MyApplyCompleteAction://活动已结束
			titleText.setText("活动已结束("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case MyApplyNoStartAuditFailAction://报名不通过
			titleText.setText("报名不通过("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case MyApplyNoStartNoAuditAction://报名审核中
			titleText.setText("等待审核报名("
					+ "需要:" + actinfo.getNeednum()
					+ ",已报名:" + actinfo.getCurrentregnum()
					+ ",已通过:" + actinfo.getPass()
					+")");
			break;
		case MyCreateCompleteAction://活动已结束
			titleText.setText("活动已结束("
					+ "需要:" + actinfo.getNeednum()
					+ ",已签到:" + actinfo.getQd()
					+ ",已签退:" + actinfo.getQt()
					+")");
			break;
		case MyCreateStartAction://活动进行中
			titleText.setText("活动进行中("
					+ "需要:" + actinfo.getNeednum()
					+ ",已签到:" + actinfo.getQd()
					+ ",已签退:" + actinfo.getQt()
					+")");
			break;
		case MyCreateNoStartAuditedAction://活动未开始(已审核)
			titleText.setText("活动未开始("
					+ "需要:" + actinfo.getNeednum()
					+ ",已通过:" + actinfo.getPass()
					+ ",待审核:" + actinfo.getPending()
					+")");
			break;
		case MyCreateNoStartAuditFailAction://活动审核不通过
			titleText.setText("活动审核不通过");
			break;
		case MyCreateNoStartNoAuditAction://活动未审核
			titleText.setText("活动未审核");
			break;
		default:
			break;
		}
		
		InitView();
		
		// mActId is first set here, after InitView. Every request method and the QR code below use
		// it.
		mActId = actinfo.getActid();
		// 活动图片
		String imgURL = actinfo.getActpic();
		// A picture path without an http prefix is resolved against a fixed upload base. The
		// listener shows the loading placeholder while loading, when the bitmap is null and on
		// failure.
		if (!TextUtil.StartWithHttp(imgURL)) {
			imgURL = "http://media.example/upload/" + imgURL;
		}
		
		 // 加载图片
        ImageLoader.getInstance().loadImage(imgURL,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            Drawable drawable = new BitmapDrawable(loadedImage);
                            mLeftImg.setBackgroundDrawable(drawable);
                        } else {
                        	mLeftImg.setBackgroundResource(R.drawable.image_big_loding);
                        }
                    }
                    
                    @Override
                    public void onLoadingFailed(String url, View container, FailReason arg2) {
                    	mLeftImg.setBackgroundResource(R.drawable.image_big_loding);
                    }
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    	super.onLoadingStarted(imageUri, view);
                    	mLeftImg.setBackgroundResource(R.drawable.image_big_loding);
                    }
                });
        
        // The QR code encodes the activity id as decimal text, for example 42 as "42". The second
        // argument is 300.
        Bitmap qrcodeBitmap = QRCodeUtil.CreateActivityBitmap(mActId+"", 300);
        Drawable drawable = new BitmapDrawable(qrcodeBitmap);
        mRightImg.setBackgroundDrawable(drawable);
        
		
		detail_text.setText(actinfo.actdetails);
		
		// Server times use dashes and are shown with slashes. checkInput converts them back before
		// validating.
		String actStartTimeString = actinfo.getActstarttime().replaceAll("-", "/");
		String actEndTimeString = actinfo.getActendtime().replaceAll("-", "/");
		
		String regStartTimeString = actinfo.getRegstime().replaceAll("-", "/");
		String regEndTimeString = actinfo.getRegetime().replaceAll("-", "/");
		
		// Values of at least 16 characters are cut to minute precision, for example "yyyy-MM-dd
		// HH:mm:ss" (19 characters) becomes "yyyy/MM/dd HH:mm". Shorter values are shown whole.
		simple_act_name_text.setText(
				(actStartTimeString.length() >= 16 ? actStartTimeString.substring(0, 16) : actStartTimeString) 
				+ "--" 
				+ (actEndTimeString.length() >= 16 ? actEndTimeString.substring(0, 16) : actEndTimeString));
		simple_regstime_text.setText(
				(regStartTimeString.length() >= 16 ? regStartTimeString.substring(0, 16) : regStartTimeString) 
				+ "--" 
				+ (regEndTimeString.length() >= 16 ? regEndTimeString.substring(0, 16) : regEndTimeString));	
		
		simple_act_place_text.setText(actinfo.getActplace());
		
		create_act_text.setText(actinfo.getActname());
		act_begin_time_text.setText(actStartTimeString.length() >= 16 ? actStartTimeString.substring(0, 16) : actStartTimeString);
		act_end_time_text.setText(actEndTimeString.length() >= 16 ? actEndTimeString.substring(0, 16) : actEndTimeString);
		
        regstime_text.setText(regStartTimeString.length() >= 16 ? regStartTimeString.substring(0, 16) : regStartTimeString);
        regetime_text.setText(regEndTimeString.length() >= 16 ? regEndTimeString.substring(0, 16) : regEndTimeString);
        
		act_place_text.setText(actinfo.getActplace());
		act_need_num_text.setText(actinfo.getNeednum());
		
		
		
		// Shows the matching SEX_STRING entry, or the last entry when none matches. An empty array
		// leaves the text unchanged, and any exception in the lookup is swallowed.
		try {
			for(int i=0; i<CreateActivity.SEX_STRING.length; i++){ 
				
				if(CreateActivity.SEX_STRING[i].equals(actinfo.getSexlimit())){
					act_sex_text.setText(CreateActivity.SEX_STRING[i]);
					break;
				}
				
				if(i == CreateActivity.SEX_STRING.length - 1){ 
					act_sex_text.setText(CreateActivity.SEX_STRING[CreateActivity.SEX_STRING.length-1]);
				}
			}
		} catch (Exception e) {
		}
		try {
			// Type and area lookups fall back to index 0, not the last entry, when nothing
			// matches.
			for(int i=0; i<CreateActivity.ACT_TYPE_STRING.length; i++){ 
				
				if(CreateActivity.ACT_TYPE_STRING[i].equals(actinfo.getActtype())){
					act_type_text.setText(CreateActivity.ACT_TYPE_STRING[i]);
					break;
				}
				
				if(i == CreateActivity.ACT_TYPE_STRING.length - 1){ 
					act_type_text.setText(CreateActivity.ACT_TYPE_STRING[0]);
				}
			}
		} catch (Exception e) {
		}
		// A null or empty cost is shown as "0".
		act_cost_text.setText((actinfo.getCost()!=null && !actinfo.getCost().equals("")) ? actinfo.getCost() : "0");
		try {
			for(int i=0; i<CreateActivity.AREA_STRING.length; i++){ 
				
				if(CreateActivity.AREA_STRING[i].equals(actinfo.getActarea())){
					act_area_text.setText(CreateActivity.AREA_STRING[i]);
					break;
				}
				
				if(i == CreateActivity.AREA_STRING.length - 1){ 
					act_area_text.setText(CreateActivity.AREA_STRING[0]);
				}
			}
		} catch (Exception e) {
		}
		
		on_line_text.setText(actinfo.getOnline() == 1 ? "是" : "否");
		limit_persion_text.setText(actinfo.getLimitjoin() == 1 ? "是" : "否");
		
		// The checkbox icon mirrors flag on every render: 0 shows btn_check, meaning location
		// checkout is on.
		locationCheckoutCheckBox.setImageResource( actinfo.getFlag()==0?R.drawable.btn_check:R.drawable.btn_uncheck );
		
		if(actinfo.getActstatus() == 0)
		{
			startAct_Button.setText("启动活动");
		}
		else if(actinfo.getActstatus() == 1)
		{
			startAct_Button.setText("结束活动");
		}
		
		if((actinfo.getActstatus() != 0) && (GlobalValue.sIsVisitor || GlobalValue.sIsBlacklist)){
			
		}
		
		// Waits until detail_text has been measured, then sizes the inner scroll view. The
		// listener removes itself on its first call, so each initInfo adds one listener that runs
		// once.
		ViewTreeObserver vto2 = detail_text.getViewTreeObserver();  
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			
		    @SuppressWarnings("deprecation")
			@Override 
		    public void onGlobalLayout() { 
		        
		    	detail_text.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		        
		        // The height is capped at 180 pixels. For example, text measured at 420 px gets a
		        // 180 px box that scrolls, while 120 px text gets an exact 120 px box.
		        ViewGroup.LayoutParams lp2 =  childScroll.getLayoutParams() ;
		        
		        // 详情区域高度最多180
		        if(detail_text.getHeight() > 180){
		        	lp2.height = 180;
		        }
		        else{
		        	lp2.height = detail_text.getHeight();
		        }
		        childScroll.setLayoutParams(lp2) ;
		    } 
		}); 
		
		// Coordinate uploading is started on each initInfo while the activity runs with location
		// checkout on. mHandler's case 4 and case 8 stop it.
		if((actinfo.getActstatus() == 1) && (actinfo.getFlag()==0))//活动进行中，并且已开启位置签退
		{
			UploadCaptainCoordinatesUtil.getInstance(ActDetailActivity.this).startLocation(mActId);
		}
	}

	/**
	 * Dispatches by comparing the clicked view with each stored field. The four date text views
	 * reach the last branch only while the edit form has set their listeners.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			OnBack();
		}
		else if (v == rightButton) {
			UMengSahreUtil.getInstance(this).Share(ActDetailActivity.this,actinfo.getActname());
		}
		else if (v == locationCheckOutTableRow) {
			// Flag 0 (on) sends 1 to switch off; otherwise sends 0 and creates a LocationUtil for
			// this activity id. The local flag changes only when mHandler receives message 8.
			if(actinfo.getFlag() == 0)
				setLocationCheckout(1);
			else
			{
				setLocationCheckout(0);
				
				mLocUtil = new LocationUtil(this, this);
				mLocUtil.setActId(mActId);
			}
				
		}
		else if (v == btn_detail) {
			// btn_detail does three things by state: it opens the inline edit form for an approved
			// unstarted activity, opens CreateActivity for one pending review, and otherwise opens
			// the full-detail screen with the current title as "tips".
			if(thisAction == MyCreateNoStartAuditedAction)//修改
			{
				// The edit form shows only the start and end times, the registration window, the
				// place and the needed count. It enables those fields and attaches the date
				// pickers, and OnBack leaves it through isEditMode.
				isEditMode = true;
				
				actIntroduce_layout.setVisibility(View.GONE);
				dateLinearLayout.setVisibility(View.GONE);
				actDetail_layout.setVisibility(View.VISIBLE);
				locationCheckOutTopLineTableRow.setVisibility(View.GONE);
				locationCheckOutTableRow.setVisibility(View.GONE);	
				tel_layout.setVisibility(View.GONE);
				btn_layout.setVisibility(View.VISIBLE);	
				
				apply_layout.setVisibility(View.GONE);
	    		checkin_layout.setVisibility(View.GONE);
	    		scan_layout.setVisibility(View.GONE);
	    		showMemberList_layout.setVisibility(View.GONE);
	    		startAct_layout.setVisibility(View.GONE);
	    		evaluate_layout.setVisibility(View.GONE);
				submit_layout.setVisibility(View.VISIBLE);	
				
				act_name_LinearLayout.setVisibility(View.GONE);
	    		act_begin_time_LinearLayout.setVisibility(View.VISIBLE);
	    		act_end_time_LinearLayout.setVisibility(View.VISIBLE);
	    		regstime_LinearLayout.setVisibility(View.VISIBLE);
	    		regetime_LinearLayout.setVisibility(View.VISIBLE);
	    		
	    		act_need_num_LinearLayout.setVisibility(View.VISIBLE);
	    		act_place_LinearLayout.setVisibility(View.VISIBLE);
	    		act_sex_LinearLayout.setVisibility(View.GONE);
	    		act_cost_LinearLayout.setVisibility(View.GONE);
	    		act_type_LinearLayout.setVisibility(View.GONE);
	    		act_area_LinearLayout.setVisibility(View.GONE);
	    		on_line_LinearLayout.setVisibility(View.GONE);
	    		limit_persion_LinearLayout.setVisibility(View.GONE);

	    		act_name_UnderLine.setVisibility(View.GONE);
	    		act_begin_time_UnderLine.setVisibility(View.VISIBLE);
	    		act_end_time_UnderLine.setVisibility(View.VISIBLE);
	    		regstime_UnderLine.setVisibility(View.VISIBLE);
	    		regetime_UnderLine.setVisibility(View.VISIBLE);
	    		act_place_UnderLine.setVisibility(View.VISIBLE);
	    		act_need_num_UnderLine.setVisibility(View.GONE);
	    		act_sex_UnderLine.setVisibility(View.GONE);
	    		act_cost_UnderLine.setVisibility(View.GONE);
	    		act_type_UnderLine.setVisibility(View.GONE);
	    		act_area_UnderLine.setVisibility(View.GONE);
	    		on_line_UnderLine.setVisibility(View.GONE);
	    		limit_persion_UnderLine.setVisibility(View.GONE);
				
	    		//设置可使用
	    		act_begin_time_text.setEnabled(true);
	    		act_end_time_text.setEnabled(true);
	    		regstime_text.setEnabled(true);
	    		regetime_text.setEnabled(true);
	    		
	    		create_act_text.setEnabled(true);
	    		act_need_num_text.setEnabled(true);
	    		
	    		//添加点击监听
	    		act_begin_time_text.setOnClickListener(this);
	    		act_end_time_text.setOnClickListener(this);
	    		regstime_text.setOnClickListener(this);
	    		regetime_text.setOnClickListener(this);
			}
			else if(thisAction == MyCreateNoStartNoAuditAction)//进入修改页面
			{
				Intent intent = new Intent(this, CreateActivity.class);
				intent.putExtra("actinfo", actinfo);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(this, ActDetail_ShowAll_Activity.class);
				intent.putExtra("actinfo", actinfo);
				intent.putExtra("tips", titleText.getText().toString());
				startActivity(intent);
			}
		}
		else if (v == tel_layout) {
			// ACTION_CALL places the call directly rather than opening the dialer, which needs the
			// CALL_PHONE permission on Android.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.telNumber)));
			startActivity(intent);
			
		}
		else if (v == apply_Button) {
			
        	// A visitor cannot sign up. The chat listener is stopped, the user is logged out, user
        	// data is cleared, the activity stack is closed, and login is opened. A registered
        	// user gets the confirmation dialog, which leads to signUp.
        	if(GlobalValue.sIsVisitor){
        		
        		SystemChat.getInstance().stopListener();
        		
        		BaseApplication.getInstance().getConnectKMsgObject().LogOut(); 
            	BaseApplication.getInstance().ClearUserData();
            	
            	ActivityStackUtils.getScreenManager().exit();
        		
        		Intent intent = new Intent(this,LoginActivity.class);
        		intent.putExtra("userinfo_isOnceLogin", true);
        		startActivity(intent);
        	}
        	else{
        		showExitDialg(this);
        	}
			
		}
		else if (v == checkin_Button) {
			
			// vactstatus 0 shows the user's own QR code for a captain to scan. vactstatus 1 shows
			// the QR code again when flag is not 0, or opens SignOutActivity with the activity
			// coordinates when flag is 0. Any other value does nothing.
			if(actinfo.getVactstatus() == 0)//0:已报名、1:已签到、2:签到签退完成
			{
				String vnum = GlobalValue.sRegistVtinfo.vnum;
				String qrcode = QRCodeUtil.CreateVolunteerQRCode(vnum);
				
				Intent intent = new Intent(this,QRCodeActivity.class);
				intent.putExtra("qrcode", qrcode);
				startActivity(intent);
			}
			else if(actinfo.getVactstatus() == 1) //已签到
			{
				// Flag 0 means location checkout is enabled for this activity.
				boolean enableLocationCheckout = false;
				if(actinfo.getFlag() == 0)//0表示启动位置签退
				{
					enableLocationCheckout = true;
				}
				
				if(!enableLocationCheckout)//未启动位置签退
				{
				    String qrcode = QRCodeUtil
                            .CreateVolunteerQRCode(GlobalValue.sRegistVtinfo.vnum);

                    Intent intent = new Intent(this, QRCodeActivity.class);
                    intent.putExtra("qrcode", qrcode);
                    startActivity(intent);
				}
				else
				{
					
					String qrcode = QRCodeUtil.CreateVolunteerQRCode(GlobalValue.sRegistVtinfo.vnum);
					
					Intent intent = new Intent(this,SignOutActivity.class);
					intent.putExtra("actId", mActId);
					intent.putExtra("qrcode", qrcode);
					intent.putExtra("lat", actinfo.latitude);
					intent.putExtra("lng", actinfo.longitude);
					startActivity(intent);
				}
			}
		}
		else if (v == scanCheckin_Button) {
			
			// Both scan buttons open CaptureActivity. The request code tells onActivityResult
			// whether the scanned text is a check-in or a check-out.
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQ_CODE_CHECK_IN);
		}
		else if (v == scanCheckout_Button) {
			
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQ_CODE_CHECK_OUT);
		}
		else if (v == showMemberList_Button) {
			Intent intent = new Intent(this, ActMemberListActivity.class);
			intent.putExtra("act_id", actinfo.getActid());
			intent.putExtra("act_name", actinfo.getActname());
			intent.putExtra("neednum", actinfo.getNeednum());
			
			// The audit extra is 2 for an approved unstarted activity, and 1 plus isStart for a
			// running one. Other states send no audit extra, and the vice-captain dialog sends 3.
			if(thisAction == MyCreateNoStartAuditedAction)//未开始活动
				intent.putExtra("audit", 2);
			else if(thisAction == MyCreateStartAction)//已开始活动
			{	
            	intent.putExtra("isStart", actinfo.getActstatus()==1);
				intent.putExtra("audit", 1);
			}
			
			startActivity(intent);
		}
		else if (v == setViceCaptain_Button) {
			showDialog();
		}
		else if (v == startAct_Button) {
			// actstatus 0 asks to start (id 1) and 1 asks to end (id 2). The dialog message is
			// picked from id, and any other status does nothing.
			if(actinfo.getActstatus() == 0)//未开始
			{
				showExitDialg("确定开始活动吗？", 1);
			}
			else if(actinfo.getActstatus() == 1)//已开始
			{
				showExitDialg("确定结束活动吗？", 2);
			}
		}
		else if(v == showEvaluateButton)
		{
			// The average is computed in double and is 0 when nobody has scored. For example,
			// totalscore 24 over scoreusernum 6 gives 4.0.
			double score = 0;
			if(actinfo.scoreusernum != 0)
				score = (double)actinfo.totalscore / (double)actinfo.scoreusernum;
			
			Intent intent = new Intent(this, CommentGetActivity.class);
			intent.putExtra("actid", mActId);
			intent.putExtra("score", score);
			startActivity(intent);
		}
		else if(v == evaluateButton)
		{
			Intent intent = new Intent(this, CommentSendActivity.class);
			intent.putExtra("actid", mActId);
			intent.putExtra("sourceActivity", "ActDetailActivity");//标记来源页面
			startActivity(intent);
		}
		else if(v == submit_Button)
        {
            UpdateActInfo();
        }
		else if (v == act_begin_time_text || v == act_end_time_text
				|| v == regstime_text || v == regetime_text ) {
			
			// The tapped text view is both the source of the initial value and the view handed to
			// the picker.
			TextView mDateTextSel = (TextView)v;
			String initDateTime = mDateTextSel.getText().toString();

			// An empty field starts the picker at the current time, in the same yyyy/MM/dd HH:mm
			// form initInfo displays.
			if(initDateTime.isEmpty()){
				Calendar c = Calendar.getInstance();  
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				initDateTime = sdf.format(c.getTime());
			}
			
			DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, initDateTime, 2);
			
			dateTimePicKDialog.dateTimePicKDialog(mDateTextSel);
		}
		 
	}
	
	@Override
	public void onBackPressed() {
		OnBack();
	}
	
	/**
	 * Back first leaves edit mode by re-running InitView, which also disables the fields. Only a
	 * second back finishes the activity.
	 */
	private void OnBack(){
		
		//处于详情或编辑模式时先恢复界面，否则关闭页面
		if(isDetailMode){
			
			isDetailMode = false;
			InitView();
		}
		else if(isEditMode){
			
			isEditMode = false;
			InitView();
		}
		else 
			finish();
	}
	
	/**
	 * 报名确认对话框
	 */
	public void showExitDialg(Context context) {
		// Only the positive button calls signUp; cancel just dismisses.
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle("提示");
		ab.setMessage("确定报名该活动吗？");
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				signUp();
			}
		});
		ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.create().show();
	}
	
	/**
     * 设置副队长选择对话框
     */
	private void showDialog() {
		// The dialog is shown before its window content is replaced with the custom layout, so the
		// inflated item list and cancel row take the place of the default AlertDialog body.
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		
		// Each label becomes a row whose MyOnClickListener gets the label's array index, so the
		// order here fixes the index-to-action mapping.
		String[] itemStrings = new String[] { "人员列表中选择" };
		
		View view = mInflater.inflate(R.layout.dialog_msg_operation,
				null);
		LinearLayout items = (LinearLayout) view.findViewById(R.id.items);
		for (int i = 0; i < itemStrings.length; i++) {
			View item = mInflater.inflate(
					R.layout.dialog_msg_operation_item, null);
			TextView textView = (TextView) item
					.findViewById(R.id.msgoperation);
			textView.setText(itemStrings[i]);
			item.setOnClickListener(new MyOnClickListener(i, dialog));
			items.addView(item);
		}
		window.setContentView(view);

		LinearLayout cancel = (LinearLayout) window
				.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Row click handler for showDialog. It carries the row index and the dialog so it can run the
	 * matching action and then dismiss.
	 */
	class MyOnClickListener implements View.OnClickListener {
		int index;
		AlertDialog dialog;

		public MyOnClickListener(int index, AlertDialog dialog) {
			this.index = index;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View arg0) {
			
			// Index 0 opens the member list with audit 3, the mode onClick never sends, for
			// choosing a vice-captain.
			if(index == 0)
			{
				Intent intent = new Intent(ActDetailActivity.this, ActMemberListActivity.class);
				intent.putExtra("act_id", actinfo.getActid());
				intent.putExtra("act_name", actinfo.getActname());
				intent.putExtra("neednum", actinfo.getNeednum());
				intent.putExtra("audit", 3);
				startActivity(intent);
			}
			else if(index == 1)
			{
				Intent intent = new Intent(ActDetailActivity.this, CaptureActivity.class);
				startActivityForResult(intent, REQ_CODE_VICE_CAPTIAN);
			}
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Scan results count only with RESULT_OK and non-null extras. The "result" string is the
		// scanned text, routed by request code.
		if(data != null && (data.getExtras() !=null))
		{
			if (resultCode == RESULT_OK) {
				// For REQ_CODE_VICE_CAPTIAN the scanned member is first signed in through
				// befSetViceCaptian, then promoted.
				String scanResult = data.getExtras().getString("result");
				
				switch (requestCode) {
				case REQ_CODE_VICE_CAPTIAN:
					befSetViceCaptian(scanResult);//成功，转至setViceCaptian(scanResult)
					break;
				case REQ_CODE_CHECK_IN:
					checkIn(scanResult);
					break;
					
				case REQ_CODE_CHECK_OUT:
					checkOut(scanResult);
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	public void showExitDialg(String str, final int id) {
		
		// The shown message comes from id alone: 1 is start, 2 is end, and any other id gives an
		// empty message.
		String tipString = "";
		if(id == 1){
			tipString = "确定开始活动吗？";
		}
		else if(id == 2){
			tipString = "结束后将不能为您的小伙伴签退哦，确定结束活动？";
		}
		
		CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(this);
		deletefriendBuilder.setTitle(R.string.dialog_tips).setMessage(tipString)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Start sends 0 for both coordinate parameters; success later posts
						// message 3 and ending posts message 4.
						if(id == 1){
							startWork(0,0);
						}
						else if(id == 2){
							finishWork();
						}
					}
				});
		deletefriendBuilder.create();
	}

	/**
	 * 报名
	 */
	public void signUp() {
	
		// Sends a sign-up for the current user and activity. Only response type 2 counts as
		// success and posts message 0; a non-null response of another type gives no feedback.
		HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest arg0) {}
			
			@Override
			public void onFinish(THttpRequest arg0, IResponse response) {
				if (null != response) {
					if (response.getResponseType() == 2) {
						mHandler.sendEmptyMessage(0);
					}
				}
			}
			
			@Override
			public void onException(THttpRequest arg0, int arg1) {
				Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
			}
		});
		adapter.reqSignUp(GlobalValue.sRegistVtinfo.vnum, mActId);
	}
	
    /**
     * 签到接口(扫描二维码)
     */
    private void checkIn(final String dimencodestr) {
    	
    	// Sends the scanned code with reqSignIn; success posts message 1, which raises the local
    	// sign-in count qd.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(1);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
    		}
    	});
    	adapter.reqSignIn(GlobalValue.sRegistVtinfo.vnum, mActId, dimencodestr);
    }
    
    /**
     * 签退接口(扫描二维码)
     */
    private void checkOut(final String dimencodestr) {
    	
    	// Sends the scanned code with signOutScan; success posts message 2, which raises the local
    	// sign-out count qt.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {
    		}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(2);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
    		}
    	});
    	adapter.signOutScan(GlobalValue.sRegistVtinfo.vnum, mActId, dimencodestr);
    }
    
    private void startWork(float localstr, float coordinates){
    	
    	// Same success pattern as the other actions: response type 2 posts message 3, which marks
    	// the activity running and re-renders it.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {
    		}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(3);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
    		}
    	});
    	adapter.reqStartWork(GlobalValue.sRegistVtinfo.vnum, mActId, localstr, coordinates);
    }
    
    @Override
    public void onReceived(BDLocation location, int id) {
    	
    	// Forwards the fix to handler with the id from LocationUtil in arg1; handleMessage passes
    	// that id as the activity id of the upload.
    	Message msg = new Message();
		msg.obj = location;
		msg.arg1 = id;
		handler.sendMessage(msg);
    }
    
    
    /**
     * Turns each forwarded location into an upload request.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			BDLocation location = (BDLocation) msg.obj;
			// The coordinates are narrowed from double to float, which keeps about seven
			// significant digits.
			float sLat = (float) location.getLatitude();
			float sLng = (float) location.getLongitude();
			
			
			UploadCaptain_Coordinates(msg.arg1, sLat, sLng);
		}
	};
	
	/**
	 * 上传位置信息
	 */
    private void UploadCaptain_Coordinates(int actid,float coordinatesLat, float coordinatesLng){
    	
    	// Fire-and-forget upload: every callback is empty, so failures show nothing and nothing is
    	// retried here.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {
    		}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    		}
    	});

    	adapter.UploadCaptain_Coordinates(GlobalValue.sRegistVtinfo.vnum, actid, coordinatesLat, coordinatesLng);
    	
    }
    
    /**
	 * 设置副队长
	 */
	private void setViceCaptian(final String dimencodestr) {
		
		// Success posts message 5, which only shows a toast; the member list is not reloaded.
		HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest arg0) {
			}
			
			@Override
			public void onFinish(THttpRequest arg0, IResponse response) {
				if (null != response) {
					if (response.getResponseType() == 2) {
						mHandler.sendEmptyMessage(5);
					}
				}
			}
			
			@Override
			public void onException(THttpRequest arg0, int arg1) {
				Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
			}
		});

		adapter.setViceCaptain(GlobalValue.sRegistVtinfo.vnum, mActId, dimencodestr);
	}
	
	// 先提交签到，完成后再设置副队长
	private void befSetViceCaptian(final String dimencodestr){
		
		// Signs the scanned member in before promoting them. setViceCaptian runs after any
		// non-null response, whatever its type, and after an exception; only a null response skips
		// it.
		HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest arg0) {
			}
			
			@Override
			public void onFinish(THttpRequest arg0, IResponse response) {
				if (null != response) {
					
					setViceCaptian(dimencodestr);
					
				}
			}
			
			@Override
			public void onException(THttpRequest arg0, int arg1) {
				
				setViceCaptian(dimencodestr);
				
			}
		});
		adapter.reqSignIn(GlobalValue.sRegistVtinfo.vnum, mActId, dimencodestr);
	}
	
    /**
     * 签退码（位置签退二维码）
     */
    private void getSignOutDimencode() {

    	
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					
    					JSONObject response2 = (JSONObject) response.getResponse();
    					
    					try {
    						String signoutdimencode = response2.getString("signoutdimencode");
    						
    						Intent intent = new Intent(ActDetailActivity.this, SignOutDimenCodeActivity.class);
    						intent.putExtra("signoutdimencode", signoutdimencode);
    						startActivity(intent);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    		}
    	});
    	adapter.getSignOutCode(GlobalValue.sRegistVtinfo.vnum, mActId);
    }
    
    private void finishWork(){
    	// Success posts message 4, which sets actstatus to 2, switches to the completed creator
    	// layout and stops coordinate uploads.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {
    		}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(4);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
    		}
    	});
    	
    	adapter.endWork(GlobalValue.sRegistVtinfo.vnum, mActId);
    }
    
    // 位置签退
    private void reqLocationCheckout(String coordinates){
    	
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(7);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    		}
    	});
    	
    	adapter.reqLocationCheckout(GlobalValue.sRegistVtinfo.vnum, mActId, coordinates, false);
    }
    
    private void setLocationCheckout(int flag){
    	
    	// Sends the requested flag (0 on, 1 off). Success posts 8, which toggles the local flag,
    	// and an exception posts 9.
    	HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(8);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			mHandler.sendEmptyMessage(9);
    		}
    	});
    	
    	adapter.setLocationCheckout(GlobalValue.sRegistVtinfo.vnum, mActId, flag);
    }

    
 // 保存修改活动提交
 	private void UpdateActInfo(){
    	// Validation must pass before any request is built. A non-integer count stops here with a
    	// toast and sends nothing.
    	boolean result = checkInput();
		if (result) {

    		HttpAdapter adapter = new HttpAdapter(this, new IConnectListener() {
    		
    		@Override
    		public void onStart(THttpRequest arg0) {}
    		
    		@Override
    		public void onFinish(THttpRequest arg0, IResponse response) {
    			if (null != response) {
    				if (response.getResponseType() == 2) {
    					mHandler.sendEmptyMessage(6);
    				}
    			}
    		}
    		
    		@Override
    		public void onException(THttpRequest arg0, int arg1) {
    			
    			Toast.makeText(ActDetailActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
    		}
    	});
    	 	
    		// The fields are sent as displayed, with slashes; checkInput's dash form is used only
    		// for validation.
    		String actplace = act_place_text.getText().toString();
    		String actstarttime = act_begin_time_text.getText().toString();
    		String actendtime = act_end_time_text.getText().toString();
    		
    		String regstime = regstime_text.getText().toString();
    		String regetime = regetime_text.getText().toString();
    		
    		int neednum = 0;
    		
    		try {
    			neednum = Integer.parseInt(act_need_num_text.getText().toString());
			} catch (Exception e) {
				Toast.makeText(ActDetailActivity.this, "人数必须是整数!", Toast.LENGTH_SHORT).show();
				return;
			}
    		
    		// The current location-checkout flag is sent unchanged with the edited fields.
    		int flag = actinfo.getFlag();
    		
    		adapter.reqUpdateActInfo(mActId, GlobalValue.sRegistVtinfo.vnum, actplace, actstarttime, actendtime, regstime, regetime, neednum, flag);
		}
    }
 // 检测输入信息
 	private boolean checkInput(){
 	   	
 		// Checks run in a fixed order and only the first failure is reported. The needed count is
 		// not checked here, and the place is checked only for emptiness.
 		boolean result = true;
 		
 		String actplace = act_place_text.getText().toString();
 		String actstarttime = act_begin_time_text.getText().toString().replaceAll("/", "-");
 		String actendtime = act_end_time_text.getText().toString().replaceAll("/", "-");
		String regstime = regstime_text.getText().toString().replaceAll("/", "-");
		String regetime = regetime_text.getText().toString().replaceAll("/", "-");
 		
		// Each empty field is rejected in turn: activity start, activity end, registration start,
		// registration end, then place.
		if (actstarttime.equals("")){
			Toast.makeText(ActDetailActivity.this, "活动开始时间为空！",Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (actendtime.equals("")){
			Toast.makeText(ActDetailActivity.this, "活动结束时间为空！",Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (regstime.equals("")){
			Toast.makeText(ActDetailActivity.this, "报名开始时间为空！",Toast.LENGTH_SHORT).show();
			return false;
		}
        else if (regetime.equals("")){
            Toast.makeText(ActDetailActivity.this, "报名截止时间为空！",Toast.LENGTH_SHORT).show();
            return false;
        }
		else if (actplace.equals("")){
			Toast.makeText(ActDetailActivity.this, "活动地点为空！",Toast.LENGTH_SHORT).show();
			return false;
		}
		else{
			
			// ":00" adds seconds to the minute-precision text before TimerUtil converts it to
			// milliseconds.
			long actStartTime = new TimerUtil(actstarttime+":00").getTimeInMillis();
			long actEndTime = new TimerUtil(actendtime+":00").getTimeInMillis();
			
			long actRegStartTime = new TimerUtil(regstime+":00").getTimeInMillis();
			long actRegEndTime = new TimerUtil(regetime+":00").getTimeInMillis();
			
			// Equal times pass every comparison. The rules are: activity start ≤ activity end,
			// registration start ≤ registration end, and registration end ≤ activity start. For
			// example, registration closing at 18:00 with the activity starting at 17:30 the same
			// day fails the third check.
			if(actStartTime > actEndTime){
				Toast.makeText(ActDetailActivity.this, "活动结束时间不能早于活动开始时间！",Toast.LENGTH_SHORT).show();
				return false;
			}
			else if(actRegStartTime > actRegEndTime){
				Toast.makeText(ActDetailActivity.this, "报名截止时间不能早于报名开始时间！",Toast.LENGTH_SHORT).show();
				return false;
			}
			else if(actStartTime < actRegEndTime){
				Toast.makeText(ActDetailActivity.this, "活动开始时间不能早于报名截止时间！",Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
 		return result;
 	}

}
