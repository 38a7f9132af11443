/*
 * Turns server JSON responses from the org.json library into the app's request and model beans.
 * Public entry methods take a response object, read envelope fields such as pages and pageid, and
 * pass any nested array to a private list helper, which loops over the elements and calls a
 * per-item parser. Nothing is kept between calls. Most methods catch the parse exception, print it
 * and return whatever was filled so far, so callers get partly filled beans rather than
 * exceptions. Optional values are read with opt readers and keep their defaults when absent.
 */
package com.dorbelor.pm.http;

import com.dorbelor.pm.http.reqbean.RqActDetailInfo;
import com.dorbelor.pm.http.reqbean.RqActList;
import com.dorbelor.pm.http.reqbean.RqCheckUpdateInfo;
import com.dorbelor.pm.http.reqbean.RqCommentsInfo;
import com.dorbelor.pm.http.reqbean.RqMyActListInfo;
import com.dorbelor.pm.http.reqbean.RqPearlsInfo;
import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;
import com.dorbelor.pm.http.reqbean.RqScoreList;
import com.dorbelor.pm.http.reqbean.RqShoplistInfo;
import com.dorbelor.pm.http.reqbean.RqVolunteerInfo;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.model.ActHandleInfo;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.model.CommentInfo;
import com.dorbelor.pm.model.PearlInfo;
import com.dorbelor.pm.model.PearlTypeInfo;
import com.dorbelor.pm.model.ScoreBean;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.model.ShopTypeInfo;
import com.dorbelor.pm.model.SupplyDemandInfo;
import com.dorbelor.pm.model.VactData;
import com.dorbelor.pm.model.VlounteerTeam;
import com.dorbelor.pm.model.VolunteerDataInfo;
import com.dorbelor.pm.model.VolunteerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the only fields are constants, so no state is shared between calls.
 */
public class HttpDataPaser {

