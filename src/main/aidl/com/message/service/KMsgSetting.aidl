package com.message.service;

parcelable KMsgSetting;
