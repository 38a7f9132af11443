/*
 * Converts generic ActInfo activity records into ActInfo_MyApply copies. The subclass is bound by
 * the xUtils Table annotation to its own table named ActInfo_MyApply. CreateFromParentList walks a
 * parent list, builds one fresh subclass instance per element through the inherited setters, and
 * returns the copies in input order, so they can be stored apart from rows in other ActInfo
 * tables.
 */
package com.dorbelor.pm.model;

import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ActInfo_MyApply")
public class ActInfo_MyApply extends ActInfo{

    /**
     * Returns a new list with one copy per input element. An empty input gives an empty list, and
     * a null input throws NullPointerException at size().
     */
    public static List<ActInfo_MyApply> CreateFromParentList(List<ActInfo> parentList) {

        List<ActInfo_MyApply> tmpList = new ArrayList<ActInfo_MyApply>();

        for (int i=0; i<parentList.size(); i++)
        {
            ActInfo aactInfo = parentList.get(i);

            ActInfo_MyApply ActInfo_MyApply_instance = new ActInfo_MyApply();

            // Fields are copied by getter and setter rather than by cast, because a parent
            // instance is not an ActInfo_MyApply. The id is carried over as well.
            ActInfo_MyApply_instance.set_id(aactInfo.get_id());
            ActInfo_MyApply_instance.setActid(aactInfo.getActid());
            ActInfo_MyApply_instance.setActname(aactInfo.getActname());
            ActInfo_MyApply_instance.setActtime(aactInfo.getActtime());
            ActInfo_MyApply_instance.setAlreadycomment(aactInfo.getAlreadycomment());
            ActInfo_MyApply_instance.setVstatus(aactInfo.getVstatus());
            ActInfo_MyApply_instance.setReg_check_status(aactInfo.getReg_check_status());
            ActInfo_MyApply_instance.setActstarttime(aactInfo.getActstarttime());
            ActInfo_MyApply_instance.setActpic(aactInfo.getActpic());
            ActInfo_MyApply_instance.setNice(aactInfo.getNice());
            ActInfo_MyApply_instance.setActstatus(aactInfo.getActstatus());
            ActInfo_MyApply_instance.setPass(aactInfo.getPass());
            ActInfo_MyApply_instance.setStarttime(aactInfo.getStarttime());
            ActInfo_MyApply_instance.setActdetails(aactInfo.getActdetails());
            ActInfo_MyApply_instance.setScoreusernum(aactInfo.getScoreusernum());
            ActInfo_MyApply_instance.setFlag(aactInfo.getFlag());
            ActInfo_MyApply_instance.setEnter(aactInfo.getEnter());
            ActInfo_MyApply_instance.setRegstatus(aactInfo.getRegstatus());
            ActInfo_MyApply_instance.setBelong(aactInfo.getBelong());
            ActInfo_MyApply_instance.setmType(aactInfo.getmType());
            ActInfo_MyApply_instance.setTagName(aactInfo.getTagName());
            ActInfo_MyApply_instance.setRegtime(aactInfo.getRegtime());

            tmpList.add(ActInfo_MyApply_instance);
        }

        return tmpList;
    }
}
