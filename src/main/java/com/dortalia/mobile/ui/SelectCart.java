/*
 * Shopping cart screen that lists SessionStore's cart lines and turns them into an order.
 * Confirming checks, in order: a numeric box number, a checked warehouse button and a non-empty
 * cart. It then asks the user to accept the cart total. On acceptance, submitOrder posts the order
 * payload for the current item's tour and clears the cart once the server answers. A success
 * dialog then leaves the screen.
 */
package com.dortalia.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.dortalia.mobile.R;

import org.json.JSONObject;

import adapter.CartAdapter;
import app.race.ui.DialogUtil;
import app.race.ui.JsonCallback;
import app.session.SessionStore;

public class SelectCart extends BaseWelcomeActivity {

    private RadioGroup warehouseGroup;
    private EditText boxNumberInput;
    private EditText nameInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_cart;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    private void submitOrder() {
        // The value stays 0 if the text does not parse. onConfirmSelected has already checked that
        // the field parses before its dialog offers this call.
        int boxNumber = 0;
        try {
            boxNumber = Integer.parseInt(boxNumberInput.getText().toString());
        } catch (Throwable e) {
        }

        // Any checked button other than warehouse_b or warehouse_c maps to "A". onConfirmSelected
        // has already made sure some button is checked.
        String warehouse = "A";
        if (warehouseGroup.getCheckedRadioButtonId() == R.id.warehouse_b)
            warehouse = "B";
        if (warehouseGroup.getCheckedRadioButtonId() == R.id.warehouse_c)
            warehouse = "C";

        // For example, tour id 12 gives "tour/12/user/order".
        String url = "tour/" + SessionStore.getCurrentItem().getTourId() + "/user/order";
        JSONObject data = SessionStore.buildOrderPayload(nameInput.getText().toString(), boxNumber, warehouse);

        postToServer(url, data, new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                // The cart is cleared only after the server's JSON answer arrives. The success
                // dialog is then posted to the UI thread.
                SessionStore.clearCart();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOrderSuccess();
                    }
                });
            }
        });
    }

    private void showInvalidBoxError() {
        DialogUtil.showMessageDialog(this, getString(R.string.valid_box_number));
    }

    private void showOrderSuccess() {
        DialogUtil.showDialogThenRun(this, getString(R.string.order_ok_title), getString(R.string.order_ok_text), new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onConfirmSelected() {
        if (boxNumberInput.getText().length() == 0) {
            showInvalidBoxError();
            return;
        }
        try {
            Integer.parseInt(boxNumberInput.getText().toString());
        } catch (Throwable e) {
            showInvalidBoxError();
            return;
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked. initContent forces that
        // state by clearing the group.
        if (warehouseGroup.getCheckedRadioButtonId() < 0) {
            DialogUtil.showMessageDialog(this, getString(R.string.specify_stable_area));
            return;
        }
        if (SessionStore.cartQuantity() == 0) {
            DialogUtil.showMessageDialog(this, getString(R.string.warning_empty_order));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SelectCart.this);
        // The total is boxed as a Double for String.format, so buy_confirm_text needs a
        // floating-point conversion such as %.2f rather than %d.
        builder.setMessage(String.format(getString(R.string.buy_confirm_text), Double.valueOf(SessionStore.cartTotal())));
        builder.setTitle(getString(R.string.buy_confirm_title));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                submitOrder();
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void initContent() {
        configureToolbar(true, getString(R.string.shopping_cart), null);
        CartAdapter adapter = new CartAdapter(this, SessionStore.getCartLines(), this);
        ListView menu = (ListView) findViewById(R.id.menuList);
        menu.setAdapter(adapter);

        boxNumberInput = (EditText) findViewById(R.id.edit3);
        warehouseGroup = (RadioGroup) findViewById(R.id.segmented2);
        nameInput = (EditText) findViewById(R.id.edit1);
        // No warehouse starts selected, so the user must pick one before the confirm checks pass.
        warehouseGroup.clearCheck();
    }

}
