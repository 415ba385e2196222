/*
 * Replaces the WebView's JavaScript alert, confirm and prompt with native dialogs and reports each
 * outcome through the JsResult. Every handler returns true, which tells the WebView the call is
 * handled here. For confirm and prompt, OK confirms and dismisses, while Cancel calls cancel,
 * which fires the cancel listener that cancels the result.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class WebDialogChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The message becomes the title of a dialog with no buttons, and the result is confirmed
        // at once, so the page's script continues without waiting for the dialog to close.
        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(message)
                .create()
        ;

        dialog.show();
        result.confirm();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> confirmAlert(result, dialog, which))
                .setNegativeButton(context.getString(android.R.string.cancel), WebDialogChromeClient::cancelConfirm)
                .setOnCancelListener(dialog -> cancelOnDismiss(result, dialog));

        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        Context context = view.getContext();

        final EditText input = new EditText(context);
        // The field accepts digits only, and OK confirms with whatever text it holds, which may be
        // empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(context)
                .setTitle(message)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> confirmPrompt(result, input, dialog, which))
                .setNegativeButton(context.getString(android.R.string.cancel), WebDialogChromeClient::cancelPrompt)
                .setOnCancelListener(dialog -> cancelPromptOnDismiss(result, dialog))
                .create()
                .show()
        ;

        return true;
    }

    /**
     * dismiss, unlike cancel, does not fire the cancel listener, so a confirmed result is not also
     * cancelled.
     */
    private static void confirmAlert(final JsResult result, DialogInterface dialog, int which) {
        result.confirm();
        dialog.dismiss();
    }

    private static void cancelConfirm(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void cancelOnDismiss(JsResult result, DialogInterface dialog) {
        result.cancel();
    }

    private static void confirmPrompt(JsPromptResult result, EditText input, DialogInterface dialog, int which) {
        result.confirm(input.getText().toString());
        dialog.dismiss();
    }

    private static void cancelPrompt(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void cancelPromptOnDismiss(JsPromptResult result, DialogInterface dialog) {
        result.cancel();
    }
}
