/*
 * Holds one spinner choice, made of the shown text, the value behind it and whether it is chosen,
 * and toString returns the text so the choice displays as its Name.
 */
package com.taltario.camp.qpay.data;

import java.io.Serializable;

public class SpinnerData implements Serializable {

    public SpinnerData(){
        Name = "";
        Value = "";
        Selected = false;
    }

    public String Name;         //Spinner顯示的文字
    public String Value;        //Spinner真正對應的值
    public Boolean Selected;    //是否為選到的那一個

    @Override
    public String toString() {
        return Name;
    }
}
