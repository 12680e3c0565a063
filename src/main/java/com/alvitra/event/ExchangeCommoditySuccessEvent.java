package com.alvitra.event;

/**
 * 兑换热销商品后，通知更新钱包余额
 */

public class ExchangeCommoditySuccessEvent {

}
