/*
 * Full-screen dialog that shows an upgrade's version and notes, offers confirm and cancel buttons,
 * and shows download progress as a percent label and a bar. Views are bound in onCreate, which
 * runs when the dialog is first shown, so setUpgradeDesc and setVersion only work after show().
 * Button taps go to an optional BtnListener.
 */
package robot.kidsblock.fdx.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import robot.kidsblock.fdx.R;

public class UpdateDialog extends Dialog {
    private BtnListener btnListener;

    private TextView tvVersion;
    private TextView tvUpdateContent;
    private TextView btnCancel;
    private TextView btnConfirm;
    private TextView tvRate;
    private ProgressBar prgRate;

    public void setBtnListener(BtnListener btnListener) {
        this.btnListener = btnListener;
    }

    @Override
    public void show() {
        super.show();
    }

    public UpdateDialog(Activity context) {
        super(context);
    }

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        // Set after setContentView so the window fills the screen instead of wrapping the layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    private void initView() {
        tvUpdateContent = findViewById(R.id.tvUpdateContent);
        tvVersion = findViewById(R.id.tvVersion);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btnListener != null) {
                    btnListener.cancelClick();
                }
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                dismiss();
            }
        });
        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.requestFocus();
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled on the first tap so repeated taps can't call okClick again; nothing
                // here makes it clickable again.
                btnConfirm.setClickable(false);
                if (btnListener != null) {
                    btnListener.okClick();
                }
            }
        });
        tvRate = findViewById(R.id.tvRate);
        prgRate = findViewById(R.id.prgRate);
    }

    /**
     * 功能:设置升级内容
     *
     * @param content
     */
    public void setUpgradeDesc(String content) {
        tvUpdateContent.setText(content);
    }

    /**
     * 功能:设置最新版本号
     *
     * @param version
     */
    public void setVersion(String version) {
        // Appends to the text already in the view, such as a label from the layout, so each call
        // adds the version once more.
        tvVersion.setText(tvVersion.getText() + version);
    }

    /**
     * 功能:设置下载百分比
     *
     * @param rate
     */
    public void setRateText(int rate) {
        // A rate of 45 shows "45%" and sets the bar to 45; the null checks let this run before
        // onCreate has bound the views.
        StringBuilder sb = new StringBuilder();
        sb.append(rate).append('%');
        if (tvRate != null) {
            tvRate.setText(sb.toString());
        }
        if (prgRate != null) {
            prgRate.setProgress(rate);
        }
    }

    public interface BtnListener {
        void okClick();

        void cancelClick();
    }
}
