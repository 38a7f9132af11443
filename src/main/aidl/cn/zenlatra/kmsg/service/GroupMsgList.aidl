package cn.zenlatra.kmsg.service;

parcelable GroupMsgList;