	/**
	 * Shared result codes: 1 for success, negative values for server or operation errors.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR_SERVER = -1;
	public static final int STATUS_ERROR_OPERATION = -2;

	//志愿者注册信息
	@SuppressWarnings("null")
	public static RqRegistVtinfo paserRegistVtinfo(JSONObject jobj){
		// Stays null only when jobj is null. Once the bean is created, a JSONException below
		// returns it partly filled, so a null check alone cannot show that the response was bad.
		RqRegistVtinfo item = null;
		try {
			if(jobj != null){
				item = new RqRegistVtinfo();
				// vstatus is read with getInt, so a missing or non-numeric vstatus throws at once
				// and the bean comes back with no other field set.
				item.vstatus = jobj.getInt("vstatus");
				// isNull is true both for an absent key and for a JSON null, so each guarded field
				// keeps its default when the server leaves it out.
				if(!jobj.isNull("vnum")){
					item.vnum = jobj.getString("vnum");
				}
				if(!jobj.isNull("vdimencode")){
					item.vdimencode = jobj.getString("vdimencode");
				}
				if(!jobj.isNull("uid")){
					item.uid = jobj.getString("uid");
				}

				if(!jobj.isNull("authCode")){
					item.authCode = jobj.getString("authCode");
				}
				if(!jobj.isNull("uname")){
					item.uname = jobj.getString("uname");
				}

				if(!jobj.isNull("vname")){
					item.vname = jobj.getString("vname");
				}
				if(!jobj.isNull("pic")){
					item.pic = jobj.getString("pic");
				}
				if(!jobj.isNull("mobile")){
					item.mobile = jobj.getString("mobile");
				}
				if(!jobj.isNull("jf")){
					item.jf = jobj.getInt("jf");
				}

				// The three ticket URLs have no guard. If ticket_url_1 is missing, the other two
				// are skipped as well, while the fields read above stay set.
				item.ticket_url_1 = jobj.getString("ticket_url_1");
				item.ticket_url_2 = jobj.getString("ticket_url_2");
				item.ticket_url_3 = jobj.getString("ticket_url_3");
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	//志愿者登录信息
	@SuppressWarnings("null")
	public static RqRegistVtinfo paserLoginVtinfo(JSONObject jobj){
		// Same contract as paserRegistVtinfo: null only for null input, and a partly filled bean
		// on a parse error.
		RqRegistVtinfo item = null;
		try {
			if(jobj != null){
				item = new RqRegistVtinfo();
				item.vstatus = jobj.getInt("vstatus");
				if(!jobj.isNull("vnum")){
					item.vnum = jobj.getString("vnum");
				}
				if(!jobj.isNull("vdimencode")){
					item.vdimencode = jobj.getString("vdimencode");
				}
				if(!jobj.isNull("uid")){
					item.uid = jobj.getString("uid");
				}
				if(!jobj.isNull("uname")){
					item.uname = jobj.getString("uname");
				}
				if(!jobj.isNull("authCode")){
					item.authCode = jobj.getString("authCode");
				}

				if(!jobj.isNull("vname")){
					item.vname = jobj.getString("vname");
				}
				if(!jobj.isNull("pic")){
					item.pic = jobj.getString("pic");
				}
				if(!jobj.isNull("mobile")){
					item.mobile = jobj.getString("mobile");
				}

				// Unlike the registration parser, this one also reads idnum and dynamic, both
				// optional.
				if(!jobj.isNull("idnum")){
					item.idnum = jobj.getString("idnum");
				}
				if(!jobj.isNull("jf")){
					item.jf = jobj.getInt("jf");
				}
				if(!jobj.isNull("dynamic")){
					item.dynamic = jobj.getInt("dynamic");
				}

				// As in registration, the ticket URLs are required; the first missing one ends
				// parsing for the rest.
				item.ticket_url_1 = jobj.getString("ticket_url_1");
				item.ticket_url_2 = jobj.getString("ticket_url_2");
				item.ticket_url_3 = jobj.getString("ticket_url_3");
 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	//志愿者积分信息
	public static VolunteerDataInfo paserVolunteerDataInfo(JSONObject objData){
		// The bean is created before parsing, so a missing volunteerdata object yields a bean with
		// default fields rather than null. A null objData is not caught here, because only
		// JSONException is handled.
		VolunteerDataInfo info = new VolunteerDataInfo();
		JSONObject volunteerdata;
		try {
			volunteerdata = objData.getJSONObject("volunteerdata");
			info.vnum = volunteerdata.optString("vnum");
			// optDouble falls back to NaN when the key is absent or not numeric, and the float
			// cast keeps NaN, so shours and jf can be NaN rather than zero.
			info.shours = (float) volunteerdata.optDouble("shours");
			info.jf = (float) volunteerdata.optDouble("jf");
			info.vstars = volunteerdata.optInt("vstars");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	//Actlist
	public static RqActList paserActList(JSONObject object){
		RqActList item = new RqActList();
		try {
			// pages and pageid are read before the array, so they survive a missing acts key; in
			// that case acts is never assigned.
			item.pages = object.optInt("pages");
			item.pageid = object.optInt("pageid");
			JSONArray actarray = object.getJSONArray("acts");
			item.acts = paserActInfoList(actarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}
	
	//MyActList
	public static RqMyActListInfo paserMyActList(JSONObject object){
		RqMyActListInfo item = new RqMyActListInfo();
		try {
			// The three arrays are read in this order inside one try block. A missing oldacts
			// therefore leaves notacts unassigned too, while newacts stays parsed.
			JSONArray newactarray = object.getJSONArray("newacts");
			item.newacts = paserActInfoList(newactarray);
			JSONArray olds = object.getJSONArray("oldacts");
			item.oldacts = paserActInfoList(olds);
			
			JSONArray notacts = object.getJSONArray("notacts");
			item.notacts = paserActInfoList(notacts);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	//ActDetail
	public static RqActDetailInfo paserRqActDetailInfo(JSONObject object){
		RqActDetailInfo item = new RqActDetailInfo();
		try {
			// hasjoin defaults to 0 when absent. vactdata is parsed last, so if it is missing
			// getJSONObject throws after actDetailInfo is set, and the caller sees detail info
			// without vactdata.
			item.hasjoin = object.optInt("hasjoin");
			JSONObject actobject = object.getJSONObject("actinfo");
			item.actDetailInfo = paserActDetailInfo(actobject);
			item.vactdata = paserVactData(object.getJSONObject("vactdata"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}
	
	//comments
	public static RqCommentsInfo paserCommentsInfo(JSONObject object){
		RqCommentsInfo item = new RqCommentsInfo();
		try {
			item.pages = object.optInt("pages");
			item.pageid = object.optInt("pageid");
			JSONArray actarray = object.getJSONArray("comments");
			item.comments = paserCommentList(actarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}
	
	// 志愿者首页信息
	public static RqVolunteerInfo paserRqVolunteerInfo(JSONObject object) {
		RqVolunteerInfo info = new RqVolunteerInfo();
		try {
			// datatype selects what follows. 1 carries a volunteer profile under volunteerinfo. 2
			// carries the same hasjoin, actinfo and vactdata trio that paserRqActDetailInfo reads.
			// Any other value, including a missing key (0), leaves only volunteerData filled.
			info.datatype = object.optInt("datatype");
			// Parsed for every datatype. paserVolunteerDataInfo catches its own JSONException, so
			// a missing volunteerdata object does not stop the branch below.
			info.volunteerData = paserVolunteerDataInfo(object);
			if (info.datatype == 1) {
				JSONObject volobj = object.getJSONObject("volunteerinfo");
				info.volunteerinfo = paserVolunteerInfo(volobj);
			} else if (info.datatype == 2) {
				info.hasjoin = object.optInt("hasjoin");
				JSONObject actobject = object.getJSONObject("actinfo");
				info.actDetailInfo = paserActDetailInfo(actobject);
				info.vactdata = paserVactData(object.getJSONObject("vactdata"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static RqCheckUpdateInfo paserCheckUpdateResult(JSONObject object) {
		// Returned as null only when object is null.
		RqCheckUpdateInfo info = null;
		try {
			if (object != null) {
				info = new RqCheckUpdateInfo();
				// Only the integer 1 counts as a new version. A 0, any other number, or a missing
				// key (which optInt reads as 0) all give false.
				info.hasnew = object.optInt("hasnew") == 1 ? true : false;
				
				// When hasnew is false, no version field is read and all keep their defaults. When
				// it is true, versionname, updatetime, updatelog and downloadurl are required: the
				// first missing one leaves itself and every later field unset.
				if(info.hasnew){
					info.versionname = object.getString("versionname");
					info.versioncode = object.optInt("versioncode");
					info.updatetime = object.getString("updatetime");
					info.updatelog = object.getString("updatelog");
					info.utype = object.optInt("utype");
					info.downloadurl = object.getString("downloadurl");
				}
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;

	}

	public static ArrayList<VlounteerTeam> paserVlounteerTeamList(
			JSONObject object) {
		ArrayList<VlounteerTeam> list = new ArrayList<VlounteerTeam>();
		try {
			// A missing organizes key throws and returns the empty list. An element that is not an
			// object ends the loop but keeps the teams already added, so the result can be a
			// prefix of the array.
			JSONArray ary = object.getJSONArray("organizes");
			if (ary != null) {
				int count = ary.length();
				for (int i = 0; i < count; ++i) {
					JSONObject itemobj = ary.getJSONObject(i);
					VlounteerTeam item = paserVlounteerTeam(itemobj);
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}

	public static VlounteerTeam paserVlounteerTeam(JSONObject object) {

		// Catches Exception rather than JSONException, so even a null object yields a team with
		// orgid 0 and an empty orgname instead of passing a NullPointerException up.
		VlounteerTeam item = new VlounteerTeam();
		try {

			item.orgid = object.optInt("orgid");
			item.orgname = object.optString("orgname");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	// 志愿店--------商铺类型
	public static ArrayList<ShopTypeInfo> paserShopTypeList(JSONObject object) {
		ArrayList<ShopTypeInfo> list = new ArrayList<ShopTypeInfo>();
		try {
			// Same loop as the team list: a missing dealertypes key gives an empty list, and a bad
			// element leaves the types parsed before it.
			JSONArray ary = object.getJSONArray("dealertypes");
			if (ary != null) {
				int count = ary.length();
				for (int i = 0; i < count; ++i) {
					JSONObject itemobj = ary.getJSONObject(i);
					ShopTypeInfo item = paserShopTypeInfo(itemobj);
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static ShopTypeInfo paserShopTypeInfo(JSONObject object) {
		// Like paserVlounteerTeam, this returns a non-null item on every path.
		ShopTypeInfo item = new ShopTypeInfo();
		try {
			item.id = object.optInt("id");
			item.name = object.optString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	//paser -- shoplist
	public static RqShoplistInfo paserShopListInfo(JSONObject object){
		// pages and pageid come from the envelope; each dealers element becomes a ShopInfo through
		// paserShopList and paserShopInfo.
		RqShoplistInfo item = new RqShoplistInfo();
		try {
			item.pages = object.optInt("pages");
			item.pageid = object.optInt("pageid");
			JSONArray actarray = object.getJSONArray("dealers");
			item.dealers = paserShopList(actarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	//paser -- shoplist
	public static ArrayList<ShopInfo> paserNearShopList(JSONObject object){
		// Reads the same dealers array as paserShopListInfo but drops the paging fields. When
		// dealers is missing, the assignment below never runs and the caller gets this initial
		// empty list.
		ArrayList<ShopInfo> actarray = new ArrayList<ShopInfo>();
		try {
			JSONArray array = object.getJSONArray("dealers");
			actarray = paserShopList(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	// 珍珠花船 ----------- 珍珠花船
	public static ArrayList<PearlTypeInfo> paserPearTypeList(JSONObject object) {
		ArrayList<PearlTypeInfo> list = new ArrayList<PearlTypeInfo>();
		try {
			// A missing pearltypes key gives an empty list, and a bad element leaves the types
			// parsed before it.
			JSONArray ary = object.getJSONArray("pearltypes");
			if (ary != null) {
				int count = ary.length();
				for (int i = 0; i < count; ++i) {
					JSONObject itemobj = ary.getJSONObject(i);
					PearlTypeInfo item = paserPearType(itemobj);
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static PearlTypeInfo paserPearType(JSONObject object) {
		PearlTypeInfo item = new PearlTypeInfo();
		try {
			item.id = object.optInt("id");
			item.name = object.optString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static RqPearlsInfo paserPearlsInfo(JSONObject object){
		RqPearlsInfo item = new RqPearlsInfo();
		try {
			// Paging fields are read first, so they are set even when the pearls array is missing.
			item.pages = object.optInt("pages");
			item.pageid = object.optInt("pageid");
			JSONArray actarray = object.getJSONArray("pearls");
			item.pearls = paserPearlsList(actarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}
	
	   //my create activity list
	public static ArrayList<ActInfo> paserMyCreateActList(JSONObject object){
		ArrayList<ActInfo> actarray = new ArrayList<ActInfo>();
		try {
			// Created activities share the ActInfo parser used by the public activity lists. A
			// missing myacts key returns the initial empty list.
			JSONArray array = object.getJSONArray("myacts");
			actarray = paserActInfoList(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	
	//paser--information list
	public static ArrayList<SupplyDemandInfo> paserInformationList(JSONObject object){
		ArrayList<SupplyDemandInfo> array = new ArrayList<SupplyDemandInfo>();
		try {
			// Items under informations become SupplyDemandInfo objects; a missing key returns the
			// initial empty list.
			JSONArray supplyarray = object.getJSONArray("informations");
			array = paserSupplyDemandList(supplyarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array;
	}
	
	public static RqScoreList paserScoreList(JSONObject object){
		RqScoreList item = new RqScoreList();
		try {
			item.pages = object.optInt("pages");
			item.pageid = object.optInt("pageid");
			// The score list's items sit under tickets and are parsed as ScoreBean objects.
			JSONArray actarray = object.getJSONArray("tickets");
			item.tickets = paserScoreBeanList(actarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	// paser - pearls
	private static ArrayList<PearlInfo> paserPearlsList(JSONArray array){
		// Shared loop shape for every list helper below: a null array gives an empty list, and an
		// element that is not a JSON object throws, ends the loop and keeps the items before it.
		ArrayList<PearlInfo> actarray = new ArrayList<PearlInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					PearlInfo item = paserPearl(itemobj);
					actarray.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	public static PearlInfo paserPearl(JSONObject object) {
		// Every field uses an opt reader, so an absent key leaves 0 or an empty string and no
		// absent field makes this throw.
		PearlInfo item = new PearlInfo();
		try {
			item.name = object.optString("name");
			item.pearlid = object.optInt("pearlid");
			item.praisenum = object.optInt("praisenum");
			item.contenthtml = object.optString("contenthtml");
			item.image = object.optString("image");
			item.details = object.optString("details");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	// paser - shoplist
	private static ArrayList<ShopInfo> paserShopList(JSONArray array){
		// Same loop shape as paserPearlsList; each element goes to paserShopInfo.
		ArrayList<ShopInfo> actarray = new ArrayList<ShopInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					ShopInfo item = paserShopInfo(itemobj);
					actarray.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	public static ShopInfo paserShopInfo(JSONObject object) {
		ShopInfo item = new ShopInfo();
		try {
			item.id = object.optInt("id");
			item.name = object.optString("name");
			item.pic = object.optString("pic");
			item.address = object.optString("address");
			item.phonenum = object.optString("phonenum");
			item.sellinginfo = object.optString("sellinginfo");
			item.details = object.optString("details");
			// longitude and latitude are NaN, not 0, when absent or non-numeric.
			item.longitude = object.optDouble("longitude");
			item.latitude =object.optDouble("latitude");
			item.score = object.optInt("score");
			// distance is kept as the server's string, not as a number.
			item.distance = object.optString("distance");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	// paser-- Actinfo
	private static ArrayList<ActInfo> paserActInfoList(JSONArray array){
		// Feeds paserActList, paserMyActList and paserMyCreateActList. Each element goes through
		// paserActInfo, which never throws, so only a non-object element stops the loop.
		ArrayList<ActInfo> actarray = new ArrayList<ActInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					ActInfo item = paserActInfo(itemobj);
					actarray.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	private static ArrayList<SupplyDemandInfo> paserSupplyDemandList(JSONArray array){
		// Each element goes through paserSupplyDemandInfo, with the same prefix-on-error behaviour
		// as the other list helpers.
		ArrayList<SupplyDemandInfo> supplyarray = new ArrayList<SupplyDemandInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					SupplyDemandInfo item = paserSupplyDemandInfo(itemobj);
					 supplyarray.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return supplyarray;
	}
	
	/**
	 * Array form of the action list builder: one ActHandleInfo per element.
	 */
	private static ArrayList<ActHandleInfo> paserVactionsList(JSONArray array){
		ArrayList<ActHandleInfo> actarray = new ArrayList<ActHandleInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					ActHandleInfo item = paserHandleInfo(itemobj);
					actarray.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actarray;
	}
	
