/*
 * Base activity that registers each instance in ActivityStack from onCreate to onDestroy, gives it
 * a handler, reports page and session events to the analytics agent on resume and pause, and
 * switches fragments with hide, show and add. Toast, working-dialog and adapter-notification calls
 * are forwarded to the application's UI service. Each of these forwarding calls does nothing, or
 * returns false, when MainApp.getUISvr() returns null. A subclass must set m_fragMgr before
 * switchFrag has any effect.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.act;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;

import cn.pridalor.app.smartdevice.anr.MainApp;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityEx extends AppCompatActivity
{
	/**
	 * Runs once when the class loads, which is before any subclass instance inflates a layout, so
	 * vector drawables referenced from resources go through the compat path.
	 */
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	/**
	 * Alias to this activity, which FragEx.onCreate copies as its own m_ctx.
	 */
	public Context m_ctx = this;
	public Handler m_h;
	private Fragment m_fragCurr;
	private int m_fragContainerId;
	/**
	 * Fragments registered through addFragment; guarded by the list's own monitor and kept free of
	 * duplicates as judged by equals.
	 */
	private ArrayList<Fragment> m_fragList = new ArrayList<>();

	/**
	 * Never assigned in this class; while it stays null, switchFrag returns without doing
	 * anything.
	 */
	protected FragmentManager m_fragMgr;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pushed here and removed in onDestroy, so ActivityStack holds the created but not yet
		// destroyed activities in creation order.
		ActivityStack.push(this);

		// A handler of its own on the UI service's looper when there is one. Otherwise it falls
		// back to a main-thread handler, so m_h is never null after onCreate.
		if (MainApp.getUISvr() != null)
		{
			m_h = new Handler(MainApp.getUISvr().m_h.getLooper());
		}
		else
		{
			m_h = new Handler(Looper.getMainLooper());
		}
	}
	
	@Override protected void onDestroy()
	{
		// Removes every pending callback and message on m_h, which is this screen's own, so what
		// the UI service and other screens posted stays.
		if (m_h != null)
		{
			m_h.removeCallbacksAndMessages(null);
		}

		// Removal is by identity and comes after the handler is cleared; it removes nothing if
		// finishAllActivity already popped this instance.
		ActivityStack.remove(this);
		super.onDestroy();
	}
	
	@Override protected void onResume()
	{
		super.onResume();

		String strName = getClass().getName();
		// Classes listed by full name in getExPages4UM() skip page tracking, while session
		// tracking still runs. The page name drops the package prefix, so
		// "cn.pridalor.app.smartdevice.anr.ui.Foo" becomes ".ui.Foo".
		if (!(MainApp.getExPages4UM().contains(strName)))
		{
			MobclickAgent.onPageStart(strName.replace("cn.pridalor.app.smartdevice.anr", ""));
		}
		MobclickAgent.onResume(this);
	}
	
	@Override protected void onPause()
	{
		super.onPause();

		String strName = getClass().getName();
		// Uses the same exclusion check and name transform as onResume, so every onPageStart is
		// matched by an onPageEnd with the same name.
		if (!(MainApp.getExPages4UM().contains(strName)))
		{
			MobclickAgent.onPageEnd(strName.replace("cn.pridalor.app.smartdevice.anr", ""));
		}
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Adds frag unless an equal one is already listed, so adding the same fragment twice leaves a
	 * single entry.
	 */
	protected void addFragment(Fragment frag)
	{
		synchronized (m_fragList)
		{
			if (!(m_fragList.contains(frag)))
			{
				m_fragList.add(frag);
			}
		}
	}
	
	protected void clearFragment()
	{
		synchronized (m_fragList)
		{
			m_fragList.clear();
		}
	}
	
	/**
	 * Hides from when it is given, then shows to if it is already added, or adds it into container
	 * id otherwise. For example, from A and to B not yet added gives hide(A).add(id, B).
	 * commitAllowingStateLoss lets this run after state is saved without throwing, but the change
	 * can then be lost on restore.
	 */
	protected void switchFrag(@Nullable Fragment from, @NonNull Fragment to, int id)
	{
		if (m_fragMgr != null)
		{
			FragmentTransaction fragTrans = m_fragMgr.beginTransaction();
			
			if (from != null)
			{
				if (to.isAdded())
					//已经add过，使用show方法
					fragTrans.hide(from).show(to).commitAllowingStateLoss();
				else
					//没有add过，使用add方法
					fragTrans.hide(from).add(id, to).commitAllowingStateLoss();
			}
			else
			{
				if (to.isAdded())
					//没有隐藏前页，已经add过，使用show方法
					fragTrans.show(to).commitAllowingStateLoss();
				else
					//没有隐藏前页，没有add过，直接使用add方法
					fragTrans.add(id, to).commitAllowingStateLoss();
			}
			
			// Recorded at once, although the transaction is only scheduled, so these values
			// reflect the request rather than a finished transaction.
			m_fragCurr = to;
			m_fragContainerId = id;
		}
	}
	
	@Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
	{
		super.onSaveInstanceState(outState, outPersistentState);
	}
	
	/**
	 * Forwards to the UI service; when MainApp.getUISvr() returns null, the call is silently
	 * dropped, as with every forwarding method below.
	 */
	@NonNull public void showToast(String text)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().showToast(text);
		}
	}

	@NonNull public void showToast(int resId)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().showToast(resId);
		}
	}

	public void hideToast()
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().hideToast();
		}
	}

	public void showWorkingDlg(int resId)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().showWorkingDlg(resId);
		}
	}

	@NonNull public void showWorkingDlg(String text)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().showWorkingDlg(text);
		}
	}

	public void updateWorkingDlg(int resId)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().updateWorkingDlg(resId);
		}
	}

	@NonNull public void updateWorkingDlg(String text)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().updateWorkingDlg(text);
		}
	}

	/**
	 * Reports false when there is no UI service, so a caller cannot tell that case from a hidden
	 * dialog.
	 */
	public boolean isWorkingDlgShowing()
	{
		return (MainApp.getUISvr() != null ? MainApp.getUISvr().isWorkingDlgShowing() : false);
	}

	public void hideWorkingDlg()
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().hideWorkingDlg();
		}
	}

	/**
	 * Adapter changes are handed to the UI service rather than applied to the adapter here; with
	 * no service the adapter is never told, and positions and counts pass through unchecked.
	 */
	@NonNull public void notifyDataSetChanged(RecyclerView.Adapter adapter)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyDataSetChanged(adapter);
		}
	}

	@NonNull public void notifyItemInserted(RecyclerView.Adapter adapter, int position)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyItemInserted(adapter, position);
		}
	}

	@NonNull public void notifyItemRangeInserted(RecyclerView.Adapter adapter, int position, int count)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyItemRangeInserted(adapter, position, count);
		}
	}

	@NonNull public void notifyItemRemoved(RecyclerView.Adapter adapter, int position)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyItemRemoved(adapter, position);
		}
	}

	@NonNull public void notifyItemRangeRemoved(RecyclerView.Adapter adapter, int position, int count)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyItemRangeRemoved(adapter, position, count);
		}
	}

	@NonNull public void notifyItemMoved(RecyclerView.Adapter adapter, int from, int to)
	{
		if (MainApp.getUISvr() != null)
		{
			MainApp.getUISvr().notifyItemMoved(adapter, from, to);
		}
	}
}
