// Stands in for the JieLi OTA SDK's error object handed to IUpgradeCallback.onError and errorEventCallback.
package com.jieli.jl_bt_ota.model.i;

public class b_2 {
    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    /** The error message. */
    public String b() {
        return message;
    }

    @Override
    public String toString() {
        return "OTA error: " + message;
    }
}
