// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

/**
 * Hears when a recognizer is ready; the app passes none.
 */
public interface InitListener {
}
