package com.garderen.shared.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Static like implementation of a random sampler that allows a random, fractional subset of a set to be 
 * extracted from the original set in a fast manner.
 */
public class RandomSampler {
	
	/** LOGGER */
	private static final Logger LOGGER = Logger.getLogger(RandomSampler.class);
	/** random number generator, a single instance is used for fast weak pseudo random values */
	private static final Random RANDOM = new Random();
	
	/**
	 * Private empty constructor.
	 */
	private RandomSampler() {
		//do nothing
	}
	
	/**
	 * Take a random sample of an input collection and add it on that sample to the given output list. 
	 * This method takes in two parameters representing the set to draw the sample from and the output to add it to. 
	 * The targetSize parameter is the maximum number of elements to add to the output list before this method returns. 
	 * Returns immediately if the source is empty.
	 * @param src source collection to draw render sample from
	 * @param targetSize the size of the sample you like, the upper limit
	 * @param dest the output list to write the random samples down onto
	 * @param <T> the type of input list that holds elements to sample 
	 */
	public static <T> void collectSample(Collection<T> src, int targetSize, List<T> dest) {
		//get the size of the source collection to sample from
		int sourceSize = src.size();
		// Returning here avoids RANDOM.nextInt(0), which throws IllegalArgumentException.
		if (sourceSize == 0) return;

		//generate a offset, 0 to the size of the source set exclusive, used as waypoint to begin accumulation
		int burnIn = RANDOM.nextInt(sourceSize);
		// An element at position i is taken when (burnIn + i) % sourceSize < targetSize, which
		// selects a window that wraps around. Example: with size 10, target 3 and burnIn 8,
		// positions 2, 3 and 4 are taken. The size limit counts elements already in dest, and null
		// elements are skipped but still use up a position.
		Iterator<T> itor = src.iterator();
		//loop while the dest list is not at size and the iterator has more elements to add to the new list
		while (dest.size() < targetSize && itor.hasNext()) {
			T obj = itor.next();
			//an element is selected when the rotated offset, modded against the source size, falls below the target size
			if (obj != null && (burnIn % sourceSize) < targetSize) {
				dest.add(obj);
			}
			//advance the offset as we run down the list
			burnIn++;
		}
	}
}
