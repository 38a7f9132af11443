/*
 * Sends the app's requests to the volunteer service and reports each outcome to a single
 * IConnectListener. Most public methods build a JSONObject, gzip its UTF-8 bytes and put the
 * result in a FormData as "data", next to constant "handle" and "shandle" fields. They then call
 * request(url, formdata, isload), which can show a loading dialog and posts from a new background
 * thread through AppClient. That thread reads result.status from the reply and sends a Message
 * coded 1, 2, 3 or -3 to a Handler on the main looper, which closes the dialog, shows toasts, logs
 * an analytics event and calls the listener. Some lookups instead build a query string and go
 * through request(url), which queues a THttpRequest on the HttpConnectScheduler with the listener
 * attached.
 */
package com.dorbelor.pm.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gau.utils.net.HttpConnectScheduler;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.BasicResponse;
import com.gau.utils.net.util.NetLog;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one listener, and every request sent through it reports to that listener. The
 * handler passes null as the first argument of onFinish and onException, so the listener cannot
 * tell from that argument which call produced a result.
 */
public class HttpAdapter {
	/**
	 * Used for the scheduler, the main looper, the loading dialog, toasts, string resources and
	 * analytics events, so it must outlive any request still in flight.
	 */
	private Context mContext = null;
	/**
	 * Only request(String) uses this; form requests use their own thread and AppClient instead.
	 */
	private HttpConnectScheduler mConnectScheduler = null;
	/**
	 * May be null when the one-argument constructor was used, which is why every callback site
	 * below checks it first.
	 */
	private IConnectListener mConnectListener = null;
	/**
	 * Bound to the context's main looper in the constructor, so handleMessage runs on the UI
	 * thread even though request posts from a worker thread. The worker touches no views directly
	 * and hands everything to this handler.
	 */
	Handler handler;
	
	public HttpAdapter(Context context, IConnectListener observer) {
		mContext = context;
		mConnectScheduler = new HttpConnectScheduler(context);
		NetLog.printLog(false);
		this.mConnectListener = observer;
		// Turns the codes set in request(url, formdata, isload) into UI and listener effects: 1
		// carries a BasicResponse, 2 and -3 carry a text in obj that may be null, and 3 carries
		// nothing.
		handler = new Handler(mContext.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1://请求成功
					// Every branch closes the loading dialog first, whether or not the request
					// behind this message opened one.
					LoadDialog.dismissDialog();
					if (msg.obj != null) {
						BasicResponse iResponse = (BasicResponse) msg.obj;
						if (mConnectListener != null) {
							// The listener gets only the BasicResponse, which wraps the whole JSON
							// reply; the first argument is always null from here.
							mConnectListener.onFinish(null, iResponse);
						}
					}
					break;
				case 2://服务端返回 status == -2
					// obj is null when the server sent an empty msg. In that case no toast
					// appears, but the listener and analytics still run.
					LoadDialog.dismissDialog();
					if(msg.obj != null){
						String tipsString = (String)msg.obj;
						// A case-insensitive prefix test after trimming: a text such as " YZONE
						// API FAILD ..." is replaced by the localized R.string.YZoneApiFailTips
						// tip, and any other non-empty text is shown as it arrived.
						if (tipsString.trim().toLowerCase().startsWith("YZone Api faild".toLowerCase())) {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.YZoneApiFailTips),
									Toast.LENGTH_SHORT).show();
						} else {
							if (!TextUtils.isEmpty(tipsString)) {
								Toast.makeText(mContext, tipsString, Toast.LENGTH_SHORT).show();
							}
						}
					}
					if (mConnectListener != null) {
						// Passes -2 on to the listener, so it can tell this server status apart
						// from the 0 used for empty replies and all other failures.
						mConnectListener.onException(null, -2);
					}
					// Analytics runs in its own try, so a failure there cannot crash the UI thread
					// or skip the break. Codes 2, 3 and -3 share the event name "YZoneApiFail",
					// and the "msg.what" attribute tells them apart.
					try {
						String strMsg = (String) msg.obj;
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("msg.what", "2");
						// A null obj is recorded as an empty string, so the attribute map never
						// holds a null value.
						if (strMsg == null) {
							strMsg = "";
						}
						map.put("msg", strMsg);
						MobclickAgent.onEvent(mContext, "YZoneApiFail", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case 3://返回数据为空
					// Reached through sendEmptyMessage when AppClient returned null, so obj is
					// always null here and the recorded msg is always empty.
					LoadDialog.dismissDialog();
					if (mConnectListener != null) {
						// Reports 0, the same code as case -3, so the listener cannot tell an
						// empty reply from other failures.
						mConnectListener.onException(null, 0);
					}
					try {
						String strMsg =(String) msg.obj;
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("msg.what", "3");
						if (strMsg == null) {
							strMsg = "";
						}
						map.put("msg", strMsg);
						MobclickAgent.onEvent(mContext, "YZoneApiFail", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -3://其它状态或请求异常
					// Covers a status other than 1 or -2 and also any exception on the worker
					// thread. That includes JSONException when "result", "status" or "msg" is
					// missing from the reply.
					LoadDialog.dismissDialog();
					if (msg.obj != null) {
						String tipsString = (String) msg.obj;
						if (tipsString.trim().toLowerCase().startsWith("YZone Api faild".toLowerCase())) {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.YZoneApiFailTips),
									Toast.LENGTH_SHORT).show();
						} else {
							// There is no emptiness check here, unlike case 2. The worker sets obj
							// only from a non-empty server msg or from an exception's message or
							// toString(), though an exception message could itself be empty.
							Toast.makeText(mContext, tipsString, Toast.LENGTH_SHORT).show();
						}
					}
					if (mConnectListener != null) {
						mConnectListener.onException(null, 0);
					}
					try {
						String strMsg = (String) msg.obj;
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("msg.what", "-3");
						if (strMsg == null) {
							strMsg = "";
						}
						map.put("msg", strMsg);
						MobclickAgent.onEvent(mContext, "YZoneApiFail", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				
				}
			}
			
		};
	}
	/**
	 * Without a listener, requests still run and the dialog and toasts still appear, but results
	 * go nowhere.
	 */
	public HttpAdapter(Context context) {
		this(context, null);
	}
	
