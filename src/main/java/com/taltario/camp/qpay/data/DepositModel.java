/*
 * Wraps the list of DepositCollectionModel records. The list starts empty, and
 * setDepositCollection replaces it by reference, with null accepted.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class DepositModel {
    private ArrayList<DepositCollectionModel> depositCollection = new ArrayList<>();

    public ArrayList<DepositCollectionModel> getDepositCollection() {
        return depositCollection;
    }

    public void setDepositCollection(ArrayList<DepositCollectionModel> value) {
        depositCollection = value;
    }
}
