/*
 * Lists the geofences of one device and reloads them from FenceApi on every onResume. A tap opens
 * a fence in a map editor, a long press deletes it after confirmation, and the right title image
 * starts adding a fence. Network callbacks only post what codes to handler, which closes the
 * progress dialog and rebuilds or trims the list on the main looper. One requestParams map is
 * shared by list and delete requests. selectedPosition remembers which row to remove once the
 * server confirms a delete.
 */
package com.teldaria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.FenceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.ui.adapter.FenceAdapter;

import java.util.HashMap;
import java.util.List;

public class ElectronicFenceActivity extends MainBaseActivitty {
	private int deviceId;
	private List<PathMap> fences;
	private ListView fenceListView;
	private ProgressDialog progressDialog;
	private FenceApi fenceRequest;
	/**
	 * Reused for every request, and keys are never removed. After both kinds of call, each request
	 * carries DeviceID, GeofenceID and Token together.
	 */
	private PathMap requestParams;
	private User userInfo;
	private FenceAdapter fenceAdapter;
	/**
	 * Set by the long press and read only when the delete succeeds.
	 */
	private int selectedPosition;

	/**
	 * Handler what codes. The list-failure code is also sent when a delete fails.
	 */
	public static final int GET_ELCTRONIC_LIST_SUCC = 0;
	public static final int DEL_ELCTRONIC_SUCC = 1;
	public static final int GET_ELCTRONIC_LIST_FAIL = 2;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case GET_ELCTRONIC_LIST_SUCC:
				progressDialog.dismiss();
				refreshList();
				break;
			case DEL_ELCTRONIC_SUCC:
				progressDialog.dismiss();
				Toast.makeText(ElectronicFenceActivity.this, R.string.success,
						Toast.LENGTH_SHORT).show();
				// Drops the confirmed row locally instead of reloading from the server.
				removeFence(selectedPosition);
			case GET_ELCTRONIC_LIST_FAIL:
				progressDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected int getContentView() {

		return R.layout.electronic_fencea_ctivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fenceListView = (ListView) findViewById(R.id.electonic_fence_list);
		imagTitleRight.setBackgroundResource(R.drawable.plus_sign);
		initFenceList();
	}

	private void initFenceList() {
		Intent intent = getIntent();
		// The "markInfo" extra must be present. The device id may sit under "id" or "Id" and is
		// cast to Integer.
		HashMap<String, Object> markInfo = (HashMap<String, Object>) intent
				.getSerializableExtra("markInfo");
		if (markInfo.containsKey("id")) {
			deviceId = (Integer) markInfo.get("id");
		} else if (markInfo.containsKey("Id")) {
			deviceId = (Integer) markInfo.get("Id");
		}
		progressDialog = new ProgressDialog(this);
		fenceRequest = new FenceApi();
		requestParams = new PathMap();
		userInfo = SessionStore.loadUser();
		fenceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the same touch does not also trigger
				// the row click.
				selectedPosition = position;
				// Rows identify their fence by the "_GeofenceID" key, and that id is what the
				// confirm dialog deletes.
				confirmDelete(fences.get(position).getInt("_GeofenceID"));
				return true;
			}
		});
		fenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// When mapTypeIndex is 0 the row opens SetElectronicFenceBMapActivtiy, otherwise
				// SetElectronicFenceGMapActivtiy.
				if (OptionLists.mapTypeIndex == 0) {
					intent.setClass(ElectronicFenceActivity.this,
							SetElectronicFenceBMapActivtiy.class);
				} else {
					intent.setClass(ElectronicFenceActivity.this,
							SetElectronicFenceGMapActivtiy.class);
				}
				int fenceID = fences.get(position).getInt("_GeofenceID");
				intent.putExtra("GEOFENCEID", fenceID);
				intent.putExtra("DEVICEID", deviceId);
				// ISADD false tells the editor to load the existing fence named by GEOFENCEID.
				intent.putExtra("ISADD", false);
				startActivity(intent);
			}
		});

	}

	@Override
	public void setTitleRightImg() {
		super.setTitleRightImg();
		// Adding opens the editor of the map type, as a row tap does, with ISADD true and no fence id.
		Intent intent = new Intent(ElectronicFenceActivity.this,
				OptionLists.mapTypeIndex == 0 ? SetElectronicFenceBMapActivtiy.class : SetElectronicFenceGMapActivtiy.class);

		intent.putExtra("DEVICEID", deviceId);
		intent.putExtra("ISADD", true);

		startActivity(intent);
	}

	/**
	 * The fence id is captured as final for the dialog listener. deleteFence runs only from the
	 * positive button.
	 */
	private void confirmDelete(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.sure_to_delete);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteFence(id);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	@Override
	protected String getDiyTitle() {

		return null;
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

	/**
	 * The first call creates the adapter. Later calls pass the current list through setFences.
	 */
	private void refreshList() {
		String TAG = "ElectronicFenceActivity";
		Log.e(TAG, "bindView: " + fences.toString());
		if (fenceAdapter == null) {
			fenceAdapter = new FenceAdapter(this, fences);
			fenceListView.setAdapter(fenceAdapter);
		} else {
			fenceAdapter.setFences(fences);
		}
	}

	/**
	 * No progress dialog is shown here, and the handler's dismiss on a closed dialog does nothing.
	 * A failure reuses GET_ELCTRONIC_LIST_FAIL.
	 */
	private void deleteFence(int id) {
		requestParams.put("GeofenceID", id);
		requestParams.put("Token", userInfo.token);

		ResponseCallback callback = new ResponseCallback() {

			@Override
			public void onSuccess(PathMap data) {
				handler.sendEmptyMessage(DEL_ELCTRONIC_SUCC);
			}

			@Override
			public void onError(PathMap errorData) {
				handler.sendEmptyMessage(GET_ELCTRONIC_LIST_FAIL);
			}
		};
		fenceRequest.deleteGeofence(requestParams, callback,
				"ElectronicFenceActivity");
	}

	/**
	 * On success, fences is replaced by the response's "Item" list before the handler rebuilds the
	 * view.
	 */
	private void loadFences() {
		progressDialog.show();
		requestParams.put("DeviceID", deviceId);
		requestParams.put("Token", userInfo.token);
		ResponseCallback callback = new ResponseCallback() {

			@Override
			public void onSuccess(PathMap data) {
				fences = data.getList("Item", PathMap.class);
				handler.sendEmptyMessage(GET_ELCTRONIC_LIST_SUCC);
			}

			@Override
			public void onError(PathMap errorData) {
				handler.sendEmptyMessage(GET_ELCTRONIC_LIST_FAIL);
			}
		};
		fenceRequest.getGeofenceList(requestParams, callback,
				"ElectronicFenceActivity");
	}

	private void removeFence(int position) {
		// An empty list is left as it is, but the view is still refreshed.
		if (fences.size() > 0) {
			fences.remove(position);
		}
		refreshList();
	}

	/**
	 * Reloading on every resume makes edits made in the map editor appear when the user returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadFences();
	}

}
