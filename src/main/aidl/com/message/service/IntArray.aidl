package com.message.service;

parcelable IntArray;
