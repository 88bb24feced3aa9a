package com.taltario.camp.qpay.data;

/**
 * The "accountData" object of the payee list and transfer summary replies. The app reads none of
 * its fields, so Gson only skips over them.
 */
public class AccountDataModel {
}
