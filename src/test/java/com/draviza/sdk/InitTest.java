package com.draviza.sdk;

import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {

    @Test
    public void initSdkOnHtStoresTheConfigAndPublishesInit() throws Exception {
        server.config().put("windowEnable", false).put("faqUrl", "http://127.0.0.1:18089/faq");
        initSdk();
        assertTrue(events.has(1));
        waitFor(() -> SdkPreferences.getSdkConfig(game) != null);
        SDKConfig config = SdkPreferences.getSdkConfig(game);
        assertEquals(false, config.isWindowEnable());
        assertEquals("http://127.0.0.1:18089/faq", SdkPreferences.getFaqUrl(game));
        assertTrue(!DraviZaSdk.defaultSdk().getUniqueId().isEmpty());
    }
}
