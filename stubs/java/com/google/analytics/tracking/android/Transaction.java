// Stand-in for Google Analytics v2's Transaction and its builders (not served by any registry
// here): it only holds the values, so that the Tracker stand-in can log them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public final class Transaction {

    private final String transactionId;
    private final long totalCostInMicros;
    private final String affiliation;
    private final long totalTaxInMicros;
    private final long shippingCostInMicros;
    private final String currencyCode;
    private final List<Item> items = new ArrayList<Item>();

    private Transaction(Builder b) {
        transactionId = b.transactionId;
        totalCostInMicros = b.totalCostInMicros;
        affiliation = b.affiliation;
        totalTaxInMicros = b.totalTaxInMicros;
        shippingCostInMicros = b.shippingCostInMicros;
        currencyCode = b.currencyCode;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public String toString() {
        return transactionId + " " + affiliation + " " + totalCostInMicros + " " + currencyCode
                + " tax " + totalTaxInMicros + " shipping " + shippingCostInMicros + " items " + items;
    }

    public static final class Builder {
        private final String transactionId;
        private final long totalCostInMicros;
        private String affiliation;
        private long totalTaxInMicros;
        private long shippingCostInMicros;
        private String currencyCode;

        public Builder(String transactionId, long totalCostInMicros) {
            this.transactionId = transactionId;
            this.totalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            this.affiliation = affiliation;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            this.totalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            this.shippingCostInMicros = shippingCostInMicros;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    public static final class Item {
        private final String sku;
        private final String name;
        private final long priceInMicros;
        private final long quantity;

        private Item(Builder b) {
            sku = b.sku;
            name = b.name;
            priceInMicros = b.priceInMicros;
            quantity = b.quantity;
        }

        @Override
        public String toString() {
            return sku + " " + name + " " + priceInMicros + " x" + quantity;
        }

        public static final class Builder {
            private final String sku;
            private final String name;
            private final long priceInMicros;
            private final long quantity;

            public Builder(String sku, String name, long priceInMicros, long quantity) {
                this.sku = sku;
                this.name = name;
                this.priceInMicros = priceInMicros;
                this.quantity = quantity;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }
}
