/*
 * Holds one PaymentChannelInfo per payment channel, each carrying only a message string. Channels
 * never assigned remain null, so each must be null-checked.
 */
package com.lorrelix.homeinn.model;

/**
 * 支付方式列表
 */
public final class PaymentChannels implements java.io.Serializable {

    public PaymentChannelInfo ali;

    public PaymentChannelInfo wx;

    public PaymentChannelInfo union;

    public PaymentChannelInfo cmcc;

    public PaymentChannelInfo ali_credit;

    public PaymentChannelInfo card;

    public final class PaymentChannelInfo implements java.io.Serializable {
        public String msg;
    }
}
