package com.draviza.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.IabHelper;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.AccountServer;
import com.onestore.iap.api.PurchaseClient;
import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends SdkTestSupport {

    private static final KeyPair ONESTORE_KEYS = keyPair();
    private MAPIUser user;

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void logIn() throws Exception {
        IabHelper.reset();
        PurchaseClient.reset();
        IapPlugin.reset();
        com.samsung.android.sdk.iap.lib.helper.IapHelper.reset();
        initSdk();
        user = loginGuest("device-pay");
    }

    private static SDKParams order(String payWay, String cpOrderId) {
        return new SDKParams("pay_way", payWay).put("cp_order_id", cpOrderId).put("product_id", "gem100")
                .put("product_name", "100 gems").put("role_id", "r1").put("role_name", "Hero")
                .put("zone_id", "z1").put("zone_name", "Zone").put("onestore_app_id", "OA001")
                .put("onestore_public_key", Base64.encodeToString(ONESTORE_KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /** pay as the game calls it, then the pay screen the SDK opens, until it publishes 7 or 8. */
    private Activity pay(SDKParams params) throws Exception {
        throttleGap();
        DraviZaSdk.defaultSdk().pay(game, params);
        Intent intent = shadowOf(game).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> events.has(7) || events.has(8));
        return activity;
    }

    private void paidThroughTheServer(String payWay) throws Exception {
        Activity screen = pay(order(payWay, "cp-" + payWay));
        assertTrue(String.valueOf(events.received.keySet()), events.has(7));
        assertFalse(events.has(8));
        List<AccountServer.Order> orders = server.orders();
        assertEquals(1, orders.size());
        assertTrue(orders.get(0).paid);
        assertEquals("gem100", orders.get(0).params.get("productId"));
        assertEquals(user.getId(), orders.get(0).userId);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpaidStoresEndInEvent8() throws Exception {
        IabHelper.registerProduct("gem100", 990000, "USD");
        PurchaseClient.registerProduct("gem100", "1200", "100 gems");
        IapPlugin.registerProduct("gem100", "100 gems", 1200);
        com.samsung.android.sdk.iap.lib.helper.IapHelper.registerProduct("gem100", "100 gems", 0.99, "USD");
        for (String payWay : new String[]{"google", "onestore", "onestore_v5", "samsung"}) {
            events.received.clear();
            pay(order(payWay, "cp-unpaid-" + payWay));
            assertTrue(payWay, events.has(8));
            assertFalse(payWay, events.has(7));
        }
        for (AccountServer.Order order : server.orders()) {
            assertFalse(order.paid);
        }
    }

    @Test
    public void googlePlayPaysVerifiesAndConsumes() throws Exception {
        IabHelper.registerProduct("gem100", 990000, "USD");
        IabHelper.setPurchasesPaid(true);
        paidThroughTheServer("google");
        assertEquals("0.99", server.orders().get(0).params.get("payMoney"));
        assertTrue(IabHelper.getOwnedPurchases().isEmpty());
    }

    @Test
    public void oneStoreV4Pays() throws Exception {
        IapPlugin.registerProduct("gem100", "100 gems", 1200);
        IapPlugin.setPaymentsPaid(true);
        paidThroughTheServer("onestore");
        assertEquals("1200", server.orders().get(0).params.get("payMoney"));
    }

    @Test
    public void oneStoreV5PaysWithASignatureThatVerifies() throws Exception {
        PurchaseClient.registerProduct("gem100", "1200", "100 gems");
        PurchaseClient.setPurchasesPaid(ONESTORE_KEYS.getPrivate());
        paidThroughTheServer("onestore_v5");
        assertTrue(PurchaseClient.getOwnedPurchases().isEmpty());
    }

    @Test
    public void oneStoreV5RejectsASignatureThatDoesNotVerify() throws Exception {
        PurchaseClient.registerProduct("gem100", "1200", "100 gems");
        PurchaseClient.setPurchasesPaid(keyPair().getPrivate());
        pay(order("onestore_v5", "cp-forged"));
        assertTrue(events.has(8));
        assertFalse(server.orders().get(0).paid);
    }

    @Test
    public void samsungPaysVerifiesAndConsumes() throws Exception {
        com.samsung.android.sdk.iap.lib.helper.IapHelper.registerProduct("gem100", "100 gems", 0.99, "USD");
        com.samsung.android.sdk.iap.lib.helper.IapHelper.setPaymentsPaid(true);
        paidThroughTheServer("samsung");
        assertTrue(com.samsung.android.sdk.iap.lib.helper.IapHelper.getOwnedPurchases().isEmpty());
    }

    @Test
    public void aStoredPaymentResultIsSentAgainWhenAPayScreenOpens() throws Exception {
        IabHelper.registerProduct("gem100", 990000, "USD");
        IabHelper.setPurchasesPaid(true);
        paidThroughTheServer("google");
        String paidOrder = server.orders().get(0).orderNum;
        // An order whose verification didn't reach the server, stored as OneStorePayActivity does.
        events.received.clear();
        IabHelper.setPurchasesPaid(false);
        pay(order("google", "cp-lost"));
        AccountServer.Order lost = server.orders().get(1);
        PaymentResult result = new PaymentResult();
        result.setOrderNum(lost.orderNum);
        result.setPayResult("receipt-lost");
        result.setChannelOrderNum("TX-lost");
        SdkPreferences.addPaymentResult(game, result);

        throttleGap();
        DraviZaSdk.defaultSdk().pay(game, order("google", "cp-next"));
        Intent screen = shadowOf(game).getNextStartedActivity();
        Activity payScreen = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
                .asSubclass(Activity.class), screen).setup().get();
        Intent resend = shadowOf(payScreen).getNextStartedService();
        while (resend.getComponent() == null || !DraviZaService.class.getName().equals(resend.getComponent().getClassName())) {
            resend = shadowOf(payScreen).getNextStartedService();
        }
        assertEquals("handle_payment_result_action", resend.getAction());
        TestService service = Robolectric.buildService(TestService.class, resend).create().get();
        service.handle(resend);
        waitFor(() -> server.order(lost.orderNum).paid);
        assertEquals("receipt-lost", server.order(lost.orderNum).payment.get("payResult"));
        waitFor(() -> SdkPreferences.getPaymentResults(game).isEmpty());
        assertTrue(server.order(paidOrder).paid);
    }

    /** The service as the system runs it: onHandleIntent on its worker thread. */
    public static class TestService extends DraviZaService {
        void handle(Intent intent) {
            onHandleIntent(intent);
        }
    }

    @Test
    public void payRejectsAMissingOrUnknownPayWayAndReportsMissingOrderFields() throws Exception {
        for (SDKParams params : new SDKParams[]{new SDKParams("product_id", "gem100"), new SDKParams("pay_way", "Google")}) {
            try {
                DraviZaSdk.defaultSdk().pay(game, params);
                fail("accepted " + params);
            } catch (IllegalArgumentException expected) {
                // thrown before any screen opens
            }
        }
        assertNull(shadowOf(game).getNextStartedActivity());
        SDKParams noProduct = order("google", "cp-1");
        noProduct.remove("product_id");
        pay(noProduct);
        assertEquals(50001, ((ResultModel) events.last(8)[0]).getStatusCode());
        events.received.clear();
        SDKParams noCpOrder = order("samsung", "");
        pay(noCpOrder);
        assertEquals(50001, ((ResultModel) events.last(8)[0]).getStatusCode());
        // OneStore stores that would pay: a missing field still ends the call with event 8 alone.
        IapPlugin.registerProduct("gem100", "100 gems", 1200);
        IapPlugin.setPaymentsPaid(true);
        PurchaseClient.registerProduct("gem100", "1200", "100 gems");
        PurchaseClient.setPurchasesPaid(ONESTORE_KEYS.getPrivate());
        SDKParams noAppId = order("onestore", "cp-2");
        noAppId.remove("onestore_app_id");
        for (SDKParams params : new SDKParams[]{noAppId, order("onestore_v5", "")}) {
            events.received.clear();
            pay(params);
            settle();
            assertEquals(1, events.received.get(8).size());
            assertEquals(50001, ((ResultModel) events.last(8)[0]).getStatusCode());
            assertFalse(events.has(7));
        }
        assertTrue(server.orders().isEmpty());
    }
}
