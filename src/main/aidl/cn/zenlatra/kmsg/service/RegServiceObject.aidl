package cn.zenlatra.kmsg.service;

parcelable RegServiceObject;
