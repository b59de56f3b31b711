/* Stand-in for the mobile-keys SDK's key (see MobileKeysApi). */
package com.assaabloy.mobilekeys.api;

public class MobileKey {
    private final String label;
    private final String cardNumber;

    MobileKey(String label, String cardNumber) {
        this.label = label;
        this.cardNumber = cardNumber;
    }

    public String getLabel() {
        return label;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
