package com.quanoro.appdaevent;

import android.app.Activity;
import android.os.Bundle;

import com.yandex.mobile.ads.impl.AdConfiguration;
import com.yandex.mobile.ads.impl.AdLoadingPhasesManager;
import com.yandex.mobile.ads.impl.AdRequest;
import com.yandex.mobile.ads.impl.AdRequestData;
import com.yandex.mobile.ads.impl.AdResponseControllerFactoryCreator;
import com.yandex.mobile.ads.impl.NativeAdCreationManager;
import com.yandex.mobile.ads.impl.NativeAdLoadListener;
import com.yandex.mobile.ads.impl.NativeAdLoader;
import com.yandex.mobile.ads.impl.NativeAdRequestOptions;
import com.yandex.mobile.ads.impl.NativeAdResponseReportManager;
import com.yandex.mobile.ads.impl.SdkEnvironmentModule;
import com.yandex.mobile.ads.impl.StrongReferenceKeepingManager;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quanoroEvent.Started(this);

        AdRequestData requestData = new AdRequestData(new AdRequest("R-M-19462-1", null), new NativeAdRequestOptions(1, false), null, null);
        new NativeAdLoader(this, new SdkEnvironmentModule(), requestData, new AdConfiguration(), new NativeAdLoadListener(),
                new AdLoadingPhasesManager(), getMainExecutor(), CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()),
                new AdResponseControllerFactoryCreator(), new NativeAdResponseReportManager(),
                new StrongReferenceKeepingManager(), new NativeAdCreationManager()).requestAd();
    }
}
