package com.dorbelor.pm.model;

import java.io.Serializable;

public class ScoreBean implements Serializable {
    public int id;
    public String name;
    public int bcid;
    public int tpid;
    public int number;
    public int usednum;
    public int expend;
    public String depictinfo;
    public String instructions;
    public String use_shops;
    public String createtime;
    /** 图片 */
    public String pic;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name 商品名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id ID
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the bcid
     */
    public int getBcid() {
        return bcid;
    }

    /**
     * @param bcid 类型ID
     */
    public void setBcid(int bcid) {
        this.bcid = bcid;
    }
    
    /**
     * @return the tpid
     */
    public int getTpid() {
        return tpid;
    }

    /**
     * @param tpid
     */
    public void setTpid(int tpid) {
        this.tpid = tpid;
    }

    /**
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @param number
     *            数量
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * @return the usednum
     */
    public int getUsednum() {
        return usednum;
    }

    /**
     * @param usednum
     *            兑换数量
     */
    public void setUsednum(int usednum) {
        this.usednum = usednum;
    }

    /**
     * @return the expend
     */
    public int getExpend() {
        return expend;
    }

    /**
     * @param expend
     *            所需积分
     */
    public void setExpend(int expend) {
        this.expend = expend;
    }

    /**
     * @return the depictinfo
     */
    public String getDepictinfo() {
        return depictinfo;
    }

    /**
     * @param depictinfo
     *            描述
     */
    public void setDepictinfo(String depictinfo) {
        this.depictinfo = depictinfo;
    }

    /**
     * @return the instructions
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * @param instructions
     *            兑换说明
     */
    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * @return the use_shops
     */
    public String getUse_shops() {
        return use_shops;
    }

    /**
     * @param use_shops
     *            使用商家
     */
    public void setUse_shops(String use_shops) {
        this.use_shops = use_shops;
    }

    /**
     * @return the createtime
     */
    public String getCreatetime() {
        return createtime;
    }

    /**
     * @param createtime
     *            上架时间
     */
    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * @return 图片
     */
    public String getPic() {
        return pic;
    }

    /**
     * @param pic
     *            图片
     */
    public void setPic(String pic) {
        this.pic = pic;
    }
}
