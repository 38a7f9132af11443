/*
 * Copies ActInfo list entries into ActInfo_ActList objects, a subclass that adds only the @Table
 * name ActInfo_ActList and so gives the inherited columns their own table.
 */
package com.dorbelor.pm.model;

import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ActInfo_ActList")
public class ActInfo_ActList extends ActInfo {

    /**
     * Builds a new list of the same size and order with one new object per entry, copying all 22
     * fields through their getters and setters; the source objects are not changed. A null list
     * throws NullPointerException at list.size(), an empty list gives an empty result, and a null
     * element throws at get_id(). A field added to ActInfo is not copied until a matching line is
     * added here.
     */
    public static List<ActInfo_ActList> CreateFromParentList(List<ActInfo> list) {
        List<ActInfo_ActList> mList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ActInfo actInfo = list.get(i);
            ActInfo_ActList actInfoActList = new ActInfo_ActList();
            // The _id is copied too, so each copy keeps its source's key value, which is 0 if the
            // source came from fastjson.
            actInfoActList.set_id(actInfo.get_id());
            actInfoActList.setActid(actInfo.getActid());
            actInfoActList.setActname(actInfo.getActname());
            actInfoActList.setActtime(actInfo.getActtime());
            actInfoActList.setAlreadycomment(actInfo.getAlreadycomment());
            actInfoActList.setVstatus(actInfo.getVstatus());
            actInfoActList.setReg_check_status(actInfo.getReg_check_status());
            actInfoActList.setActstarttime(actInfo.getActstarttime());
            actInfoActList.setActpic(actInfo.getActpic());
            actInfoActList.setNice(actInfo.getNice());
            actInfoActList.setActstatus(actInfo.getActstatus());
            actInfoActList.setPass(actInfo.getPass());
            actInfoActList.setStarttime(actInfo.getStarttime());
            actInfoActList.setActdetails(actInfo.getActdetails());
            actInfoActList.setScoreusernum(actInfo.getScoreusernum());
            actInfoActList.setFlag(actInfo.getFlag());
            actInfoActList.setEnter(actInfo.getEnter());
            actInfoActList.setRegstatus(actInfo.getRegstatus());
            actInfoActList.setBelong(actInfo.getBelong());
            actInfoActList.setmType(actInfo.getmType());
            actInfoActList.setTagName(actInfo.getTagName());
            actInfoActList.setRegtime(actInfo.getRegtime());
            mList.add(actInfoActList);
        }

        return mList;
    }
}
