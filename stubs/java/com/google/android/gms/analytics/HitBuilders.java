// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders
// (play-services-analytics-impl is not served): builders of the field maps that Tracker.send takes,
// keyed by Measurement Protocol parameter names, each with the hit's type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> mFields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            mFields.put("&t", hitType);
        }

        /**
         * This set is package-private here, while the library's HitBuilder.set is public, so
         * calling code outside this package can only use the typed setters.
         */
        @SuppressWarnings("unchecked")
        final T set(String field, String value) {
            mFields.put(field, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("&ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("&tr", Double.toString(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("&tt", Double.toString(tax));
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("&ts", Double.toString(shipping));
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public ItemBuilder setName(String name) {
            return set("&in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("&ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("&iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("&ip", Double.toString(price));
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("&iq", Long.toString(quantity));
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }
}
