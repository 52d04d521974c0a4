package com.alibaba.zennorio.plugin.mtop;

import com.alibaba.zennorio.plugin.retrofit.CGRetrofitRequestAdapter;

/**
 * Mtop slot of the instance provider. No MTOP SDK is built in, so its requests go through the
 * plugin's signed Retrofit path.
 */
public class CGAliyunMtopRequestAdapter extends CGRetrofitRequestAdapter {
}
