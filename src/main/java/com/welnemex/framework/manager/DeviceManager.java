/*
 * Keeps a set of devices of one VTDevice type, shared between threads. Callers can look devices up
 * by position, name, address, communication controller or connection state. Most lookups iterate a
 * copy taken by all(), so they see a snapshot rather than later changes.
 */
package com.welnemex.framework.manager;

import com.welnemex.CollectionUtility;
import com.welnemex.framework.devices.VTDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceManager<T extends VTDevice> {
	
	/**
	 * Collections.synchronizedSet locks single calls only; iteration and multi-step work must
	 * synchronize on the set itself, as several methods below do.
	 */
	protected final Set<T> mDevices;
	
	public DeviceManager()
	{
		super();
		Set<T> temp = new HashSet<T>();
		mDevices = Collections.synchronizedSet(temp);	
		
	}

	public Set<T> all() {
		// Returns a copy, taken under the set lock, so callers can iterate without holding it.
		synchronized(mDevices)
		{
			return new HashSet<T>(mDevices);
		}
	}
	
	/**
	 * An equal device already present is removed and the new instance is stored in its place,
	 * because HashSet.add keeps the old element. That case, like a null argument, returns false.
	 */
	public boolean add(T instance)
	{
		boolean results=false;
		
		if(instance != null)
		{
			if(!mDevices.contains(instance))
			{
				results =  mDevices.add(instance);
				
			} else {
				mDevices.remove(instance);
				mDevices.add(instance);
			}
		}
	
		return results;
	}
	
	/**
	 * Returns null when index is at or beyond size().
	 */
	public T get(int index)
	{
		T item = null;
		
		synchronized(mDevices)
		{
			if(index < mDevices.size())
			{
				item  = CollectionUtility.ElementAt(mDevices, index);
			}
		}
		
		return item;
	}
	
	/**
	 * Looks item up through CollectionUtility in a snapshot from all() rather than in the live
	 * set.
	 */
	public T get(T item)
	{
		return CollectionUtility.GetElement(all(),item);
	}
	
	public int findFirstOccurrence(T item)
	{
		synchronized(mDevices)
		{
			return CollectionUtility.IndexOf(mDevices, item);
		}
	}
	
	protected T removeAt(int index)
	{
		T item = null;
		
		synchronized(mDevices)
		{
			if(index < mDevices.size())
			{
				item  = CollectionUtility.RemoveAt(mDevices, index);
			}
		}
		
		return item;
	}
	
	/**
	 * Package-private, like clear, so only code in this package can call them.
	 */
	boolean remove(T instance)
	{
		boolean results = false;
		
		if(instance != null)
		{
			results = mDevices.remove(instance);
		}
		
		return results;
	}
	
	void clear()
	{
		// Remove from the end so shrinking the set does not skip entries
		for(int i = mDevices.size() - 1 ; i >= 0 ;i--)
		{
			removeAt(i);
		}
	}
	
	public Set<T> deviceSet()
	{
		return all();
	}
	
	public Set<T> findFromChannel(CommunicationController source)
	{
		Set<T> devicesFound = new HashSet<T>();
		
		// A copy is iterated, so another thread may change the set meanwhile.
		for(T entry: all())
		{
			// Devices with no controller are skipped; the others match by equals, not by identity.
			if(entry.getCommunicationController() != null && entry.getCommunicationController().equals(source))
			{
				devicesFound.add(entry);
			}
		}
		
		return devicesFound;
	}
	
	public int size()
	{
		return mDevices.size();
	}
	
	/**
	 * Returns the first device in the snapshot's order whose name equals name, or null when none
	 * match.
	 */
	public T findFromName(String name)
	{
		T foundDevice = null;
		for(T entry:all())
		{
			if (entry.getName().equals(name))
			{
				foundDevice = entry;
				break;
			}
		}
		
		return foundDevice;
	}
	
	public T findFromAddress(String addr)
	{
		T foundDevice = null;
		for(T entry:all())
		{
			if(entry.getAddress().equals(addr))
			{
				foundDevice = entry;
				break;
			}
		}
		
		return foundDevice;
	}
	
	/**
	 * Passing false returns the devices whose isConnected() is false.
	 */
	public List<T> findByConnectionStatus(boolean status)
	{
		ArrayList<T> devices = new ArrayList<T>();
		for(T entry: all())
		{
			if(entry.isConnected() == status)
				devices.add(entry);	
		}
		return devices;
	}
}
