/*
 * Lets the user fill in, save as a local draft, or submit a volunteer activity, either as a new
 * one or as an edit of an existing one. onCreate builds the form and registers a receiver for the
 * picture-upload broadcast. It then fills the fields from a stored draft (draft_id extra) or from
 * a passed ActDetailInfo (actinfo extra). setActDetailInfo copies the views into the shared
 * actDetailInfo model; checkInput then validates that model, and the confirm dialog sends it
 * through HttpAdapter. A successful response deletes the draft row and finishes the screen, and
 * the save button instead writes the model to the local database.
 */
package com.dorbelor.pm.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.TimerUtil;
import com.message.ui.view.CustomAlertDialog;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.utils.DateTimePickDialogUtil;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.component.image.SelectPicActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreateActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Spinner entries; initElements matches stored text against these arrays, so an entry's
	 * position is the spinner index restored for a saved value.
	 */
	public static final String[] SEX_STRING = { "男", "女", "不限" };

	public static final String[] ACT_TYPE_STRING = { "思想教育类", "文体娱乐类", "志愿公益类", "权益维护类", "培训辅导类", "其他" };

	public static final String[] AREA_STRING = { "桂城", "罗村", "九江", "西樵", "丹灶", "狮山", "大沥", "里水" };

	Button leftButton, rightButton;

	/**
	 * Single model shared by loading, saving, validation and submission; null until an actinfo
	 * extra, a draft row or setActDetailInfo provides one.
	 */
	ActDetailInfo actDetailInfo = null;

	/**
	 * True only when opened with an actinfo extra and no draft id; chooses update versus create
	 * and where to go after success.
	 */
	boolean isEdit = false;

	/**
	 * Local draft row id; above zero means the form came from a draft, which is deleted after a
	 * successful submit.
	 */
	private int _id;

	private EditText mActName;

	private TextView mActStartTime;

	private TextView mActEndTime;

	private TextView mRegstime;

	private TextView mRegetime;

	private EditText mActPlace;

	private EditText mActNeedNum;

	private Spinner mSexSpinner;

	private EditText mActCost;

	private Spinner mActType;

	private Spinner mActArea;

	private CheckBox mOnLine;

	private CheckBox mMlimitPersion;

	private Button mUploadImg;

	/**
	 * Picture URL set by MyBroadcastReciver after an upload, or restored from the loaded model;
	 * copied into the model by setActDetailInfo.
	 */
	private String mPicUrl;

	private EditText mActDescribe;

	private Button mCommit;

	private TextView mTitleView;

	/**
	 * Time field that the open date-time picker writes into, set in onClick just before the picker
	 * is shown.
	 */
	private TextView mDateTextSel;

	private ArrayAdapter<String> adapter;

	private int mYear;

	private int mMonth;

	private int mDay;

	private MyBroadcastReciver mReciver;

	private final int DATE_DIALOG_ID = 1;

	/**
	 * Set only after a success response; once true, OnBack finishes without asking for
	 * confirmation.
	 */
	private boolean isComplete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_create_activity);
		mTitleView = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);

		rightButton.setBackgroundDrawable(null);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		mTitleView.setText("发起活动");
		rightButton.setText("保存");
		mActName = (EditText) findViewById(R.id.act_name_edit);
		mActStartTime = (TextView) findViewById(R.id.act_start_time_edit);
		mActEndTime = (TextView) findViewById(R.id.act_end_time_edit);
		mRegstime = (TextView) findViewById(R.id.regstime_edit);
		mRegetime = (TextView) findViewById(R.id.regetime_edit);
		mActPlace = (EditText) findViewById(R.id.act_place_edit);
		mActNeedNum = (EditText) findViewById(R.id.act_need_num_edit);
		mSexSpinner = (Spinner) findViewById(R.id.sex_spinner);
		mActCost = (EditText) findViewById(R.id.act_cost_edit);
		mActType = (Spinner) findViewById(R.id.act_type_spinner);
		mActArea = (Spinner) findViewById(R.id.area_spinner);
		mOnLine = (CheckBox) findViewById(R.id.on_line_edit);
		mMlimitPersion = (CheckBox) findViewById(R.id.limit_persion_edit);
		mUploadImg = (Button) findViewById(R.id.upload_img_btn);
		mUploadImg.setOnClickListener(this);
		mActDescribe = (EditText) findViewById(R.id.act_describe_edit);
		mCommit = (Button) findViewById(R.id.commit);
		mCommit.setOnClickListener(this);

		mSexSpinner.setPrompt(SEX_STRING[0]);
		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner, SEX_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSexSpinner.setAdapter(adapter);
		mSexSpinner.setOnItemSelectedListener(this);
		// Index 2 is the last sex entry, so a new activity starts with no sex limit.
		mSexSpinner.setSelection(2);

		mActType.setPrompt(ACT_TYPE_STRING[0]);
		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner, ACT_TYPE_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mActType.setAdapter(adapter);
		mActType.setOnItemSelectedListener(this);

		mActArea.setPrompt(AREA_STRING[0]);
		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner, AREA_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mActArea.setAdapter(adapter);
		mActArea.setOnItemSelectedListener(this);

		mActStartTime.setOnClickListener(this);
		mActEndTime.setOnClickListener(this);
		mRegstime.setOnClickListener(this);
		mRegetime.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		// The current year, month and day are captured once here, when the screen is created.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// 设置广播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.volunteer.action.image");
		mReciver = new MyBroadcastReciver();
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The matching
		// unregister is in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mReciver, intentFilter);
		}
		// 如果draft_id大于0则需要查数据库
		Intent intent = getIntent();
		// A draft id takes priority over an actinfo extra: initElements then replaces any passed
		// model with the database row, and isEdit stays false.
		int draftId = intent.getIntExtra("draft_id", 0);

		Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
			actDetailInfo = (ActDetailInfo) bundle.get("actinfo");
		}
		if (draftId > 0)
		{
			_id = draftId;
			initElements(_id);
		}
		else if (null != actDetailInfo)
		{
			isEdit = true;
			initElements(0);
		}
		isNetworkConnectedShow = true;
	}

	/**
	 * Fills every form view from actDetailInfo, first loading it from the local database when a
	 * positive draft id is given. With id 0 it relies on actDetailInfo already being set.
	 */
	public void initElements(int _id)
	{
		try
		{
			if (_id > 0)
			{
				actDetailInfo = (ActDetailInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(ActDetailInfo.class).where("_id", "=", _id));
			}
			mActName.setText(actDetailInfo.getActname());
			// Stored times use dashes; they are shown with slashes and cut to 16 characters, so a
			// value shaped yyyy-MM-dd HH:mm:ss appears as yyyy/MM/dd HH:mm, the same shape the
			// picker and checkInput use.
			final String actStartTimeString = actDetailInfo.getActstarttime().replaceAll("-", "/");
			final String actEndTimeString = actDetailInfo.getActendtime().replaceAll("-", "/");
			final String regStartTimeString = actDetailInfo.getRegstime().replaceAll("-", "/");
			final String regEndTimeString = actDetailInfo.getRegetime().replaceAll("-", "/");
			mActStartTime.setText(actStartTimeString.length() >= 16 ? actStartTimeString.substring(0, 16) : actStartTimeString);
			mActEndTime.setText(actEndTimeString.length() >= 16 ? actEndTimeString.substring(0, 16) : actEndTimeString);
			mRegstime.setText(regStartTimeString.length() >= 16 ? regStartTimeString.substring(0, 16) : regStartTimeString);
			mRegetime.setText(regEndTimeString.length() >= 16 ? regEndTimeString.substring(0, 16) : regEndTimeString);
			mActPlace.setText(actDetailInfo.getActplace());
			mActNeedNum.setText(actDetailInfo.getNeednum());
			// Each loop selects the first exact text match. With no match, sex falls back to the
			// last entry (no limit), while type and area fall back to index 0.
			int i;
			for (i = 0; i < SEX_STRING.length; i++)
			{
				if (SEX_STRING[i].equals(actDetailInfo.getSexlimit()))
				{
					mSexSpinner.setSelection(i);
					break;
				}
				if (i == SEX_STRING.length - 1)
				{
					mSexSpinner.setSelection(SEX_STRING.length - 1);
				}
			}
			mActCost.setText(actDetailInfo.getCost());
			for (i = 0; i < ACT_TYPE_STRING.length; i++)
			{
				if (ACT_TYPE_STRING[i].equals(actDetailInfo.getActtype()))
				{
					mActType.setSelection(i);
					break;
				}
				if (i == ACT_TYPE_STRING.length - 1)
				{
					mActType.setSelection(0);
				}
			}
			for (i = 0; i < AREA_STRING.length; i++)
			{
				if (AREA_STRING[i].equals(actDetailInfo.getActarea()))
				{
					mActArea.setSelection(i);
					break;
				}
				if (i == AREA_STRING.length - 1)
				{
					mActArea.setSelection(0);
				}
			}
			// The model stores the flags as 1 or 0; any other value leaves the box unchecked.
			mOnLine.setChecked(actDetailInfo.getOnline() == 1 ? true : false);
			mMlimitPersion.setChecked(actDetailInfo.getLimitjoin() == 1 ? true : false);
			mPicUrl = actDetailInfo.getActpic();
			mActDescribe.setText(actDetailInfo.getActdetails());
		}
		catch (DbException e)
		{
			// A database failure is only logged, and every later line in the try block is skipped,
			// so the form keeps whatever it already shows.
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (null != mReciver)
		{
			unregisterReceiver(mReciver);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v)
	{
		// The picker screen is told which broadcast action to send back; the receiver registered
		// in onCreate listens for that same action to pick up the uploaded URL.
		if (v == mUploadImg)
		{
			Intent intent = new Intent(this, SelectPicActivity.class);
			intent.putExtra("Upload_Type", 1);
			intent.putExtra("action_receiver", "action.volunteer.action.image");
			startActivity(intent);
		}
		else if (v == mCommit)
		{
			// checkInput reads the model, not the views, so the form must be copied into the model
			// first.
			setActDetailInfo();
			if (checkInput())
			{
				String tipString = "是否确定提交？";
				CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(this);

				deletefriendBuilder.setTitle(R.string.dialog_tips).setMessage(tipString).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Copies the form again when the user confirms, so the request carries the
						// current view contents.
						setActDetailInfo();

						HttpAdapter httpAdapter = new HttpAdapter(CreateActivity.this, new IConnectListener()
						{
							@Override
							public void onStart(THttpRequest arg0)
							{

							}

							@Override
							public void onFinish(THttpRequest arg0, IResponse arg1)
							{
								// Only response type 2 is handled as success; any other response
								// leaves the screen open with no message.
								if (arg1 != null && arg1.getResponseType() == 2)
								{
									isComplete = true;
									if (isEdit)
									{
										Toast.makeText(CreateActivity.this, "活动修改成功！", Toast.LENGTH_SHORT).show();
									}
									else
									{
										Toast.makeText(CreateActivity.this, "活动发布成功啦！", Toast.LENGTH_SHORT).show();
									}
									// A submitted draft is removed from the local database; a
									// delete failure is logged and the screen still finishes.
									if (_id > 0)
									{
										try
										{
											BaseApplication.getDataBaseUtils().delete(actDetailInfo);
										}
										catch (DbException e)
										{
											e.printStackTrace();
										}
									}
									if (isEdit)
									{
										// After an edit the updated model is passed to the detail
										// screen; a new activity just closes this screen.
										Intent intent = new Intent(CreateActivity.this, ActDetailActivity.class);
										intent.putExtra("actinfo", actDetailInfo);
										startActivity(intent);
										finish();
									}
									else
									{
										finish();
									}
								}
							}

							@Override
							public void onException(THttpRequest arg0, int arg1)
							{
								// Network failure keeps the form open so the user can press submit
								// again.
								Toast.makeText(CreateActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
							}
						});
						if (isEdit)
						{
							httpAdapter.reqUpdateActInfo_All(actDetailInfo, GlobalValue.sRegistVtinfo.vnum);
						}
						else
						{
							httpAdapter.creatAct(actDetailInfo, GlobalValue.sRegistVtinfo.vnum);
						}
					}
				});

				deletefriendBuilder.create();
			}
		}
		else if (v == leftButton)
		{
			OnBack();
		}
		else if (v == rightButton)
		{
			// Save stores the current form as a local draft without validation: the activity id is
			// reset to 0 and the draft time is stamped. The screen finishes even if the database
			// write fails.
			setActDetailInfo();
			actDetailInfo.setActid(0);
			actDetailInfo.setActDraftsTime(new TimerUtil().getStrDate());
			try
			{
				BaseApplication.getDataBaseUtils().saveOrUpdate(actDetailInfo);
			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
			finish();
		}
		else if (v == mActStartTime || v == mActEndTime || v == mRegstime || v == mRegetime)
		{
			// Remembers which of the four time fields was tapped, so the picker writes its result
			// back into that field.
			mDateTextSel = (TextView) v;
			String initDateTime = mDateTextSel.getText().toString();
			// An empty field opens the picker at the current time, formatted in the same
			// yyyy/MM/dd HH:mm shape that the fields show.
			if (initDateTime.isEmpty())
			{
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				initDateTime = sdf.format(c.getTime());
			}

			DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, initDateTime, 2);
			dateTimePicKDialog.dateTimePicKDialog(mDateTextSel);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same confirmation as the top-left button.
		OnBack();
	}

	/**
	 * Asks before leaving while nothing has been submitted; once isComplete is set it finishes
	 * straight away.
	 */
	private void OnBack()
	{
		if (!isComplete)
		{
			String tipString = "确定取消发布活动？";
			CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(this);

			deletefriendBuilder.setTitle(R.string.dialog_tips).setMessage(tipString).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});

			deletefriendBuilder.create();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Creates the model only when none exists, so a draft or edited activity keeps the same object
	 * that is later saved, deleted or passed on.
	 */
	private void setActDetailInfo()
	{
		if (null == actDetailInfo)
		{
			actDetailInfo = new ActDetailInfo();
		}
		actDetailInfo.setActname(mActName.getText().toString());
		actDetailInfo.setActstarttime(mActStartTime.getText().toString());
		actDetailInfo.setActendtime(mActEndTime.getText().toString());
		actDetailInfo.setRegstime(mRegstime.getText().toString());
		actDetailInfo.setRegetime(mRegetime.getText().toString());
		actDetailInfo.setActplace(mActPlace.getText().toString());
		actDetailInfo.setNeednum(mActNeedNum.getText().toString());
		actDetailInfo.setSexlimit(mSexSpinner.getSelectedItem().toString());
		// An empty cost is stored as "0"; every other field is copied as raw text, so blanks stay
		// empty strings for checkInput to catch.
		actDetailInfo.setCost(mActCost.getText().toString().equals("") ? "0" : mActCost.getText().toString());
		actDetailInfo.setActtype(mActType.getSelectedItem().toString());
		actDetailInfo.setActarea(mActArea.getSelectedItem().toString());
		actDetailInfo.setOnline(mOnLine.isChecked() ? 1 : 0);
		actDetailInfo.setLimitjoin(mMlimitPersion.isChecked() ? 1 : 0);
		actDetailInfo.setActpic(mPicUrl);
		actDetailInfo.setActdetails(mActDescribe.getText().toString());
	}

	/**
	 * Checks required fields in a fixed order and shows a toast for the first one missing. It then
	 * compares the four times and returns true only if all checks pass.
	 */
	private boolean checkInput()
	{
		boolean validate = false;
		if (actDetailInfo.getActdetails().equals(""))
		{
			Toast.makeText(this, "活动描述不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getActname().equals(""))
		{
			Toast.makeText(this, "活动名称不能忘记写上哦！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getActstarttime().equals(""))
		{
			Toast.makeText(this, "活动开始时间不能忘记写上哦！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getActendtime().equals(""))
		{
			Toast.makeText(this, "活动结束时间不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getRegstime().equals(""))
		{
			Toast.makeText(this, "报名开始时间不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getRegetime().equals(""))
		{
			Toast.makeText(this, "报名截止时间不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getActplace().equals(""))
		{
			Toast.makeText(this, "活动地点不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else if (actDetailInfo.getNeednum().equals(""))
		{
			Toast.makeText(this, "需要人数不能忘记写上哦！！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Each slash-form time is turned back to dashes with seconds added, so yyyy/MM/dd
			// HH:mm becomes yyyy-MM-dd HH:mm:00 before TimerUtil converts it to milliseconds.
			long actStartTime = new TimerUtil(actDetailInfo.getActstarttime().replaceAll("/", "-") + ":00").getTimeInMillis();
			long actEndTime = new TimerUtil(actDetailInfo.getActendtime().replaceAll("/", "-") + ":00").getTimeInMillis();
			long actRegStartTime = new TimerUtil(actDetailInfo.getRegstime().replaceAll("/", "-") + ":00").getTimeInMillis();
			long actRegEndTime = new TimerUtil(actDetailInfo.getRegetime().replaceAll("/", "-") + ":00").getTimeInMillis();
			// Equal times pass every check; registration must end no later than the activity
			// starts.
			if (actStartTime > actEndTime)
			{
				Toast.makeText(this, "活动结束时间不能早于活动开始时间！", Toast.LENGTH_SHORT).show();
			}
			else if (actRegStartTime > actRegEndTime)
			{
				Toast.makeText(this, "报名截止时间不能早于报名开始时间！", Toast.LENGTH_SHORT).show();
			}
			else if (actStartTime < actRegEndTime)
			{
				Toast.makeText(this, "活动开始时间不能早于报名截止时间！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				validate = true;
			}
		}
		return validate;
	}

	/**
	 * Takes the uploaded picture URL from the upload broadcast; it reaches the model only the next
	 * time setActDetailInfo runs.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("action.volunteer.action.image"))
			{
				mPicUrl = intent.getStringExtra("picurl");
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Spinner choices are read directly in setActDetailInfo, so selection events need no handling
	 * here.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
}
