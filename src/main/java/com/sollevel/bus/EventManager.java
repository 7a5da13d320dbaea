/*
 * Keeps a process-wide registry of listeners keyed by event class name and delivers events to them
 * on the main thread. A listener receives only events whose runtime class has exactly the name it
 * registered, since both keys come from Class.getName. Dispatch copies the matching list under a
 * lock on the class, then posts one runnable that calls the event's dispatchSelf for each copied
 * listener.
 */
package com.sollevel.bus;

import android.os.Handler;
import android.os.Looper;

import com.sollevel.util.OmLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventManager
{
	private static EventManager instance = new EventManager();
	private static Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private EventManager()
	{	}

	public static EventManager getInstance()
	{	
		if(instance == null)
		{
			instance = new EventManager();
		}
		
		return instance;
	}
	
	public void attachListener(EventListener listener)
	{
		if (listener != null)
		{	
			synchronized (EventManager.class)
			{
				String eventName = listener.getEventName();
				
				if(!listeners.containsKey(eventName))
				{
					listeners.put(eventName, new LinkedList<EventListener>());
				}
				// There is no duplicate check, so a listener attached twice is called twice per
				// event.
				listeners.get(eventName).add(listener);
			}	
		}
		
	}
	
	public void detachListener(EventListener listener)
	{
		synchronized (EventManager.class)
		{
			if(listener != null)
			{
				for(List<EventListener> listenerList : listeners.values())
				{
					// List.remove drops only the first occurrence, so a twice-attached listener
					// needs two detaches.
					listenerList.remove(listener);
				}
			}
		}	
	}
	
	public void dispatchEvent(final Event event, final int level)
	{
		final String eventName = event.getEventName();
		final List<EventListener> matched = new LinkedList<EventListener>();
		
		synchronized (EventManager.class)
		{	
			List<EventListener> listenerList = listeners.get(eventName);
			
			if (listenerList == null) return;
			
			matched.addAll(listenerList);
		}
		
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				OmLogger.logEx(level, "OM.EventManager", "Dispatching event... <" + eventName + "> to listeners = " + matched.size());
				for(EventListener listener: matched)
				{
					event.dispatchSelf(listener);
				}
			}
			
		});
	}
		
}
