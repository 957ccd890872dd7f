/*
 * Shows a pull-to-refresh list of fence models through a FenceListAdapter, with a separately
 * inflated tips layout set as the list's empty view. onCreateView inflates the layout and stores
 * the host as a FenceListActivity. onActivityCreated then uses that activity to build the tips
 * view and the adapter, so it must run second. The adapter starts on an empty list.
 * setFenceModelList, and btnOnClick through it, later swap the adapter's data, so both need
 * onActivityCreated to have run first.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvotor.adapter.FenceListAdapter;
import com.calvotor.model.FenceModel;
import com.calvotor.pulltorefresh.PullToRefreshBase;
import com.calvotor.pulltorefresh.PullToRefreshListView;
import com.calvotor.widget.RefreshListView;

import java.util.ArrayList;

public class FenceAreaFragment extends Fragment implements RefreshListView.IOnRefreshListener,RefreshListView.IOnLoadMoreListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private static final String TAG = FenceAreaFragment.class.getSimpleName();
	private View rootView;
	private FenceListActivity activity;
	/**
	 * Holds the list currently handed to the adapter; setFenceModelList replaces the reference
	 * rather than editing the list.
	 */
	private ArrayList<FenceModel> mFenceModelList = new ArrayList<FenceModel>();
	
	private FenceListAdapter fenceAdapter;
	
	private ImageView noFecneImage;
	private TextView noFenceText;
	private View tipsLayout;
	private PullToRefreshListView fenceListView;
	
	public static FenceAreaFragment newInstance(){
		FenceAreaFragment fenceAreaFragment = new FenceAreaFragment();
		return fenceAreaFragment;
	}

    /**
     * Returns a new empty list on every call, so the adapter starts with zero rows.
     */
    private ArrayList<FenceModel> getList(){
		ArrayList<FenceModel> list = new ArrayList<FenceModel>();
		return list;
	}

	/**
	 * Ids other than R.id.add are ignored. For add, a fresh empty list replaces the adapter data,
	 * which throws NullPointerException if fenceAdapter has not yet been built in
	 * onActivityCreated.
	 */
	public void btnOnClick(View view) {
		if (view.getId()==R.id.add) {
			Log.i(TAG, "area");
			ArrayList<FenceModel> list = new ArrayList<>();
			setFenceModelList(list);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		
		// activity was set in onCreateView, which the fragment lifecycle runs before this method.
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with a null root, so the root layout parameters from the XML are not applied
		// until the view gets a parent.
		tipsLayout = inflater.inflate(R.layout.nodata_fence_layout, null);
		noFecneImage = (ImageView) tipsLayout.findViewById(R.id.no_fence_image);
		noFenceText = (TextView) tipsLayout.findViewById(R.id.no_fence_text);
		
		fenceListView = (PullToRefreshListView) rootView.findViewById(R.id.fence_listView);
		fenceListView.setEmptyView(tipsLayout);
		fenceListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
			}
		});
		
		mFenceModelList = getList();
		// The adapter receives the same list instance as mFenceModelList, plus the manager flag
		// from the activity's app.
		fenceAdapter = new FenceListAdapter(activity, mFenceModelList, activity.app.isManager);
		// The adapter goes on the inner view returned by getRefreshableView, not on the
		// pull-to-refresh wrapper.
		fenceListView.getRefreshableView().setAdapter(fenceAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException if this fragment is hosted by any other activity
		// type.
		activity = (FenceListActivity)getActivity();
		View view = inflater.inflate(R.layout.fragment_fence_layout, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Stores the new reference and passes the same list to the adapter through setFenceData.
	 */
	public void setFenceModelList(ArrayList<FenceModel> list){
		mFenceModelList = list;
		fenceAdapter.setFenceData(list);
	}
	
	@Override
	public void OnLoadMore() {
		
	}

	@Override
	public void OnRefresh() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		return false;
	}

}
