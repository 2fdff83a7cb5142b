package com.garderen.shared.cache.standard;

import org.apache.log4j.Logger;

/**
 * Implementation of <code>ICacheUsageCriterion</code> criteria that runs across all entries and allows only a set number to pass.  So, for example, you might decide that only the top 2 entries 
 * qualify as being "used."
 */

public class TopNCriterion<K,V> implements ICacheUsageCriterion<K,V> {
	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(TopNCriterion.class);

	
	private int max;
	private int numberTested;
	private int numberPassing;
	private int numberFailing;
	
	/**
	 * @param max the number of entries that should pass
	 */
	public TopNCriterion(int max){
		this.max = max;
		
	}
	
	/**
	 * Counts the entry as passing and returns <code>true</code>.
	 * 
	 * @see ICacheUsageCriterion#isSatisfied(Object, Object)
	 */
	public boolean isSatisfied(K key, V value) {
			// Every tested entry passes. hasMore turns false once max entries have passed.
			pass(); 
			return true;
	}

	/**
	 * Returns <code>true</code> if we haven't already passed the max number, otherwise returns <code>false</code>.
	 * 
	 * @see ICacheUsageCriterion#hasMore()
	 */
	public boolean hasMore() {
		// A max of zero or less gives false from the start.
		return numberPassing < max;
	}

	/**
	 * Returns the number that have been tested so far.  This number may be different than the number 
	 * that have passed.
	 * 
	 * @return the number that have been tested so far
	 */
	public int getNumberTested() {
		return numberTested;
	}
	/**
	 * Returns the number that have passed.
	 * 
	 * @return the number that have passed
	 */
	public int getNumberPassing() {
		return numberPassing;
	}
	
	/**
	 * Returns the number that have not passed.
	 * 
	 * @return the number that have not passed
	 */
	public int getNumberFailing(){
		return numberFailing; 
	}
	
	/**
	 * Causes the passing count to be incremented by 1
	 */
	protected void pass() {
		numberTested++;
		numberPassing++;
	}

	/**
	 * Causes the failing count to be incremented by 1 and the maximum to be decremented by 1.
	 * 
	 */
	protected void fail(){
		numberTested++;
		numberFailing++;
		// A failure also uses up one slot. Example: with max 3, one fail leaves room for only 2
		// passes.
		max--; 
	}

}
