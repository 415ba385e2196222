package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a request sent with an id (SkatConnection.sendRequest). onResponse gets the
 * reply's first argument, or the error code and the error's arguments. A request that got no
 * reply in time (TimeoutException) or could not be sent (SendException) comes to onFailure,
 * which passes it on to onResponse as that error code with no arguments.
 */
public abstract class RequestCallback {
    public abstract void onResponse(String data, String error, List args);

    public void onFailure(String data, String error) {
        onResponse(data, error, new ArrayList());
    }
}
