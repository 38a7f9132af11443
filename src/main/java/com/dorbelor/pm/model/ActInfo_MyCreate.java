/*
 * Converts generic ActInfo activity records into ActInfo_MyCreate copies. The subclass is mapped
 * by the xUtils Table annotation to a separate table named ActInfo_MyCreate. CreateFromParentList
 * builds one new subclass instance for each parent, copies every field through the inherited
 * accessors, and returns the copies in the same order, so they persist independently of rows held
 * in other ActInfo tables.
 */
package com.dorbelor.pm.model;

import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ActInfo_MyCreate")
public class ActInfo_MyCreate extends ActInfo{

    /**
     * Produces a list the same length as the input. An empty input yields an empty list, and a
     * null input throws NullPointerException when size() is called.
     */
    public static List<ActInfo_MyCreate> CreateFromParentList(List<ActInfo> parentList) {

        List<ActInfo_MyCreate> tmpList = new ArrayList<ActInfo_MyCreate>();

        for (int i=0; i<parentList.size(); i++)
        {
            ActInfo aactInfo = parentList.get(i);

            ActInfo_MyCreate ActInfo_MyCreate_instance = new ActInfo_MyCreate();

            // A cast would fail because the parent objects are plain ActInfo, so each field,
            // including the id, is transferred by getter and setter.
            ActInfo_MyCreate_instance.set_id(aactInfo.get_id());
            ActInfo_MyCreate_instance.setActid(aactInfo.getActid());
            ActInfo_MyCreate_instance.setActname(aactInfo.getActname());
            ActInfo_MyCreate_instance.setActtime(aactInfo.getActtime());
            ActInfo_MyCreate_instance.setAlreadycomment(aactInfo.getAlreadycomment());
            ActInfo_MyCreate_instance.setVstatus(aactInfo.getVstatus());
            ActInfo_MyCreate_instance.setReg_check_status(aactInfo.getReg_check_status());
            ActInfo_MyCreate_instance.setActstarttime(aactInfo.getActstarttime());
            ActInfo_MyCreate_instance.setActpic(aactInfo.getActpic());
            ActInfo_MyCreate_instance.setNice(aactInfo.getNice());
            ActInfo_MyCreate_instance.setActstatus(aactInfo.getActstatus());
            ActInfo_MyCreate_instance.setPass(aactInfo.getPass());
            ActInfo_MyCreate_instance.setStarttime(aactInfo.getStarttime());
            ActInfo_MyCreate_instance.setActdetails(aactInfo.getActdetails());
            ActInfo_MyCreate_instance.setScoreusernum(aactInfo.getScoreusernum());
            ActInfo_MyCreate_instance.setFlag(aactInfo.getFlag());
            ActInfo_MyCreate_instance.setEnter(aactInfo.getEnter());
            ActInfo_MyCreate_instance.setRegstatus(aactInfo.getRegstatus());
            ActInfo_MyCreate_instance.setBelong(aactInfo.getBelong());
            ActInfo_MyCreate_instance.setmType(aactInfo.getmType());
            ActInfo_MyCreate_instance.setTagName(aactInfo.getTagName());
            ActInfo_MyCreate_instance.setRegtime(aactInfo.getRegtime());

            tmpList.add(ActInfo_MyCreate_instance);
        }

        return tmpList;
    }
}
