/*
 * Collects a volunteer's registration details, pre-fills them from the server, and submits them.
 * onCreate wires the views and then starts two requests. getAreas loads the team list, which the
 * handler turns into a three-level name tree of HeadNode entries with ChildNode link lists, plus a
 * flat routes list. init loads the volunteer's saved record, which setInfo copies into the form.
 * Choosing an entry in one area spinner refills the next spinner from the tree, and on submit
 * getRouteInfo maps the three chosen names back to a team. The head picture path is shared through
 * GlobalValue.sHeadPicUrl, written by the receiver and setInfo and read on submit and in onResume.
 */
package com.dorbelor.pm.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VlounteerTeam;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoginUtil;
import com.dorbelor.pm.views.component.image.SelectPicActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 志愿者注册页面
 */
public class RegisterDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * The three area spinners form a cascade: level-1 names, then the level-2 names under the
	 * chosen level 1, then the level-3 names under the chosen level 2.
	 */
	private Spinner mAreaSpinner, mAreaSpinner1, mAreaSpinner2,
			mEducationSpinner, mCallSpinner, mSexSpinner;
	// view
	private LinearLayout mHeadImageLayout;
	private Button mRegistBtn;
	private EditText mNameEdit, mIdentityEdit, mBirthdayEdit,
			mPostalAddressEdit, mTelephoneEdit, mCompanyNameEdit,
			mEmergencyContactEdit, mEmergencyPhoneEdit, mServiceTypeEdit,
			mServiceTargetEdit, mEditEmail, mPhoneEdit;
	private ImageView mHeadImage;
	/**
	 * adapter is reassigned three times in onCreate and again in the handler. Once message 1 has
	 * been handled it holds the level-1 list, which onItemSelected and setInfo read. adapter2 and
	 * adapter3 are backed by zone2 and zone3, which are refilled in place.
	 */
	private ArrayAdapter<String> adapter, adapter2, adapter3;
	/** 自定义广播接收 **/
	private MyBroadcastReciver mReciver;
	// data
	private VolunteerInfo mInfo;// 志愿者信息
	/**
	 * Filled by the team-list response. While it is null or empty, the submit button reloads it
	 * instead of submitting.
	 */
	public ArrayList<VlounteerTeam> mTeamList;// 志愿者服务队
	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	final private int DATE_DIALOG_ID = 1;

	/**
	 * Date the picker opens on: today at first, then the parsed birthday text or the last picked
	 * date. mMonth is zero-based like Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Submit maps the first entry to sex 1 and the other to 2, and setInfo selects index sex minus
	 * 1, so this order must stay.
	 */
	public final static String[] SEX_STRING = { "男", "女" };
	/**
	 * setInfo selects the entry equal to the server's edu text, and submit sends the chosen text
	 * itself, so these strings must match the server's values.
	 */
	public final static String[] EDUCATION_STRING = { "小学或以下", "初中", "高中",
			"本科", "研究生", "博士及以上" };
	/**
	 * Submit sends sk 1 for the first entry and 0 otherwise, and setInfo maps sk 1 back to the
	 * first entry.
	 */
	public final static String[] YES_NO = { "是", "否" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_deatail_layout);
		// 设置标题栏
		findViewById(R.id.leftButton).setOnClickListener(this);
		((TextView) findViewById(R.id.topbar_title)).setText("完善资料");

		mHeadImageLayout = (LinearLayout) findViewById(R.id.head_image_layout);
		mHeadImage = (ImageView) findViewById(R.id.head_image);
		mHeadImageLayout.setOnClickListener(this);

		// 获取基本信息
		mNameEdit = (EditText) findViewById(R.id.name_edit);
		mEditEmail = (EditText) findViewById(R.id.email_edit);
		mSexSpinner = (Spinner) findViewById(R.id.sex_spinner);
		mPhoneEdit = (EditText) findViewById(R.id.phone_edit);
		mIdentityEdit = (EditText) findViewById(R.id.identity_edit);
		// 获取县区
		mAreaSpinner = (Spinner) findViewById(R.id.area_spinner);
		// 获取乡镇
		mAreaSpinner1 = (Spinner) findViewById(R.id.area_spinner1);
		// 获取服务队
		mAreaSpinner2 = (Spinner) findViewById(R.id.area_spinner2);
		mBirthdayEdit = (EditText) findViewById(R.id.birthday_edit);
		mEducationSpinner = (Spinner) findViewById(R.id.education_spinner);
		mPostalAddressEdit = (EditText) findViewById(R.id.postal_address_edit);
		mTelephoneEdit = (EditText) findViewById(R.id.telephone_edit);
		mCompanyNameEdit = (EditText) findViewById(R.id.company_name_edit);
		mEmergencyContactEdit = (EditText) findViewById(R.id.emergency_contact_edit);
		mEmergencyPhoneEdit = (EditText) findViewById(R.id.emergency_phone_edit);
		mServiceTypeEdit = (EditText) findViewById(R.id.service_type_edit);
		mServiceTargetEdit = (EditText) findViewById(R.id.service_target_edit);
		mCallSpinner = (Spinner) findViewById(R.id.call_139_Spinner);

		// 注册按钮
		mRegistBtn = (Button) findViewById(R.id.regist_btn);

		// Seeds the picker with today's date for an empty birthday field.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mBirthdayEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Parses text of the form year-month-day and uses only the first two
					// characters of the day part, so "1990-03-07 00:00:00" gives 1990, 2 and 7. A
					// non-numeric or too-short part throws and is caught, leaving the previous
					// date in place.
					String str = mBirthdayEdit.getText().toString();
					if (!TextUtils.isEmpty(str)) {
						String[] times = str.split("-");
						if (times != null && 3 == times.length) {
							mYear = Integer.valueOf(times[0]);
							// Calendar months run from 0, so "03" becomes 2.
							mMonth = Integer.valueOf(times[1]) - 1;
							mDay = Integer.valueOf(times[2].substring(0, 2));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showDialog(DATE_DIALOG_ID);
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and the date is set through the dialog.
				return true;
			}
		});

		// Spinner初始化
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SEX_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSexSpinner.setAdapter(adapter);// 性别
		mSexSpinner.setOnItemSelectedListener(this);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, EDUCATION_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEducationSpinner.setAdapter(adapter);// 学历
		// The yes/no spinner uses the same custom item layout as the area spinners.
		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner,
				YES_NO);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCallSpinner.setAdapter(adapter);
		mCallSpinner.setOnItemSelectedListener(this);
		mRegistBtn.setOnClickListener(this);

		Intent intent = getIntent();
		mInfo = new VolunteerInfo();
		// 获取注册所需信息
		mInfo.uname = GlobalValue.sRegistVtinfo.uname;// 用户名
		if (!TextUtils.isEmpty(mInfo.uname)) {
			mNameEdit.setText(mInfo.uname);
		}
		mInfo.email = intent.getStringExtra("email");
		if (!TextUtils.isEmpty(mInfo.email)) {
			mEditEmail.setText(mInfo.email);
		}

		// 注册广播，用来接收上传头像的返回结果
		IntentFilter intentFilter = new IntentFilter();
		// Same action string that onClick passes to the picture screen as action_receiver, so
		// uploads reported by that screen reach MyBroadcastReciver.
		intentFilter.addAction("action.volunteer.updata.headimg");
		mReciver = new MyBroadcastReciver();
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReciver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReciver, intentFilter);
		}

		// 获取城区地名树
		getAreas();
		// 获取用户信息
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 上传头像后更新
		if (mHeadImage != null && GlobalValue.sHeadPicUrl != null) {
			String imgURL = GlobalValue.sHeadPicUrl;
			if (!TextUtil.StartWithHttp(imgURL)) {
				imgURL = GlobalValue.HttpValue.ImagePath + imgURL;
			}
			ImageLoader.getInstance().displayImage(imgURL, mHeadImage,
					BaseApplication.getInstance().getDisplayImageOptions());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		if (mReciver != null) {
			unregisterReceiver(mReciver);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 实例化网络请求工具类
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {

			@Override
			public void onStart(THttpRequest tHttpRequest) {

			}

			@Override
			public void onFinish(THttpRequest tHttpRequest, IResponse iResponse) {
				// Response type 2 is the case whose payload is read as a JSONObject. A null
				// response or any other type is ignored, leaving the form as typed.
				if (iResponse != null
						&& iResponse.getResponseType() == 2) {
					// 获取服务器返回的json数据
					JSONObject obj = (JSONObject) iResponse.getResponse();
					VolunteerInfo info = HttpDataPaser.paserVolunteerInfo(obj);
					setInfo(info);
				}
			}

			@Override
			public void onException(THttpRequest tHttpRequest, int i) {

			}
		});// end HttpAdapter

		// 获取志愿者信息
		httpAdapter.getVolunteerInfo(GlobalValue.sRegistVtinfo.uid);
	}

	/**
	 * Tree built from team names. Each HeadNode is one distinct name at one level, and its
	 * ChildNode chain holds indexes into this same list for the nodes one level below. routes
	 * keeps one entry per team with its three level names.
	 */
	private ArrayList<HeadNode> nodes = new ArrayList<HeadNode>();
	private ArrayList<Route> routes = new ArrayList<Route>();

	/**
	 * One team plus the three level names split from its orgname. getRouteInfo must match all
	 * three to return the team.
	 */
	static class Route {
		public Route(int orgid, String orgname, String nodelevel1,
				String nodelevel2, String nodelevel3) {
			info = new VlounteerTeam(orgid, orgname);
			this.nodelevel1 = nodelevel1;
			this.nodelevel2 = nodelevel2;
			this.nodelevel3 = nodelevel3;
		}

		VlounteerTeam info;
		String nodelevel1;
		String nodelevel2;
		String nodelevel3;
	}

	/**
	 * Cell of a singly linked child list holding the index in nodes of one child. Children appear
	 * in the order they were first seen.
	 */
	static class ChildNode {
		public ChildNode(int index, ChildNode next) {
			this.childIndex = index;
			this.next = next;
		}

		ChildNode next;
		int childIndex;
	}

	/**
	 * A distinct name at level 1, 2 or 3. node heads its child list and stays null when it has no
	 * children.
	 */
	static class HeadNode {
		public HeadNode(String data, int level) {
			this.data = data;
			this.level = level;
		}

		ChildNode node;
		int level;
		String data;
	}

	/**
	 * Filler for levels a team name lacks, so every route and tree path has exactly three levels.
	 */
	final private String NULL_STR = "--- --- --- ---";
	/**
	 * zone2 and zone3 back adapter2 and adapter3. They are cleared and refilled in place so the
	 * adapters show the change after notifyDataSetChanged.
	 */
	ArrayList<String> zone2 = new ArrayList<String>();
	ArrayList<String> zone3 = new ArrayList<String>();
	ArrayList<String> zoneItems = new ArrayList<String>();

	/**
	 * Created with no looper argument while the activity is constructed, so it runs on the main
	 * thread. The spinner adapters are therefore built there after the team-list callback posts
	 * message 1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTeamList != null && mTeamList.size() != 0) {
					nodes.clear();
					for (int i = 0; i < mTeamList.size(); ++i) {
						String zoneName = mTeamList.get(i).orgname;
						int orgid = mTeamList.get(i).orgid;
						// Splits on hyphens with any surrounding spaces into at most three parts.
						// "A - B - C - D" gives A, B and "C - D", and "A - B" leaves the third
						// level as NULL_STR.
						String[] zones = zoneName.split("\\s*-\\s*", 3);
						String[] zoneFull = { NULL_STR, NULL_STR, NULL_STR };
						for (int ixZones = 0; ixZones < zones.length; ++ixZones) {
							zoneFull[ixZones] = zones[ixZones];
						}
						routes.add(new Route(orgid, zoneName, zoneFull[0],
								zoneFull[1], zoneFull[2]));
						// Names are looked up together with their level, so the same name at two
						// levels makes two separate nodes.
						int level1 = isNode(zoneFull[0], 1);
						if (level1 < 0) {
							HeadNode hn = new HeadNode(zoneFull[0], 1);
							nodes.add(hn);
							level1 = nodes.size() - 1;
						}
						int level2 = isNode(zoneFull[1], 2);
						if (level2 < 0) {
							HeadNode hn = new HeadNode(zoneFull[1], 2);
							nodes.add(hn);
							level2 = nodes.size() - 1;
						}
						// Links the level-2 node under its level-1 node. A pair that is already
						// linked is not added twice.
						linkChildNode(level1, level2);
						int level3 = isNode(zoneFull[2], 3);
						if (level3 < 0) {
							HeadNode hn = new HeadNode(zoneFull[2], 3);
							nodes.add(hn);
							level3 = nodes.size() - 1;
						}
						linkChildNode(level2, level3);
					}
					// Level-1 names in first-seen order, one per distinct name.
					ArrayList<String> zone1 = new ArrayList<String>();

					for (HeadNode headnode : nodes) {
						if (headnode.level == 1)
							zone1.add(headnode.data);
					}
					adapter = new ArrayAdapter<String>(
							RegisterDetailActivity.this,
							R.layout.my_fset_spinner, zone1);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mAreaSpinner.setAdapter(adapter);
					mAreaSpinner.setOnItemSelectedListener(RegisterDetailActivity.this);

					// adapter2 and adapter3 start on the empty zone2 and zone3 lists, which
					// onItemSelected fills.
					adapter2 = new ArrayAdapter<String>(
							RegisterDetailActivity.this,
							R.layout.my_fset_spinner, zone2);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mAreaSpinner1.setAdapter(adapter2);
					mAreaSpinner1
							.setOnItemSelectedListener(RegisterDetailActivity.this);

					adapter3 = new ArrayAdapter<String>(
							RegisterDetailActivity.this,
							R.layout.my_fset_spinner, zone3);
					adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mAreaSpinner2.setAdapter(adapter3);
					mAreaSpinner2
							.setOnItemSelectedListener(RegisterDetailActivity.this);
				}
				break;

			default:
				break;
			}

		};
	};

	private void getAreas() {
		// 实例化网络请求工具类
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {

			@Override
			public void onStart(THttpRequest tHttpRequest) {
				LogUtils.e(tHttpRequest.toString());
			}

			@Override
			public void onFinish(THttpRequest tHttpRequest, IResponse iResponse) {
				if (iResponse != null
						&& iResponse.getResponseType() == 2) {
					// 获取服务器返回的json数据
					JSONObject obj = (JSONObject) iResponse.getResponse();
					// Stored here and then handed to the handler, which builds the tree from it.
					mTeamList = HttpDataPaser.paserVlounteerTeamList(obj);
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onException(THttpRequest tHttpRequest, int i) {
				LogUtils.e(tHttpRequest.toString());
			}
		});// end HttpAdapter

		// 获取服务队列表
		httpAdapter.reqVolunteerTeamInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 returns a local file path in photo_path, which is decoded and shown.
		// GlobalValue.sHeadPicUrl is not changed here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				// 上传头像，处理返回的服务器头像的路径
				String mPhotoPath = data.getStringExtra("photo_path");
				Bitmap bm = BitmapFactory.decodeFile(mPhotoPath);
				mHeadImage.setImageBitmap(bm);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_image_layout:
			// 启动更换头像界面
			Intent headImageIntent = new Intent(this, SelectPicActivity.class);
			// Tells the picture screen which broadcast action to send back. MyBroadcastReciver
			// listens for that action.
			headImageIntent.putExtra("action_receiver",
					"action.volunteer.updata.headimg");
			headImageIntent.putExtra("Upload_Type", 2);
			startActivity(headImageIntent);
			break;
		case R.id.regist_btn:
			// Without a team list the team cannot be resolved, so the tap only reloads the list
			// and submits nothing.
			if (null == mTeamList || mTeamList.size() == 0) {
				getAreas();
			} else {
				// 获取信息
				mInfo.vname = mNameEdit.getText().toString();
				mInfo.idnum = mIdentityEdit.getText().toString();// 身份证
				mInfo.address = mPostalAddressEdit.getText().toString();// 通讯地址
				mInfo.email = mEditEmail.getText().toString();// 邮箱
				mInfo.telephone = mTelephoneEdit.getText().toString();// 电话
				// Sex is sent as 1 for the first spinner entry and 2 for the other.
				mInfo.sex = mSexSpinner.getSelectedItem().toString().equals("男") ? 1
						: 2;// 性别
				mInfo.birth = mBirthdayEdit.getText().toString();// 生日
				mInfo.edu = mEducationSpinner.getSelectedItem().toString();// 学历
				mInfo.workname = mCompanyNameEdit.getText().toString();// 单位名称
				mInfo.urgent_contact = mEmergencyContactEdit.getText()
						.toString();// 紧急联系人
				mInfo.urgent_contact_phone = mEmergencyPhoneEdit.getText()
						.toString();// 紧急联系人电话
				// 所属服务队start
				String area = (String) mAreaSpinner.getSelectedItem();
				String area1 = (String) mAreaSpinner1.getSelectedItem();
				String area2 = (String) mAreaSpinner2.getSelectedItem();

				// Maps the three shown names back to a team. The result is null when no route has
				// exactly that combination, and then the submit stops here.
				VlounteerTeam vt = getRouteInfo(area, area1, area2);
				if (vt == null) {
					Toast.makeText(this, "请选择所属服务队！", Toast.LENGTH_SHORT).show();
					break;
				}
				mInfo.organizes = new ArrayList<VlounteerTeam>();
				mInfo.organizes.add(vt);
				// 所属服务队end
				mInfo.servicetype = mServiceTypeEdit.getText().toString();// 个人特长
				mInfo.service = mServiceTargetEdit.getText().toString();// 服务对象
				mInfo.sk = mCallSpinner.getSelectedItem().toString()
						.equals("是") ? 1 : 0;// 是否接听139电话
				// A head picture must already be set, either by an upload or by setInfo, before
				// the request can go out.
				mInfo.pic = GlobalValue.sHeadPicUrl; // 头像
				// The checks run in this order and stop at the first failure, marking that field
				// and focusing it. The request goes out only when every check passes.
				if (TextUtils.isEmpty(mInfo.pic)) {
					Toast.makeText(this, "请上传头像!", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(mInfo.vname)) {
					mNameEdit.setError("姓名要填上哦！");
					mNameEdit.requestFocus();
				} else if (TextUtils.isEmpty(mInfo.email)) {
					mEditEmail.setError("邮箱要填上哦！");
					mEditEmail.requestFocus();
				} else if (!RegexpUtils
						.isRegexpValidate(
								mInfo.email,
								"^[a-z0-9A-Z_+]+([-.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}")) {
					mEditEmail.setError("请输入正确的邮箱地址！");
					mEditEmail.requestFocus();
				} else if (TextUtils.isEmpty(mInfo.idnum)) {
					mIdentityEdit.setError("身份证号要填上哦！");
					mIdentityEdit.requestFocus();
				} else if (!RegexpUtils.isRegexpValidate(mInfo.idnum,
						"[1-9]\\d{13,16}[a-zA-Z0-9]{1}")) {
					mIdentityEdit.setError("请输入正确的身份证号！");
					mIdentityEdit.requestFocus();
				} else if (TextUtils.isEmpty(mInfo.address)) {
					mPostalAddressEdit.setError("通讯地址要写一写噻！");
					mPostalAddressEdit.requestFocus();
				} else if (TextUtils.isEmpty(mInfo.telephone)) {
					mTelephoneEdit.setError("电话号码要填上哦！");
					mTelephoneEdit.requestFocus();
				} else if (!RegexpUtils
						.isRegexpValidate(
								mInfo.telephone,
								"^(?:0[0-9]{2,3}[-\\s]{1}|\\(0[0-9]{2,4}\\))[0-9]{6,8}$|^[1-9]{1}[0-9]{5,7}$|^[1-9]{1}[0-9]{10}$")) {
					// The pattern above accepts three forms. The first is a 0 plus 2 or 3 digits
					// followed by a hyphen or space, or a 0 plus 2 to 4 digits in parentheses,
					// then 6 to 8 digits. The second is 6 to 8 digits starting 1 to 9. The third
					// is 11 digits starting 1 to 9.
					mTelephoneEdit.setError("请输入正确的电话号码！");
					mTelephoneEdit.requestFocus();
				} else {
					LoginUtil.getInstance();
					// 实例化网络请求工具类
					HttpAdapter httpAdapter = new HttpAdapter(this,
							new IConnectListener() {

								@Override
								public void onStart(THttpRequest tHttpRequest) {

								}

								@Override
								public void onFinish(THttpRequest tHttpRequest,
										IResponse iResponse) {
									if (iResponse != null
											&& iResponse.getResponseType() == 2) {
										Log.e("Reg",
												"uname:"
														+ mInfo.uname);
										JSONObject obj = (JSONObject) iResponse
												.getResponse();
										// The response replaces the shared registration record,
										// and a vstatus of -2 sets the blacklist flag.
										GlobalValue.sRegistVtinfo = HttpDataPaser
												.paserRegistVtinfo(obj);
										GlobalValue.sIsVisitor = false;
										GlobalValue.sIsBlacklist = (GlobalValue.sRegistVtinfo.vstatus == (-2)) ? true
												: false;
										// 跳转到登录页
										Intent intent = new Intent(
												RegisterDetailActivity.this,
												LoginActivity.class);
										// Opens the login screen with index 4 and closes this
										// screen.
										intent.putExtra("index", 4);
										startActivity(intent);
										RegisterDetailActivity.this.finish();
									}
								}

								@Override
								public void onException(
										THttpRequest tHttpRequest, int i) {

								}
							});// end HttpAdapter
					// The request carries the filled form plus the uid and uname from the shared
					// registration record.
					Log.e("VolunteerRegist",
							"uid:" + GlobalValue.sRegistVtinfo.uid + " uname:"
									+ GlobalValue.sRegistVtinfo.uname);
					// 去注册
					httpAdapter
							.reqRegistVolunteer(mInfo,
									GlobalValue.sRegistVtinfo.uid,
									GlobalValue.sRegistVtinfo.uname);

				}
			}
			break;

		case R.id.leftButton:
			// Closes this screen and then hands it to the application's pushOutActivity.
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the area spinners are handled. The sex and call spinners also report here but are
		// ignored.
		if (parent == mAreaSpinner) {
			// Finds the chosen level-1 node, walks its child list and copies the child names into
			// zone2.
			String zone = adapter.getItem(position);
			int level1 = isNode(zone, 1);
			if (level1 >= 0) {
				zoneItems.clear();
				ChildNode cn = nodes.get(level1).node;
				while (cn != null) {
					zoneItems.add(nodes.get(cn.childIndex).data);
					cn = cn.next;
				}
				zone2.clear();
				zone2.addAll(zoneItems);
				adapter2.notifyDataSetChanged();
				if (!zone2.isEmpty()) {
					// Selects the first level-2 entry and calls this handler for it directly. This
					// refills zone3 at once even when the selected index does not change.
					mAreaSpinner1.setSelection(0);
					onItemSelected(mAreaSpinner1, null, 0, 0);
				}
			} else {
				Log.e("VolunteerRegist", "index<0");
			}
		} else if (parent == mAreaSpinner1) {
			// Same walk one level down: the children of the chosen level-2 node fill zone3.
			String zone = adapter2.getItem(position);
			int level2 = isNode(zone, 2);
			if (level2 >= 0) {
				zoneItems.clear();
				ChildNode cn = nodes.get(level2).node;
				while (cn != null) {
					zoneItems.add(nodes.get(cn.childIndex).data);
					cn = cn.next;
				}
				zone3.clear();
				zone3.addAll(zoneItems);
				adapter3.notifyDataSetChanged();
			} else {
				Log.e("VolunteerRegist", "index<0");
			}
		}
	}

	/**
	 * Linear scan of routes for the first team whose three level names all equal the given ones,
	 * returning null when none does. A null argument simply fails to match.
	 */
	private VlounteerTeam getRouteInfo(String level1, String level2,
			String level3) {
		for (int i = 0; i < routes.size(); ++i) {
			if (routes.get(i).nodelevel1.equals(level1)
					&& routes.get(i).nodelevel2.equals(level2)
					&& routes.get(i).nodelevel3.equals(level3)) {
				return routes.get(i).info;
			}
		}
		return null;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Built once per id by showDialog. Later calls reuse the dialog and go through
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		default:

			dialog = null;
			break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		// Moves the reused dialog to the current mYear, mMonth and mDay each time it is shown.
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}

	}

	/**
	 * Stores the picked date so the next open starts there, then writes it into the field.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			updateDisplay();
		}
	};

	private void updateDisplay() {
		// Writes year-MM-dd with zero padding and the month shifted back to 1-based. For example,
		// year 1990, mMonth 2 and mDay 7 give "1990-03-07".
		mBirthdayEdit.setText(mYear
				+ ((mMonth + 1) < 10 ? ("-0" + (mMonth + 1)) : ("-" + (mMonth + 1)))
				+ ((mDay < 10) ? ("-0" + mDay) : ("-" + mDay)));
	}

	// 查找指定层级的节点，返回其下标，未找到返回-1
	private int isNode(String data, int level) {
		// Linear search by name and level that returns the first matching index, or -1.
		int ix = -1;
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).data.equals(data) && nodes.get(i).level == level) {
				return i;
			}
		}
		return ix;
	}

	// 将子节点挂到父节点链表的末尾，已存在时不重复添加
	private void linkChildNode(int parentIndex, int childIndex) {
		// Walks the parent's child list. pcn ends as the last cell when childIndex is absent, or
		// as null when it is found, so a found child is never added twice.
		ChildNode cn = nodes.get(parentIndex).node;
		ChildNode ncn = new ChildNode(childIndex, null);
		if (cn != null) {
			ChildNode pcn = null;
			while (true) {
				if (cn.childIndex == childIndex) {
					pcn = null;
					break;
				}
				pcn = cn;
				cn = cn.next;
				if (cn == null)
					break;
			}

			if (pcn != null) {
				pcn.next = ncn;
			}
		} else {
			// The first child of a parent starts its list.
			nodes.get(parentIndex).node = ncn;
		}
	}

	// 现成数据填充到界面
	private void setInfo(VolunteerInfo info) {
		// A non-empty pic from the server also becomes the shared head picture, so submit can pass
		// without a new upload.
		if (!TextUtils.isEmpty(info.pic)) {
			GlobalValue.sHeadPicUrl = info.pic;
			// info.pic is a path under the upload directory, like the uploaded picurl.
			ImageLoader.getInstance().displayImage(TextUtil.StartWithHttp(info.pic) ? info.pic : GlobalValue.HttpValue.ImagePath + info.pic, mHeadImage,
					BaseApplication.getInstance().getDisplayImageOptions());
		}
		mNameEdit.setText(info.vname);// 姓名
		// Only sex 1 or 2 selects an entry. Other values leave the spinner as it is.
		if (info.sex > 0 && info.sex < 3) {
			mSexSpinner.setSelection(info.sex - 1);// 性别
		}
		if (!TextUtils.isEmpty(info.idnum)) {
			mIdentityEdit.setText(info.idnum);// 身份证号码
		}
		// 所在服务队
		if (mTeamList != null && mTeamList.size() > 0) {
			for (int i = 0; i < mTeamList.size(); i++) {
				VlounteerTeam vt = mTeamList.get(i);
				// Matches the team by its full orgname, then selects the level-1 part, which is
				// the text before the first hyphen.
				if (vt.orgname.equals(info.orgname)) {
					// The area spinner lists level-1 names, not teams: select the team's level 1.
					mAreaSpinner.setSelection(adapter.getPosition(vt.orgname.split("\\s*-\\s*", 3)[0]));
				}
			}
		}
		// 邮箱

		if (!TextUtils.isEmpty(info.email)) {
			mEditEmail.setText(info.email);
		}
		if (!TextUtils.isEmpty(info.birth)) {
			mBirthdayEdit.setText(info.birth);// 生日
		}

		// Selects the entry whose text equals edu. No match leaves the current choice.
		for (int i = 0; i < EDUCATION_STRING.length; i++) {
			if (EDUCATION_STRING[i].equals(info.edu)) {
				mEducationSpinner.setSelection(i);// 学历
			}
		}
		if (!TextUtils.isEmpty(info.address)) {
			mPostalAddressEdit.setText(info.address);// 地址
		}
		if (!TextUtils.isEmpty(info.telephone)) {
			mTelephoneEdit.setText(info.telephone);// 电话
		}
		if (!TextUtils.isEmpty(info.workname)) {
			mCompanyNameEdit.setText(info.workname);// 工作
		}
		if (!TextUtils.isEmpty(info.urgent_contact)) {
			mEmergencyContactEdit.setText(info.urgent_contact);// 紧急联系人
		}

		// The text "null" is skipped rather than shown.
		if (!info.urgent_contact_phone.equals("null")) {
			mEmergencyPhoneEdit.setText(info.urgent_contact_phone);// 紧急联系人电话
		}
		if (!TextUtils.isEmpty(info.servicetype)) {
			mServiceTypeEdit.setText(info.servicetype);// 特长
		}
		if (!TextUtils.isEmpty(info.service)) {
			mServiceTargetEdit.setText(info.service);// 服务对象
		}

		for (int i = 0; i < YES_NO.length; i++) {
			// sk 1 selects the first entry and any other value selects the second.
			if (YES_NO[i].equals(info.sk == 1 ? "是" : "否")) {
				mCallSpinner.setSelection(i);// 是否接听139电话
			}
		}
	}

	/**
	 * 自定义广播
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Treats picurl as a path relative to the image base path and stores it both on the
			// form and in the shared head picture value.
			if (intent.getAction().equals("action.volunteer.updata.headimg")) {
				String picUrl = intent.getStringExtra("picurl");
				mInfo.pic = picUrl;
				GlobalValue.sHeadPicUrl = picUrl;
				System.out.println(GlobalValue.HttpValue.ImagePath + picUrl);
				ImageLoader.getInstance().displayImage(
						GlobalValue.HttpValue.ImagePath + picUrl,
						mHeadImage,
						BaseApplication.getInstance()
								.getDisplayImageOptions());
			}
		}

	}
}