	/**
	 * Object form: wraps a single vactions object in a one-element list, so this path always gives
	 * vactions a size of 1. There is no try block because paserHandleInfo catches its own
	 * exceptions.
	 */
	private static ArrayList<ActHandleInfo> paserVactionsList(JSONObject object){
		ArrayList<ActHandleInfo> actarray = new ArrayList<ActHandleInfo>();
		ActHandleInfo item = paserHandleInfo(object);
		actarray.add(item);
		return actarray;
	}
	
	private static ArrayList<CommentInfo> paserCommentList(JSONArray array){
		// Each element becomes a CommentInfo through paserCommentInfo.
		ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();
		try {
			if(array != null){
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemobj = array.getJSONObject(i);
					CommentInfo item = paserCommentInfo(itemobj);
					comments.add(item);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return comments;
	}
	
	public static ActInfo paserActInfo(JSONObject object){
		ActInfo item = new ActInfo();
		try {
			// Every key is read with an opt reader, so a partial act object still produces an
			// ActInfo with defaults for the missing fields.
			item.actid = object.optInt("actid");
			item.actname = object.optString("actname");
			item.acttime = object.optString("acttime");
			item.vstatus = object.optInt("vstatus");
			item.alreadycomment = object.optInt("alreadycomment");
			item.reg_check_status = object.optInt("reg_check_status");
			item.nice = object.optInt("nice");
			item.actstatus = object.optInt("actstatus");
			// mType takes its value from the actstatus key, so after parsing the two fields always
			// match.
			item.mType = object.optInt("actstatus");
			item.pass = object.optInt("pass");
			item.starttime = object.optString("starttime");
			item.actdetails = object.optString("actdetails");
			item.scoreusernum = object.optInt("scoreusernum");
			item.flag = object.optInt("flag");
			item.actstarttime = object.optString("actstarttime");	
			item.actpic = object.optString("actpic");
			item.enter = object.optInt("enter");
			item.regstatus = object.optInt("regstatus");
			item.belong = object.optString("belong");
			item.regtime = object.optString("regtime");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	///活动详情信息
	public static ActDetailInfo paserActDetailInfo(JSONObject object){
		// Reads the full detail record. Like the other item parsers, it catches everything and
		// returns a non-null item, and absent keys keep their opt defaults.
		ActDetailInfo item = new ActDetailInfo();
		try {
			item.actid = object.optInt("actid");
			item.acttype = object.optString("acttype");
			item.actname = object.optString("actname");
			item.actarea = object.optString("actarea");
			item.actplace = object.optString("actplace");
			item.regstime = object.optString("regstime");
			item.regetime = object.optString("regetime");
			item.actpic = object.optString("actpic");
			item.online = object.optInt("online");
			item.needpos = object.optInt("needpos");
			item.actcity = object.optString("actcity");
			item.sexlimit = object.optString("sexlimit");
			// neednum is kept as a string while currentregnum is an int, so comparing them needs a
			// conversion.
			item.neednum = object.optString("neednum");
			item.cost = object.optString("cost");
			item.currentregnum = object.optInt("currentregnum");
			item.weburl = object.optString("weburl");
			item.actdimencode = object.optString("actdimencode");
			item.actstatus = object.optInt("actstatus");
			item.captainname = object.optString("captainname");
			item.captainphone = object.optString("captainphone");
			item.actstarttime = object.optString("actstarttime");
			item.limitjoin = object.optInt("limitjoin");
			item.actdetails = object.optString("actdetails");
			item.endtime = object.optString("endtime");
			item.starttime = object.optString("starttime");
			item.pass = object.optInt("pass");
			item.nice = object.optInt("nice");
			item.flagnice = object.optInt("flagnice");
			item.qd = object.optInt("qd");
			item.qt = object.optInt("qt");
			item.flag = object.optInt("flag");
			item.totalscore = object.optInt("totalscore");
			item.scoreusernum = object.optInt("scoreusernum");
			// As in ShopInfo, the coordinates are NaN when absent.
			item.latitude = object.optDouble("latitude");
			item.longitude = object.optDouble("longitude");
			item.actstarttime = object.optString("actstarttime");
			item.actdetails = object.optString("actdetails");
			item.comm = object.optInt("comm");
			item.totalscore = object.optInt("totalscore");
			item.actendtime = object.optString("actendtime");
			item.registration = object.optInt("registration");
			item.regstatus = object.optInt("regstatus");
			item.belong = object.optString("belong");
			
			item.enter = object.optInt("enter");
			item.reg_check_status = object.optInt("reg_check_status");
			item.vstatus = object.optInt("vstatus");
			item.pending = object.optInt("pending");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static SupplyDemandInfo paserSupplyDemandInfo(JSONObject object) {
		SupplyDemandInfo item = new SupplyDemandInfo();
		try {
			item.id = object.optInt("id");
			item.type = object.optInt("type");
			item.resource_type = object.optString("resource_type");
			item.title = object.optString("title");
			item.detail = object.optString("detail");
			item.simpledetail = object.optString("simpledetail");
			item.service_area = object.optString("service_area");
			item.address = object.optString("address");
			item.contact = object.optString("contact");
			item.contact_phone = object.optString("contact_phone");
			item.contact_email = object.optString("contact_email");
			item.pair_status = object.optInt("pair_status");
			item.validity_date = object.optString("validity_date");
			item.isexpired = object.optInt("isexpired");
			item.check_status = object.optInt("check_status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	// 任务列表 和当前用户的活动状态
	public static VactData paserVactData(JSONObject object){
		// role and vactstatus are read first. vactions is expected as a single JSON object; if it
		// is missing or is an array, getJSONObject throws, the catch absorbs it, and vactions is
		// not assigned.
		VactData item = new VactData();
		try {
			item.role = object.optInt("role");
			item.vactstatus = object.optInt("vactstatus");
			JSONObject vations = object.getJSONObject("vactions");
			item.vactions = paserVactionsList(vations);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static ActHandleInfo paserHandleInfo(JSONObject object) {
		ActHandleInfo item = new ActHandleInfo();
		try {
			item.startact = object.optInt("startact");
			item.signin = object.optInt("signin");
			item.empower = object.optInt("empower");
			item.viewsignoutdimencode = object.optInt("viewsignoutdimencode");
			item.signout = object.optInt("signout");
			item.endact = object.optInt("endact");
			item.score = object.optInt("score");
			item.comment = object.optString("comment");
			// ctime is read as an int here, whereas paserCommentInfo reads the same key as a
			// string.
			item.ctime = object.optInt("ctime");
			item.vname = object.optString("vname");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
   public static CommentInfo paserCommentInfo (JSONObject object){
	   CommentInfo item = new CommentInfo();
	   try {
		   item.score = object.optInt("score");
		   item.comment = object.optString("comment");
		   // ctime is a string in comments; an absent key gives an empty string.
		   item.ctime = object.optString("ctime");
		   item.vname = object.optString("vname");
		   item.pic = object.optString("pic");
	} catch (Exception e) {
		e.printStackTrace();
	}
	   
	   return item;
   }

	// 志愿者详情信息
	public static VolunteerInfo paserVolunteerInfo(JSONObject object) {

		// Used both for datatype 1 in paserRqVolunteerInfo and for each entry in paserMemberList.
		VolunteerInfo item = new VolunteerInfo();
		try {
			item.vnum = object.optString("vnum");
			item.vname = object.optString("vname");
			item.idnum = object.optString("idnum");
			item.address = object.optString("address");
			item.telephone = object.optString("telephone");
			item.email = object.optString("email");
			item.pic = object.optString("pic"); 
			item.sex = object.optInt("sex");
			item.birth = object.optString("birth");
			item.edu = object.optString("edu");

			item.servicetype = object.optString("servicetype");
			item.service = object.optString("service");
			item.workname = object.optString("workname");
			item.urgent_contact = object.optString("urgent_contact");
			item.urgent_contact_phone = object.optString("urgent_contact_phone");
			item.sk = object.optInt("sk");
			
			// optJSONArray yields null when the key is absent or not an array, and isNull(0) is
			// also true for an empty array, so only a non-empty list reaches getJSONObject. Only
			// the first organization's name is kept. If that element is not an object, the catch
			// ends parsing and regtime and the fields after it stay unset.
			JSONArray array = object.optJSONArray("myorganizes");
			if (array != null && !array.isNull(0)) {
				JSONObject moorgnizes = array.getJSONObject(0);
				item.orgname = moorgnizes.optString("orgname");
			}
 
			item.regtime = object.optString("regtime");
			item.role = object.optInt("role");
			// jf and shours follow the NaN rule of optDouble, kept through the float cast.
			item.jf = (float) object.optDouble("jf");
			item.vstars = object.optInt("vstars");
			item.shours = (float) object.optDouble("shours");
			item.vactstatus = object.optInt("vactstatus");
			
			item.reg_check_status = object.optInt("reg_check_status");
			item.black = object.optInt("black");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	//积分兑换列表
	public static ArrayList<ScoreBean> paserScoreBeanList (JSONArray array){
		// Public, unlike the other list helpers, and it checks for null before the try: a null
		// array returns an empty list.
		ArrayList<ScoreBean> sbs = new ArrayList<ScoreBean>();
		if(array!=null){
			try {
				int count = array.length();
				for(int i=0;i<count;++i){
					JSONObject itemobj = array.getJSONObject(i);
					ScoreBean sb = paserScoreBean(itemobj);
					sbs.add(sb);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		return sbs;
	}
	
	public static ScoreBean paserScoreBean(JSONObject object){
		// All fields use opt readers; a missing key gives 0 or an empty string.
		ScoreBean item = new ScoreBean();
		try {
			item.id = object.optInt("id");
			item.name = object.optString("name");
			item.bcid = object.optInt("bcid");
			item.tpid = object.optInt("tpid");
			item.number = object.optInt("number");
			item.usednum = object.optInt("usednum");
			item.expend = object.optInt("expend");
			item.depictinfo = object.optString("depictinfo");
			item.instructions = object.optString("instructions");
			item.use_shops = object.optString("use_shops");
			item.createtime = object.optString("createtime");
			item.pic = object.optString("pic");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public static List<VolunteerInfo> paserMemberList(JSONObject jobg) {
		// The list is built one item at a time, so a missing vainfo key yields an empty list and a
		// non-object element keeps the members parsed before it. A null jobg throws
		// NullPointerException to the caller, since only JSONException is caught.
		List<VolunteerInfo> list = new ArrayList<VolunteerInfo>();
		VolunteerInfo item = null;
		JSONObject jobj;
		try {
			JSONArray ary = jobg.getJSONArray("vainfo");

			// ary.length() is read again on each pass, unlike the cached count in the other loops.
			// The array is not changed inside the loop, so the result is the same.
			for (int i = 0; i < ary.length(); i++) {
				jobj = ary.getJSONObject(i);
				item = paserVolunteerInfo(jobj);
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}

}
