/*
 * Shows the full details of one activity that is passed in through the launching intent. onCreate
 * binds every view and wires the click and touch listeners. Then, if the extras hold an
 * ActDetailInfo under "actinfo", it hides the main blocks with cleanView and fills them through
 * initInfo, which calls InitView to reveal the intro and detail blocks in read-only form. initInfo
 * loads the cover image asynchronously, draws a QR code from the activity id, shortens the times
 * and maps the coded fields onto the CreateActivity option lists. A nested ScrollView that holds
 * the detail text is sized once after layout, and touch listeners let it scroll inside the outer
 * ScrollView.
 */
package com.dorbelor.pm.views.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.QRCodeUtil;
import com.dorbelor.pm.views.CreateActivity;

public class ActDetail_ShowAll_Activity extends BaseActivity implements
		View.OnClickListener {

	private TextView topbar_title;
	private Button leftButton;
	private Button rightButton;

	/**
	 * This is set only when the intent carries an "actinfo" extra. initInfo rewrites its four time
	 * fields in place.
	 */
	ActDetailInfo actinfo;

	LinearLayout act_name_LinearLayout;
	LinearLayout act_begin_time_LinearLayout;
	LinearLayout act_end_time_LinearLayout;
	LinearLayout regstime_LinearLayout;
	LinearLayout regetime_LinearLayout;
	LinearLayout act_place_LinearLayout;
	LinearLayout act_need_num_LinearLayout;
	LinearLayout act_sex_LinearLayout;
	LinearLayout act_cost_LinearLayout;
	LinearLayout act_type_LinearLayout;
	LinearLayout act_area_LinearLayout;
	LinearLayout on_line_LinearLayout;
	LinearLayout limit_persion_LinearLayout;

	// 创建活动 活动名称等的下划线
	TextView act_name_UnderLine;
	TextView act_begin_time_UnderLine;
	TextView act_end_time_UnderLine;
	TextView regstime_UnderLine;
	TextView regetime_UnderLine;
	TextView act_place_UnderLine;
	TextView act_need_num_UnderLine;
	TextView act_sex_UnderLine;
	TextView act_cost_UnderLine;
	TextView act_type_UnderLine;
	TextView act_area_UnderLine;
	TextView on_line_UnderLine;
	TextView limit_persion_UnderLine;

	private ImageView mLeftImg;
	private ImageView mRightImg;
	private TextView titleText;
	private TextView detail_text;
	private TextView create_act_text;
	private EditText act_place_text;
	private EditText act_need_num_text;
	private TextView act_sex_text;
	private TextView act_cost_text;
	private TextView act_type_text;
	private TextView act_area_text;
	private TextView on_line_text;
	private TextView limit_persion_text;

	private TextView act_begin_time_text;
	private TextView act_end_time_text;
	private TextView regstime_text;
	private TextView regetime_text;

	private TextView simple_act_name_text;
	private TextView simple_regstime_text;
	private TextView simple_act_place_text;

	private TextView btn_detail;

	LinearLayout actIntroduce_layout;
	LinearLayout dateLinearLayout;
	LinearLayout actDetail_layout;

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
	
	/**
	 * Holds the activity id copied in initInfo, which is the text encoded into the QR code.
	 */
	private int mActId;
	
	/**
	 * The inner scroll area for the detail text. Its height is fixed once the text has been laid
	 * out.
	 */
	ScrollView childScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_detail_page);
		
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);

		// This fixed title is shown only until initInfo replaces it with the activity name.
		topbar_title.setText("南海义工");
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		leftButton.setOnClickListener(this);

		mLeftImg = (ImageView) this.findViewById(R.id.img_left);
		mRightImg = (ImageView) this.findViewById(R.id.img_right);

		titleText = (TextView) this.findViewById(R.id.titleText);
		detail_text = (TextView) this.findViewById(R.id.detail_text);

		// 简要信息
		simple_act_name_text = (TextView) this
				.findViewById(R.id.simple_act_name_text);
		simple_regstime_text = (TextView) this
				.findViewById(R.id.simple_regstime_text);
		simple_act_place_text = (TextView) this
				.findViewById(R.id.simple_act_place_text);

		// 具体信息
		create_act_text = (TextView) this.findViewById(R.id.create_act_text);
		act_begin_time_text = (TextView) this
				.findViewById(R.id.act_begin_time_text);
		act_end_time_text = (TextView) this.findViewById(R.id.act_end_time_text);
		regstime_text = (TextView) this.findViewById(R.id.regstime_text);
		regetime_text = (TextView) this.findViewById(R.id.regetime_text);

		act_place_text = (EditText) this.findViewById(R.id.act_place_text);
		act_need_num_text = (EditText) this
				.findViewById(R.id.act_need_num_text);
		act_sex_text = (TextView) this.findViewById(R.id.act_sex_text);
		act_cost_text = (TextView) this.findViewById(R.id.act_cost_text);
		act_type_text = (TextView) this.findViewById(R.id.act_type_text);
		act_area_text = (TextView) this.findViewById(R.id.act_area_text);
		on_line_text = (TextView) this.findViewById(R.id.on_line_text);
		limit_persion_text = (TextView) this
				.findViewById(R.id.limit_persion_text);

		btn_detail = (TextView) this.findViewById(R.id.btn_detail);

		// 三个大块布局
		actIntroduce_layout = (LinearLayout) this
				.findViewById(R.id.actIntroduce_layout);
		dateLinearLayout = (LinearLayout) this
				.findViewById(R.id.dateLinearLayout);
		actDetail_layout = (LinearLayout) this
				.findViewById(R.id.actDetail_layout);

		btn_layout = (LinearLayout) this.findViewById(R.id.btn_layout);

		// 申请参加,签到,扫码签到, 签退,查看成员列表,设置副队长,开始/结束活动
		apply_layout = (LinearLayout) this.findViewById(R.id.apply_layout);
		checkin_layout = (LinearLayout) this.findViewById(R.id.checkin_layout);
		scan_layout = (LinearLayout) this.findViewById(R.id.scan_layout);
		showMemberList_layout = (LinearLayout) this
				.findViewById(R.id.showMemberList_layout);
		startAct_layout = (LinearLayout) this
				.findViewById(R.id.startAct_layout);

		// 评价
		evaluate_layout = (LinearLayout) this
				.findViewById(R.id.evaluate_layout);
		submit_layout = (LinearLayout) this.findViewById(R.id.submit_layout);

		tel_layout = (LinearLayout) this.findViewById(R.id.tel_layout);

		apply_Button = (Button) this.findViewById(R.id.apply_Button);
		checkin_Button = (Button) this.findViewById(R.id.checkin_Button);

		scanCheckin_Button = (Button) this
				.findViewById(R.id.scanCheckin_Button);
		scanCheckout_Button = (Button) this
				.findViewById(R.id.scanCheckout_Button);

		showMemberList_Button = (Button) this
				.findViewById(R.id.showMemberList_Button);
		setViceCaptain_Button = (Button) this
				.findViewById(R.id.setViceCaptain_Button);

		startAct_Button = (Button) this.findViewById(R.id.startAct_Button);

		showEvaluateButton = (Button) this
				.findViewById(R.id.showEvaluateButton);

		evaluateButton = (Button) this.findViewById(R.id.evaluateButton);
		submit_Button = (Button) this.findViewById(R.id.submit_Button);

		act_name_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_name_LinearLayout);
		act_begin_time_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_begin_time_LinearLayout);
		act_end_time_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_end_time_LinearLayout);
		regstime_LinearLayout = (LinearLayout) this
				.findViewById(R.id.regstime_LinearLayout);
		regetime_LinearLayout = (LinearLayout) this
				.findViewById(R.id.regetime_LinearLayout);
		act_place_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_place_LinearLayout);
		act_need_num_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_need_num_LinearLayout);
		act_sex_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_sex_LinearLayout);
		act_cost_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_cost_LinearLayout);
		act_type_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_type_LinearLayout);
		act_area_LinearLayout = (LinearLayout) this
				.findViewById(R.id.act_area_LinearLayout);
		on_line_LinearLayout = (LinearLayout) this
				.findViewById(R.id.on_line_LinearLayout);
		limit_persion_LinearLayout = (LinearLayout) this
				.findViewById(R.id.limit_persion_LinearLayout);

		act_name_UnderLine = (TextView) this
				.findViewById(R.id.act_name_UnderLine);
		act_begin_time_UnderLine = (TextView) this
				.findViewById(R.id.act_begin_time_UnderLine);
		act_end_time_UnderLine = (TextView) this
				.findViewById(R.id.act_end_time_UnderLine);
		regstime_UnderLine = (TextView) this
				.findViewById(R.id.regstime_UnderLine);
		regetime_UnderLine = (TextView) this
				.findViewById(R.id.regetime_UnderLine);
		act_place_UnderLine = (TextView) this
				.findViewById(R.id.act_place_UnderLine);
		act_need_num_UnderLine = (TextView) this
				.findViewById(R.id.act_need_num_UnderLine);
		act_sex_UnderLine = (TextView) this.findViewById(R.id.act_sex_UnderLine);
		act_cost_UnderLine = (TextView) this
				.findViewById(R.id.act_cost_UnderLine);
		act_type_UnderLine = (TextView) this
				.findViewById(R.id.act_type_UnderLine);
		act_area_UnderLine = (TextView) this
				.findViewById(R.id.act_area_UnderLine);
		on_line_UnderLine = (TextView) this
				.findViewById(R.id.on_line_UnderLine);
		limit_persion_UnderLine = (TextView) this
				.findViewById(R.id.limit_persion_UnderLine);
		
		ScrollView parentScroll = (ScrollView) findViewById(R.id.parent_scroll);
		childScroll = (ScrollView) findViewById(R.id.child_scroll);

		// These fields are display-only here. InitView disables them again when the data is filled
		// in.
		create_act_text.setEnabled(false);
		act_need_num_text.setEnabled(false);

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
		
		// Touching the outer scroll view clears the disallow flag on the inner view's parent, so
		// the outer view can take over scrolling again. Returning false lets normal touch handling
		// continue.
		parentScroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.child_scroll).getParent().requestDisallowInterceptTouchEvent(false);
		        return false;
			}
		});
		
		// Touching the inner scroll view asks its parent not to intercept the gesture, so the
		// inner view scrolls on its own instead of the whole page moving.
		childScroll.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
		        // Disallow the touch request for parent scroll on touch of child view
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		
		// 设置值
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// When the extras or the "actinfo" value are missing, nothing is hidden or filled, and the
		// views keep their layout defaults. The "tips" string may be null and is shown as the
		// secondary title.
		if (null != bundle) {
			ActDetailInfo actDetailInfo = (ActDetailInfo) bundle.get("actinfo");
			String tips = bundle.getString("tips");
			if (null != actDetailInfo) {
				cleanView();
				actinfo = actDetailInfo;
				initInfo(actinfo, tips);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Hides the three content blocks, the phone row and the button bar. InitView later shows only
	 * the intro and detail blocks, so the phone row stays hidden.
	 */
	private void cleanView() {
		actIntroduce_layout.setVisibility(View.GONE);
		dateLinearLayout.setVisibility(View.GONE);
		actDetail_layout.setVisibility(View.GONE);

		tel_layout.setVisibility(View.GONE);
		btn_layout.setVisibility(View.GONE);
	}

	/**
	 * Puts the screen in read-only mode. It removes click listeners from the four time fields,
	 * hides the date block and button bar, and shows the intro and detail blocks.
	 */
	private void InitView() {

		create_act_text.setEnabled(false);
		act_need_num_text.setEnabled(false);

		act_begin_time_text.setOnClickListener(null);
		act_end_time_text.setOnClickListener(null);
		regstime_text.setOnClickListener(null);
		regetime_text.setOnClickListener(null);

		actIntroduce_layout.setVisibility(View.VISIBLE);
		dateLinearLayout.setVisibility(View.GONE);
		actDetail_layout.setVisibility(View.VISIBLE);

		btn_layout.setVisibility(View.GONE);
	}

	private void initInfo(ActDetailInfo actinfo, String tips) {
		topbar_title.setText(actinfo.getActname());
		titleText.setText(tips);

		InitView();
		mActId = actinfo.getActid();

		String imgURL = actinfo.getActpic();
		// A picture value that does not start with http is treated as a relative path and prefixed
		// with the server upload directory.
		if (!TextUtil.StartWithHttp(imgURL)) {
			imgURL = "http://img.example/volunteer/upload/" + imgURL;
		}

		// The load is asynchronous, and the callbacks run later. The placeholder image is shown
		// when loading starts, when loading fails, and when loading completes without a bitmap.
		ImageLoader.getInstance().loadImage(imgURL,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (loadedImage != null) {
							Drawable bg = new BitmapDrawable(loadedImage);
							mLeftImg.setBackgroundDrawable(bg);
						} else {
							mLeftImg
									.setBackgroundResource(R.drawable.image_big_loding);
						}
					}

					@Override
					public void onLoadingFailed(String url, View container,
							FailReason arg2) {
						mLeftImg
								.setBackgroundResource(R.drawable.image_big_loding);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						mLeftImg
								.setBackgroundResource(R.drawable.image_big_loding);
					}
				});

		// The decimal text of the activity id is encoded into a QR bitmap and used as the
		// right-hand image's background.
		Bitmap qrCodeBitmap = QRCodeUtil.CreateActivityBitmap("" + mActId, 300);
		Drawable qrCodeDrawable = new BitmapDrawable(qrCodeBitmap);
		mRightImg.setBackgroundDrawable(qrCodeDrawable);

		detail_text.setText(actinfo.actdetails);

		// Dashes become slashes, and the result is written back into actinfo. For example,
		// "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD hh:mm:ss".
		actinfo.setActstarttime(actinfo.getActstarttime().replaceAll("-", "/"));
		actinfo.setActendtime(actinfo.getActendtime().replaceAll("-", "/"));
		actinfo.setRegstime(actinfo.getRegstime().replaceAll("-", "/"));
		actinfo.setRegetime(actinfo.getRegetime().replaceAll("-", "/"));

		// Each time is cut to its first 16 characters when it is long enough, so "YYYY/MM/DD
		// hh:mm:ss" shows as "YYYY/MM/DD hh:mm". Shorter strings are shown whole, and the two
		// parts are joined with "--".
		simple_act_name_text
				.setText((actinfo.getActstarttime().length() >= 16 ? actinfo
						.getActstarttime().substring(0, 16) : actinfo
						.getActstarttime())
						+ "--"
						+ (actinfo.getActendtime().length() >= 16 ? actinfo
								.getActendtime().substring(0, 16) : actinfo
								.getActendtime()));
		simple_regstime_text.setText((actinfo.getRegstime().length() >= 16 ? actinfo
				.getRegstime().substring(0, 16) : actinfo.getRegstime())
				+ "--"
				+ (actinfo.getRegetime().length() >= 16 ? actinfo.getRegetime()
						.substring(0, 16) : actinfo.getRegetime()));
		simple_act_place_text.setText(actinfo.getActplace());

		create_act_text.setText(actinfo.getActname());
		act_begin_time_text
				.setText((actinfo.getActstarttime().length() >= 16 ? actinfo
						.getActstarttime().substring(0, 16) : actinfo
						.getActstarttime()));
		act_end_time_text
				.setText((actinfo.getActendtime().length() >= 16 ? actinfo
						.getActendtime().substring(0, 16) : actinfo
						.getActendtime()));

		regstime_text.setText(actinfo.getRegstime().length() >= 16 ? actinfo
				.getRegstime().substring(0, 16) : actinfo.getRegstime());
		regetime_text.setText(actinfo.getRegetime().length() >= 16 ? actinfo
				.getRegetime().substring(0, 16) : actinfo.getRegetime());

		act_place_text.setText(actinfo.getActplace());
		act_need_num_text.setText(actinfo.getNeednum());
		// A matching entry from the sex option list is shown. If no entry matches, the last
		// iteration falls back to the last entry. Any exception leaves the text unchanged.
		try {
			for (int i = 0; i < CreateActivity.SEX_STRING.length; i++) {
				if (CreateActivity.SEX_STRING[i].equals(actinfo.getSexlimit())) {
					act_sex_text.setText(CreateActivity.SEX_STRING[i]);
					break;
				} else {
					if (i == CreateActivity.SEX_STRING.length - 1) {
						act_sex_text.setText(CreateActivity.SEX_STRING[CreateActivity.SEX_STRING.length - 1]);
					}
				}
			}
		} catch (Exception e) {

		}

		try {
			// The same lookup as for sex, but an unmatched type falls back to the first entry of
			// the type list.
			for (int i = 0; i < CreateActivity.ACT_TYPE_STRING.length; i++) {
				if (CreateActivity.ACT_TYPE_STRING[i].equals(actinfo.getActtype())) {
					act_type_text.setText(CreateActivity.ACT_TYPE_STRING[i]);
					break;
				} else {
					if (i == CreateActivity.ACT_TYPE_STRING.length - 1) {
						act_type_text.setText(CreateActivity.ACT_TYPE_STRING[0]);
					}
				}
			}
		} catch (Exception e) {

		}

		// A null or empty cost is shown as "0".
		act_cost_text.setText(actinfo.getCost() == null
				|| actinfo.getCost().equals("") ? "0" : actinfo.getCost());

		// An unmatched area falls back to the first entry of the area list. Any exception leaves
		// the text as it was.
		try {
			for (int i = 0; i < CreateActivity.AREA_STRING.length; i++) {
				if (CreateActivity.AREA_STRING[i].equals(actinfo.getActarea())) {
					act_area_text.setText(CreateActivity.AREA_STRING[i]);
					break;
				} else {
					if (i == CreateActivity.AREA_STRING.length - 1) {
						act_area_text.setText(CreateActivity.AREA_STRING[0]);
					}
				}
			}
		} catch (Exception e) {

		}

		// The flag value 1 is shown as 是 (yes), and any other value as 否 (no). The same applies to
		// the join limit on the next line.
		on_line_text.setText(actinfo.getOnline() == 1 ? "是" : "否");
		limit_persion_text.setText(actinfo.getLimitjoin() == 1 ? "是" : "否");

		if (actinfo.getActstatus() == 0 || GlobalValue.sIsVisitor
				|| GlobalValue.sIsBlacklist) {
			// 从已经过期的活动点击进去或者由游客登入或者由外部人员登入，注册后登入则为一般用户可见界面

		} else {

		}

		// 根据详情文本高度设置滚动区域高度
		ViewTreeObserver vto2 = detail_text.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				detail_text.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				ViewGroup.LayoutParams lp = childScroll.getLayoutParams();
				if (detail_text.getHeight() > 180) {
					lp.height = 180;
				} else {
					if (detail_text.getHeight() < 60) {
						lp.height = 60;
					} else {
						lp.height = detail_text.getHeight();
					}
				}
				childScroll.setLayoutParams(lp);
			}
		});

	}

	/**
	 * Back closes this screen directly with finish().
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Closes the screen when the top-bar left button is tapped.
	 */
	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			finish();
		}
	}
}
