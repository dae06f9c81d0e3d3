/*
 * Rule pages the wallet screen opens, one for recharge and one for withdrawal.
 */
package com.zentano.pcpay.utils;

public interface PayConfig {
    String SUTANG_RECHARGE_RULE = "https://www.wallet-app.example/rules/recharge.html";
    String SUTANG_WITHDRAWAL_RULE = "https://www.wallet-app.example/rules/withdraw.html";
}
