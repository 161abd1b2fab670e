/*
 * Builds and shows a single-field text dialog through a chained builder, then passes the entered
 * text to an InputListener when OK is pressed. The setters only store values. Nothing is inflated
 * until show(), which applies those values to the EditText from dialog_input and wires the two
 * buttons.
 */
package com.jalbelio.hebfpro.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalbelio.hebfpro.R;

public class InputDialogs {

    public static class InputBuilder {
        private Activity activity;
        private InputListener listener;
        private String title, hint, text;
        private DialogInterface.OnClickListener cancelListener;
        private int inputType;

        public InputBuilder(Activity activity) {
            text = "";
            // -1 marks the input type as not set, and show() turns it into plain text input.
            inputType = -1;
            hint = "";
            this.activity = activity;
        }

        public InputBuilder setTitleRes(int titleRes) {
            // The string is resolved immediately rather than in show(), so the Activity must be
            // usable at this point.
            title = activity.getString(titleRes);
            return this;
        }

        public InputBuilder setCancelListener(DialogInterface.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        public InputBuilder setListener(InputListener listener) {
            this.listener = listener;
            return this;
        }

        public InputBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public void show() {
            AlertDialog.Builder input = new AlertDialog.Builder(activity);
            LayoutInflater layout = activity.getLayoutInflater();
            // No parent is passed because the dialog supplies the container for its custom view.
            @SuppressLint("InflateParams") View layoutView = layout.inflate(R.layout.dialog_input, null);
            input.setTitle(title);
            input.setView(layoutView);

            final EditText editText = layoutView.findViewById(R.id.dialog_text_input);
            editText.setText(text == null ? "" : text);
            editText.setHint(hint == null ? "" : hint);
            editText.setInputType(inputType == -1 ? InputType.TYPE_CLASS_TEXT : inputType);

            // A null cancel listener still lets Cancel close the dialog, since AlertDialog
            // dismisses after any button.
            input.setNegativeButton(android.R.string.cancel, cancelListener);
            // The text is read at the moment OK is clicked. The listener is called without a null
            // check, so setListener must be called before the dialog is shown.
            input.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onTextEntered(editText.getText().toString()));
            input.show();
        }

        public InputBuilder setInputType(int type) {
            inputType = type;
            return this;
        }

        public InputBuilder setText(String value) {
            text = value;
            return this;
        }

        public InputBuilder setHint(String value) {
            hint = value;
            return this;
        }
    }
    public interface InputListener {
        void onTextEntered(String text);
    }
}
