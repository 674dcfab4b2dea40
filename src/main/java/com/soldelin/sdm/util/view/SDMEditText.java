/*
 * Compound input that inflates a layout holding an EditText and an icon ImageView into this
 * LinearLayout. The constructor reads the SDMEditText styleable for initial text, hint, input
 * type, text size, icon and color and applies them to the inner views. Public methods forward
 * text, selection, error, watchers and focus listeners to the inner EditText, so callers treat the
 * container as the field itself.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;

/**
 * Edit text with an icon
 */
public class SDMEditText extends LinearLayout {

    EditText input;
    ImageView image;

    public SDMEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        inflate(context, R.layout.sdm_edit_text, this);

        input = (EditText) findViewById(R.id.input);
        image = (ImageView) findViewById(R.id.image);

        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.SDMEditText);
        String text = attrsArray.getString(R.styleable.SDMEditText_sdmEditText);
        String hint = attrsArray.getString(R.styleable.SDMEditText_sdmEditHint);
        String inputType = attrsArray.getString(R.styleable.SDMEditText_sdmEditInputType);
        // Read as a pixel value, defaulting to R.dimen.medium, and later applied with
        // COMPLEX_UNIT_PX so the dimension is not scaled a second time.
        int textSize = (int) attrsArray.getDimension(R.styleable.SDMEditText_sdmEditTextSize, getResources().getDimension(R.dimen.medium));
        int icon = attrsArray.getResourceId(R.styleable.SDMEditText_sdmEditIcon, R.drawable.sdm_shield);
        int textColor = attrsArray.getColor(R.styleable.SDMEditText_sdmEditTextColor, getResources().getColor(R.color.sdm_grey_500));

        // An absent or unrecognised inputType string leaves plain text; for example "textPassword"
        // yields TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD.
        int inputTypeNo = InputType.TYPE_CLASS_TEXT;
        if(inputType != null) {
            switch (inputType) {
                case "phone":
                    inputTypeNo = InputType.TYPE_CLASS_PHONE;
                    break;

                case "number":
                    inputTypeNo = InputType.TYPE_CLASS_NUMBER;
                    break;

                case "textPersonName":
                    inputTypeNo = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                    break;

                case "textEmailAddress":
                    inputTypeNo = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;

                case "textPassword" :
                    inputTypeNo = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    break;

                case "text" :
                default :
                    inputTypeNo = InputType.TYPE_CLASS_TEXT;
                    break;
            }
        }
        input.setInputType(inputTypeNo);

        // set data on views
        input.setText(text);
        input.setHint(hint);
        image.setImageResource(icon);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Hint and entered text share the single sdmEditTextColor value, so they are not told
        // apart by color.
        input.setHintTextColor(textColor);
        input.setTextColor(textColor);
        HeaderLayoutHelper.applyFont(input, 2, context);
        attrsArray.recycle();
    }

    public void setText(CharSequence text){
        input.setText(text);
        // Places the cursor after the last character of the new text; a null text puts it at
        // position 0.
        input.setSelection(text != null? text.length(): 0);
    }

    public CharSequence getText(){
        // Returns the inner EditText's Editable, which reflects later edits rather than a
        // snapshot.
        return input.getText();
    }

    public void setError(String error){
        // The message goes through HeaderLayoutHelper.buildTitle with argument 2 before it reaches
        // the EditText's error popup.
        input.setError(HeaderLayoutHelper.buildTitle(error, 2, getContext()));
    }

    public void setImageResource(int resource){
        image.setImageResource(resource);
    }

    public void addTextWatcher(TextWatcher watcher){
        input.addTextChangedListener(watcher);
    }



    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // Registered on both the container and the inner EditText, so the same listener fires when
        // either one gains or loses focus.
        super.setOnFocusChangeListener(l);
        input.setOnFocusChangeListener(l);
    }

    public void setSelection(int index){
        input.setSelection(index);
    }
}
