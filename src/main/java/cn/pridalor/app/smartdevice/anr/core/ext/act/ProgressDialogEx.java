package cn.pridalor.app.smartdevice.anr.core.ext.act;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.R;

/**
 * Through s_dlg, at most one instance exists at a time.
 */
public class ProgressDialogEx extends Dialog
{
	private static ProgressDialogEx s_dlg = null;

	private ProgressDialogEx(Context context)
	{
		super(context, R.style.MyDialog);
	}
	
	public static ProgressDialogEx create(Context context, boolean cancelable)
	{
		// Reuses the current dialog while it shows, so the context and cancelable of later calls
		// are ignored until it is dismissed. One that never showed is built anew.
		if (s_dlg == null || !s_dlg.isShowing())
		{
			s_dlg = new ProgressDialogEx(context);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.cmn_progress_bar, null, false);
			s_dlg.setContentView(view);
			s_dlg.setCancelable(cancelable);

			s_dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override public void onDismiss(DialogInterface dialogInterface)
				{
					// Clearing on dismiss lets the next create build a fresh dialog.
					s_dlg = null;
				}
			});
		}

		return s_dlg;
	}
	
	public void setContent(int resId)
	{
		// Works on s_dlg rather than this, so it throws NullPointerException once the dialog is
		// dismissed.
		TextView tv1 = (TextView)s_dlg.findViewById(R.id.tv1);
		tv1.setText(resId);
	}
	
	public void setContent(String strContent)
	{
		TextView tv1 = (TextView)s_dlg.findViewById(R.id.tv1);
		tv1.setText(strContent);
	}
}
