/*
 * Payment kinds of an item: free, VIP or paid.
 */
package com.baidu.dueros.libdlp.bean.screen;

public enum PaymentType {
    FREE, VIP, PAID
}
