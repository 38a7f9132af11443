package cn.zenlatra.kmsg.service;

parcelable ServerMessage;
