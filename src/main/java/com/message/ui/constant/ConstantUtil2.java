/*
 * Holds the app's shared constants: fixed long ids, string keys and action names, int codes that
 * pick a settings page, user-info item or friend-info mode, and parallel arrays describing
 * built-in service accounts and default chat backgrounds. Every member is public static final, so
 * callers read the values directly and the class keeps no state. Many key strings differ from
 * their field names, so code that reads a value written under one of these keys must use the
 * constant rather than retype its text.
 */
package com.message.ui.constant;

public class ConstantUtil2 {

	/**
	 * Ids are held as long. The five NHVA_ values sit between 20201630 and 20201643 with a gap
	 * (30, then 40 to 43), and AnnouncementTxid stands apart at 20000000, so no check may treat
	 * these ids as one continuous range.
	 */
	public final static long AnnouncementTxid = 20000000;
	public final static long NHVA_NewsTxid = 20201640;
	public final static long NHVA_NotificationTxid = 20201641;
	public final static long NHVA_ActDynamicTxid = 20201643;
	public final static long NHVA_AnnouncementTxid = 20201630;
	public final static long NHVA_DynamicTxid = 20201642;

	/**
	 * The string values drop the UMeng_ prefix of the field names, so searching for the field text
	 * will not find the event name.
	 */
	public static final String UMeng_Chat_onRefresh="Chat_onRefresh";
	public static final String UMeng_Chat_onLoadMore="Chat_onLoadMore";
	/**
	 * An int of 20. friendinfo_index_one_stranger_search_size holds the same number but is a
	 * separate constant, so changing one does not change the other.
	 */
	public static final int GroupLeaveMsgConut=20;
	/**
	 * Http_Server_API
	 */
	public static final String Http_Server_API="Http_Server_API";
	/**
	 * socket 连接通知
	 */
	public static final String ConnectedAction="ConnectedAction";
	/**
	 * socket 被强制下线
	 */
	public static final String ActionForcedOfflineCome="ForcedOfflineCome";
	/**
	 * socket 删除群组成员通知
	 */
	public static final String DelGroupMemberCome="DelGroupMemberCome";
	/**
	 * chat_isAddGroupmember
	 */
	public static final String chat_isAddGroupmember="chat_isAddGroupmember";
	/**
	 * friendinfo_list
	 */
	public static final String friendinfo_list="friendinfo_list";
	/**
	 * friendinfo_isNewFriends
	 */
	public static final String friendinfo_isNewFriends="isNewFriends";
	/**
	 * friendinfo_isBlacklist
	 */
	public static final String  friendinfo_isBlacklist="isBlacklist";
	/**
	 * friendinfo_isCollection
	 */
	public static final String  friendinfo_isCollection="isCollection";
	/**
	 * Setting_isPrivacyCanbeAdd 是否允许别人加我为好友
	 */
	public static final String Setting_isPrivacyCanbeAdd="Setting_isPrivacyCanbeAdd";
	/**
	 * chat_contactKid
	 */
	public static final String  chat_contactKid="chat_contactKid";
	/**
	 * chat_name
	 */
	public static final String  chat_name="chat_name";
	/**
	 * Setting_isPrivacycCanbeFound 是否允许别人通过手机查看到我
	 */
	public static final String Setting_isPrivacycCanbeFound="Setting_isPrivacycCanbeFound";
	/**
	 * Setting_isPrivacyCanbeGetUserInfo 是否允许别人查看我的个人信息
	 */
	public static final String Setting_isPrivacyCanbeGetUserInfo="Setting_isPrivacyCanbeGetUserInfo";
	/**
	 * 是否单聊，其他就是群聊
	 */
	public static final String GroupChat_Type="type";
	
	public static final String SupplyDemandInfo="SupplyDemandInfo";
	/**
	 * 变量
	 */
	public static final String setting_index = "setting_index";

