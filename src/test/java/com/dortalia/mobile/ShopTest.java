/*
 * Exercises the shop reached from an enrolled rider's personal area: the product list with search
 * and add buttons, the cart screen with quantity buttons and a delivery form, and the orders list.
 * Cart contents live in SessionStore, so a before-each step empties them. Checks read back both
 * the screens and the orders the stub server stored for user 1001 on tour 1. Rows are built with
 * getView and no recycled view, so their buttons act through the adapter's listeners without the
 * list being laid out.
 */
package com.dortalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.dortalia.mobile.ui.OnlineOrderingActivity;
import com.dortalia.mobile.ui.PersonalArea;
import com.dortalia.mobile.ui.SelectCart;
import com.dortalia.mobile.ui.SelectOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.session.SessionStore;

/** The online shop of an enrolled rider: catalogue, cart and checkout, past orders. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * SessionStore keeps the cart between tests, so without this a test would start with items
     * left by another.
     */
    @Before
    public void emptyCart() {
        SessionStore.clearCart();
    }

    @Test
    public void catalogueShowsProductsFiltersAndAddsToTheCart() throws Exception {
        OnlineOrderingActivity shop = openShop();
        ListView list = shop.findViewById(R.id.item_list);
        Button checkout = shop.findViewById(R.id.button);
        // Eight rows in all, with Bedding at position 0 and Straw bale at position 2.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Bedding", text(row(list, 0), R.id.item_title));
        assertEquals("Straw bale", text(row(list, 2), R.id.item_title));
        // Prices show two decimals followed by a space and the euro sign.
        assertEquals("6.00 €", text(row(list, 2), R.id.price));
        assertNotNull(((BitmapDrawable) ((ImageView) row(list, 2).findViewById(R.id.item_image)).getDrawable()).getBitmap());
        // Checkout stays disabled while the cart is empty.
        assertFalse(checkout.isEnabled());

        // The query is upper case but still matches, leaving 4 rows; it is set without submitting.
        shop.<SearchView>findViewById(R.id.search1).setQuery("HAY", false);
        assertEquals(4, list.getAdapter().getCount());
        // The same row view is tapped twice, adding two units of one product.
        View hay = row(list, 2);
        assertEquals("Hay bale", text(hay, R.id.item_title));
        hay.findViewById(R.id.add_button).performClick();
        hay.findViewById(R.id.add_button).performClick();
        // The button counts units, not distinct products: two taps on one row give 2.
        assertEquals("Checkout (2)", checkout.getText().toString());
        assertTrue(checkout.isEnabled());
    }

    @Test
    public void cartChecksTheFormThenOrdersAndEmpties() throws Exception {
        OnlineOrderingActivity shop = openShop();
        ListView list = shop.findViewById(R.id.item_list);
        add(list, 1);
        add(list, 4);
        shop.findViewById(R.id.button).performClick();
        SelectCart cart = (SelectCart) Phone.next(shop);
        ListView lines = cart.findViewById(R.id.menuList);
        assertEquals(2, lines.getAdapter().getCount());
        // Row 0 gets one plus, so 1 + 1 = 2 units; row 1 gets one minus, so 1 - 1 = 0.
        row(lines, 0).findViewById(R.id.button).performClick();
        row(lines, 1).findViewById(R.id.button2).performClick();
        // Subtitles multiply quantity by unit price: 2 x 9.50 = 19.00 and 0 x 8.75 = 0.00.
        assertEquals("2 x 9.50€ = 19.00€", text(row(lines, 0), R.id.subtitle));
        assertEquals("0 x 8.75€ = 0.00€", text(row(lines, 1), R.id.subtitle));

        // Confirm checks the box number before the stable area, so an empty form shows the box
        // message first.
        assertEquals("Enter a valid box number.", confirm(cart));
        cart.<EditText>findViewById(R.id.edit1).setText("Anna Reed");
        cart.<EditText>findViewById(R.id.edit3).setText("14");
        assertEquals("Choose your stable area.", confirm(cart));
        cart.findViewById(R.id.warehouse_c).performClick();
        // With both fields set, the total of 19.00 is asked for; the line at zero adds nothing.
        assertEquals("Buy for 19.00 €?", confirm(cart));
        android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the confirmation itself, which carries the answer to the
        // order.
        assertEquals("Your order has been sent.", message(Phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != asked ? ShadowAlertDialog.getLatestAlertDialog() : null)));
        // A sent order empties the cart.
        assertEquals(0, SessionStore.cartQuantity());

        JSONObject order = orders().getJSONObject(0);
        assertEquals("C", order.getString("warehouse"));
        assertEquals(14, order.getInt("deliver_in_box"));
        // The name typed into edit1 is stored as the order's instructions.
        assertEquals("Anna Reed", order.getString("instructions"));
        // The line brought to zero is not sent, so only the product from row 1 is in the order,
        // with quantity 2.
        assertEquals(1, order.getJSONArray("items").length());
        assertEquals(201, order.getJSONArray("items").getJSONObject(0).getLong("product_template"));
        assertEquals(2, order.getJSONArray("items").getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void confirmRefusesABadBoxNumberAndACartBroughtToNone() throws Exception {
        OnlineOrderingActivity shop = openShop();
        add(shop.findViewById(R.id.item_list), 1);
        shop.findViewById(R.id.button).performClick();
        SelectCart cart = (SelectCart) Phone.next(shop);
        ListView lines = cart.findViewById(R.id.menuList);
        row(lines, 0).findViewById(R.id.button2).performClick();
        // The second minus keeps the quantity at 0 rather than going below it.
        row(lines, 0).findViewById(R.id.button2).performClick();
        assertEquals("0 x 9.50€ = 0.00€", text(row(lines, 0), R.id.subtitle));
        cart.findViewById(R.id.warehouse_b).performClick();
        // "B4" is not a number, so the box check fails even with an area chosen.
        cart.<EditText>findViewById(R.id.edit3).setText("B4");
        assertEquals("Enter a valid box number.", confirm(cart));
        cart.<EditText>findViewById(R.id.edit3).setText("4");
        // With a valid box and area, a cart whose only line is at 0 counts as empty.
        assertEquals("Your cart is empty.", confirm(cart));
    }

    @Test
    public void ordersMenuListsTheStoredOrdersWithStatusAndPictures() throws Exception {
        OnlineOrderingActivity shop = openShop();
        ListView list = shop.findViewById(R.id.item_list);
        add(list, 5);
        add(list, 7);
        // Posts the order directly with the payload built from the cart, bypassing the cart
        // screen; the callback ignores the answer, so the test waits until the server holds one
        // order.
        shop.postToServer("tour/1/user/order", SessionStore.buildOrderPayload("Anna Reed", 3, "A"), json -> { });
        Phone.await(() -> orders().length() == 1);

        assertTrue(shop.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_orders).isVisible());
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_orders));
        SelectOrder orders = (SelectOrder) Phone.next(shop);
        ListView rows = orders.findViewById(R.id.menuList);
        assertEquals(1, rows.getAdapter().getCount());
        View row = row(rows, 0);
        // The row title is the _date field of the order's created_at as the server stored it.
        assertEquals(orders().getJSONObject(0).getJSONObject("created_at").getString("_date"), text(row, R.id.title));
        assertEquals("Ordered", text(row, R.id.subtitle));
        // For this two-product order the second picture slot is visible and the third hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.picture2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.picture3).getVisibility());
    }

    private static OnlineOrderingActivity openShop() throws Exception {
        PersonalArea area = Phone.enrol("RIDER-1001");
        // Opens the personal area option whose type is online_ordering.
        Phone.tapOption(area, "online_ordering");
        return (OnlineOrderingActivity) Phone.next(area);
    }

    private static JSONArray orders() throws Exception {
        // Reads the orders the stub server recorded for user 1001 in tour 1's state.
        return Phone.server.tourState(1).getJSONObject("users").getJSONObject("1001").getJSONArray("orders");
    }

    private static View row(ListView list, int i) {
        // A null convert view makes the adapter inflate a new view on each call, so two calls for
        // one position give different views.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void add(ListView list, int i) {
        row(list, i).findViewById(R.id.add_button).performClick();
    }

    /** Taps Confirm and gives the text of the dialog it shows. */
    private static String confirm(SelectCart cart) throws Exception {
        // Clearing earlier dialogs makes sure the returned text belongs to this tap.
        ShadowAlertDialog.reset();
        cart.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        return message(Phone.await(ShadowAlertDialog::getLatestAlertDialog));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
