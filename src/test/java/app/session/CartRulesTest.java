/*
 * Exercises the cart kept in SessionStore, using two products built from JSON. It checks that
 * lines merge by product, that quantity and price totals add up, that a line cannot drop below
 * zero, and what the order payload contains.
 */
package app.session;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cart.CartItem;
import app.event.Product;

/** The cart rules of the shop: lines merged by product, totals, the order payload. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

    private Product shavings;
    private Product hay;

    @Before
    public void products() throws Exception {
        // The cart is static state in SessionStore, so it is cleared before each test; otherwise
        // lines left by an earlier test would skew the counts.
        SessionStore.clearCart();
        shavings = new Product(new JSONObject().put("id", 201).put("list_price", "9.50").put("image_medium", ""));
        hay = new Product(new JSONObject().put("id", 211).put("list_price", "8.75").put("image_medium", ""));
    }

    @Test
    public void addingAProductAgainRaisesItsLine() {
        SessionStore.addToCart(shavings);
        SessionStore.addToCart(hay);
        SessionStore.addToCart(shavings);
        assertEquals(2, SessionStore.getCartLines().size());
        // Lines keep first-add order: the shavings line comes first and holds both of its adds,
        // and the hay line holds one.
        assertEquals(2, ((CartItem) SessionStore.getCartLines().get(0)).getQuantity());
        assertEquals(1, ((CartItem) SessionStore.getCartLines().get(1)).getQuantity());
    }

    @Test
    public void totalsCountUnitsAndPricesAndALineGoesNoLowerThanNone() {
        SessionStore.addToCart(shavings);
        SessionStore.addToCart(shavings);
        SessionStore.addToCart(shavings);
        SessionStore.addToCart(hay);
        assertEquals(4, SessionStore.cartQuantity());
        // 3 × 9.50 + 1 × 8.75 = 28.50 + 8.75 = 37.25.
        assertEquals(37.25, SessionStore.cartTotal(), 0.001);
        ((CartItem) SessionStore.getCartLines().get(1)).changeQuantity(-2);
        assertEquals(3, SessionStore.cartQuantity());
        assertEquals(28.50, SessionStore.cartTotal(), 0.001);
    }

    @Test
    public void orderPayloadCarriesTheFormAndOneLinePerProduct() throws Exception {
        SessionStore.addToCart(shavings);
        SessionStore.addToCart(hay);
        SessionStore.addToCart(shavings);
        // The three form values go into the "instructions", "deliver_in_box" and "warehouse" keys,
        // as the asserts below check.
        JSONObject payload = SessionStore.buildOrderPayload("Anna Reed", 14, "B");
        assertEquals("Anna Reed", payload.getString("instructions"));
        assertEquals("14", payload.getString("deliver_in_box"));
        assertEquals("B", payload.getString("warehouse"));
        JSONArray cart = payload.getJSONArray("cart");
        assertEquals(2, cart.length());
        // Cart entries follow line order and carry the product id under "product_template", with
        // the merged quantity of each line.
        assertEquals(201, cart.getJSONObject(0).getLong("product_template"));
        assertEquals(2, cart.getJSONObject(0).getInt("quantity"));
        assertEquals(211, cart.getJSONObject(1).getLong("product_template"));
        assertEquals(1, cart.getJSONObject(1).getInt("quantity"));
    }
}
