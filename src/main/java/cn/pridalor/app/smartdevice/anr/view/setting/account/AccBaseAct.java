/*
 * Base class for the account screens that supplies three reusable listeners for text fields. One
 * shows or hides icons depending on whether a field has text. One clears a field. One toggles a
 * password field between masked and visible. Subclasses create these with their own EditText and
 * ImageView instances and attach them.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

public class AccBaseAct extends BaseAct {
    /**
     * Shows iv1 and the optional iv2 while the field has text, and hides them with GONE once it is
     * empty. Pass null for iv2 when only one icon follows the field.
     */
    protected class MyTextWatcher implements TextWatcher {
        EditText et;
        ImageView iv1;
        ImageView iv2;

        MyTextWatcher(EditText et, ImageView iv1, ImageView iv2) {
            this.et = et;
            this.iv1 = iv1;
            this.iv2 = iv2;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Reads the length from the EditText itself rather than the callback argument.
            // Clearing the field through OnCloseListener also triggers this and hides the icons.
            if (et.getEditableText().length() > 0) {
                iv1.setVisibility(View.VISIBLE);
                if (iv2 != null) iv2.setVisibility(View.VISIBLE);
            } else {
                iv1.setVisibility(View.GONE);
                if (iv2 != null) iv2.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    protected class OnCloseListener implements View.OnClickListener {
        EditText et;

        OnCloseListener(EditText et) {
            this.et = et;
        }

        @Override
        public void onClick(View view) {
            // Setting null empties the field, which in turn fires any attached MyTextWatcher.
            et.setText(null);
        }
    }

    protected class OnEyeListener implements View.OnClickListener {
        EditText et;
        ImageView iv;

        OnEyeListener(EditText et, ImageView iv) {
            this.et = et;
            this.iv = iv;
        }

        @Override
        public void onClick(View view) {
            // A field counts as masked only when its input type is exactly TYPE_CLASS_TEXT plus
            // the password variation. Any other value, including one carrying extra flags, goes to
            // the else branch and is masked.
            if (et.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                et.setInputType(et.getInputType()
                                & ~InputType.TYPE_TEXT_VARIATION_PASSWORD
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                iv.setImageResource(R.drawable.vec_acc_eye_open);
            } else {
                et.setInputType(et.getInputType()
                                & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                iv.setImageResource(R.drawable.vec_acc_eye_close);
            }
            Selection.setSelection(et.getText(), et.getText().length());//光标定位到末尾
        }
    }
}
