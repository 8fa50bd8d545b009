/*
 * A ListView with a refresh row on top and a "load more" row at the bottom. Pulling the list down
 * past its top, or tapping the top row, calls OnRefreshListener.onRefresh; scrolling to the end,
 * or tapping the bottom row, calls OnLoadListener.onLoad. The bottom row is there only while
 * setLoadMoreEnabled(true) holds. A row reads "loading" until onRefreshComplete or onLoadComplete,
 * and no new refresh or load starts before that.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaria.R;

public class RefreshAndReadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private TextView headerView;
    private TextView footerView;
    private OnRefreshListener refreshListener;
    private OnLoadListener loadListener;
    private boolean refreshing;
    private boolean loading;
    private boolean loadMoreEnabled;

    public RefreshAndReadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = createRow(R.string.pull_to_refresh);
        footerView = createRow(R.string.load_more);
        addHeaderView(headerView);
        setOnScrollListener(this);
    }

    private TextView createRow(int text) {
        TextView row = new TextView(getContext());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setText(text);
        return row;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        if (enabled && !loadMoreEnabled) {
            addFooterView(footerView);
        } else if (!enabled && loadMoreEnabled) {
            removeFooterView(footerView);
        }
        loadMoreEnabled = enabled;
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerView.setText(R.string.pull_to_refresh);
    }

    public void onLoadComplete() {
        loading = false;
        footerView.setText(R.string.load_more);
    }

    private void refresh() {
        if (refreshing || loading || refreshListener == null) {
            return;
        }
        refreshing = true;
        headerView.setText(R.string.is_loading);
        refreshListener.onRefresh();
    }

    private void load() {
        if (refreshing || loading || !loadMoreEnabled || loadListener == null) {
            return;
        }
        loading = true;
        footerView.setText(R.string.is_loading);
        loadListener.onLoad();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (position == 0) {
            refresh();
            return true;
        }
        if (loadMoreEnabled && position == getCount() - 1) {
            load();
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * A finger pulling down while the list is already at its top reaches here with deltaY < 0.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (isTouchEvent && deltaY < 0) {
            refresh();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            load();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
