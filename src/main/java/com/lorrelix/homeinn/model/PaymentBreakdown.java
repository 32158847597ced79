/*
 * Holds one ChannelBreakdown per payment channel field, each carrying two integer amounts. A
 * channel field stays null until something assigns it, so readers must check each one.
 */
package com.lorrelix.homeinn.model;

/**
 * 不同支付方式的费用明细
 */
public final class PaymentBreakdown implements java.io.Serializable {

    public ChannelBreakdown ali;

    public ChannelBreakdown wx;

    public ChannelBreakdown union;

    public ChannelBreakdown cmcc;

    public ChannelBreakdown ali_credit;

    public ChannelBreakdown card;

    public final class ChannelBreakdown implements java.io.Serializable {
        public int sub;

        public int sub_total_price;
    }
}
