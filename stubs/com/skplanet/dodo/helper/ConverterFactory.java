/*
 * Stand-in for OneStore v4's JSON converter (the OneStore v4 library is not served by any
 * registry): turns a response's JSON into a Response.
 */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConverterFactory {

    public interface Converter {
        /** @return the response, or null when the JSON doesn't describe one */
        Response fromJson(String json);
    }

    public static Converter getConverter() {
        return new Converter() {
            @Override
            public Response fromJson(String json) {
                try {
                    JSONObject o = new JSONObject(json);
                    JSONObject r = o.getJSONObject("result");
                    Response response = new Response();
                    response.identifier = o.optString("identifier");
                    response.method = o.optString("method");
                    response.result.code = r.optString("code");
                    response.result.message = r.optString("message");
                    response.result.txid = r.optString("txid");
                    response.result.receipt = r.optString("receipt");
                    JSONArray products = r.optJSONArray("product");
                    for (int i = 0; products != null && i < products.length(); i++) {
                        JSONObject p = products.getJSONObject(i);
                        Response.Product product = new Response.Product();
                        product.id = p.optString("id");
                        product.name = p.optString("name");
                        product.price = p.optDouble("price");
                        response.result.product.add(product);
                    }
                    return response;
                } catch (JSONException e) {
                    return null;
                }
            }
        };
    }
}
