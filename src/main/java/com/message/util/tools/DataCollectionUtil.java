/*
 * Turns a server permission reply and a table catalogue read from the app's assets into a
 * permission-filtered category tree, and builds the JSON request strings for server commands 1 to
 * 9. ClassificationFormat drives the tree. It reads the catalogue's Table array and the reply's
 * TablePermissions array, then calls FindNextLevel from root code "0". FindNextLevel recurses
 * through lastCategoryCode/currentCategoryCode links and calls GetTablePermission for leaves. The
 * request builders are independent static methods, and getCmd reads cmd back out of such a string.
 * No instance state is kept.
 */
package com.message.util.tools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectionUtil {
	/**
	 * The result has the form {"classification": [...]}. If any parse step fails, the exception is
	 * printed and "{}" is returned, because the result object is created before the first parse.
	 */
	public String ClassificationFormat(Context context, String jsonResult) {// 格式化数据分类数据
		JSONObject reaultJSONObject = null;
		try {
			reaultJSONObject = new JSONObject();
			JSONObject jsonObject = new JSONObject(jsonResult);//获取json对象
			String jsonString = FileUtil.getTablFromAssets(context);//获取表格信息
			JSONObject AllTable = new JSONObject(jsonString);//Table全部表格信息
			JSONArray tableJSONArray = AllTable.getJSONArray("Table");
			JSONArray TablePermissions = jsonObject.getJSONArray("TablePermissions");//获取表格权限数组
			
			// Top-level categories are those whose lastCategoryCode is the string "0".
			JSONArray Jarray=FindNextLevel("0", tableJSONArray, TablePermissions);
			
			reaultJSONObject.put("classification",Jarray);//存放表分类信息		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reaultJSONObject.toString();
	}

	/**
	 * Returns the visible children of lastCategoryCode, each with its own childClassification
	 * array and six permission flags as "1"/"0" strings. Every level rescans the whole catalogue.
	 * The codes must form a tree, because a category that is its own ancestor recurses until the
	 * stack overflows.
	 */
	public JSONArray FindNextLevel(String lastCategoryCode, JSONArray tableJSONArray, JSONArray permissionsJSONArray)// 递归查询直接父节点下的子节点
	{
		JSONArray nextLevelJsonArray = null;
		try {
			nextLevelJsonArray=new JSONArray();
			for (int i = 0; i < tableJSONArray.length(); i++) {
				
				JSONObject table = tableJSONArray.getJSONObject(i);

				// get returns the raw JSON value, so a match needs lastCategoryCode stored as a
				// string equal to the parent code; a number 0 does not equal "0".
				if (table.get("lastCategoryCode").equals(lastCategoryCode)) {
					JSONObject jsonObject = new JSONObject();
					String currentCategoryCode = table.getString("currentCategoryCode");
					jsonObject.put("categoryName", table.get("categoryName"));// 类别名称
					jsonObject.put("currentCategoryCode", currentCategoryCode);// 类别码
					// sort is the 1-based position among the siblings kept so far. Only kept nodes
					// are appended, so it ends up equal to the final index plus one; the third
					// visible sibling gets 3.
					jsonObject.put("sort", nextLevelJsonArray.length()+1);// 排序
					jsonObject.put("isSummary", table.getString("isSummary"));// 是否有汇总表
					// The recursion uses a fresh instance; with no fields, it behaves the same as
					// this.
					DataCollectionUtil dataCollectionUtil = new DataCollectionUtil();
					JSONArray childClassification = dataCollectionUtil.FindNextLevel(currentCategoryCode, tableJSONArray,
							permissionsJSONArray);// 递归查询子节点
				
					// A node with one visible child takes that child's children; if that child is
					// a leaf, the child replaces the node and takes the node's sort.
					if (childClassification.length() == 1 ) {// 如果只有一个子节点，则将其提升上来
						// Every node returned by the recursion carries a childClassification
						// array, empty for leaves, so this read and the later length check also
						// work for leaf children.
						JSONArray tempArray = childClassification.getJSONObject(0).getJSONArray("childClassification");

						if (tempArray.length() > 0) {
							jsonObject.put("childClassification", childClassification.getJSONObject(0).getJSONArray("childClassification"));
						} else {
							jsonObject = childClassification.getJSONObject(0);
							jsonObject.put("sort", nextLevelJsonArray.length()+1);// 排序
						}
					} else {
						jsonObject.put("childClassification", childClassification);//设置子节点
					}				

					boolean permission_select = false;// 是否有查询权限

					// Each child in childClassification was appended only with select "1", so a
					// node that ends up with any children always gets select "1". A promoted node
					// checks the single skipped child, which also has "1".
					if (jsonObject.getJSONArray("childClassification").length() > 0)// 存在下一级
					{
						for (int j = 0; j < childClassification.length(); j++)
						{							
							JSONObject childJsonObject = childClassification.getJSONObject(j);		
							boolean this_permission_select = childJsonObject.getString("select").equals("1") ? true : false;// 当前权限					
							if (this_permission_select) {// 如果下级有一个查询权限为true，则置permission_select为true，并退出循环
								permission_select = true;
								break;
							}
						}
						
						// Server permissions are used only for leaves; a group's other flags are
						// this fixed set.
						jsonObject.put("add", "1");// 增加权限默认为1
						jsonObject.put("delete", "1");// 删除权限默认为1
						jsonObject.put("edit", "1");// 编辑权限默认为1
						jsonObject.put("select", permission_select ? "1" : "0");
						jsonObject.put("audit", "1");
						jsonObject.put("batch_update", "1");
					} else {
						// Each flag is a separate scan of the permissions array. A code absent
						// from TablePermissions gets "0" for all six flags.
						boolean permission_add = GetTablePermission(jsonObject.getString("currentCategoryCode"), "add",
								permissionsJSONArray);// 查询表权限码的权限
						boolean permission_delete = GetTablePermission(jsonObject.getString("currentCategoryCode"),
								"delete", permissionsJSONArray);
						boolean permission_edit = GetTablePermission(jsonObject.getString("currentCategoryCode"), "edit",
								permissionsJSONArray);
						permission_select = GetTablePermission(jsonObject.getString("currentCategoryCode"), "select",
								permissionsJSONArray);
						boolean permission_audit = GetTablePermission(jsonObject.getString("currentCategoryCode"), "audit",
								permissionsJSONArray);
						boolean permission_batch_update = GetTablePermission(jsonObject.getString("currentCategoryCode"),
								"batch_update", permissionsJSONArray);

						jsonObject.put("add", permission_add ? "1" : "0");
						jsonObject.put("delete", permission_delete ? "1" : "0");
						jsonObject.put("edit", permission_edit ? "1" : "0");
						jsonObject.put("select", permission_select ? "1" : "0");
						jsonObject.put("audit", permission_audit ? "1" : "0");
						jsonObject.put("batch_update", permission_batch_update ? "1" : "0");

					}
					
					// A node without select is dropped together with its whole subtree.
					if (permission_select)// 如果有查询权限则添加返回
					{
						nextLevelJsonArray.put(nextLevelJsonArray.length(), jsonObject);
					}
				}
			}
		} catch (JSONException e) {
			// On a malformed catalogue entry, the siblings built before it are returned and the
			// rest of this level is skipped.
			e.printStackTrace();
			return nextLevelJsonArray;
		}

		return nextLevelJsonArray;
	}

	public boolean GetTablePermission(String tableCode, String permission, JSONArray permissionsJSONArray)// 从服务器返回的权限数据中查询表格权限
	{
		// The first entry whose tableCode matches decides, and later duplicates are ignored. Only
		// the exact string "1" counts as granted. A missing code, a missing key or a malformed
		// entry gives false.
		try {

			for (int i = 0; i < permissionsJSONArray.length(); i++) {
				JSONObject jsonObject=permissionsJSONArray.getJSONObject(i);
				if(jsonObject.getString("tableCode").equals(tableCode))
				{
					return jsonObject.getString(permission).equals("1") ? true : false;
				}
				
			}

			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * 创建cmd=1 获取表格分类数据
	 */
	public static String CreateGetClassificationJson(String id,String year) {
		// Each builder returns the compact JSON text of one request keyed by cmd. A null argument
		// leaves its key out, since org.json put with a null value removes the mapping. On
		// JSONException, the builders for cmd 1 to 6 return null and those for 7 to 9 return an
		// empty string.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd", 1);
			jsonObject.put("id", id);
			jsonObject.put("year",year);
			String resultString = jsonObject.toString();
			return resultString;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 2获取表格数据
	 */
	public static String CreateGetTableJson(String id,String year,String tablename,String condition,String tab,String audit,String order_by,int start,int end) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd", 2);
			jsonObject.put("year",year);
			jsonObject.put("tablename",tablename);
			jsonObject.put("condition", condition);
			jsonObject.put("tab", tab);
			jsonObject.put("audit", audit);
			// A null or empty order_by falls back to sorting by ID.
			if(order_by == null || order_by.equals("")){
				jsonObject.put("order_by", "ID");
			}
			else {
				jsonObject.put("order_by", order_by);
			}			
			jsonObject.put("id",id);
			// start and end go out as strings, so 0 and 20 become "0" and "20".
			jsonObject.put("start", start + "");
			jsonObject.put("end", end + "");
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 3删除数据JSON
	 */
	public static String CreateDeleteDataJson(String id,String nae,String tableName,String idList) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 3);
			jsonObject.put("tablename", tableName);//表名字			
			jsonObject.put("id_list", idList);//ID列表
			jsonObject.put("id", id);//用户id
			jsonObject.put("name", nae);//用户姓名
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 4保存审核JSON
	 */
	public static String CreateSaveAuditJson(String id,String nae,String tableName,String idList,boolean isPass,String cause) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 4);
			jsonObject.put("tablename", tableName);//表名字					
			// isPass picks one of two fixed status strings, and suggestion is sent in both cases.
			if(isPass)
			{
				jsonObject.put("status", "通过");//审核状态	
			}
			else {
				jsonObject.put("status", "不通过");//审核状态	
			}		
			
			jsonObject.put("suggestion", cause);//不通过原因文字描述	
			jsonObject.put("id_list", idList);//ID列表				
			jsonObject.put("id", id);//用户id
			jsonObject.put("name", nae);//用户姓名
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 5,更新数据字段
	 */
	public static String CreateUpdateDataJson(String id,String nae,String year,String tableName,JSONObject ColumnsObject,String dataTableId) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 5);
			jsonObject.put("tablename", tableName);//表名字
			jsonObject.put("columns", ColumnsObject);//修改后的json串 				
			jsonObject.put("operation_id", id);//修改人id
			jsonObject.put("operation_name", nae);//修改人名字
			// Here id holds the data row's ID, and the user goes in operation_id and
			// operation_name, unlike cmd 3 and 4 where id is the user.
			jsonObject.put("id", dataTableId);//表格数据的ID
			jsonObject.put("year",year);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 6上传汇总界面数据返回
	 */
	public static String CreateSubmitJson(String id,String tableName,String year,String id_list) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 6);	
			jsonObject.put("id", id);	
			jsonObject.put("tablename", tableName);	
			jsonObject.put("year", year);
			jsonObject.put("id_list", id_list);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 创建cmd = 7获取则个表需要录入的各个字段的内容
	 */
	public static String CreateGetFieldsContentJson(String year,String tableName) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 7);	
			jsonObject.put("year", year);
			jsonObject.put("tablename", tableName);	
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/*
	 * 创建cmd = 8 获取相同指标字段内容
	 */
	public static String CreateGetSameMarkedFieldsJson(String userId,String year,String tableName,String condition,String indicator) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 8);	
			jsonObject.put("id", userId);	
			jsonObject.put("year", year);
			jsonObject.put("tablename", tableName);
			jsonObject.put("condition", condition);
			// The indicator argument is sent under the key field, the same key cmd 9 uses for its
			// field name.
			jsonObject.put("field", indicator);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/*
	 * 创建cmd = 9获取下拉列表数据
	 */
	public static String CreateGetSelectFieldJson(String userId,String year,String tableName,String fieldName) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("cmd", 9);	
			jsonObject.put("id", userId);	
			jsonObject.put("year", year);
			jsonObject.put("tablename", tableName);
			jsonObject.put("field", fieldName);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/*
	 * 获取操作命令
	 */
	public static int getCmd(String jsonString) {
		try {
			// Returns 0 when the text is not a JSON object or has no integer cmd. The builders
			// only use 1 to 9, so 0 signals a failed read.
			JSONObject jsonObject = new JSONObject(jsonString);				
			return jsonObject.getInt("cmd");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
