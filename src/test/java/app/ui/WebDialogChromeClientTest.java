/*
 * Drives WebDialogChromeClient through the alert, confirm and prompt callbacks that JavaScript
 * raises in a WebView. Each test checks the AlertDialog that is shown and how the JsResult or
 * JsPromptResult is settled. The dialog is always the latest one ShadowAlertDialog saw. After a
 * button click the main looper is idled, so posted click and dismiss work finishes before the
 * assertions run.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the client as WebView does; confirmed results land in the list, Robolectric's shadow records a cancel. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogChromeClientTest {
    private static final String URL = "http://127.0.0.1/page.html";
    private final List<JsResult> confirmed = new ArrayList<>();
    /**
     * A WebView needs an activity context, and a built and set-up Activity supplies it.
     */
    private final WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
    private final WebChromeClient client;

    public WebDialogChromeClientTest() {
        webView.setWebChromeClient(new WebDialogChromeClient());
        // The client is read back from the WebView's shadow, so the tests call the same instance
        // the WebView holds.
        client = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so the click handler and
     * dismissal complete. It returns that dialog so the caller can check it has closed.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertShowsMessageAndReturnsAtOnce() {
        JsResult result = new JsResult(confirmed::add);

        // The callback returns true because the client shows its own dialog.
        assertTrue(client.onJsAlert(webView, URL, "Order accepted", result));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The JavaScript message becomes the dialog's title.
        assertEquals("Order accepted", shadowOf(dialog).getTitle().toString());
        // An alert's result is confirmed at once, before any button is pressed.
        assertEquals(List.of(result), confirmed);
    }

    @Test
    public void confirmReturnsChoiceAndBackCancels() {
        JsResult ok = new JsResult(confirmed::add);
        JsResult cancel = new JsResult(confirmed::add);
        JsResult back = new JsResult(confirmed::add);

        assertTrue(client.onJsConfirm(webView, URL, "Leave the page?", ok));
        assertEquals("Leave the page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The positive button both closes the dialog and confirms the result.
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
        client.onJsConfirm(webView, URL, "Leave the page?", cancel);
        assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
        client.onJsConfirm(webView, URL, "Leave the page?", back);
        // Pressing back must settle the result as a cancel, just as the negative button does.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the result from the positive button reaches the confirmed list. The other two show
        // up as cancels in their shadows.
        assertEquals(List.of(ok), confirmed);
        assertFalse(shadowOf(ok).wasCancelled());
        assertTrue(shadowOf(cancel).wasCancelled());
        assertTrue(shadowOf(back).wasCancelled());
    }

    @Test
    public void promptReturnsTypedNumberOrCancels() {
        JsPromptResult typed = new JsPromptResult(confirmed::add);
        JsPromptResult cancel = new JsPromptResult(confirmed::add);

        assertTrue(client.onJsPrompt(webView, URL, "Kilometres driven", "7", typed));
        // The dialog's custom view is the EditText, which must accept numbers only.
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        // The typed text replaces the default "7", so the positive button returns "42".
        input.setText("42");
        click(DialogInterface.BUTTON_POSITIVE);
        client.onJsPrompt(webView, URL, "Kilometres driven", "7", cancel);
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of(typed), confirmed);
        assertEquals("42", typed.getStringResult());
        assertTrue(shadowOf(cancel).wasCancelled());
    }
}
