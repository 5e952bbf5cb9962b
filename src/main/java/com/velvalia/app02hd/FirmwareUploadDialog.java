/*
 * Shows a countdown dialog after a firmware upload, ticking once a second through a Handler that
 * reposts the dialog itself as a Runnable. Each tick decrements remaining, schedules the next tick
 * and rewrites the tip text with the remaining seconds; at zero the OK button text switches to the
 * finish string. The OK button sets remaining to zero and dismisses, and onStop removes the
 * pending tick.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class FirmwareUploadDialog extends AlertDialog implements Runnable {
	private Context context;
	private int interval = 1000;   // 1sec
    protected int remaining = 300;   // count down from this second
    protected TextView tipView;
    public Button okButton;
    
    //点击按钮的时候，退出这个界面
    private View.OnClickListener onDismiss = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	remaining = 0;
        	dismiss();
        }
    };

    /**
     * Created with the constructing thread's looper, so the dialog must be built on a looper
     * thread (normally the UI thread), and run executes there.
     */
    CountdownHandler handler = new CountdownHandler();

	public FirmwareUploadDialog( Context context, int seconds, int spinnerId) {
		super( context );
		this.context = context;
		this.remaining = seconds;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate( R.layout.dlg_wait_firmware2, null );

		setView( v );
		//将按钮绑定到onDismiss
		okButton = (Button)v.findViewById(R.id.btn_OK);
		okButton.setOnClickListener( this.onDismiss );
		
		tipView = (TextView)v.findViewById( R.id.text_tip );
		// The first tick fires one second after construction, whether or not the dialog has been
		// shown yet.
		startCountdown( 1000 );
		String tips = 
				context.getString(R.string.FWUploadOK) + "\n" +
				context.getString(R.string.startUpgradeFW) + "\n" +
				context.getString(R.string.PressSkipOrFinishToContinue);
		String dlgTip = context.getString(R.string.UploadFW);
		// 组合后的文字再作为格式串，填入剩余秒数
		dlgTip = String.format(
		        String.format("%s\n%s",
				    dlgTip, 
					tips
				),
				this.remaining
				);
		tipView.setText( dlgTip);
	}


    protected void startCountdown(int interval) {
        this.interval = interval;
        handler.postDelayed(this, interval);
    }

    protected void stopCountdown() {
        remaining = 100;
        handler.removeCallbacks(this);
    }

    @Override
    protected void onStop() {
        // Without removing callbacks the handler would keep running ticks against a dismissed
        // dialog.
        this.stopCountdown();
        super.onStop();
    }

    class CountdownHandler extends Handler {    
    }

	@Override
	public void run() {
		remaining--;
		if (remaining <= 0) {
			remaining = 0;
			String tips = 
					context.getString(R.string.FWUploadOK) + "\n" +
					context.getString(R.string.startUpgradeFW) + "\n" +
					context.getString(R.string.PressSkipOrFinishToContinue);
			String dlgTip = context.getString(R.string.finish);
			dlgTip = String.format(
			        String.format("%s\n%s",
					    dlgTip, 
						tips
					),
					this.remaining
					);
			tipView.setText( dlgTip);
			okButton.setText(context.getString(R.string.finish));
		}
		
		// Reposted on every tick, including at zero, so ticks continue with remaining held at 0
		// until onStop.
		handler.postDelayed(this, interval);
		//设置新内容
		String tips = 
				context.getString(R.string.FWUploadOK) + "\n" +
				context.getString(R.string.startUpgradeFW) + "\n" +
				context.getString(R.string.PressSkipOrFinishToContinue);
		String dlgTip = String.format(
		        String.format("%s\n%s",
					tips,
				    context.getText(R.string.tips_wait_time).toString()
				),
				this.remaining
				);
		this.tipView.setText(dlgTip);
	}

}
