package cgn.app.model;

import android.database.DataSetObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Basic state with observable status
 */
public class State {

	/**
	 * Holds WeakReference entries, so a registered observer does not stay alive just because it is
	 * listed here.
	 */
	private final ArrayList dataObservers = new ArrayList();

	/**
	 * Register an object to be notified when the data set changes.
	 * 
	 * @param o
	 *            Observer
	 */
	public void addObserver(DataSetObserver o) {
		// Weak References to avoid memory leaks
		WeakReference observerRef = new WeakReference(o);
		this.dataObservers.add(observerRef);

	}

	/**
	 * dispatches "onChanged"
	 */
	public void notifyObservers() {
		ArrayList observers = this.dataObservers;
		int size = observers.size();
		// Walks backwards so that removing a cleared reference at index i does not shift entries
		// still to be visited.
		for (int i = size - 1; i >= 0; i--) {
			WeakReference ref = (WeakReference) observers.get(i);
			DataSetObserver observer = (DataSetObserver) ref.get();
			if (observer != null)
				observer.onChanged();
			else
				observers.remove(i);

		}
	}

}
