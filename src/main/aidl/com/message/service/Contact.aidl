package com.message.service;

parcelable Contact;