	public static final String GroupItem_key="GroupItem_key";
	/**
	 * 传递其他成员的txid
	 */
	public static final String  chat_otherUserTxId="chat_otherUserTxId";
	/**
	 * 通知
	 */
	public static final int  setting_index_one_notification=1;
	/**
	 * 安全
	 */
	public static final int  setting_index_two_security=2;
	/**
	 * 通用
	 */
	public static final int  setting_index_three_common=3;
	/**
	 * 隐私
	 */
	public static final int  setting_index_fourth_privacy=4;
	/**
	 * 绑定手机
	 */
	public static final int  setting_index_five_bindmobile=5;
	/**
	 * 关于
	 */
	public static final int  setting_index_six_abouts=6;
	/**
	 * 字体大小及通用
	 */
	public static final int  setting_index_seven_fontsize=7;
	/**
	 * 手机号码
	 */
	public static final String  setting_index_eight_mobilephonenumber="setting_index_eight_mobilephonenumber";
	/**
	 * 手机验证码
	 */
	public static final int setting_index_eight_mobileverifycode=8;
	/**
	 * 好友信息
	 */
	public static final int  setting_index_nine_friendinfo=9;
	/**
	 * 设置聊天窗口背景
	 */
	public static final int  setting_index_ten_chatbackground=10;
	
	
	/**
	 * 变量
	 * login_forgotpassword
	 */
	public static final String login_forgotpassword="login_forgotpassword";
	/**
	 * 变量
	 */
	public static final String application_visioncode_ignore="application_visioncode_ignore";
	/**
	 * 变量
	 */
	public static final String userinfo_index = "userinfo_index";
	/**
	 * 昵称
	 */
	public static final int  userinfo_index_one_nickname=1;
	/**
	 * 账号
	 */
	public static final int  userinfo_index_two_number=2;
	/**
	 * 二维码
	 */
	public static final int  userinfo_index_three_code=3;
	/**
	 * 个性签名
	 */
	public static final int  userinfo_index_fourth_signature=4;
	/**
	 * 修改密码
	 */
	public static final int  userinfo_index_five_changepassword=5;
	/**
	 * 意见反馈
	 */
	public static final int  userinfo_index_six_feedback=6;
	/**
	 * 绑定手机号码
	 */
	public static final int  userinfo_index_seven_bindmobile=7;
	/**
	 * 更多添加好友
	 */
	public static final int  userinfo_index_eight_addfriends=8;
	/**
	 * 常住学区圈
	 */
	public static final int  userinfo_index_nine_groupname=9;
	/**
	 * 群名片
	 */
	public static final int  userinfo_index_ten_group_minename=10;
	
	/**
	 * 黑名单
	 */
	public static final int  userinfo_index_eleven_blacklist=11;
	
	/**
	 * 变量
	 * friendinfo_index
	 */
	public static final String friendinfo_index = "friendinfo_index";
	/**
	 * 陌生人
	 */
	public static final int  friendinfo_index_one_stranger=1;
	/**
	 * 请求好友许可
	 */
	public static final int  friendinfo_index_two_request=2;
	/**
	 *处理好友请求许可
	 */
	public static final int  friendinfo_index_three_request=3;
	/**
	 *公众号
	 */
	public static final int  friendinfo_index_four_nhva=4;
	
	
	
	/**
	 * 变量
	 * friendinfo_key  对象
	 */
	public static final String friendinfo_key="friendinfo_key";
	/**
	 * 值
	 * 通知提醒
	 */
	public static final int  friendinfo_index_default=0;
	/**
	 * 搜索关键字
	 */
	public static final String friendinfo_index_one_stranger_search="friendinfo_index_one_stranger_search";
	public static final int  friendinfo_index_one_stranger_search_size=20;
	
	
	/**
	 * 和校内服务交互
	 */
	public static final String[] public_service_id = new String[] { "7", "9",
			"8", "10", "4", "5" };
	/**
	 * public_service_id, public_service_kid, public_service_name and public_service_description
	 * are parallel arrays of six entries each. Index i in one describes the same service as index
	 * i in the others, so an entry must be added, removed or reordered in all four together.
	 * Example: index 0 pairs id "7" with the first kid, the first name and the first description.
	 */
	public static final String[] public_service_kid = new String[] {
			"FgAA8AGQAQABAAAAAAA=", "GQAA8AGQAQABAAAAAAA=",
			"FwAA8AGQAQABAAAAAAA=", "HAAA8AGQAQABAAAAAAA=",
			"EwAA8AGQAQABAAAAAAA=", "FAAA8AGQAQABAAAAAAA=" };
	/**
	 * Only the array references are final; Java still lets any caller overwrite an element, which
	 * would change it for every reader.
	 */
	public static final String[] public_service_name = new String[] { "公司公告",
			"部门周报", "人员考勤", "移动请假", "课程表", "好味来" };
	/**
	 * The comma after the sixth description is allowed by Java and adds no element, so the array
	 * still has six entries, matching the other three.
	 */
	public static final String[] public_service_description = new String[] {
			"公司公告、通知和公文流转实时推送到员工手机，重要信息及时送达。",
			"随时记录任务完成状况，自动生成周报。管理者可随时掌握工作进展，根据需要调整工作计划。",
			"自动识别地理位置打卡，替代传统打卡机。管理者可随时查看员工上下班打卡状况，确认异常打卡。",
			"员工自助申请请假，管理者随时查看请假状况，批准/不批准请假。", "课程管理及学习交流的应用服务。",
			"中国最具影响力的中式快餐品牌，主营健康美味的特色蒸品。更多精彩更多优惠，尽在好味来企业服务。", };
	/**
	 * 默认聊天背景图
	 */
	public static final String[] default_chatbackground = new String[] {
			"drawable://2130837904",
			"drawable://2130837906",
			"drawable://2130837907",
			"drawable://2130837908",
			"drawable://2130837909",
			"drawable://2130837910",
			"drawable://2130837911",
			"drawable://2130837912",
			"drawable://2130837913",
			"drawable://2130837905",

	};

