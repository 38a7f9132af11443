package com.message.ui.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The contact screens keep the IM API's replies in the user's database and list from it:
 * groups by type and twoCode (ContactsFragment: face-to-face groups, GroupChatActivity: the
 * others), the signed-in user by id and by txid (BaseApplication, KidGetUserInfoUtil).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDbTest {

	/** DbUtils keeps one instance per name for the whole run, so each test has its own file. */
	private DbUtils db(String name) {
		return DbUtils.create(RuntimeEnvironment.getApplication(), name, 5, null);
	}

	@Test
	public void groupListsSplitByTypeAndFaceToFaceCode() throws Exception {
		DbUtils db = db("groups.db");
		JsonResultGroupItem reply = JSON.parseObject("{\"status\":\"0\",\"message\":\"\",\"timeStamp\":5,"
				+ "\"groupitem\":[{\"groupId\":1,\"groupName\":\"义工一队\",\"img\":\"g/1.png\",\"count\":3,\"txid\":30000001,\"twoCode\":\"\"},"
				+ "{\"groupId\":2,\"groupName\":\"面对面\",\"count\":2,\"txid\":30000002,\"twoCode\":\"4821\"},"
				+ "{\"groupId\":3,\"groupName\":\"讨论组\",\"count\":4,\"txid\":30000003,\"twoCode\":\"\"}]}",
				JsonResultGroupItem.class);
		assertEquals("0", reply.getStatus());
		for (GroupItem item : reply.getGroupitem()) {
			item.setType(item.getGroupId() == 3 ? 2 : 1);
			db.saveOrUpdate(item);
		}
		GroupItem quiet = db.findFirst(Selector.from(GroupItem.class).where("groupId", "=", 1));
		quiet.setMsgNotice(false);
		db.saveOrUpdate(quiet);

		List<GroupItem> faceToFace = db.findAll(Selector.from(GroupItem.class).where("type", "=", 1).where("twoCode", "!=", ""));
		assertEquals(1, faceToFace.size());
		assertEquals(2, faceToFace.get(0).getGroupId());
		assertEquals("4821", faceToFace.get(0).getTwoCode());

		List<GroupItem> groups = db.findAll(Selector.from(GroupItem.class).where("type", "=", 1).where("twoCode", "=", ""));
		assertEquals(1, groups.size());
		GroupItem group = groups.get(0);
		assertEquals("义工一队", group.getGroupName());
		assertEquals("g/1.png", group.getImg());
		assertEquals(3, group.getCount());
		assertEquals(30000001L, group.getTxid());
		assertFalse(group.isMsgNotice());
		assertTrue(db.<GroupItem>findFirst(Selector.from(GroupItem.class).where("groupId", "=", 2)).isMsgNotice());
	}

	@Test
	public void signedInUserIsFoundByIdAndTxidAndUpdatedInPlace() throws Exception {
		DbUtils db = db("user.db");
		JsonUserInfo reply = JSON.parseObject("{\"status\":\"0\",\"userinfo\":{\"id\":1001,\"txid\":20001001,"
				+ "\"name\":\"张三\",\"bindPhone\":\"13800000000\",\"isFind\":1,\"isVerify\":1,\"isView\":0,"
				+ "\"mobile\":[\"13800000000\"]}}", JsonUserInfo.class);
		db.save(reply.getUserinfo());

		UserInfo me = db.findFirst(Selector.from(UserInfo.class).where("id", "=", 1001L));
		assertEquals("张三", me.getName());
		assertEquals("13800000000", me.getBindPhone());
		assertEquals(1, me.getIsFind());
		assertEquals(1, me.getIsVerify());
		assertEquals(0, me.getIsView());

		// A fresh copy with the stored row key updates that row (BaseApplication.saveUserInfo).
		UserInfo changed = JSON.parseObject(JSON.toJSONString(reply.getUserinfo()), UserInfo.class);
		changed.setIsFind(0);
		changed.set_id(me.get_id());
		db.saveOrUpdate(changed);

		UserSimpleInfo byTxid = db.findFirst(Selector.from(UserInfo.class).where("txid", "=", 20001001L));
		assertEquals(0, ((UserInfo) byTxid).getIsFind());
		assertEquals(1, db.findAll(Selector.from(UserInfo.class)).size());
	}

	@Test
	public void friendsReplyIsListedByUserId() throws Exception {
		DbUtils db = db("friends.db");
		JsonUserSimpleInfoList reply = JSON.parseObject("{\"status\":\"0\",\"timeStamp\":9,\"userlist\":["
				+ "{\"id\":7,\"txid\":20000007,\"name\":\"李四\",\"isFriend\":0},"
				+ "{\"id\":8,\"txid\":20000008,\"name\":\"王五\",\"isFriend\":1}]}", JsonUserSimpleInfoList.class);
		for (UserSimpleInfo user : reply.getUserlist()) {
			db.saveOrUpdate(user);
		}

		List<UserSimpleInfo> friends = db.findAll(Selector.from(UserSimpleInfo.class).where("isFriend", "=", 0));
		assertEquals(1, friends.size());
		assertEquals(7L, friends.get(0).getId());
		assertEquals("李四", db.<UserSimpleInfo>findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", 7L)).getName());
	}
}
