package com.tallefen.account;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountFragment;

/**
 * The email step shared by sign-in and sign-up: the next button passes the address on to
 * onEmail once it looks like one, and shows the error otherwise.
 */
abstract class EmailStepFragment extends AccountFragment implements View.OnClickListener {

    protected static Bundle getEmailParam(Context context) {
        return getParam("", context.getString(R.string.account_email_error), "",
                context.getString(R.string.account_email),
                null,
                Patterns.EMAIL_ADDRESS.pattern(),
                context.getString(R.string.account_next));
    }

    protected abstract void onEmail(String email);

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, as the password steps do, since they change the shared input's type.
        mData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Paired with onStop, so the shared next button only reaches this step while it is
        // started.
        mNextButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so a stopped step no longer reacts to the button the next step takes over.
        mNextButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        // Only the next button is handled; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.next:
                String email = mData.getText().toString();
                // An invalid address never reaches onEmail; the step stays and shows mError.
                if (isValid(email)) {
                    onEmail(email);
                } else {
                    showMessage(mError);
                }
                break;
        }
    }
}
