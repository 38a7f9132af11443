package cn.zenlatra.kmsg.service;

parcelable GroupArg;
