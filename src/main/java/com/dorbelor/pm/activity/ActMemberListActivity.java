/*
 * Lists the members registered for one activity in a pull-to-refresh list and, depending on an
 * integer mode taken from the launching intent, lets the organiser browse members, review
 * registrations one at a time or in a batch, or pick vice-captains. Pages fetched through
 * HttpAdapter are appended to one of three cached lists, each with its own page counters.
 * listShow, the list the adapter draws, is refilled in place from the cache for the current mode
 * or from a name filter. Network callbacks post numbered messages to mHandler, which updates
 * counts, rows and the tip line. Members ticked in the rows collect in map, which the review and
 * vice-captain requests read and which is cleared once a request succeeds.
 */
package com.dorbelor.pm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.UIUtils;
import com.message.ui.view.ClearEditText;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActMemberListActivity extends BaseActivity implements OnClickListener {
	Button leftButton;
	Button rightButton;
	TextView topbar_title;
	PullToRefreshListView listview1;
	TextView tips;

	MemberListAdapter memberListAdapter;

	/**
	 * Activity id, title and required head count, all read from the intent extras; neednum stays a
	 * string and is parsed only where a number is needed, and the two places that parse it treat a
	 * non-numeric value differently.
	 */
	String act_name = "";
	int act_id;
	String neednum = "";

	/**
	 * Mode: 1 member list, 2 review management, 3 vice-captain choice, 4 batch review of
	 * unreviewed members. Modes 2 and 4 switch into each other inside this screen through the
	 * right button and Back. onCreate overwrites this default with the extra, and Bundle.getInt
	 * returns 0 when the extras exist but lack the key; 0 matches none of the mode branches.
	 */
	int audit = 1;
	boolean isStart = false;

	// 多个列表
	List<VolunteerInfo> listShow = null;
	/**
	 * Per-mode caches: all-state rows for modes 1 and 2, rows fetched with status 2 for mode 3,
	 * and rows fetched with status 3 for mode 4. Pages are appended and never removed, so leaving
	 * and re-entering a mode reuses what was loaded.
	 */
	List<VolunteerInfo> listAllState = null;
	List<VolunteerInfo> listPassState = null;
	List<VolunteerInfo> listNotAuditState = null;

	// 分页设置
	private int mPages_AllState;
	/**
	 * For each cache, mPages_* is the page total the server last reported and mPageId_* is the
	 * last page appended. Starting at 1 and 0 makes the first request ask for page 1; with pages 3
	 * and pageid 3, a pull ends with the no-more-data message instead of a request.
	 */
	private int mPageId_AllState;
	private int mPages_PassState;
	private int mPageId_PassState;
	private int mPages_NotAuditState;
	private int mPageId_NotAuditState;

	// 查询
	private View topbar;
	private LinearLayout searchLayout;
	private Button searchButton;
	private ClearEditText searchEditText;
	private Button cancelButton;
	/**
	 * Last filter text, already lower-cased by the TextWatcher; the adapter uses it to colour the
	 * matching part of each name.
	 */
	private String search = "";

	/**
	 * Result of the pending review request: 2 pass, -1 fail, 1 blacklist. It is set before
	 * reviewMember is called and read again by handler case 1 when the response arrives, so it
	 * must not change in between.
	 */
	int check = 0;// 审核结果
	/**
	 * Selected members, with the vnum as both key and value. Row check boxes add and remove
	 * entries, and the check state of a redrawn row is read back from here, so entries survive
	 * filtering and scrolling.
	 */
	HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Cap on vice-captains, checked against the rows in listShow before setvicecaptain is called.
	 */
	public static final int vicecaptainMaxCount = 15;// 活动副队长最大限量

	/**
	 * These four are overwritten from every member-list response; after a review, handler case 1
	 * adjusts passNumber and pendingNumber locally instead of refetching. OnBack passes all four
	 * to the detail screen.
	 */
	int qdNumber = 0;// 已签到
	int qtNumber = 0;// 已签退
	int passNumber = 0;// 已通过
	int pendingNumber = 0;// 待审核

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_member_list);

		// 控件初始化
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		listview1 = (PullToRefreshListView) findViewById(R.id.listView1);
		tips = (TextView) findViewById(R.id.tips);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(null);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		topbar = findViewById(R.id.topbar);
		searchLayout = (LinearLayout) findViewById(R.id.contacts_search_layout);
		searchButton = (Button) findViewById(R.id.contacts_search_btn);
		searchEditText = (ClearEditText) findViewById(R.id.contacts_search_edittext);
		cancelButton = (Button) findViewById(R.id.cancelButton);

		// 获取活动信息
		Intent intent = getIntent();
		// Extras are read only when present; without them the fields keep their defaults,
		// including mode 1 and act_id 0.
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				act_id = bundle.getInt("act_id", 0);
				act_name = bundle.getString("act_name");
				neednum = bundle.getString("neednum");
				audit = bundle.getInt("audit");
				isStart = bundle.getBoolean("isStart");
			}
		}
		topbar_title.setText(act_name);

		// The right button's label follows the mode: hidden in mode 1, "batch review" in 2,
		// "confirm" in 3. Any other mode leaves it as the layout defines it.
		if (audit == 1) {
			rightButton.setVisibility(View.INVISIBLE);
		} else if (audit == 2) {
			rightButton.setText("批量审核");
			rightButton.setVisibility(View.VISIBLE);
		} else if (audit == 3) {
			rightButton.setText("确定");
			rightButton.setVisibility(View.VISIBLE);
		}

		searchButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// searchEditText 监听键盘事件
		searchEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						LogUtils.e("searchEditText KeyEvent.KEYCODE_BACK");
						cancelSearch();
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 强制隐藏键盘
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				return false;
			}
		});

		// While the search box has focus the top bar is hidden and the search strip is recoloured;
		// losing focus, as cancelSearch forces, restores both.
		searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					topbar.setVisibility(View.GONE);
					searchLayout.setBackgroundResource(R.color.tab_text_selected);
				} else {
					topbar.setVisibility(View.VISIBLE);
					searchLayout.setBackgroundResource(R.color.item_check);
				}
			}
		});

		// Each edit re-filters synchronously with the lower-cased text; clearing the box therefore
		// restores the full cache through filterData("").
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtils.i(s.toString());
				filterData(s.toString().toLowerCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				LogUtils.i(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				LogUtils.i(s.toString());
			}
		});

		// 初始化每个列表 及 分页
		listShow = new ArrayList<VolunteerInfo>();
		listAllState = new ArrayList<VolunteerInfo>();
		listNotAuditState = new ArrayList<VolunteerInfo>();
		listPassState = new ArrayList<VolunteerInfo>();
		mPages_AllState = 1;
		mPageId_AllState = 0;
		mPages_PassState = 1;
		mPageId_PassState = 0;
		mPages_NotAuditState = 1;
		mPageId_NotAuditState = 0;

		// 初始化适配器
		memberListAdapter = new MemberListAdapter(this, listShow);
		listview1.setAdapter(memberListAdapter);

		// ---------------------开始下拉刷新--------------------
		// 设置刷新监听
		listview1.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (audit == 1 || audit == 2) {
					if (mPageId_AllState >= mPages_AllState) {
						mHandler.sendEmptyMessage(3);
						return;
					}
				} else if (audit == 3) {
					if (mPageId_PassState >= mPages_PassState) {
						mHandler.sendEmptyMessage(3);
						return;
					}
				} else if (audit == 4) {
					if (mPageId_NotAuditState >= mPages_NotAuditState) {
						mHandler.sendEmptyMessage(3);
						return;
					}
				}
				getMemberList();
			}

		});
		// ---------------------结束下拉刷新--------------------

	}

	/**
	 * Messages from network callbacks: 0 list loaded or failed, 1 review done, 2 vice-captains set, 3 no
	 * more pages. This handler is bound to the thread that builds the activity, so the views are
	 * updated from that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent after a list response of type 2 and also after a network exception, so the
			// loading dialog is dismissed in both cases. Modes 1 and 3 show check-in and check-out
			// counts; modes 2 and 4 show pass and pending counts.
			case 0:
				LoadDialog.dismissDialog();
				if (audit == 1 || audit == 3) {
					tips.setText("需要:" + neednum + "  已签到:" + qdNumber + "  已签退:" + qtNumber);
				} else if (audit == 2 || audit == 4) {
					tips.setText("需要:" + neednum + ",已通过:" + passNumber + ",待审核:" + pendingNumber);
				}
				memberListAdapter.notifyDataSetChanged();
				listview1.onRefreshComplete();
				break;
			case 1:
				// The result is applied by vnum to every row in all four lists, because each list
				// holds its own objects from separate fetches and the same member can appear in
				// several. The values read here equal the keys.
				Set<Entry<String, String>> set = map.entrySet();
				Iterator<Entry<String, String>> iter = set.iterator();
				Entry<String, String> entry;
				while (iter.hasNext()) {
					entry = iter.next();
					Object val = entry.getValue();
					// 在所有的列表相应的更改状态
					for (int i = 0; i < listShow.size(); i++) {
						if (listShow.get(i).vnum.equals(val)) {
							listShow.get(i).reg_check_status = check;
						}
					}
					for (int j = 0; j < listAllState.size(); j++) {
						if (listAllState.get(j).vnum.equals(val)) {
							listAllState.get(j).reg_check_status = check;
						}
					}
					for (int j = 0; j < listPassState.size(); j++) {
						if (listPassState.get(j).vnum.equals(val)) {
							listPassState.get(j).reg_check_status = check;
						}
					}
					for (int j = 0; j < listNotAuditState.size(); j++) {
						if (listNotAuditState.get(j).vnum.equals(val)) {
							listNotAuditState.get(j).reg_check_status = check;
						}
					}

					// check 为1表示加入黑名单
					if (check == 1) {
						for (int i = 0; i < listShow.size(); i++) {
							if (listShow.get(i).vnum.equals(val)) {
								listShow.get(i).black = 1;
							}
						}
						// in every list, like the status above: review management and batch
						// review show each other's cached rows
						for (int j = 0; j < listAllState.size(); j++) {
							if (listAllState.get(j).vnum.equals(val)) {
								listAllState.get(j).black = 1;
							}
						}
						for (int j = 0; j < listPassState.size(); j++) {
							if (listPassState.get(j).vnum.equals(val)) {
								listPassState.get(j).black = 1;
							}
						}
						for (int j = 0; j < listNotAuditState.size(); j++) {
							if (listNotAuditState.get(j).vnum.equals(val)) {
								listNotAuditState.get(j).black = 1;
							}
						}
					}
				}

				// 调整通过和待审核人数
				pendingNumber -= map.entrySet().size();
				if (check == 2) {// 通过
					passNumber += map.entrySet().size();
				}

				// The completion toast appears only when neednum parses and equals the new passed
				// count; a non-numeric neednum falls through to the plain success toast.
				try {
					int int_neednum = Integer.parseInt(neednum);
					if (int_neednum == passNumber) {// 完成任务提示
						Toast.makeText(ActMemberListActivity.this, "完成人员招募，恭喜恭喜!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActMemberListActivity.this, "审核成功!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActMemberListActivity.this, "审核成功!", Toast.LENGTH_SHORT).show();
				}

				// The review-count format is used unconditionally here, since review requests are
				// made only from the review dialog.
				tips.setText("需要:" + neednum + ",已通过:" + passNumber + ",待审核:" + pendingNumber);

				// Clearing the selection before redrawing makes every check box come back
				// unticked, because getView sets each box from map.
				map.clear();
				memberListAdapter.notifyDataSetChanged();

				listview1.onRefreshComplete();
				break;
			// The vice-captain role is written only into listShow and listPassState; rows in the
			// other caches keep the role they were loaded with. This branch does not call
			// onRefreshComplete.
			case 2:
				Set<Entry<String, String>> set_vicecaptain = map.entrySet();
				Iterator<Entry<String, String>> iter_vicecaptain = set_vicecaptain.iterator();
				Entry<String, String> entry_vicecaptain;
				while (iter_vicecaptain.hasNext()) {
					entry_vicecaptain = iter_vicecaptain.next();
					Object val = entry_vicecaptain.getValue();
					// 在listShow,listPassState的列表做相应的更改状态
					for (int i = 0; i < listShow.size(); i++) {
						if (listShow.get(i).vnum.equals(val)) {
							listShow.get(i).role = 2;
						}
					}
					for (int i = 0; i < listPassState.size(); i++) {
						if (listPassState.get(i).vnum.equals(val)) {
							listPassState.get(i).role = 2;
						}
					}
				}

				map.clear();
				memberListAdapter.notifyDataSetChanged();
				Toast.makeText(ActMemberListActivity.this, "指定成功，可以让您的\"小秘\"帮忙分担工作哦!", Toast.LENGTH_SHORT).show();

				break;
			case 3:// 没有更多数据
				Toast.makeText(ActMemberListActivity.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
				listview1.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The first load happens here rather than in onCreate; returning to this screen with rows
		// on show does not reload.
		if (listShow.size() == 0) {
			getMemberList();
		}
	}

	/**
	 * An empty filter restores the whole cache for the current mode. Otherwise a row is kept when
	 * its lower-cased name contains the text or when CharacterParser.getSelling(name) starts with
	 * it. Example: with "ei", a row named "Li Lei" is kept. Matches are collected in a new list
	 * and copied into listShow in place; modes outside 1–4 leave the list empty.
	 */
	public void filterData(String filterStr) {
		List<VolunteerInfo> filterDateList = new ArrayList<VolunteerInfo>();
		if (TextUtils.isEmpty(filterStr)) {
			if (audit == 1 || audit == 2) {
				filterDateList.addAll(listAllState);
			} else if (audit == 3) {
				filterDateList.addAll(listPassState);
			} else if (audit == 4) {
				filterDateList.addAll(listNotAuditState);
			}
		} else {
			filterDateList.clear();
			if (listShow != null) {
				if (audit == 1 || audit == 2) {
					for (VolunteerInfo sortModel : listAllState) {
						String name = sortModel.vname;
						if (name.toLowerCase().indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
							filterDateList.add(sortModel);
						}
					}
				} else if (audit == 3) {
					for (VolunteerInfo sortModel : listPassState) {
						String name = sortModel.vname;
						if (name.toLowerCase().indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
							filterDateList.add(sortModel);
						}
					}
				} else if (audit == 4) {
					for (VolunteerInfo sortModel : listNotAuditState) {
						String name = sortModel.vname;
						if (name.toLowerCase().indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
							filterDateList.add(sortModel);
						}
					}
				}
			}
		}
		listShow.clear();
		listShow.addAll(filterDateList);
		// Stored so getView can highlight the match; the redraw below reads it.
		this.search = filterStr;
		memberListAdapter.notifyDataSetChanged();
	}

	/**
	 * Clearing the text fires the TextWatcher, which restores the unfiltered cache; clearing focus
	 * fires the focus listener, which brings the top bar back.
	 */
	private void cancelSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 强制隐藏键盘
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		searchEditText.setText("");
		searchEditText.clearFocus();
		searchButton.setVisibility(View.VISIBLE);
		searchEditText.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back runs the same logic as the top-left button, so in mode 4 it returns to mode 2
		// instead of leaving the screen.
		OnBack();
	}

	public void onClick(View view) {
		if (view == leftButton) {
			OnBack();
		} else if (view == rightButton) {
			// Enter batch review (mode 4). Cached not-yet-reviewed rows are shown if any exist,
			// with the paging they were loaded with; otherwise the first page is fetched.
			if (audit == 2) {// 批量审核
				rightButton.setText("审核");
				audit = 4;
				if (listNotAuditState.size() != 0) {
					listShow.clear();
					listShow.addAll(listNotAuditState);
					memberListAdapter.notifyDataSetChanged();
				} else {
					// 初始化
					mPages_NotAuditState = 1;
					mPageId_NotAuditState = 0;
					getMemberList();
				}
			} else if (audit == 3) {
				// 选择成员的vnum
				String shevnum = "";
				Set<Entry<String, String>> set = map.entrySet();
				Iterator<Entry<String, String>> iter = set.iterator();
				Entry<String, String> entry;
				while (iter.hasNext()) {
					entry = iter.next();
					Object val = entry.getValue();
					shevnum += val + ",";
				}
				if (shevnum.equals("")) {
					Toast.makeText(ActMemberListActivity.this, "至少选择一个成员！", Toast.LENGTH_SHORT).show();
					return;
				}

				// 设置个数判定
				int vicecaptainCount = 0;// 副队长成员个数
				for (int i = 0; i < listShow.size(); i++) {
					if (listShow.get(i).role == 2) {
						vicecaptainCount++;
					}
				}
				if (vicecaptainCount >= vicecaptainMaxCount) {
					Toast.makeText(ActMemberListActivity.this, "副队长不能超过" + vicecaptainMaxCount + "个哦！", Toast.LENGTH_SHORT).show();
					return;
				}
				if ((map.entrySet().size() + vicecaptainCount) > vicecaptainMaxCount) {
					Toast.makeText(ActMemberListActivity.this, "副队长不能超过" + vicecaptainMaxCount + "个哦！", Toast.LENGTH_SHORT).show();
					return;
				}

				// 设置副队长
				setvicecaptain(shevnum);
			} else if (audit == 4) {
				// 有选中成员时弹出审核操作对话框
				Set<Entry<String, String>> set = map.entrySet();
				Iterator<Entry<String, String>> iter = set.iterator();
				if (iter.hasNext()) {
					showDialog();
				} else {
					Toast.makeText(ActMemberListActivity.this, "至少选择一个成员!", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (view == searchButton) {
			searchButton.setVisibility(View.GONE);
			searchEditText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();

			// The keyboard toggle waits 500 ms, presumably until the box is visible and focused,
			// and runs on the Timer's own thread; the timer cancels itself after that single run.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// 强制显示键盘
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 500);
		} else if (view == cancelButton) {
			cancelSearch();
		}
	}

	/**
	 * 返回操作 处于未审核列表时退回批量审核列表;否则跳回活动详情
	 */
	public void OnBack() {
		// In mode 2 and in the final branch, a new detail screen is started with the four counts
		// as extras and this one is finished; no result is returned to the caller.
		if (audit == 2) {// 返回活动详情
			Intent intent = new Intent(ActMemberListActivity.this, ActDetailActivity.class);
			intent.putExtra("passNumber", passNumber);
			intent.putExtra("pendingNum", pendingNumber);
			intent.putExtra("qdNumber", qdNumber);
			intent.putExtra("qtNumber", qtNumber);
			startActivity(intent);

			finish();
		} else if (audit == 4) {// 从4退回到2
			rightButton.setText("批量审核");
			audit = 2;
			// The batch selection is dropped so it cannot carry over into mode 2, whose per-row
			// review button also uses map. Cached all-state rows are shown again if any exist;
			// otherwise the next all-state page is fetched.
			map.clear();
			if (listAllState.size() != 0) {
				listShow.clear();
				listShow.addAll(listAllState);
				memberListAdapter.notifyDataSetChanged();
			} else {
				// 没有数据时重新加载
				getMemberList();
			}
		} else {
			Intent intent = new Intent(ActMemberListActivity.this, ActDetailActivity.class);
			intent.putExtra("passNumber", passNumber);
			intent.putExtra("pendingNum", pendingNumber);
			intent.putExtra("qdNumber", qdNumber);
			intent.putExtra("qtNumber", qtNumber);
			startActivity(intent);

			finish();
		}

	}

	/**
	 * 获取活动的成员列表
	 */
	private void getMemberList() {
		// Shows the loading dialog, then requests the next page for the current mode; the response
		// is applied through message 0.
		LoadDialog.showDialg(this, "努力加载中...");

		HttpAdapter httpAdapter = new HttpAdapter(ActMemberListActivity.this, new IConnectListener() {

			@Override
			public void onStart(THttpRequest request) {

			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// Only a response of type 2 is handled. The four counters are replaced on every
				// page, and a page is appended only when its pageid is above the last one stored,
				// so a repeated or older page changes nothing. The mode is read when the response
				// arrives, and listShow is then refilled with the whole cache for that mode.
				if (response != null) {
					switch (response.getResponseType()) {
					case 2: {
						JSONObject json = (JSONObject) response.getResponse();

						qdNumber = json.optInt("qd");
						qtNumber = json.optInt("qt");
						passNumber = json.optInt("pass");
						pendingNumber = json.optInt("pending");
						int pages = json.optInt("pages");
						int pageid = json.optInt("pageid");

						List<VolunteerInfo> list = HttpDataPaser.paserMemberList(json);

						if (audit == 1 || audit == 2) {
							if (pageid > mPageId_AllState) {
								mPages_AllState = pages;
								mPageId_AllState = pageid;
								listAllState.addAll(list);
								listShow.clear();
								listShow.addAll(listAllState);
							}
						} else if (audit == 3) {
							if (pageid > mPageId_PassState) {
								mPages_PassState = pages;
								mPageId_PassState = pageid;
								listPassState.addAll(list);
								listShow.clear();
								listShow.addAll(listPassState);
							}
						} else if (audit == 4) {
							if (pageid > mPageId_NotAuditState) {
								mPages_NotAuditState = pages;
								mPageId_NotAuditState = pageid;
								listNotAuditState.addAll(list);
								listShow.clear();
								listShow.addAll(listNotAuditState);
							}
						}
						mHandler.sendEmptyMessage(0);
					}
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onException(THttpRequest request, int bid) {
				mHandler.sendEmptyMessage(0);
			}

		});

		// Status and page by mode: mode 1 asks status 2 once the activity has started and status 1
		// before that; mode 2 asks 1, mode 3 asks 2 and mode 4 asks 3. Each asks for the page
		// after the last one loaded, so with mPageId_AllState at 2, modes 1 and 2 ask for page 3.
		// Any other mode asks status 1, page 0.
		int status = 1;
		int pageid = 0;
		if (audit == 1) {// 所有状态人员
			if (isStart) {// 活动开始
				status = 2;
				pageid = mPageId_AllState + 1;
			} else {
				status = 1;
				pageid = mPageId_AllState + 1;
			}
		} else if (audit == 2) {// 状态是1的人员 审核管理
			status = 1;
			pageid = mPageId_AllState + 1;
		} else if (audit == 3) {// 状态是2的人员 管理员管理
			status = 2;
			pageid = mPageId_PassState + 1;
		} else if (audit == 4) {// 状态是3的人员 未审核
			status = 3;
			pageid = mPageId_NotAuditState + 1;
		}

		httpAdapter.getMemberList(act_id, status, pageid);
	}

	/**
	 * 审核接口
	 * 
	 * @param shevnum
	 *            成员vnum以，分隔
	 * @param check
	 *            为2表示通过,-1表示未通过,1表示加入黑名单
	 */
	private void reviewMember(String shevnum, int check) {
		// The check parameter shadows the field; handler case 1 reads the field, which
		// MyOnClickListener sets to the same value just before calling this. Only a response of
		// type 2 posts message 1.
		HttpAdapter httpAdapter = new HttpAdapter(ActMemberListActivity.this, new IConnectListener() {

			@Override
			public void onStart(THttpRequest request) {

			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if (response != null) {
					switch (response.getResponseType()) {

					case 2: {
						mHandler.sendEmptyMessage(1);
					}
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onException(THttpRequest request, int bid) {
				Toast.makeText(ActMemberListActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
			}

		});

		// The reviewer is identified by GlobalValue.sRegistVtinfo.vnum, which must be set before
		// this runs.
		httpAdapter.reviewMember(act_id, GlobalValue.sRegistVtinfo.vnum, shevnum, check);
	}

	/**
	 * 指定副队长
	 * 
	 * @param shevnum
	 *            成员vnum以，分隔
	 */
	private void setvicecaptain(String shevnum) {
		// On a type-2 response, message 2 marks the selected members as vice-captains and clears
		// the selection.
		HttpAdapter httpAdapter = new HttpAdapter(ActMemberListActivity.this, new IConnectListener() {

			@Override
			public void onStart(THttpRequest request) {

			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if (response != null) {
					switch (response.getResponseType()) {

					case 2: {
						mHandler.sendEmptyMessage(2);
					}
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onException(THttpRequest request, int bid) {
				Toast.makeText(ActMemberListActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
			}

		});

		httpAdapter.setvicecaptain(act_id, GlobalValue.sRegistVtinfo.vnum, shevnum);
	}

	private void showDialog() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The dialog is shown before its content is set; window.setContentView then replaces the
		// default dialog body with the custom layout.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();

		Window window = dialog.getWindow();

		String[] itemStrings = { "通过", "不通过", "加入黑名单"

		};

		View view = mInflater.inflate(R.layout.dialog_msg_operation, null);
		LinearLayout items = (LinearLayout) view.findViewById(R.id.items);

		// One row per label, where the index passed to MyOnClickListener is the label's position:
		// 0 pass, 1 fail, 2 blacklist.
		for (int i = 0; i < itemStrings.length; i++) {
			View item = mInflater.inflate(R.layout.dialog_msg_operation_item, null);
			TextView textView = (TextView) item.findViewById(R.id.msgoperation);
			textView.setText(itemStrings[i]);
			item.setOnClickListener(new MyOnClickListener(i, dialog));
			items.addView(item);
		}

		window.setContentView(view);
		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
		// Cancelling closes the dialog but leaves map as it was, so ticked members stay selected.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Handles a tap on one dialog item; index is the item's position and dialog is closed once the
	 * request is sent.
	 */
	class MyOnClickListener implements OnClickListener {
		int index;
		AlertDialog dialog;

		public MyOnClickListener(int index, AlertDialog dialog) {
			this.index = index;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			// 选择成员的vnum
			String shevnum = "";
			Set<Entry<String, String>> set = map.entrySet();
			Iterator<Entry<String, String>> iter = set.iterator();
			Entry<String, String> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				Object val = entry.getValue();
				shevnum += val + ",";
			}

			// Passing is capped at neednum. If neednum does not parse, the cap stays 0 and every
			// pass is refused as full. acceptCount counts the passed rows of all members loaded, not
			// the rows shown, which in batch review are the unreviewed ones. Example: need 10, 8
			// passed, 3 selected gives 11 > 10, refused.
			if (index == 0) {
				check = 2;
				// 人员招募完毕不能再招募
				int int_neednum = 0;
				try {
					int_neednum = Integer.parseInt(neednum);
				} catch (Exception e) {
				}

				int acceptCount = 0;// 通过人数
				for (int i = 0; i < listAllState.size(); i++) {
					if (listAllState.get(i).reg_check_status == 2) {
						acceptCount++;
					}
				}

				if (acceptCount >= int_neednum) {
					Toast.makeText(ActMemberListActivity.this, "活动招募已满员了！", Toast.LENGTH_SHORT).show();
					return;
				}
				if ((map.entrySet().size() + acceptCount) > int_neednum) {
					Toast.makeText(ActMemberListActivity.this, "超出招募人数，请重新选择！", Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (index == 1) {
				// Fail and blacklist carry no head-count limit.
				check = -1;
			} else if (index == 2) {
				check = 1;
			}
			// 审核
			reviewMember(shevnum, check);

			dialog.dismiss();
		}
	}

	/**
	 * 每一列表项的点击事件
	 * */
	class ItemClickListener implements OnClickListener {
		private ViewHolder holder;
		private int position;

		public ItemClickListener(ViewHolder holder, int position) {
			this.holder = holder;
			this.position = position;
		}

		public void onClick(View v) {

			VolunteerInfo volunteerInfo = listShow.get(position);
			// Mode 1 opens details for any row, mode 2 only for passed rows; mode 3 toggles the
			// box on any row, mode 4 only on rows that are not blacklisted and still unreviewed.
			if (audit == 1) {
				Intent intent = new Intent(ActMemberListActivity.this, VolunteerDetailActivity.class);
				intent.putExtra("volunteerInfo", volunteerInfo);
				startActivity(intent);
			} else if (audit == 2) {
				// 通过才能点击进入成员详情
				if (volunteerInfo.reg_check_status == 2) {
					LogUtils.d("跳转用户详情页面");
					Intent intent = new Intent(ActMemberListActivity.this, VolunteerDetailActivity.class);
					intent.putExtra("volunteerInfo", volunteerInfo);
					startActivity(intent);
				}
			} else if (audit == 3) {// 副队长选择
				holder.auditCheckBox.setChecked(holder.auditCheckBox.isChecked() ? false : true);
			} else if (audit == 4) {
				if (volunteerInfo.black == 0) {
					if (volunteerInfo.reg_check_status == 1) {
						holder.auditCheckBox.setChecked(holder.auditCheckBox.isChecked() ? false : true);
					}
				}
			}
		}
	}

	/**
	 * 设计一个ListView 的Adapter类 每行item,列表项
	 */
	class MemberListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		List<VolunteerInfo> list;

		public MemberListAdapter(Context c, List<VolunteerInfo> list) {
			context = c;
			this.list = list;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setDataList(List<VolunteerInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Uses the row holder pattern: a new row is inflated and its views looked up once,
			// then reused through the tag when the list recycles it.
			final VolunteerInfo volunteerInfo = list.get(position);
			if (view == null) {
				view = mInflater.inflate(R.layout.act_member_item, null);

				// 获取控件对象 实例化 holder
				holder = new ViewHolder();
				holder.auditCheckBox = (CheckBox) view.findViewById(R.id.auditCheckBox);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.audit_status = (TextView) view.findViewById(R.id.audit_status);
				holder.role = (TextView) view.findViewById(R.id.role);
				holder.team = (TextView) view.findViewById(R.id.team);
				holder.star = (TextView) view.findViewById(R.id.star);
				holder.sex = (TextView) view.findViewById(R.id.sex);
				holder.date = (TextView) view.findViewById(R.id.date);
				holder.regtime = (TextView) view.findViewById(R.id.regtime);
				holder.checkinStatus = (TextView) view.findViewById(R.id.checkinStatus);
				holder.auditButton = (Button) view.findViewById(R.id.auditButton);
				holder.nextImageView = (ImageView) view.findViewById(R.id.nextImageView);

				// 为view设置标签
				view.setTag(holder);
			} else {
				// 取出holder
				holder = (ViewHolder) view.getTag();
			}

			// 设置显示选项
			if (audit == 2) {// 在批量审核状态下 显示审核 左侧审核框消失
				holder.auditCheckBox.setVisibility(View.GONE);
				holder.audit_status.setVisibility(View.VISIBLE);
				holder.auditButton.setVisibility(View.VISIBLE);
				holder.checkinStatus.setVisibility(View.GONE);
			} else if (audit == 3) {// 在确定状态 显示确定 状态消失（全为通过）
				if (volunteerInfo.role == 2) {// 已经是副队长
					holder.auditCheckBox.setVisibility(View.INVISIBLE);
				} else {
					holder.auditCheckBox.setVisibility(View.VISIBLE);
				}
				holder.audit_status.setVisibility(View.GONE);
				holder.auditButton.setVisibility(View.GONE);
				holder.checkinStatus.setVisibility(View.GONE);
				holder.nextImageView.setVisibility(View.GONE);
			} else if (audit == 4) {// 在未审核 状态 显示审核 状态出现未审核 左侧审核框出现
				holder.auditCheckBox.setVisibility(View.VISIBLE);
				holder.audit_status.setVisibility(View.VISIBLE);
				holder.auditButton.setVisibility(View.GONE);
				holder.checkinStatus.setVisibility(View.GONE);
				holder.nextImageView.setVisibility(View.GONE);

				// In batch review only unreviewed, non-blacklisted rows offer a check box; others
				// keep its space but hide it.
				if (volunteerInfo.black == 1) {
					holder.auditCheckBox.setVisibility(View.INVISIBLE);
				} else {
					if (volunteerInfo.reg_check_status == -1) {// 不通过
						holder.auditCheckBox.setVisibility(View.INVISIBLE);
					} else if (volunteerInfo.reg_check_status == 1) {// 未审核
						holder.auditCheckBox.setVisibility(View.VISIBLE);
					} else if (volunteerInfo.reg_check_status == 2) {// 通过
						holder.auditCheckBox.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				holder.auditCheckBox.setVisibility(View.GONE);
				holder.audit_status.setVisibility(View.VISIBLE);
				holder.auditButton.setVisibility(View.GONE);
				holder.checkinStatus.setVisibility(View.VISIBLE);
				holder.nextImageView.setVisibility(View.VISIBLE);
			}

			// 设置内容
			String name = volunteerInfo.vname;
			if (!TextUtils.isEmpty(name)) {
				if (UIUtils.hasHoneycomb()) {
					SpannableString spanString = new SpannableString(name);
					// Highlights the first occurrence of the search text in the name,
					// case-sensitively. Example: search "ei" in "Li Lei" gives index 4 and colours
					// characters 4 to 6. A row kept only through getSelling has no occurrence in
					// the name and gets no highlight.
					int index = name.indexOf(search);
					if (!TextUtils.isEmpty(search) && index != -1) {
						ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));
						spanString.setSpan(span, index, index + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.name.setText(spanString);
				} else {
					holder.name.setText(name);
				}
			} else {
				holder.name.setText("");
			}
			holder.role.setVisibility(View.GONE);
			holder.team.setText(volunteerInfo.workname);
			holder.star.setText("" + volunteerInfo.vstars);
			holder.date.setText(null == volunteerInfo.birth ? ("") : volunteerInfo.birth);
			holder.regtime.setText(null == volunteerInfo.regtime ? ("") : volunteerInfo.regtime);

			// 审核状态 reg_check_status：-1 不通过 1 未审核 2 通过
			if (volunteerInfo.black == 1) {
				holder.audit_status.setText("黑名单");
				holder.audit_status.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_not_through));
				holder.auditButton.setEnabled(false);
				holder.nextImageView.setVisibility(View.INVISIBLE);
			} else {
				if (volunteerInfo.reg_check_status == -1) {// 不通过
					holder.audit_status.setText("不通过");
					holder.audit_status.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_not_through));
					holder.auditButton.setEnabled(false);
					holder.nextImageView.setVisibility(View.INVISIBLE);
				} else if (volunteerInfo.reg_check_status == 1) {// 未审核
					holder.audit_status.setText("未审核");
					holder.audit_status.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_not_audit));
					holder.auditButton.setEnabled(true);
					holder.nextImageView.setVisibility(View.INVISIBLE);
				} else if (volunteerInfo.reg_check_status == 2) {// 通过
					holder.audit_status.setText("通过");
					holder.audit_status.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_through));
					holder.auditButton.setEnabled(false);
					holder.nextImageView.setVisibility(View.VISIBLE);
					// 显示副队长标志
					if (volunteerInfo.role == 2) {
						holder.role.setVisibility(View.VISIBLE);
					}
				}
			}

			// 签到状态 1：已签到 0：未签到 2: 已签退
			if (volunteerInfo.vactstatus == 0) {
				holder.checkinStatus.setVisibility(View.GONE);
			} else if (volunteerInfo.vactstatus == 1) {
				holder.checkinStatus.setText("已签到");
				holder.checkinStatus.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_already_checkin));
			} else if (volunteerInfo.vactstatus == 2) {
				holder.checkinStatus.setText("已签退");
				holder.checkinStatus.setTextColor(getBaseContext().getResources().getColorStateList(R.color.act_member_already_checkout));
			}

			if (volunteerInfo.sex == 0) {
				holder.sex.setText("未知");
			} else if (volunteerInfo.sex == 1) {
				holder.sex.setText("男");
			} else if (volunteerInfo.sex == 2) {
				holder.sex.setText("女");
			}

			// 设置checkbox状态
			holder.auditCheckBox.setOnCheckedChangeListener(null);
			Object object = map.get(volunteerInfo.vnum);
			if (object != null) {
				holder.auditCheckBox.setChecked(true);
			} else {
				holder.auditCheckBox.setChecked(false);
			}

			holder.auditCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					LogUtils.d("onCheckedChanged--------");
					if (isChecked) {
						map.put(volunteerInfo.vnum, volunteerInfo.vnum);
					} else {
						map.remove(volunteerInfo.vnum);
					}
				}
			});

			holder.auditButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's review button selects this member alone and opens the same result
					// dialog as batch review; a member left from a cancelled dialog is dropped.
					map.clear();
					map.put(volunteerInfo.vnum, volunteerInfo.vnum);

					showDialog();
				}
			});

			// Attached to the whole row, so tapping anywhere on it runs the mode-specific action.
			ItemClickListener itemClickListener = new ItemClickListener(holder, position);
			view.setOnClickListener(itemClickListener);
			return view;
		}

	}

	/**
	 * 用来保存每一行的控件对象
	 */
	private class ViewHolder {
		CheckBox auditCheckBox;
		TextView name;
		TextView audit_status;
		TextView role;
		TextView team;
		TextView star;
		TextView sex;
		TextView date;
		TextView regtime;
		TextView checkinStatus;
		Button auditButton;
		ImageView nextImageView;
	}
}