	/** intent index */
	/** 0 无 */
	public static final int NONE = 0;
	/** 1 拍照 */
	public static final int PHOTO_GRAPH = 1;
	/** 2 缩放 */
	public static final int PHOTO_ZOOM = 2;
	/** 3 结果 */
	public static final int PHOTO_RESOULT = 3;
	/** 4 上传部门头像 */
	public static final int SELECT_HEAD_ICON = 4;
	/** 2 上传部门头像 */
	public static final int SetHeadIcon = 2;
	/** 数据收集信息 */

	public static final String DataCollection_CurrentCategoryCode = "DataCollection_CurrentCategoryCode";
	public static final String DataCollection_Classification="DataCollection_Classification";
	
	/**类型名称*/
	public static final String DataCollection_CategoryName="DataCollection_CategoryName";

	/**注册相关的用户信息*/
	public static final String userinfo_account="userinfo_account";
	public static final String userinfo_accountSet="userinfo_accountSet";
	/**
	 * Most userinfo_ keys use their own field name as the value, but userinfo_isRemberPassWord,
	 * userinfo_dep, userinfo_icon and userinfo_center_bg hold only the part after "userinfo",
	 * starting with an underscore.
	 */
	public static final String userinfo_isRemberPassWord="_isRemberPassWord";
	public static final String userinfo_isOnceLogin="userinfo_isOnceLogin";
	public static final String userinfo_isAutoLogin="userinfo_isAutoLogin";
	public static final String userinfo_school="userinfo_school";
	public static final String userinfo_school_iid="userinfo_school_iid";
	public static final String userinfo_dep="_dep";
	public static final String userinfo_icon="_icon";
	public static final String userinfo_center_bg="_center_bg";
	public static final String userinfo_school_txid="userinfo_school_txid";
	public static final String location_city = "location_city";
	public static final String location_province = "location_province";
	public static final String location_lng = "location_lng";
	public static final String location_lat = "location_lat";
	public static final String location_user = "location_user";

	public static final String client_first_open = "client_first_open";
	public static final String chat_groupId = "chat_groupId";
	public static final String chat_groupMemberIdList = "chat_groupMemberIdList";
	public static final String chat_isTop = "chat_isTop";

	/** 通知 */
	public static final String ClearNoticeAction = "clear_notice";
	public static final String NetWorkErrorAction = "NetWorkErrorAction";
	/**
	 * The value is "adduser_name", not the field name, unlike AddFriendResponeAction below, so the
	 * code that sends this action and the code that checks for it must both use the constant.
	 */
	public static final String AddFriendAction = "adduser_name";
	public static final String AddFriendResponeAction = "AddFriendResponeAction";
	public static final String CloseChatAction = "CloseChatAction";
	public static final String ActivityGroup = "ActivityGroup";

	public static final String ScoreBean = "ScoreBean";

	/** 初始化 */
	public static final String YZoneApiFailTips = "YZone Api faild";
	/**
	 * YZoneApiFailTips is readable text while UMeng_YZoneApiFail is a short key; the two strings
	 * differ, so one cannot stand in for the other.
	 */
	public static final String UMeng_YZoneApiFail = "YZoneApiFail";

	/** 媒体 */
	public static final long IMAGE_SIZE = 838860;
	/**
	 * Computed as 4 * 1024 * 1024 = 4,194,304 in int arithmetic, which fits in an int before
	 * widening to long.
	 */
	public static final long MEDIA_FILE_SIZE = 4 * 1024 * 1024;
	/**
	 * MIME patterns in which * matches any image or video subtype.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final String VIDEO_UNSPECIFIED = "video/*";
	/**
	 * Both suffixes include the leading dot, so they are appended straight to a base name, e.g.
	 * "abc" + Audio_suffix gives "abc.amr".
	 */
	public static final String Audio_suffix = ".amr";
	public static final String Video_suffix = ".mp4";

	/** 设置 */
	public static final String Setting_isHandset = "isHandset";
	/**
	 * These Setting_ keys drop the Setting_ prefix in their values ("isVibrate", "TextFontSize"),
	 * unlike Setting_isPrivacyCanbeAdd and its neighbours higher up, whose values keep it.
	 */
	public static final String Setting_isVibrate = "isVibrate";
	public static final String Setting_isVoice = "isVoice";
	public static final String Setting_isEncryptionAdvanced = "isEncryptionAdvanced";
	public static final String Setting_isEncryptionNormal = "isEncryptionNormal";
	public static final String Setting_isAutodetele = "isAutodetele";
	public static final String Setting_TextFontSize = "TextFontSize";

}
