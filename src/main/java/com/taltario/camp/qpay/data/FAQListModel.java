/*
 * Container for FaqCollectionModel entries; it starts as an empty list that setFaqCollection
 * replaces by reference.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class FAQListModel {
    private ArrayList<FaqCollectionModel> faqCollection = new ArrayList<>();

    public ArrayList<FaqCollectionModel> getFaqCollection() {
        return faqCollection;
    }

    public void setFaqCollection(ArrayList<FaqCollectionModel> value) {
        faqCollection = value;
    }

}
