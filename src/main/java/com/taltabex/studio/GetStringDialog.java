/*
 * Shows a dialog asking for one line or value, prefilled with text, and passes what the user
 * enters to native code through OnEnter when Enter or an IME action key is pressed. The static
 * last tracks the most recently constructed dialog so that Close can dismiss it from outside. The
 * flags choose between a compact and an extended layout, numeric or single-line input, and early
 * focus. The soft keyboard is shown when the text box's focus changes and hidden again in onStop.
 */
package com.taltabex.studio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class GetStringDialog extends Dialog implements View.OnClickListener{

    private EditText textBox; 
    private String text;
    private String label;
    private boolean onlyNumericInput;
    private boolean showMinimalUI;
    private  boolean singleLine;
    private String placeHolder;

    /**
     * Each constructor call replaces this reference, and each in-class dismissal clears it, so
     * Close acts only on the newest dialog.
     */
    private static GetStringDialog last;

    public GetStringDialog(Context a, String theText, String theLabel, String placeHolder, boolean onlyNumericInput, boolean showMinimalUI, boolean singleLine) {
        super(a);
        this.onlyNumericInput = onlyNumericInput;
        this.showMinimalUI = showMinimalUI;
        label = theLabel;
        text = theText;
        this.singleLine = singleLine;
        this.placeHolder = placeHolder;
        last = this;
    }

    public static void Close(){
        if(last != null){
            last.dismiss();
            last = null;
        }
    }

    public static void CreateDialog(Context context, String theText, String theLabel, String theHint, boolean onlyNumericInput, boolean showMinimalUI, boolean singleLine){
        new GetStringDialog(context, theText, theLabel, theHint, onlyNumericInput, showMinimalUI, singleLine).show();
    }

    /**
     * Dismisses without calling OnEnter, so the entered text is dropped.
     */
    @Override
    public void onClick(final View v) {
        dismiss();
        last = null;
    }

    private static native void OnEnter(String name);

    /**
     * Sends the text first, then hides the keyboard while textBox is still attached, then
     * dismisses and clears last.
     */
    private void ProcessUserInput(){
        final String name = textBox.getText().toString();
        OnEnter(name);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
        dismiss();
        last = null;
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showMinimalUI also moves focus to the label and, at the end of onCreate, to the text
        // box.
        setContentView(showMinimalUI ? R.layout.lambdadialog : R.layout.lambdadialog_extended);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView theLabel = (TextView)findViewById(R.id.textView1);

        final EditText editText1 = (EditText)findViewById(R.id.editText1);

        theLabel.setText(label);
        if(showMinimalUI)
            theLabel.requestFocus();

        textBox = editText1;
        textBox.setText(text);
        if(placeHolder != null && placeHolder.length() > 0)
            textBox.setHint(placeHolder);

        // Numeric input takes precedence, so singleLine is applied only to non-numeric boxes.
        if(onlyNumericInput)
            textBox.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        else if(singleLine) {
            textBox.setMaxLines(1);
            textBox.setSingleLine();
        }

        // show keyboard
        textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Toggles the keyboard on every focus change, whether focus is gained or lost.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // support enter key
        textBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, final int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Acting only on ACTION_DOWN keeps the matching key-up from submitting a
                    // second time.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        GetStringDialog.this.ProcessUserInput();
                    }
                    return false;   // pass on to other listeners.
                }
                return false;
            }
        });
        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go, Search and Send all submit; returning false leaves the IME's own
                // handling of the action in place.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND){
                    GetStringDialog.this.ProcessUserInput();
                }
                return false;
            }
        });

        // Requesting focus after the focus listener is attached lets that listener bring up the
        // keyboard.
        if(showMinimalUI)
            textBox.requestFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the keyboard however the dialog was closed, including by Close or the back key.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);

    }
}
