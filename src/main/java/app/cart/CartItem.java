/*
 * Holds one product with a mutable count. changeQuantity keeps the count from going below zero,
 * and toJson renders the line for a checkout request.
 */
package app.cart;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.Product;

/**
 * One cart line: a catalogue product and how many of it are ordered.
 */
public class CartItem {

    private final Product product;
    private int quantity;

    /**
     * The constructor stores quantity as given, without the zero floor that changeQuantity
     * applies.
     */
    public CartItem(Product product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Adds delta, which may be negative: -1 removes one unit, down to none.
     */
    public void changeQuantity(int delta) {
        // For example, quantity 2 with delta -5 gives max(0, -3) = 0, while quantity 2 with delta
        // 3 gives 5.
        quantity = Math.max(0, quantity + delta);
    }

    /**
     * The order line sent with a checkout: the product id as "product_template", as order lines
     * come back in past orders, and the quantity.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject line = new JSONObject();
        line.put("product_template", product.getId());
        line.put("quantity", quantity);
        return line;
    }
}
