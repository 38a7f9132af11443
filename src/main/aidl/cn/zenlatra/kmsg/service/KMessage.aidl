package cn.zenlatra.kmsg.service;

parcelable KMessage;
