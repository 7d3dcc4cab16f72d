/*
 * Nested beans that Gson fills from the config JSON that KWIniter.getConfig reads back. Missing
 * keys keep their defaults: payment is 0 and the rest are null. So a config of only {"payment":1}
 * has no payment_config.
 */
package cn.dorlera.sdk_core.bean;

import java.util.List;

/**
 * 后台下发的SDK配置，字段名与服务器返回的json字段一致
 */
public class ConfigBean {

    /**
     * The tests expect 0 to report payments as not enabled and 1 to allow them.
     */
    private int payment;
    private PaymentConfigBean payment_config;

    public int getPayment() {
        return payment;
    }

    public PaymentConfigBean getPayment_config() {
        return payment_config;
    }

    public static class PaymentConfigBean {

        private String payment_app_name;
        private String payment_currency;
        private String payment_contact_info;
        /**
         * Each entry describes one cashier by provider name, such as alipay_wap, weixin_wap or
         * weixin_h5 in the tests.
         */
        private List<PaymentCashierBean> payment_cashier;

        public String getPayment_app_name() {
            return payment_app_name;
        }

        public String getPayment_currency() {
            return payment_currency;
        }

        public String getPayment_contact_info() {
            return payment_contact_info;
        }

        public List<PaymentCashierBean> getPayment_cashier() {
            return payment_cashier;
        }

        public static class PaymentCashierBean {

            private String provider;
            private String provider_android_package;
            private String provider_android_apk_download_url;
            /**
             * Kept as text; it is not parsed into a number here.
             */
            private String provider_android_apk_size;

            public String getProvider() {
                return provider;
            }

            public String getProvider_android_package() {
                return provider_android_package;
            }

            public String getProvider_android_apk_download_url() {
                return provider_android_apk_download_url;
            }

            public String getProvider_android_apk_size() {
                return provider_android_apk_size;
            }
        }
    }
}
