/*
 * Gson-filled reply whose only field is a numeric code.
 */
package cn.dorlera.paysdk.bean;

public class CheckResult {

    private int code;

    public int getCode() {
        return code;
    }
}
