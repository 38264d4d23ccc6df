/*
 * Asks a subclass to load the next page when a linear list is scrolled close to its end. `loading`
 * stays true after a request until the item count grows, which blocks repeat requests for the same
 * page. A drop in the count resets the page number to the starting index.
 */
package ie.valdenia.money.support;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener  {

    public abstract void onLoadMore(int page);

    /**
     * Number of items left before the end at which the next page is requested.
     */
    private int visibleThreshold = 10;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first growth in item count is only recorded and does not request a page.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = view.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                // An emptied list waits for items to appear before it asks for more.
                loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: 50 items, 8 visible, first at 33 gives 42 <= 43, so page 1 is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            currentPage += 1;
            onLoadMore(currentPage);
            loading = true;
        }
    }
}
