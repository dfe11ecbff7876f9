/*
 * Base class for one cleaner category, holding its elements, a running byte total, an optional
 * size listener and a flag for cleaning in progress. Subclasses implement scan, clean and
 * onElementClicked, and feed results through addElement. Every size change is posted to the parent
 * fragment's UI thread, which updates the total and reports the old and new values to the
 * listener. onCleaningComplete forwards to the element listener only after onCleaningStart has
 * armed the flag.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;

abstract class Group
{
	private final FragmentWrapper parentFragment;
	private final int logoID;
	private final String title;
	private final IGroupElementListener elementListener;
	private final ArrayList<OptimizableElement> elements = new ArrayList<>();

	/**
	 * The total is changed only inside runOnUiThread lambdas, so updates apply one at a time in
	 * the order they were posted.
	 */
	private final AtomicLong size = new AtomicLong(0L);

	private IGroupSizeListener sizeChangedListener = null;

	private boolean isCleanClicked = false;

	Group(FragmentWrapper parentFragment, int logoID, String title, IGroupElementListener elementListener)
	{
		this.parentFragment = parentFragment;
		this.logoID = logoID;
		this.title = title;
		this.elementListener = elementListener;
	}


	public abstract void scan();

	public abstract void clean();

	public abstract void onElementClicked();

	void addElement(OptimizableElement element)
	{
		synchronized (elements)
		{
			// ArrayList.add always returns true, so onElementAdded runs for every element,
			// duplicates included.
			if(elements.add(element))
			{
				onElementAdded(element);
			}
		}
	}

	void addElements(List<OptimizableElement> elements)
	{
		for(OptimizableElement element : elements)
		{
			addElement(element);
		}
	}

	void cleanElementsList()
	{
		elements.clear();

		parentFragment.runOnUiThread(() ->
		{
			// Reset on the UI thread, after the size updates already queued there for earlier
			// elements.
			size.set(0L);
			if(sizeChangedListener != null)
			{
				sizeChangedListener.onSizeEvent(0L, 0L);
			}
		});
	}

	ArrayList<OptimizableElement> getElements()
	{
		// Returns the live backing list, not a copy.
		return elements;
	}

	void destroy()
	{
		synchronized (elements)
		{
			sizeChangedListener = null;
			elements.clear();
		}
	}

	void onElementAdded(OptimizableElement element)
	{
		// For example, with a total of 100 and an element of 40, the total becomes 140 and the
		// listener receives (100, 140).
		parentFragment.runOnUiThread(() ->
		{
			long oldSize = size.get();
			size.set(oldSize + element.size);

			if(sizeChangedListener != null)
			{
				sizeChangedListener.onSizeEvent(oldSize, size.get());
			}
		});
	}

	void onElementRemoved(OptimizableElement element)
	{
		parentFragment.runOnUiThread(() ->
		{
			long oldSize = size.get();
			size.set(oldSize - element.size);

			if(sizeChangedListener != null)
			{
				sizeChangedListener.onSizeEvent(oldSize, size.get());
			}
		});
	}

	void onCleaningStart()
	{
		isCleanClicked = true;

		elementListener.onCleaningStart();
	}

	void onCleaningComplete()
	{
		// Without a preceding onCleaningStart, completion is ignored, so repeated completion calls
		// reach the element listener only once per clean.
		if(!isCleanClicked)
		{
			return;
		}

		elementListener.onCleaningComplete();
		isCleanClicked = false;
	}




	void setOnSizeChanged(IGroupSizeListener listener)
	{
		sizeChangedListener = listener;
	}

	FragmentWrapper getParentFragment()
	{
		return parentFragment;
	}

	int getLogoID()
	{
		return logoID;
	}

	String getTitle()
	{
		return title;
	}

	int getElementsCount()
	{
		return elements.size();
	}

	long getSize()
	{
		return size.get();
	}
}
