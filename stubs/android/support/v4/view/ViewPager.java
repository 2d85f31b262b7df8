// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager), which has no
// framework twin: a FrameLayout that shows one page at a time. Each page is the adapter's fragment,
// put into this view (by its id) through the fragment manager the adapter was given.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.a.w;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {

        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    private w adapter;
    private int currentItem;
    private OnPageChangeListener listener;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A new adapter starts again at the first page, as the pager does.
    public void setAdapter(w adapter) {
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null && adapter.getCount() > 0) {
            showCurrentPage();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    // Pages are not animated here.
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int page = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (page == currentItem) {
            return;
        }
        currentItem = page;
        showCurrentPage();
        if (listener != null) {
            // Only onPageSelected fires; the library also reports scroll offsets and states.
            listener.onPageSelected(page);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    // With one page shown at a time there is no gap between pages to show.
    public void setPageMargin(int marginPixels) {
    }

    /**
     * Ignored; the library draws this between pages.
     */
    public void setPageMarginDrawable(int resId) {
    }

    private void showCurrentPage() {
        if (getId() == NO_ID) {
            setId(generateViewId());
        }
        adapter.showPage(this, currentItem);
    }
}
