/*
 * Base fragment for screens hosted by an ActivityEx: it borrows the host's context, runs a handler
 * of its own on the host handler's looper, and reports page start and end to the analytics agent.
 * The toast, working-dialog and adapter-notification methods cast getActivity() to ActivityEx and
 * forward to it. They therefore require the fragment to be attached to such a host, and from there
 * the call reaches the UI service.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.act;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.umeng.analytics.MobclickAgent;

public class FragEx extends Fragment
{
	protected Context m_ctx;
	protected Handler m_h;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained fragment keeps this instance when the host is re-created and skips onCreate
		// and onDestroy in that case, so the fields below are set only on first creation.
		setRetainInstance(true);
		// The cast throws ClassCastException if the host is not an ActivityEx; getActivity() is
		// attached by the time onCreate runs.
		m_ctx = ((ActivityEx)getActivity()).m_ctx;
		// A handler of its own on the host's looper, so onDestroy drops only this fragment's posts.
		Handler hostHandler = ((ActivityEx)getActivity()).m_h;
		m_h = (hostHandler == null) ? null : new Handler(hostHandler.getLooper());
		// The host's m_h can still be null when a fragment is restored inside the host's
		// super.onCreate, before ActivityEx assigns it; this fallback keeps m_h non-null after
		// onCreate.
		if (m_h == null)
		{
			m_h = new Handler(Looper.getMainLooper());
		}
	}
	
	@Override public void onDestroy()
	{
		if (m_h != null)
		{
			// Clears every pending message on m_h, which is this fragment's own, so what the host
			// activity and the UI service posted stays.
			m_h.removeCallbacksAndMessages(null);
		}
		
		super.onDestroy();
	}

	@Override public void onResume()
	{
		super.onResume();
		// Unlike ActivityEx, this checks no exclusion list, so every fragment class is tracked;
		// the package prefix is stripped in the same way.
		MobclickAgent.onPageStart(getClass().getName().replace("cn.pridalor.app.smartdevice.anr", ""));
	}

	@Override public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName().replace("cn.pridalor.app.smartdevice.anr", ""));
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("", "");
	}

	@NonNull public void showToast(String text)
	{
		((ActivityEx)getActivity()).showToast(text);
	}

	@NonNull public void showToast(int resId)
	{
		((ActivityEx)getActivity()).showToast(resId);
	}

	public void hideToast()
	{
		((ActivityEx)getActivity()).hideToast();
	}

	public void showWorkingDlg(int resId)
	{
		((ActivityEx)getActivity()).showWorkingDlg(resId);
	}

	@NonNull public void showWorkingDlg(String text)
	{
		((ActivityEx)getActivity()).showWorkingDlg(text);
	}

	public void updateWorkingDlg(int resId)
	{
		((ActivityEx)getActivity()).updateWorkingDlg(resId);
	}

	@NonNull public void updateWorkingDlg(String text)
	{
		((ActivityEx)getActivity()).updateWorkingDlg(text);
	}

	public boolean isWorkingDlgShowing()
	{
		// Returns the host's answer, which is false when there is no UI service.
		return ((ActivityEx)getActivity()).isWorkingDlgShowing();
	}

	public void hideWorkingDlg()
	{
		((ActivityEx)getActivity()).hideWorkingDlg();
	}

	@NonNull public void notifyDataSetChanged(RecyclerView.Adapter adapter)
	{
		((ActivityEx)getActivity()).notifyDataSetChanged(adapter);
	}

	@NonNull public void notifyItemInserted(RecyclerView.Adapter adapter, int position)
	{
		((ActivityEx)getActivity()).notifyItemInserted(adapter, position);
	}

	@NonNull public void notifyItemRangeInserted(RecyclerView.Adapter adapter, int position, int count)
	{
		((ActivityEx)getActivity()).notifyItemRangeInserted(adapter, position, count);
	}

	@NonNull public void notifyItemRemoved(RecyclerView.Adapter adapter, int position)
	{
		((ActivityEx)getActivity()).notifyItemRemoved(adapter, position);
	}

	@NonNull public void notifyItemRangeRemoved(RecyclerView.Adapter adapter, int position, int count)
	{
		((ActivityEx)getActivity()).notifyItemRangeRemoved(adapter, position, count);
	}

	@NonNull public void notifyItemMoved(RecyclerView.Adapter adapter, int from, int to)
	{
		((ActivityEx)getActivity()).notifyItemMoved(adapter, from, to);
	}
}
