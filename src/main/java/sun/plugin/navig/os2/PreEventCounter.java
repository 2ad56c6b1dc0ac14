package sun.plugin.navig.os2;

/**
  * Conditional counter. Allows the increment and 
  * decrement of a counter only on certain conditions.
  */

class PreEventCounter {

    private int counter;
    private boolean eventHappened = false;

    /**
      * Constructor.
      * @param countStart the countStarting value
      */
    PreEventCounter(int countStart) {
	// The counter keeps changing freely until eventTrigger is called.
	counter = countStart;
    }

    /**
      * Returns the current counter
      * @return get the counter
      */
    synchronized int getCounter() {
	return counter;
    }

    /**
      * Changes the counter if event hasn't happened.
      * @param change the amount to change the counter by.
      * @return true if the counter was changed
      */
    synchronized boolean changeCounter(int change) {
	// After the event, changes are refused and reported with false, so callers can tell the
	// counter is frozen; the event can never be reset.
	if (!eventHappened) {
	    // No overflow check; int addition wraps.
	    counter = counter + change;
	    return true;
	}
	else {
	    return false;
	}
    }
    
    /**
      * Stops future incrementing and trigger an event.
      */
    synchronized void eventTrigger() {
	
	// Permanent: nothing sets this back to false, so the counter stays fixed from here on.
	eventHappened = true;
    }

    /**
      * Returns true if the event has happened.
      * @return has the event happened
      */
    synchronized boolean hasEventHappened() {
	return eventHappened;
    }
}
