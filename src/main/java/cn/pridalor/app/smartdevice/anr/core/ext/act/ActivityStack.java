/*
 * Keeps a process-wide stack of live activities, pushed and removed by ActivityEx, and answers
 * queries by instance or by exact class. Every method except getTopClass locks on m_stack.
 * finishAllActivity re-enters that lock through size and pop.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.act;

import android.app.Activity;

import cn.pridalor.app.smartdevice.anr.core.base.container.ArrayListEx;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ActivityStack
{
	private volatile static Stack<Activity> m_stack = new Stack<>();
	
	public static void push(Activity activity)
	{
		synchronized (m_stack)
		{
			m_stack.push(activity);
		}
	}
	
	public static Activity pop()
	{
		synchronized (m_stack)
		{
			Activity activity = null;
			if (!(m_stack.isEmpty()))
			{
				activity = m_stack.pop();
			}
			return activity;
		}
	}
	
	/**
	 * Matches by identity and removes every occurrence, returning how many were removed; 0 means
	 * the activity was not present, and push does not prevent a count above 1.
	 */
	public static int remove(Activity act)
	{
		synchronized (m_stack)
		{
			int ret = 0;
			Iterator<Activity> it = m_stack.iterator();
			while (it.hasNext())
			{
				Activity temp = it.next();
				if (temp == act)
				{
					it.remove();
					++ret;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Matches the exact runtime class, so subclasses of cls are not removed. Returns the removed
	 * activities in stack order, or null instead of an empty list when none matched.
	 */
	public static List<Activity> remove(Class<? extends Activity> cls)
	{
		synchronized (m_stack)
		{
			ArrayListEx<Activity> ret = new ArrayListEx<>();
			Iterator<Activity> it = m_stack.iterator();
			while (it.hasNext())
			{
				Activity act = it.next();
				if (act.getClass().equals(cls))
				{
					it.remove();
					ret.add(act);
				}
			}
			if (ret.isEmpty())
			{
				ret = null;
			}
			return ret;
		}
	}
	
	public static Activity peek()
	{
		synchronized (m_stack)
		{
			Activity activity = null;
			if (m_stack != null && !m_stack.isEmpty())
			{
				activity = m_stack.peek();
			}
			return activity;
		}
	}
	
	/**
	 * Uses the same exact-class match as remove(Class) but leaves the stack untouched, and returns
	 * null when nothing matches.
	 */
	public static List<Activity> collect(Class<? extends Activity> cls)
	{
		synchronized (m_stack)
		{
			ArrayListEx<Activity> ret = new ArrayListEx<>();
			for (Activity act : m_stack)
			{
				if (act.getClass().equals(cls))
				{
					ret.add(act);
				}
			}
			if (ret.isEmpty())
			{
				ret = null;
			}
			return ret;
		}
	}
	
	public static int size()
	{
		synchronized (m_stack)
		{
			return m_stack.size();
		}
	}
	
	public static boolean exist(Class<? extends Activity> cls)
	{
		synchronized (m_stack)
		{
			boolean bRet = false;
			for (Activity act : m_stack)
			{
				if (act.getClass().equals(cls))
				{
					bRet = true;
				}
			}
			return bRet;
		}
	}
	
	/**
	 * The last element of a Stack is its top, so this checks the most recently pushed activity.
	 */
	public static boolean isTop(Class<? extends Activity> cls)
	{
		synchronized (m_stack)
		{
			boolean bRet = false;
			if (m_stack.size() > 0 && m_stack.get(m_stack.size() - 1).getClass().equals(cls))
			{
				bRet = true;
			}
			return bRet;
		}
	}
	
	public static Activity getTop()
	{
		synchronized (m_stack)
		{
			Activity activity = null;
			if (m_stack.size() > 0)
			{
				activity = m_stack.get(m_stack.size() - 1);
			}
			return activity;
		}
	}
	
	public static Class<? extends Activity> getTopClass()
	{
		return ((m_stack.size() == 0) ? null : m_stack.get(m_stack.size() - 1).getClass());
	}
	
	/**
	 * Pops each activity before calling finish, so when its onDestroy later calls remove, there is
	 * nothing left to remove. The loop stops on an empty stack, so pop never returns null here.
	 */
	public static void finishAllActivity()
	{
		synchronized (m_stack)
		{
			while (size() > 0)
			{
				pop().finish();
			}
		}
	}
}
