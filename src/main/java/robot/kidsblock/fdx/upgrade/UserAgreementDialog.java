/*
 * Shows a modal that cannot be cancelled and asks the user to accept an agreement. Two tappable
 * ranges in its message open local HTML pages in WebViewComLandActivity, each passing the app's
 * current language as a query parameter. onCreate builds and styles the message, then initView
 * wires the cancel and confirm buttons to an optional BtnListener. The buttons read the listener
 * field on each click, so it can be set before or after show.
 */
package robot.kidsblock.fdx.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.WebViewComLandActivity;
import robot.kidsblock.fdx.log.Logger;

public class UserAgreementDialog extends Dialog {

    /**
     * Used to reach the application and start the link activities; its application must be a
     * RobotApplication, or the casts in onCreate and the span handlers throw ClassCastException.
     */
    private Activity mActivity;

    private TextView btnCancel, btnConfirm;
    private TextView tvContent1;

    /**
     * May stay null; both button handlers check it, so clicks then do nothing except that confirm
     * still disables itself.
     */
    private BtnListener btnListener;

    public void setBtnListener(BtnListener btnListener) {
        this.btnListener = btnListener;
    }

    @Override
    public void show() {
        super.show();
    }

    public UserAgreementDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public UserAgreementDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement_dialog);
        // Back and outside taps cannot dismiss it, and no handler here calls dismiss, so the
        // owner's listener has to close the dialog.
        setCancelable(false);
        // The window shrinks to its content and centres; if getAttributes returns null the size is
        // left as is.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        if (null != lp) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
        }
        tvContent1 = findViewById(R.id.tvContent1);
        // Read once and captured by both spans, so a language change while the dialog is alive
        // does not reach the opened URLs.
        String currentLang = ((RobotApplication) mActivity.getApplication()).getCurrentLanguage();
        SpannableStringBuilder msgSpannableString = new SpannableStringBuilder();
        msgSpannableString.append(mActivity.getString(R.string.user_agreement_content_after));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((RobotApplication) mActivity.getApplication()).playAudio("click.mp3");
                Logger.d("UserAgreementDialog", "user_agreement");
                Intent intent = new Intent(mActivity, WebViewComLandActivity.class);
                intent.putExtra("loadUrl", "file:///android_asset/txbot/user_agreement_xdf.htm?lang=" + currentLang);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint p) {
                // Underlining is turned off; the link colour comes from the ForegroundColorSpan
                // added later.
                p.setUnderlineText(false);
            }
        };
        // Offsets are character positions in the localized text, end exclusive: 4 to 10 covers six
        // characters. A translation that moves the link words highlights the wrong text, and one
        // shorter than 17 characters makes setSpan throw IndexOutOfBoundsException.
        msgSpannableString.setSpan(clickableSpan, 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((RobotApplication) mActivity.getApplication()).playAudio("click.mp3");
                Logger.d("UserAgreementDialog", "privacy_policy");
                Intent intent = new Intent(mActivity, WebViewComLandActivity.class);
                intent.putExtra("loadUrl", "file:///android_asset/txbot/privacy_policy_xdf.htm?lang=" + currentLang);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint p) {
                p.setUnderlineText(false);
            }
        };
        msgSpannableString.setSpan(clickableSpan, 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpannableString.setSpan(clickableSpan2, 11, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvContent1.setText(msgSpannableString);
        // Two separate span objects are needed because setting one instance again on the same
        // Spannable moves it instead of adding a second range.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.href_color));
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.href_color));
        msgSpannableString.setSpan(foregroundColorSpan, 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpannableString.setSpan(foregroundColorSpan2, 11, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView never delivers taps to the ClickableSpans.
        tvContent1.setMovementMethod(LinkMovementMethod.getInstance());
        // TextView keeps its own copy of the text, so the colour spans added after the earlier
        // setText appear only once the text is set again.
        tvContent1.setText(msgSpannableString);
        // A transparent highlight hides the background flash that LinkMovementMethod draws on a
        // tapped link.
        tvContent1.setHighlightColor(ContextCompat.getColor(mActivity, R.color.transparent));
        initView();
    }

    private void initView() {
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != btnListener) {
                    btnListener.cancelClick();
                }
            }
        });

        btnConfirm = findViewById(R.id.btnConfirm);
        // Puts default focus on confirm, so key navigation starts there.
        btnConfirm.requestFocus();
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before notifying, so repeated taps cannot call okClick twice; nothing
                // here re-enables it, so a dialog reused after confirming keeps a dead button.
                btnConfirm.setClickable(false);
                if (null != btnListener) {
                    btnListener.okClick();
                }
            }
        });
    }

    /**
     * Both callbacks run on the UI thread from the button click handlers.
     */
    public interface BtnListener {

        void cancelClick();

        void okClick();
    }

}
