/*
 * Base for the app's fragments that provides shared setup in lifecycle order. onAttach keeps the
 * activity as a context. onActivityCreated applies the custom font to the view tree and fetches
 * the App singleton, its Api and a new ImageLoader, so those fields stay null until it runs.
 * onStart reports a screen view named by the subclass. MyScrollListener pauses the loader's queue
 * during flings.
 */
package lt.cyvania.visitvilnius.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.services.Api;

public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    protected Api api;
    protected App app;
    protected ImageLoader mLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the tree the subclass built in onCreateView, so the font reaches every
        // view that exists by this point.
        AppFont.setCustomFont(getView(), getActivity().getAssets());
        app = App.instance();
        api = app.api;
        mLoader = new ImageLoader(getActivity());


    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// onStart runs each time the fragment becomes visible, so returning to the screen counts
    	// as a new view.
    	EasyTracker.getTracker().sendView(getScreenName());
    }

    /**
     * Returns name of the screen for Google Analytics tracking
     * @return screen name
     */
    protected abstract String getScreenName();

    /**
     * An OnScrollListener which stops image processing while scrolling
     */
    protected class MyScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a fling pauses the queue; touch scrolling and idle both resume it, so images
            // keep loading while the finger drags. It needs mLoader, which is set in
            // onActivityCreated.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mLoader.stopProcessingQueue();
            } else {
                mLoader.startProcessingQueue();
            }
        }

    }
}
