package com.message.ui.models;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 
 * 组织架构用户信息实体类
 */
@Table(name = "OrganizationStructUser")
public class OrganizationStructUser extends UserSimpleInfo {

}
