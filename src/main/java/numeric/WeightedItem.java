package numeric;

/** Item with a weight, ordered by weight. */
class WeightedItem implements Comparable {

	/** Item. */
	int item_;

	/** Weight. */
	double weight_;

	/** Compare to another weighted item. */
	public int compareTo(Object o) {

		WeightedItem wi = (WeightedItem) o;

		if (weight_ < wi.weight_)
			return -1;
		else if (weight_ > wi.weight_)
			return 1;
		else
			return 0;
	}

	/** Construct given item and weight. */
	public WeightedItem(int i, double w) {
		item_ = i;
		weight_ = w;
	}
}
