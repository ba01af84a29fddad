package com.yy.mobile.perf.encrypt;

/**
 * The app's encryption, held by PerfSDK.setIEncrypt and getIEncrypt.
 */
public interface IEncrypt {
}
