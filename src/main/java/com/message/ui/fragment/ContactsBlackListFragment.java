/*
 * Shows a sticky-header, letter-indexed list of users stored locally with isCollection = 0, and
 * lets the user open a user's details or remove one. onActivityCreated loads the rows, builds the
 * adapter and wires the list and side bar, and onResume reloads the rows. A long press opens a
 * menu dialog and then a confirm dialog whose confirm button sends a delBlack request. A reply
 * with status "0" deletes the row from the database and removes it from the list through the
 * shared handler. search, onResume and the click handlers rely on onActivityCreated having set
 * userSimpleInfoList and mAdapter.
 */
package com.message.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.adapter.ContactsBaseAdapter;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsBlackListFragment extends Fragment implements AdapterView.OnItemClickListener,
		StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderChangedListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Backing list shared with the adapter; onResume replaces it and the delete callback removes
	 * from it.
	 */
	private List<UserSimpleInfo> userSimpleInfoList;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the request callback posts
	 * its list changes here so they run on that thread instead of the callback's.
	 */
	private Handler handler = new Handler();
	private StickyListHeadersListView stickyList;
	private ContactsBaseAdapter mAdapter;
	/*右侧栏*/
	private SortListviewSideBar sortListviewSideBar;
	private TextView sectionIndexer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		LogUtils.d("onCreateView");
		return inflater.inflate(R.layout.fragment_contacts_collection_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d("onActivityCreated");

		try {
			// Only rows with isCollection = 0 are loaded. If the query throws, userSimpleInfoList
			// starts as an empty list.
			userSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class)
					.where("isCollection", "=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Covers both a failed query and a null result, so the adapter and list code never see
		// null.
		if (userSimpleInfoList == null) {
			userSimpleInfoList = new ArrayList<UserSimpleInfo>();
		}

		// The adapter gets this same list reference, not a copy.
		mAdapter = new ContactsBaseAdapter(getActivity(), userSimpleInfoList);

		stickyList = (StickyListHeadersListView) getView().findViewById(R.id.friend_list);
		stickyList.setOnItemLongClickListener(this);
		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderChangedListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		// The list switches to this view whenever the adapter reports no items.
		stickyList.setEmptyView(getView().findViewById(R.id.contacts_collection_empty));
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setAdapter(mAdapter);
		// A negative offset places the sticky header 20 pixels above the list's top edge.
		stickyList.setStickyHeaderTopOffset(-20);

		sectionIndexer = (TextView) getView().findViewById(R.id.sectionindexer);
		sortListviewSideBar = (SortListviewSideBar) getView().findViewById(R.id.sidebar);
		// The side bar shows the letter being touched in this TextView.
		sortListviewSideBar.setTextView(sectionIndexer);

		sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				if (mAdapter == null || mAdapter.getCount() < 1) {
					return;
				}

				// Each section is compared with the first character of the touched letter. For
				// example, touching "B" with sections [A, B, D] matches i = 1 and scrolls to
				// getPositionForSection(1); a letter with no section leaves the list where it is.
				Character[] sections = (Character[]) mAdapter.getSections();
				int position;

				for (int i = 0; i < sections.length; i++) {
					if (sections[i].equals(s.charAt(0))) {
						position = mAdapter.getPositionForSection(i);
						// -1 means the section has no row, so the selection is left unchanged.
						if (position != -1) {
							stickyList.setSelection(position);
						}
						return;
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		LogUtils.d("onResume");
		super.onResume();
		try {
			// The list is reloaded only when its size differs from the count of rows with
			// isCollection = 0. This reload uses the same filter, and a list whose
			// contents changed while its size stayed the same is kept as it is.
			if (userSimpleInfoList != null && userSimpleInfoList.size() != BaseApplication.getDataBaseUtils().count(Selector.from(UserSimpleInfo.class).where("isCollection", "=", 0))) {
				userSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class).where("isCollection", "=", 0));
				mAdapter.update(userSimpleInfoList);
				mAdapter.restore();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/*显示删除好友的dialog*/
	private void showDialog(final UserSimpleInfo userSimpleInfo) {
		// The window's content is set after show(), because show() installs the dialog's own
		// layout and would replace content set earlier.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_contacts_delete_friend);

		LinearLayout contactsDeleteFriend = (LinearLayout) window.findViewById(R.id.contacts_delete_friend);
		contactsDeleteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu dialog closes before the confirm dialog is built.
				dialog.cancel();

				CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(getActivity());
				deletefriendBuilder.setTitle(R.string.dialog_tips)
						.setMessage(R.string.dialog_delete_friend_message)
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sends the current user's id and session key together with the id
								// of the chosen user.
								RequestHelper.getInstance().delBlack(BaseApplication.getInstance().getUserId_2(),
										BaseApplication.getInstance().getSessionKey(), userSimpleInfo.getId(), new AgentRequestListener() {
											@Override
											public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
												LogUtils.i("state = " + state + " ;resultString =  " + resultString);
												// Success needs all three: state 0, a non-empty
												// body, and a parsed status of "0". Any other reply
												// returns before the database or list is touched.
												// Both paths return false.
												JsonStatus jsonStatus = (state == 0 && !TextUtils.isEmpty(resultString)) ? JSON.parseObject(resultString, JsonStatus.class) : null;
												if (jsonStatus == null || !"0".equals(jsonStatus.getStatus())) {
													return false;
												}
												try {
													// A failed database delete is only logged, and the
													// row is still removed from the on-screen list
													// below.
													BaseApplication.getDataBaseUtils().delete(userSimpleInfo);
												} catch (DbException e) {
													e.printStackTrace();
												}

												/*更新UI*/
												handler.post(new Runnable() {
													@Override
													public void run() {
														// The object comes from mAdapter.getItem, so the
														// same instance is removed even when the adapter
														// shows a filtered list.
														userSimpleInfoList.remove(userSimpleInfo);
														mAdapter.update(userSimpleInfoList);
														mAdapter.restore();
													}
												});
												return false;
											}
										});
								// The confirm dialog closes right after the request is sent,
								// without waiting for the reply.
								dialog.dismiss();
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


	/*长按删除好友*/
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtils.e("position : " + position);
		// Positions at or past the adapter's count are ignored. Returning true consumes the long
		// press so no item click follows it.
		if (position < mAdapter.getCount()) {
			showDialog((UserSimpleInfo) mAdapter.getItem(position));
		}
		return true;
	}

	/*进入好友详情*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		LogUtils.e("position : " + position);
		Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
		Bundle bundle = new Bundle();
		// The chosen user is passed whole as a Serializable under "friendinfo_key".
		bundle.putSerializable("friendinfo_key", (UserSimpleInfo) mAdapter.getItem(position));
		intent.putExtras(bundle);
		startActivity(intent);
		BaseApplication.getInstance().pushInActivity(getActivity());
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {
		Toast.makeText(getActivity(), "onHeaderClick " + headerId + " currentlySticky ? " + currentlySticky, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Fades the header as it is pushed: an offset of 20 with a measured height of 80 gives
			// an alpha of 1 - 0.25 = 0.75. setAlpha needs Honeycomb or later, hence the check.
			header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
		}
	}

	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
		// Restores full opacity that the offset callback may have lowered on the previous header.
		header.setAlpha(1);
	}

	public void search(String search) {
		filterData(search);
	}

	/*搜索好友*/
	private void filterData(String filterStr) {
		List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();

		// An empty filter hands the full list itself to the adapter, which shows everything again.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = userSimpleInfoList;
		} else {
			filterDateList.clear();
			for (UserSimpleInfo sortModel : userSimpleInfoList) {
				String name = sortModel.getName();
				// A user matches when the filter appears anywhere in the name (case-sensitive, via
				// indexOf) or when getSelling of the name starts with the filter. For example,
				// "an" matches "Dan" by substring.
				if (name.indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		mAdapter.update(filterDateList);
		// The adapter receives the filtered list first and then the filter string, and restore()
		// runs last, in the same order used after reloads and deletes.
		mAdapter.search(filterStr);
		mAdapter.restore();
	}
}
