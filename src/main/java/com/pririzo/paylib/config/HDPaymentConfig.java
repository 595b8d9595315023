/*
 * Adds no fields to YHBaseProducts; HDPayment parses its config into it.
 */
package com.pririzo.paylib.config;

public class HDPaymentConfig extends YHBaseProducts {

}
