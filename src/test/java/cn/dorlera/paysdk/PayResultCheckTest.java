/*
 * Checks what KWPay.onResume does after an Alipay payment has started. It should report a paid
 * order once and not again, and fail an unpaid order after repeated checks. When the backend can't
 * be reached, it should show a dialog with contact text and fail and recheck buttons.
 */
package cn.dorlera.paysdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PayResultCheckTest extends SdkTestBase {

    private void payWithAlipay(String orderID) throws Exception {
        install(ALIPAY);
        pay(orderID, KWPay.PAY_METHOD.ALI);
        awaitStarted(activity);
    }

    @Test
    public void aPaidOrderEndsInSuccessAndIsNotCheckedAgain() throws Exception {
        initWith(config(1, "alipay_wap"));
        payWithAlipay("T20");
        BACKEND.markPaid("T20");
        KWPay.onResume(activity, listener);
        await(() -> !listener.isEmpty());
        // Counting dialogs here shows that the second onResume opens none and adds no callback.
        int dialogs = ShadowDialog.getShownDialogs().size();
        KWPay.onResume(activity, listener);

        assertEquals(asList("success T20"), listener);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anUnpaidOrderFailsAfterFiveChecks() throws Exception {
        initWith(config(1, "alipay_wap"));
        payWithAlipay("T21");
        long start = SystemClock.uptimeMillis();
        KWPay.onResume(activity, listener);
        await(() -> !listener.isEmpty());

        assertEquals(asList("failed T21 支付失败"), listener);
        // The five checks in the test name imply four waits, so at least 4 × 1500 = 6000 ms must
        // pass between onResume and the failure.
        assertTrue(SystemClock.uptimeMillis() - start >= 4 * 1500);
    }

    @Test
    public void anUnreachableBackendLeavesItToThePlayer() throws Exception {
        initWith(config(1, "alipay_wap"));
        payWithAlipay("T22");
        BACKEND.setDown(true);
        KWPay.onResume(activity, listener);
        Dialog check = awaitCheckDialog();
        assertEquals("客服QQ:10000", ((TextView) check.findViewById(R.id.pay_check_serviceView)).getText().toString());
        // Choosing fail ends T22 with the plain failure message.
        check.findViewById(R.id.pay_check_failedBtn).performClick();

        BACKEND.setDown(false);
        payWithAlipay("T23");
        BACKEND.markPaid("T23");
        BACKEND.setDown(true);
        KWPay.onResume(activity, listener);
        Dialog recheck = awaitCheckDialog();
        BACKEND.setDown(false);
        // Recheck is clicked only after the backend is back up, so this check finds T23 paid.
        recheck.findViewById(R.id.pay_check_recheckBtn).performClick();
        await(() -> listener.size() == 2);

        assertEquals(asList("failed T22 支付失败", "success T23"), listener);
    }

    /**
     * Waits for a newly shown dialog that has the fail button, which tells the check dialog apart
     * from other dialogs.
     */
    private static Dialog awaitCheckDialog() {
        int shown = ShadowDialog.getShownDialogs().size();
        await(() -> ShadowDialog.getShownDialogs().size() > shown
                && ShadowDialog.getLatestDialog().findViewById(R.id.pay_check_failedBtn) != null);
        return ShadowDialog.getLatestDialog();
    }
}
