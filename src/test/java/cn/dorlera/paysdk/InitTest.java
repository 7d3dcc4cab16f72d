/*
 * Checks KWIniter against the test backend. A successful init stores the backend's token and
 * config. Failures report the server's message or a fixed one and store nothing. Paying before any
 * config fails at once, while a config still arrives afterwards.
 */
package cn.dorlera.paysdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.dorlera.sdk_core.KWIniter;
import cn.dorlera.sdk_core.bean.ConfigBean;

public class InitTest extends SdkTestBase {

    @Test
    public void initKeepsTheTokenAndConfigTheBackendGives() {
        initWith(config(1, "alipay_wap"));

        assertTrue(BACKEND.hasToken(KWIniter.getToken(activity)));
        ConfigBean config = KWIniter.getConfig(activity);
        assertEquals(1, config.getPayment());
        assertEquals("客服QQ:10000", config.getPayment_config().getPayment_contact_info());
        assertEquals("alipay_wap", config.getPayment_config().getPayment_cashier().get(0).getProvider());
    }

    @Test
    public void initFailsForAnUnknownAppOrADownServer() {
        KWIniter.init(activity, "unknown-app", "test", listener);
        await(() -> listener.size() == 1);
        BACKEND.addApp(APP_ID, config(1, "alipay_wap"));
        BACKEND.setDown(true);
        KWIniter.init(activity, APP_ID, "test", listener);
        await(() -> listener.size() == 2);

        // The unknown app's failure carries the server's own message, while the down server gets
        // KWIniter's fixed text.
        assertEquals(asList("initFailed 未知的应用", "initFailed 初始化失败，与服务器交互失败"), listener);
        assertNull(KWIniter.getConfig(activity));
    }

    @Test
    public void payWithoutConfigFailsAndInitialisesTheSdk() throws Exception {
        BACKEND.addApp(APP_ID, config(1, "alipay_wap"));
        pay("T1", KWPay.PAY_METHOD.ALI);

        assertEquals(asList("failed T1 未获取到config，支付失败，请稍后再尝试支付..."), listener);
        // The pay has already failed, yet a config appears later, so the failed pay also started
        // an init.
        await(() -> KWIniter.getConfig(activity) != null);
    }
}
