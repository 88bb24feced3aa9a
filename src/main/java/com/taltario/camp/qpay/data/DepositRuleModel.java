/*
 * Holds a deposit rule: the plant it applies to, its description, and three int amounts
 * (available, max and once). Nothing here checks the amounts against each other. The String
 * getters and setters call isEmpty directly, so those fields must be set with non-null values
 * before they are read.
 */
package com.taltario.camp.qpay.data;

public class DepositRuleModel {

        private String companyPlant;
        public String getCompanyPlant() {
            return companyPlant.isEmpty() ? "" : companyPlant;
        }

        /**
         * Null is not accepted here, because isEmpty is called on the argument; the same applies
         * to setRuleDescription.
         */
        public void setCompanyPlant(String value) {
            companyPlant = value.isEmpty() ? "" : value;
        }

        private String ruleDescription;
        public String getRuleDescription() {
            return ruleDescription.isEmpty() ? "" : ruleDescription;
        }

        public void setRuleDescription(String value) {
            ruleDescription = value.isEmpty() ? "" : value;
        }

        private int availableAmount;
        public int getAvailableAmount() {
            return availableAmount;
        }

        public void setAvailableAmount(int value) {
            availableAmount = value;
        }

        private int maxAmount;
        public int getMaxAmount() {
            return maxAmount;
        }

        public void setMaxAmount(int value) {
            maxAmount = value;
        }

        private int onceAmount;
        public int getOnceAmount() {
            return onceAmount;
        }

        public void setOnceAmount(int value) {
            onceAmount = value;
        }

    }
