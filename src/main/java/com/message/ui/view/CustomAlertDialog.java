/*
 * Builds a dialog from a fixed layout: the Builder stores a title, subtitle, message, optional
 * content view and up to three buttons, and create() shows the dialog, then replaces its window
 * content with R.layout.alert_dialog and fills it. Buttons with empty text are hidden, and the
 * neutral and negative buttons each reveal their own divider. A message takes priority over a
 * content view, which is added only when no message is set. A lone positive button gets its own
 * background. Button listeners receive the dialog and the matching DialogInterface button
 * constant.
 */
package com.message.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbelor.pm.R;

public class CustomAlertDialog extends AlertDialog
{
    /**
     * Passes the theme through; the Builder uses only the context-only constructor.
     */
    public CustomAlertDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public CustomAlertDialog(Context context)
    {
        super(context);
    }

    /**
     * All fields stay null until set, and every setter returns this so calls can be chained before
     * create().
     */
    public static class Builder
    {
        private Context context;
        private String title;
        private String subTitle;
        private String message;
        private String neutralButtonText;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        DialogInterface.OnClickListener neutralButtonClickListener;
        DialogInterface.OnClickListener positiveButtonClickListener;
        DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         * 
         * @param message
         * @return
         */
        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         * 
         * @param message
         * @return
         */
        public Builder setMessage(int message)
        {
            // getText returns a CharSequence, so the cast works only for plain string resources; a
            // styled resource gives a non-String value and the cast throws ClassCastException.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         * 
         * @param title
         * @return
         */
        public Builder setTitle(int title)
        {
            // The same cast rule holds here: the resource must be plain text.
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         * 
         * @param title
         * @return
         */
        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        /**
         * Set the Dialog subtitle from String
         * 
         * @param title
         * @return
         */
        public Builder setSubTitle(String title)
        {
            // Shown in the subtitle view; when it is left null the view shows empty text.
            this.subTitle = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog. If a message is set, the
         * contentView is not added to the Dialog...
         * 
         * @param v
         * @return
         */
        public Builder setContentView(View v)
        {
            // Used only while message is null; create() then clears the content container and adds
            // this view at wrap-content size.
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         * 
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener)
        {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Setting neutral text also makes divider2 visible in create(); an empty string hides the
         * button just as null does.
         */
        public Builder setneutralButton(int neutralButtonText, DialogInterface.OnClickListener listener)
        {
            this.neutralButtonText = (String) context.getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         * 
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener)
        {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         * 
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener)
        {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button text and it's listener
         * 
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener)
        {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public CustomAlertDialog create()
        {
            // show() runs first because AlertDialog installs its own layout when first shown,
            // which would overwrite a content view set earlier; the dialog returned is therefore
            // already on screen.
            final CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_dialog);
            // set the dialog title
            ((TextView)window.findViewById(R.id.alert_dialog_title)).setText(title);
            ((TextView)window.findViewById(R.id.alert_dialog_subtitle)).setText(subTitle);

            // set the confirm button
            if (!TextUtils.isEmpty(positiveButtonText))
            {
                // The button is looked up in the custom layout, so it has no click handling except
                // the listener set below.
                Button positive=((Button)window.findViewById(R.id.positiveButton));
                positive.setText(positiveButtonText);
                // A positive button with no other visible button gets the confirm background
                // instead of the layout default.
                if (TextUtils.isEmpty(neutralButtonText) && TextUtils.isEmpty(negativeButtonText))
                {
                    positive.setBackgroundResource(R.drawable.alert_dialog_confirm);
                }
                // Nothing here dismisses the dialog, so a listener that wants it closed must close
                // it; with no listener the button does nothing.
                if(positiveButtonClickListener!=null)
                {
                    positive.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }
            else
            {
                // Empty or null text removes the button from the layout instead of leaving a blank
                // one.
                window.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }
            // set the neutral button
            if (!TextUtils.isEmpty(neutralButtonText))
            {
                // The divider is shown only together with the neutral button.
                window.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
                ((Button)window.findViewById(R.id.neutralButton)).setText(neutralButtonText);
                if(neutralButtonClickListener!=null)
                {
                    ((Button)window.findViewById(R.id.neutralButton)).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
            }
            else
            {
                // The neutral button is gone, and divider2 keeps whatever visibility the layout
                // gives it.
                window.findViewById(R.id.neutralButton).setVisibility(View.GONE);
            }

            // set the cancel button
            if (!TextUtils.isEmpty(negativeButtonText))
            {
                // divider1 is revealed only when a negative button is present.
                window.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                ((Button)window.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                if(negativeButtonClickListener!=null)
                {
                    ((Button)window.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
            else
            {
                // Hiding the negative button leaves divider1 as the layout defines it.
                window.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            
            // set the content message
            if (message != null)
            {
                ((TextView)window.findViewById(R.id.message)).setText(message);
            }
            else if (contentView != null)
            {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout)window.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout)window.findViewById(R.id.content)).addView(contentView, new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // The caller does not need to call show(); the dialog is already showing.
            return dialog;
        }
    }
}
