/*
 * Displays an overlay with an error message and retry and settings buttons for a failed remote
 * request. Show stores the pending request and makes the box visible. A button click reports the
 * chosen action and that request to the listener, then hides the box and clears the request.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

public class RequestErrorBox extends LinearLayout implements View.OnClickListener {
    private RequestErrorBoxListener listener = null;
    private String message = "Remote request error";
    private String actionLabel = "Retry";
    /**
     * The request passed to the listener on a button click. It is cleared after every click, so it
     * is reported at most once.
     */
    private SongtreeApi.SongtreeAsyncRequest pendingRequest = null;
    private Action action = Action.CLOSE;

    /**
     * Only RETRY and SETTINGS are tied to buttons here, so onClick never sends CLOSE or REPORT.
     */
    enum Action {
        CLOSE,
        RETRY,
        SETTINGS,
        REPORT
    }

    public interface RequestErrorBoxListener {
        void OnRequestErrorActionButtonClicked(Action action, SongtreeApi.SongtreeAsyncRequest pendingRequest);
    }

    public RequestErrorBox(Context context) {
        super(context);
        Init(context);
    }

    public RequestErrorBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public RequestErrorBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private Button GetButton(int id) {
        return ((Button) findViewById(id));
    }

    /**
     * The layout is inflated into this view itself, so the buttons and the message view are found
     * by id on the box. The default message is applied last.
     */
    private void Init(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.songtree_request_error_box, this);
        this.setBackgroundColor(0xCC000000);

        GetButton(R.id.error_retry_button).setTypeface(Font.Awesome(getContext()));
        GetButton(R.id.error_retry_button).setOnClickListener(this);
        GetButton(R.id.error_settings_button).setTypeface(Font.Awesome(getContext()));
        GetButton(R.id.error_settings_button).setOnClickListener(this);

        SetMessage(message);
    }

    /**
     * The text is stored in the field even when the message view is not found.
     */
    public void SetMessage(String error_message) {
        this.message = error_message;
        TextView tv = (TextView) findViewById(R.id.error_message);
        if (tv == null)
            return;
        tv.setText(message);
    }

    public void SetListener(RequestErrorBoxListener listener) {
        this.listener = listener;
    }

    public void Hide() {
        this.setVisibility(View.GONE);
    }

    public void Show(String error_message, SongtreeApi.SongtreeAsyncRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
        SetMessage(error_message);
        this.setVisibility(View.VISIBLE);
    }

    /**
     * An unknown id falls through the switch, but the box still hides and clears the request.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_retry_button:
                if (listener != null) {
                    listener.OnRequestErrorActionButtonClicked(Action.RETRY, pendingRequest);
                }
                break;
            case R.id.error_settings_button:
                if (listener != null) {
                    listener.OnRequestErrorActionButtonClicked(Action.SETTINGS, pendingRequest);
                }
                break;
        }
        Hide();
        pendingRequest = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * CLOSE and REPORT leave the id at 0 and change nothing. A shown button becomes VISIBLE, and a
     * hidden one becomes GONE and gives up its layout space.
     */
    public void ShowAction(Action action, boolean show) {
        int id = 0;
        switch (action) {
            case RETRY: {
                id = R.id.error_retry_button;
            }
            break;
            case SETTINGS: {
                id = R.id.error_settings_button;
            }
            break;
        }
        if (id != 0) {
            GetButton(id).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
