package base.widget.filter;

import android.widget.Filter;

/**
 * A Filter whose constraint is a value of type T instead of text. Filtering runs on the filter's
 * worker thread and the results are published on the thread that made the filter.
 */
public abstract class TypedFilter<T> extends Filter {

    /**
     * Written by the caller of filter(T) and read on the worker thread and then on the publishing
     * thread.
     */
    private volatile T value;

    public void filter(T value) {
        this.value = value;
        // The text form only drives Filter's queue; both callbacks take the typed value from the
        // field.
        filter(value == null ? null : value.toString());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // This is the latest value given, which may be newer than the constraint text.
        return performTypedFiltering(value);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        publishTypedResults(value, results);
    }

    protected abstract FilterResults performTypedFiltering(T value);

    protected abstract void publishTypedResults(T value, FilterResults results);
}
