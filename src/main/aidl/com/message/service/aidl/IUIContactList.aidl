package com.message.service.aidl;

import com.message.service.Contact;

/**
 * Contact lookup that a client can register with the service (IKMsgFacade.addGetContactListener).
 */
interface IUIContactList {
	Contact findContactByKID(String kid);
}
