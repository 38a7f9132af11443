package cn.zenlatra.kmsg.service.aidl;

/** Listener kept by AppConnectFacade; it has no calls of its own. */
interface IAppConnectionListener {
}
