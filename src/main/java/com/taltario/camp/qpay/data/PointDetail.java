/*
 * A mutable record of one point entry: an int id plus name, point amount and validity period, all
 * three held as strings. The no-argument constructor leaves the id at 0 and the strings null.
 */
package com.taltario.camp.qpay.data;

public class PointDetail {

    /**
     * Fields are package-private, so classes in this package can change them without the setters.
     */
    int PointId;
    String PointName;
    String Point;
    String PointValidityPeriod;

    public PointDetail() {
    }

    public PointDetail(int pointId, String pointName, String point, String pointValidityPeriod) {
        PointId = pointId;
        PointName = pointName;
        Point = point;
        PointValidityPeriod = pointValidityPeriod;
    }

    public int getPointId() {
        return PointId;
    }

    public void setPointId(int pointId) {
        PointId = pointId;
    }

    public String getPointName() {
        return PointName;
    }

    public void setPointName(String pointName) {
        PointName = pointName;
    }

    public String getPoint() {
        return Point;
    }

    public void setPoint(String point) {
        Point = point;
    }

    public String getPointValidityPeriod() {
        return PointValidityPeriod;
    }

    public void setPointValidityPeriod(String pointValidityPeriod) {
        PointValidityPeriod = pointValidityPeriod;
    }
}
