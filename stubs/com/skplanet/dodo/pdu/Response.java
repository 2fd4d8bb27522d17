/*
 * Stand-in for OneStore v4's parsed response (the OneStore v4 library is not served by any
 * registry). Result code "0000" is paid, "9100" cancelled.
 */
package com.skplanet.dodo.pdu;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public String identifier;
    public String method;
    public Result result = new Result();

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product = new ArrayList<>();
    }

    public static class Product {
        public String id;
        public String name;
        public Double price;

        @Override
        public String toString() {
            return "Product{" + id + ", " + name + ", " + price + "}";
        }
    }

    @Override
    public String toString() {
        return "Response{" + identifier + ", " + method + ", " + result.code + ", " + result.txid + ", " + result.product + "}";
    }
}
