/*
 * Declares the callback that receives a GmcResponse together with the raw response body.
 */
package net.zalvovan.crash.impl;

class SessionNetwork {

    interface GetGmc2Listener {
        void onGetGmc2(GmcResponse gmcResponse, String body);
    }
}