	/**
	 * Registers with username, password and email under funid=1. The steps below (JSON, UTF-8
	 * bytes, gzip, ISO-8859-1 String, three form fields, request) repeat in almost every
	 * form-based method.
	 */
	public void reqRegistAccount(String username,String password,String email){
	   try {
            String url="http://api.example/volunteer/dynamic/common?funid=1";   //请求地址
            JSONObject req=new JSONObject();
            req.put("pv", GlobalValue.HttpValue.PV);//版本号
            // JSONObject.put with a null value removes the key instead of storing null, so a null
            // email is simply left out of the payload.
            req.put("uname",username);
            req.put("password",password);
            req.put("email", email);
            
            FormData formdata = new FormData();
            // "handle" and "shandle" are always "1" in every form-based method here; only "data"
            // and the URL change between calls.
            formdata.addParam("handle", "1");
            
            // ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so the compressed
            // bytes survive as a String of the same length. For example, byte 0xE9 becomes char
            // U+00E9. Decoding the same bytes as UTF-8 would turn invalid sequences into U+FFFD
            // and lose data.
            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
            formdata.addParam("data", data);
            formdata.addParam("shandle", "1");
            // The two-argument request always shows the loading dialog.
            request(url,formdata);
        } catch (Exception e) {
            // Any exception while building the payload is only printed. No request is sent, no
            // dialog appears and the listener is never called for this attempt.
            e.printStackTrace();
        }
	
	}
	/**
	 * Registration under funid=101 with the password passed separately from vInfo. A null vInfo,
	 * or a null organizes, throws inside the try and is swallowed.
	 */
	public void reqRegistAccount(VolunteerInfo vInfo,String password) {
		
		String url="http://api.example/volunteer/dynamic/common?funid=101";   //请求地址
		   try {
			JSONObject req=new JSONObject();
			req.put("pv", GlobalValue.HttpValue.PV);//版本号
			req.put("uid",vInfo.uid);
			req.put("uname",vInfo.uname);
			req.put("password",password);
			req.put("vname",vInfo.vname);
			req.put("idnum", vInfo.idnum);
			req.put("sex", vInfo.sex);
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			// Only the first organization is sent. An empty list throws IndexOutOfBoundsException,
			// which the catch swallows, so nothing is sent.
			jo.put("orgid", vInfo.organizes.get(0).orgid);
			jo.put("orgname", vInfo.organizes.get(0).orgname);
			ja.put(jo);
			req.put("organizes",ja);
			FormData formdata = new FormData();
				//请求注册
				formdata.addParam("handle", "1");
		        
		        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
		        formdata.addParam("data", data);
		        formdata.addParam("shandle", "1");
		        request(url, formdata);
		} catch (Exception e) {
			e.printStackTrace();
	   }
	}
	/**
	 * Under funid=102 the profile is nested as a "volunteerinfo" object rather than at the top
	 * level, and uid and uname come from the arguments, not from vInfo.
	 */
	public void reqRegistVolunteer(VolunteerInfo vInfo,String uid,String uname) {
		
		String url="http://api.example/volunteer/dynamic/common?funid=102";
		try {
			JSONObject req = new JSONObject();
			req.put("pv", GlobalValue.HttpValue.PV);//版本号
			req.put("uid",uid);
			req.put("uname",uname);
			JSONObject vJson = new JSONObject();
			vJson.put("vnum", vInfo.vnum);
			vJson.put("vname", vInfo.vname);
			vJson.put("idnum",vInfo.idnum);
			vJson.put("address",vInfo.address);
			vJson.put("telephone",vInfo.telephone);
			vJson.put("email",vInfo.email);
			vJson.put("pic",vInfo.pic);
			vJson.put("sex",vInfo.sex);	
			vJson.put("birth",vInfo.birth);
			vJson.put("edu",vInfo.edu);
			
			vJson.put("servicetype",vInfo.servicetype);
			vJson.put("service",vInfo.service);
			vJson.put("workname",vInfo.workname);
			vJson.put("urgent_contact",vInfo.urgent_contact);
			vJson.put("urgent_contact_phone",vInfo.urgent_contact_phone);
			vJson.put("sk",vInfo.sk);
			
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			// As in registration, only organizes.get(0) is sent, and an empty list aborts the
			// whole call without notice to the listener.
			jo.put("orgid", vInfo.organizes.get(0).orgid);
			jo.put("orgname", vInfo.organizes.get(0).orgname);
			ja.put(jo);
			vJson.put("organizes",ja);
			
			req.put("volunteerinfo",vJson);
			
			FormData formdata = new FormData();
			//请求注册
			formdata.addParam("handle", "1");            
	        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	        formdata.addParam("data", data);
	        formdata.addParam("shandle", "1");	        
	        request(url, formdata);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Login sends the name under "username", unlike registration's "uname". showLoading decides
	 * whether the blocking dialog opens.
	 */
	public void reqLogin(String username,String password,boolean showLoading){
        try {
        	String url="http://api.example/volunteer/dynamic/common?funid=3";
            JSONObject req=new JSONObject();
            req.put("pv", GlobalValue.HttpValue.PV);//版本号
            req.put("username",username);
            req.put("password",password);
            FormData formdata = new FormData();
            //请求登陆
            formdata.addParam("handle", "1");
            
            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
            formdata.addParam("data", data);
            formdata.addParam("shandle", "1");
            request(url, formdata,showLoading);
        } catch (Exception e) {
            e.printStackTrace();
        }
	
	}
	
	/**
	 * Fetches statistics for one vnum and always shows the dialog, since the two-argument request
	 * is used.
	 */
	public void reqVtStatisticsInfo(String vnum){
	   try {
           String url="http://api.example/volunteer/dynamic/common?funid=4";   //请求地址
           JSONObject req=new JSONObject();
           req.put("pv", GlobalValue.HttpValue.PV);//版本号
           req.put("vnum",vnum);
           
           
           FormData formdata = new FormData();
           formdata.addParam("handle", "1");
           
           String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
           formdata.addParam("data", data);
           formdata.addParam("shandle", "1");
       request(url, formdata);
       } catch (Exception e) {
           e.printStackTrace();
       }
}
	
	/**
	 * pageid goes into the JSON as a number. isLoad lets callers load further pages without the
	 * blocking dialog.
	 */
	public void reqActLists(String vnum,int pageId,boolean isLoad){
	    try {
          String url="http://api.example/volunteer/dynamic/common?funid=5";   //请求地址
          JSONObject req=new JSONObject();
          req.put("pv", GlobalValue.HttpValue.PV);//版本号
          req.put("vnum",vnum);
          req.put("pageid", pageId);
          
          
          FormData formdata = new FormData();
          formdata.addParam("handle", "1");
          
          String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
          formdata.addParam("data", data);
          formdata.addParam("shandle", "1");
      request(url, formdata, isLoad);
      } catch (Exception e) {
          e.printStackTrace();
      }
	}
	/**
	 * Same shape as reqActLists under funid=6, without a page number, so the reply comes in one
	 * request.
	 */
	public void reqMyActLists(String vnum,boolean isLoad){
        try {
          String url="http://api.example/volunteer/dynamic/common?funid=6";   //请求地址
          JSONObject req=new JSONObject();
          req.put("pv", GlobalValue.HttpValue.PV);//版本号
          req.put("vnum",vnum);
          
          
          FormData formdata = new FormData();
          formdata.addParam("handle", "1");
          
          String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
          formdata.addParam("data", data);
          formdata.addParam("shandle", "1");
      request(url, formdata,isLoad);
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
	
	 /**
	  * Asks for one activity by actid for the given vnum. isLoad controls the dialog.
	  */
	 public void reqActDetail(String vnum, int actid,boolean isLoad) {
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=7";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid",actid);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata,isLoad);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    
	    }
	 
	 /**
	  * 活动报名
	  */
	 public void reqSignUp(String vnum, int actid) {
	        // Signs vnum up for activity actid under funid=8, always with the dialog.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=8";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid",actid);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    
	    }
	
	 /**
	     * Description 发送评论接口
	     * 
	     * @param vnum 义工编号
	     * @param score 评论分数
	     * @param comment 评论内容
	     */
	    public void sendComments(String vnum,//义工编号
	            int actid,
	            int score,//评论分数
	            String comment) {
	        // score and comment are sent as given without range checks. A null comment drops the
	        // "comment" key, as JSONObject.put removes keys whose value is null.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=9";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid",actid);
	            req.put("score",score);
	            req.put("comment", comment);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Description 获取评论接口
	     * 
	     * @param vnum 义工编号
	     */
	    public void reqComments(String vnum,
	            int actid,
	            int pageid) {
	        // Pages through comments for one activity. pageid is passed through unchanged, so the
	        // starting value follows the server's convention.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=10";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid",actid);
	            req.put("pageid", pageid);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 通过唯二码查找义工信息
	     * @param vnum
	     * @param dimencodestr
	     */
	    public void reqVolunteerInfoByCode(String vnum,
	            String dimencodestr) {
	        // Sends the caller's vnum together with the scanned dimencodestr text under funid=11.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=11";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("dimencodestr",dimencodestr);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 正式执行活动，并上传坐标
	     * @param vnum
	     * @param localstr
	     * @param coordinates
	     */
	    public void reqStartWork(String vnum, int actid,
	            float localstr,
	            float coordinates) {
	        // Both floats are widened to double by JSONObject.put, so 0.1f is written to the JSON
	        // as 0.10000000149011612, not 0.1.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=12";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            req.put("localstr", localstr);
	            req.put("coordinates", coordinates);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 活动签到
	     * @param vnum
	     * @param actid
	     * @param dimencodestr
	     */
	    public void reqSignIn(String vnum, int actid,
	            String dimencodestr) {
	        // Check-in sends the same three keys as setViceCaptain and signOutScan (vnum, actid,
	        // dimencodestr); only the funid differs.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=13";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            req.put("dimencodestr", dimencodestr);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 设置副队长
	     * @param vnum
	     * @param actid
	     * @param dimencodestr
	     */
	    public void setViceCaptain(String vnum, int actid,
	            String dimencodestr) {
	        // Names the vice captain by scanned dimencodestr under funid=14. setvicecaptain does a
	        // related request by shevnum under funid=49.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=14";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            req.put("dimencodestr", dimencodestr);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 其它成员签退
	     * @param vnum
	     * @param actid
	     */
	    public void getSignOutCode(String vnum, int actid) {
	        // Sends only vnum and actid under funid=15; any code comes back in the reply through
	        // the listener.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=15";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 队长扫其他人签退
	     * @param vnum
	     * @param actid
	     * @param dimencodestr
	     */
	    public void signOutScan(String vnum, int actid,
	            String dimencodestr) {
	        // Same payload shape as reqSignIn, sent under funid=16.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=16";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            req.put("dimencodestr", dimencodestr);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 结束活动
	     * @param vnum
	     * @param actid
	     */
	    public void endWork(String vnum, int actid) {
	        // Ends activity actid for vnum under funid=17, always with the dialog.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=17";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 检查是否有版本更新
	     * @param versioncode
	     */
	    public void reqCheckUpdate(int versioncode) {
	        // Passes true explicitly, so the update check always opens the dialog.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=18";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("versioncode",versioncode);
	            
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata, true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * @category 获取青年码头信息
	     */
	    public void reqVolunteerTeamInfo(){
	        try {
	            // Query-string lookups skip the JSON and gzip steps, the dialog and the handler.
	            // "pv" is fixed at 2 in the URL instead of being read from
	            // GlobalValue.HttpValue.PV.
	            StringBuffer url = new StringBuffer();
	            url.append("http://api.example/volunteer/dynamic/common?funid=19").append("&pv=2");
	            request(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * @category 获取合作商家类型
	     */
	    public void reqShopType(){
	        try {
	            StringBuffer url = new StringBuffer();
	            url.append("http://api.example/volunteer/dynamic/common?funid=20").append("&pv=2");
	            // No parameters beyond funid and pv; the reply reaches the listener through the
	            // scheduler.
	            request(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * @category 获取合作商家列表
	     * @param typeid 合作商家类型
	     * @param pageid 第几页
	     */
	    public void reqShopListByType(String typeid , int pageid){
	        try {
	            StringBuffer url = new StringBuffer();
	            // Values are joined without URL encoding, so typeid must already be query-safe.
	            // For example, typeid "3" and pageid 2 give "...funid=21&pv=2&typeid=3&pageid=2".
	            url.append("http://api.example/volunteer/dynamic/common?funid=21").append("&pv=2").append("&typeid="+typeid)
	            .append("&pageid="+ pageid);
	            request(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 获取附近的合作商家
	     * @param typeid 合作商家类型
	     * @param longitude 经度
	     * @param latitude 纬度
	     */
	    public void reqNearShops(String typeid , String longitude, String latitude){
	        try {
	            StringBuffer url = new StringBuffer();
	            // Longitude and latitude arrive as strings and are appended as they are, so their
	            // text format is passed straight to the server.
	            url.append("http://api.example/volunteer/dynamic/common?funid=22").append("&pv=2").append("&typeid="+typeid)
	            .append("&longitude="+ longitude).append("&latitude=" + latitude);
	            request(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * 获取青年点将类型
	     * 
	     */
	    public void reqPearlTypes() {
	        try {
	            StringBuffer url = new StringBuffer();
	            // Like reqShopType, a fixed URL with no caller parameters.
	            url.append("http://api.example/volunteer/dynamic/common?funid=23").append("&pv=2");
	            request(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * @category 获取青年点将
	     * @param typeid 青年点将类型
	     * @param pageid 第几页
	     */
	    public void reqPearls(int typeid , int pageid, String vnum){
	        try {
	            StringBuffer url = new StringBuffer();
	            // typeid and pageid are ints, so they need no encoding, but vnum is appended raw.
	            // A null vnum becomes the literal text "null".
	            url.append("http://api.example/volunteer/dynamic/common?funid=24").append("&pv=2").append("&typeid="+typeid)
	            .append("&pageid="+ pageid)
	            .append("&vnum="+ vnum);
	            request(url.toString());
	            // addRequest does not wait for the reply, so this log of the URL runs right after
	            // queuing.
	            LogUtils.e(url.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * @category上传图片
	     * @param file 图片文件
	     * @param type 图片用途类型 
	     */
	    public void uploadImage(File file, int type){
	        try {
	            // Unlike the other JSON methods, this payload has no "pv" key. The File is put as
	            // an object value next to the int type.
	            String url="http://api.example/volunteer/dynamic/common?funid=26";
	            JSONObject req=new JSONObject();
	            req.put("image",file);
	            req.put("type",type);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    /**
	     * 
		* @param   coordinates  考勤地理坐标信息
		* @param   localstr  位置信息(人看的)
		* @param   actid  活动id
		* @param   vnum  义工编号
	     */
	    public void sendLocal(String vnum, int actid,
				String localstr, //位置信息(人看的)
				String coordinates//考勤地理坐标信息;
				) {
	        try {
	            // localstr and coordinates are strings here, unlike reqStartWork's floats, so the
	            // JSON carries them as quoted text.
	            String url="http://api.example/volunteer/dynamic/common?funid=26";
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("vnum",vnum);
	            req.put("actid", actid);
	            req.put("localstr", localstr);
	            req.put("coordinates", coordinates);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	            request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
	    /**
		 * 注册接口
		 * */
		public void reqRegist(VolunteerInfo vInfo) {
			
			// Full registration under funid=101, the same funid as reqRegistAccount(vInfo,
			// password). Here the password comes from vInfo and the whole profile sits at the top
			// level of the JSON.
			String url="http://api.example/volunteer/dynamic/common?funid=101";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("uid",vInfo.uid);
				req.put("uname",vInfo.uname);
				req.put("password",vInfo.password);
				req.put("vname",vInfo.vname);
				req.put("idnum", vInfo.idnum);
				req.put("address", vInfo.address);
				req.put("telephone", vInfo.telephone);
				req.put("email", vInfo.email);
				req.put("pic", vInfo.pic);
				req.put("sex", vInfo.sex);
				req.put("birth", vInfo.birth);
				req.put("edu", vInfo.edu);
				req.put("servicetype", vInfo.servicetype);
				
				req.put("service", vInfo.service);
				req.put("workname", vInfo.workname);
				req.put("urgent_contact", vInfo.urgent_contact);
				req.put("urgent_contact_phone", vInfo.urgent_contact_phone);
				req.put("sk", vInfo.sk);
				
				JSONArray ja = new JSONArray();
				JSONObject jo = new JSONObject();
				// Only the first organization is included, and an empty list aborts the call.
				jo.put("orgid", vInfo.organizes.get(0).orgid);
				jo.put("orgname", vInfo.organizes.get(0).orgname);
				ja.put(jo);
				req.put("organizes",ja);
				FormData formdata = new FormData();
					//请求注册
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * 获取个人信息
		 * */
		public void getVolunteerInfo(String uid) {
			
			// Looks up one profile by uid under funid=28, with the dialog.
			String url="http://api.example/volunteer/dynamic/common?funid=28";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("uid",uid);
				
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
		 * 更新个人信息
		 * */
		public void updateVolunteerInfo(VolunteerInfo vInfo) {
			
			// Sends the same top-level fields as reqRegist except the password, so this call never
			// changes it.
			String url="http://api.example/volunteer/dynamic/common?funid=29";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("uid",vInfo.uid);
				req.put("uname",vInfo.uname);
				req.put("vname",vInfo.vname);
				req.put("idnum", vInfo.idnum);
				req.put("address", vInfo.address);
				req.put("telephone", vInfo.telephone);
				req.put("email", vInfo.email);
				req.put("pic", vInfo.pic);
				req.put("sex", vInfo.sex);
				req.put("birth", vInfo.birth);
				req.put("edu", vInfo.edu);
				req.put("servicetype", vInfo.servicetype);
				
				req.put("service", vInfo.service);
				req.put("workname", vInfo.workname);
				req.put("urgent_contact", vInfo.urgent_contact);
				req.put("urgent_contact_phone", vInfo.urgent_contact_phone);
				req.put("sk", vInfo.sk);
				
				JSONArray ja = new JSONArray();
				JSONObject jo = new JSONObject();
				// The first-organization rule applies here too; an empty or null organizes list
				// means nothing is sent.
				jo.put("orgid", vInfo.organizes.get(0).orgid);
				jo.put("orgname", vInfo.organizes.get(0).orgname);
				ja.put(jo);
				req.put("organizes",ja);			
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		* @param   vnum
		* @param   actInfo
		* 创建活动
		*/
		public void creatAct(ActDetailInfo actInfo,String vnum) {
			// Every time field has "/" replaced by "-", so "Y/M/D h:m" is sent as "Y-M-D h:m".
			// replaceAll takes a regex, and "/" there matches a plain slash. A null time getter
			// throws NullPointerException, which is caught, and nothing is sent.
			String url="http://api.example/volunteer/dynamic/common?funid=30";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("acttype",actInfo.getActtype());
			    req.put("actname",actInfo.getActname());	
			    req.put("actstarttime", actInfo.getActstarttime().replaceAll("/", "-"));	
			    req.put("actarea",actInfo.getActarea());	
			    req.put("actplace", actInfo.getActplace());	
			    req.put("regstime", actInfo.getRegstime().replaceAll("/", "-"));	
			    req.put("regetime", actInfo.getRegetime().replaceAll("/", "-"));	
			    req.put("actpic", actInfo.getActpic());	
			    req.put("online",actInfo.getOnline());	
			    req.put("sexlimit", actInfo.getSexlimit());	
			    req.put("neednum",actInfo.getNeednum());	
			    req.put("cost", actInfo.getCost());	
			    req.put("limitjoin",actInfo.getLimitjoin());	
			    req.put("actdetails",actInfo.getActdetails());	
			    req.put("actendtime",actInfo.getActendtime().replaceAll("/", "-"));	
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * 点赞
		 * */
		public void reqPraiseNum(int pearlid,String vnum,int nice) {
			
			// Sends pearlid and the nice count as given; the server receives the value, not an
			// increment computed here.
			String url="http://api.example/volunteer/dynamic/common?funid=31";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum",vnum);
				req.put("pearlid", pearlid);
				req.put("nice", nice);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
		* @param   vnum
		* 获取我创建的活动列表
		*/
		public void reqMyCreateActList(String vnum,boolean isLoad) {
			// Lists activities created by vnum. isLoad controls the dialog.
			String url="http://api.example/volunteer/dynamic/common?funid=32";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum",vnum);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata,isLoad);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
		* @Function:     资讯列表 
		* @param   type （0：咨询 1：需求 2：义工精神）
			        resourceType（资源类型 0：物资 1：人力）
			        serviceArea（物资地区 0：本地物资 1：外地物资）
		*获取资讯信息列表
		*/
		public void reqInfomationList(int type,String resourceType,String serviceArea,int pageId) {
			// type goes in as a number, while resourceType and serviceArea go in as strings under
			// the snake_case keys "resource_type" and "service_area". A null string drops its key.
			String url="http://api.example/volunteer/dynamic/common?funid=33";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("type",type);
				req.put("resource_type",resourceType);
				req.put("service_area",serviceArea);
				req.put("pageid", pageId);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
		* @Function:     票据列表
		* @param   pageid
		* 获取积分票据列表
		*/
		public void reqTicketList(int pageid) {
			// Pages through tickets by pageid alone, with no vnum.
			String url="http://api.example/volunteer/dynamic/common?funid=34";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("pageid", pageid);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
			* @param   id:根据id获取票据详情（money 可用金额，exchangerate 可兑换价格，serialcode 票内部码,tptype:积分类型）
				      mobile:手机号，bcid：设备id，tpid：票据表主键
		* 领取积分票据
		*/
		public void reqSendTicket(String vnum,int id,int bcid,int tpid,int expend,String mobile) {
			// Sends the ticket and device identifiers, the points cost in "expend" and a mobile
			// number, all as given, under funid=35.
			String url="http://api.example/volunteer/dynamic/common?funid=35";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum",vnum);
				req.put("id", id);//根据id获取票据详情（money 可用金额，exchangerate 可兑换价格，serialcode 票内部码,tptype:积分类型）
				req.put("bcid", bcid);//设备id
				req.put("tpid", tpid);//票据表主键
				req.put("expend", expend);//需要的积分
				req.put("mobile", mobile);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
			* @param   vnum 
		    * @param   actid 此活动表主键
		    * @param   nice 被赞的次数
		* 给活动点赞
		*/
		public void reqSendPraise(String vnum,int actid,int nice) {
			// Like reqPraiseNum, but keyed by actid under funid=36.
			String url="http://api.example/volunteer/dynamic/common?funid=36";   //请求地址
			   try {
				JSONObject req=new JSONObject();	
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("actid", actid);//此活动表主键
				req.put("nice",nice);
				FormData formdata = new FormData();		        
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
				* @param   vnum
			    * @param   actid
			    * @param   coordinates
		* 根据经纬度查询违规点
		* 
		* */
		public void reqLocationCheckout(String vnum,int actid,String coordinates,boolean isload) {
			// Sends coordinates as one string. isload lets this check run without the dialog.
			String url="http://api.example/volunteer/dynamic/common?funid=39";   //请求地址
			   try {
				JSONObject req=new JSONObject();	
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("actid", actid);
				req.put("coordinates",coordinates);
				FormData formdata = new FormData();		        
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata,isload);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		   * @category 更新活动信息
		   * @param actid 活动表的主键
		   * @param actplace 活动地点
		   * @param actstarttime 活动开始时间
		   * @param actendtime 活动结束时间
		   * @param regstime 报名开始时间
		   * @param regetime 报名结束时间
		   * @param neednum 活动人数
		   */
		public void reqUpdateActInfo(int actid,String vnum,String actplace,String actstarttime,String actendtime,String regstime,String regetime,int neednum,int flag) {
			// The four time strings get the same slash-to-dash conversion as creatAct, and a null
			// in any of them aborts the call. The keys are inserted in a different order here,
			// which does not change their meaning in the JSON object.
			String url="http://api.example/volunteer/dynamic/common?funid=40";   //请求地址
			   try {
				JSONObject req = new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("actplace", actplace);
			    req.put("regstime", regstime.replaceAll("/", "-"));
			    req.put("regetime", regetime.replaceAll("/", "-"));
			    req.put("neednum", neednum);
			    req.put("flag", flag);
				req.put("vnum", vnum);
				req.put("actid",actid);
				// Converted after the keys above were put, so a null actstarttime throws only
				// after they were added to req, but req is then discarded and nothing is sent.
				req.put("actstarttime", actstarttime.replaceAll("/", "-"));
				req.put("actendtime", actendtime.replaceAll("/", "-"));
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		* @param   actid
	    * @param   status:状态（0：报名成员，1：参与者，2：队长，3：副队长，4：队员）
	    * @param   pageid:页数
		* 获取某个活动人员列表
		*/
		public void getMemberList(int actid,int status, int pageid) {
			try {
				// Query-string request: actid, status and pageid are ints, so the URL needs no
				// encoding, for example "&actid=7&status=0&pageid=1".
				StringBuffer url = new StringBuffer();
				url.append("http://api.example/volunteer/dynamic/common?funid=41").append("&pv=2")
				.append("&actid=" + actid)
				.append("&status="+ status)
				.append("&pageid=" + pageid);
				request(url.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
			/**
				* @param   actid
				* @param   vnum
				* @param   shevnum
			    * @param   check:（0：通过，1：不通过）
		* 管理报名用户
		*/
		public void reviewMember(int actid,String vnum,String shevnum,int check) {
			// check is sent as given; the documented values are 0 and 1, and no check is made
			// here.
			String url="http://api.example/volunteer/dynamic/common?funid=42";   //请求地址
			   try {
				JSONObject req = new JSONObject();	
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("actid", actid);
				req.put("vnum", vnum);
				req.put("shevnum", shevnum);
				req.put("check", check);
				FormData formdata = new FormData();		        
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
				* @param   name
				* @param   pageid
		* 根据名称搜索合作商家
		*/
		public void reqShopSearch(String name,int pageid) {
			// The search name goes inside the compressed JSON, not the URL, so it needs no URL
			// encoding.
			String url="http://api.example/volunteer/dynamic/common?funid=43";   //请求地址
			   try {
				JSONObject req = new JSONObject();	
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("name", name);
				req.put("pageid", pageid);
				FormData formdata = new FormData();		        
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
				* @param   id
			    * @param   name
			    * @param   content
			    * @param   score
		* 评论商家
		*/
		public void reqShopWriteScore(int id,String name,String content,int score) {
			// Rates shop id with a score and a text; a null content or name drops that key.
			String url="http://api.example/volunteer/dynamic/common?funid=44";   //请求地址
			   try {
				JSONObject req = new JSONObject();	
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("id", id);
				req.put("name",name);
				req.put("content", content);
				req.put("score", score);
				FormData formdata = new FormData();		        
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * Sends flag as given under funid=55; its allowed values are not checked here.
		 */
		public void setLocationCheckout(String vnum,int actid,int flag) {
			String url="http://api.example/volunteer/dynamic/common?funid=55";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("actid",actid);
				req.put("vnum",vnum);
				req.put("flag", flag);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * Appoints shevnum as vice captain of actid on behalf of vnum under funid=49, always with
		 * the dialog.
		 */
		public void setvicecaptain(int actid,String vnum,String shevnum) {
			String url="http://api.example/volunteer/dynamic/common?funid=49";   //请求地址
			   try {
				JSONObject req = new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("actid", actid);
				req.put("vnum",vnum);
				req.put("shevnum", shevnum);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * Sends the same fields as creatAct plus "actid" from actInfo, under funid=50. Times get
		 * the same slash conversion and null rule.
		 */
		public void reqUpdateActInfo_All(ActDetailInfo actInfo,String vnum) {
			String url="http://api.example/volunteer/dynamic/common?funid=50";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("acttype",actInfo.getActtype());
			    req.put("actname",actInfo.getActname());	
			    req.put("actstarttime", actInfo.getActstarttime().replaceAll("/", "-"));	
			    req.put("actarea",actInfo.getActarea());	
			    req.put("actplace", actInfo.getActplace());	
			    req.put("regstime", actInfo.getRegstime().replaceAll("/", "-"));	
			    req.put("regetime", actInfo.getRegetime().replaceAll("/", "-"));	
			    req.put("actpic", actInfo.getActpic());	
			    req.put("online",actInfo.getOnline());	
			    req.put("sexlimit", actInfo.getSexlimit());	
			    req.put("neednum",actInfo.getNeednum());	
			    req.put("cost", actInfo.getCost());	
			    req.put("limitjoin",actInfo.getLimitjoin());	
			    req.put("actdetails",actInfo.getActdetails());	
			    req.put("actendtime",actInfo.getActendtime().replaceAll("/", "-"));	
			    req.put("actid", actInfo.getActid());
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
		* @Function:       设置是否接收动态消息和私信
			* @param   vnum
			* @param   dynamic
		*/
		public void setCanGetDynamicMsg(String vnum,int dynamic) {
			// dynamic is sent as an int under funid=57.
			String url="http://api.example/volunteer/dynamic/common?funid=57";   //请求地址
			   try {
				JSONObject req = new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("dynamic", dynamic);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		
		/**
				* @param   mobile
		*注册 Mob
		*/
		public void reqRegistMobile(String mobile) {
	        // Only the mobile number and pv are sent, under funid=56.
	        try {
	            String url="http://api.example/volunteer/dynamic/common?funid=56";   //请求地址
	            JSONObject req=new JSONObject();
	            req.put("pv", GlobalValue.HttpValue.PV);//版本号
	            req.put("mobile",mobile);
	            
	            FormData formdata = new FormData();
	            formdata.addParam("handle", "1");
	            
	            String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
	            formdata.addParam("data", data);
	            formdata.addParam("shandle", "1");
	        request(url, formdata);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		/**
		 * The coordinates are turned into strings with Float's shortest decimal form, so 22.5f is
		 * sent as "22.5" and 0.1f as "0.1". This avoids the double widening seen in reqStartWork.
		 */
		public void UploadCaptain_Coordinates(String vnum,int actid,float latitude,float longitude) {
			String url="http://api.example/volunteer/dynamic/common?funid=52";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("actid",actid);
				req.put("latitude", latitude+"");
				req.put("longitude",longitude+"");
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * The same payload as the four-argument form, with the dialog chosen by isLoad instead of
		 * always shown.
		 */
		public void UploadCaptain_Coordinates(String vnum,int actid,float latitude,float longitude,boolean isLoad) {
			String url="http://api.example/volunteer/dynamic/common?funid=52";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("vnum", vnum);
				req.put("actid",actid);
				req.put("latitude", latitude+"");
				req.put("longitude",longitude+"");
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");
			        
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        formdata.addParam("shandle", "1");
			        request(url, formdata,isLoad);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
		/**
		 * Always passes false, so reading the captain's coordinates never opens the dialog.
		 */
		public void reqCaptain_Coordinates(int actid) {
			String url="http://api.example/volunteer/dynamic/common?funid=53";   //请求地址
			   try {
				JSONObject req=new JSONObject();
				req.put("pv", GlobalValue.HttpValue.PV);//版本号
				req.put("actid",actid);
				FormData formdata = new FormData();
					formdata.addParam("handle", "1");      
			        String data = new String(HttpUtil.gzip(req.toString().getBytes("UTF-8")),"ISO-8859-1");
			        formdata.addParam("data", data);
			        
			        formdata.addParam("shandle", "1");
			        request(url, formdata,false);
			} catch (Exception e) {
				e.printStackTrace();
		   }
		}
	    /**
	     * HTTP请求实现
	     * 
	     * @param url
	     *            请求地址
	     */
	    public void request(String url) {

	        // Used by the query-string methods. This path never touches the handler, so no dialog
	        // closes, no toast shows and no analytics event is logged; results go through
	        // mConnectListener as attached below.
	        try {
	            
	            THttpRequest httpRequest = new THttpRequest(url, 
                        null,
                        mConnectListener);
	            httpRequest.addHeader("Content-Type",
	                    "application/octet-stream");
	            // DataHttpOperator is attached to the request and handed to the scheduler, which
	            // does the rest.
	            DataHttpOperator dataOperator=new DataHttpOperator();
	            httpRequest.setOperator(dataOperator);
	            mConnectScheduler.addRequest(httpRequest);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	    }
	    
	   /**
	    * The default form request always shows the loading dialog.
	    */
	   public void request(final String url, final FormData formdata) {
	       request(url, formdata, true);
	   }
	   public void request(final String url, final FormData formdata, boolean isload) {
		   // The dialog opens on the caller's thread before the worker starts, and the handler
		   // closes it when an outcome arrives.
		   if (isload) {
			   LoadDialog.showDialg(mContext, "努力加载中...");			  
		   }
		
		   // Each call starts its own thread, with no queue or cancel. Calls running at the same
		   // time can finish in any order, and each reports to the same listener.
		   new Thread() {
			@Override
			public void run() {
				try {
					AppClient client = new AppClient(url);
					// AppClient.post sends the form pairs from FormData and returns the parsed
					// reply, or null, which is handled as code 3.
					JSONObject json = client.post(formdata.getNvps());
					if (json != null) {
						JSONObject result = json
								.getJSONObject("result");
						// getInt throws JSONException if "status" is missing or not a number,
						// which sends the flow to the catch as code -3.
						int status = result.getInt("status");
						System.out.println("request status == " + status);
						if (status == 1) {
							// Wraps the whole reply, not just "result", so the listener can read
							// any top-level key.
							BasicResponse iResponse = new BasicResponse(2, json);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = iResponse;
							handler.sendMessage(msg);
						} else if (status == -2) {
							// getString throws JSONException when "msg" is absent, so a -2 reply
							// without "msg" reaches the listener as a -3 carrying the exception
							// text.
							String msgStr = result.getString("msg");
							Message msg = new Message();
							msg.what = 2;
							if (!TextUtils.isEmpty(msgStr)) {
								msg.obj = msgStr;	
							}
							
							handler.sendMessage(msg);
						} else {
							// Any status other than 1 or -2, for example 0 or -1, takes this
							// branch.
							Log.e("HttpAdapter", "status is:" + status);
							String msgStr = result.getString("msg");
							Message msg = new Message();
							msg.what = -3;
							if (!TextUtils.isEmpty(msgStr)) {
								msg.obj = msgStr;
							}
							handler.sendMessage(msg);
						}
					} else {
						Log.e("HttpAdapter", "json is null");
						// No obj is attached, so case 3 shows no toast and records an empty msg.
						handler.sendEmptyMessage(3);
		
					}
	
				} catch (Exception e) {
					// Also catches failures from AppClient and from reading the reply, and turns
					// them into code -3 so the dialog still closes.
					Message msg = new Message();
					msg.what = -3;
					
					String str;
					// getMessage can be null, for example on a bare NullPointerException, so
					// toString() is the fallback and gives at least the exception class name.
					if (e.getMessage() != null) {
						str = e.getMessage();
					} else {
						str = e.toString();
					}
					
					msg.obj = str;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	   }
	/**
	 * Form-encodes the pairs as UTF-8 bytes. For example, handle=1 and data "a b" become
	 * "handle=1&data=a+b".
	 */
	public static byte[] getPostData(final List<NameValuePair> nameValuePairs) {

        byte[] postData = null;

        try {

            UrlEncodedFormEntity resultEntity = new UrlEncodedFormEntity(
                    nameValuePairs, "UTF-8");
            postData = EntityUtils.toByteArray(resultEntity);

        } catch (UnsupportedEncodingException unsupportedEncodingException) {

            unsupportedEncodingException.printStackTrace();

        } catch (IOException ioException) {

            ioException.printStackTrace();
        }

        // Returns null when encoding or reading the entity fails, so callers must handle null.
        return postData;
    }

}
