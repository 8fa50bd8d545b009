/*
 * Shows the signed-in user's devices in an expandable list grouped by the server's device groups,
 * next to a tree of sub-accounts that opens level by level. Network callbacks never touch views
 * directly: they fill shared lists such as groupItems and userList, then post a message code to
 * the Handler, and handleMessage rebuilds the adapters, splits devices into all, online and
 * offline groups and updates the segment counts. The segment tabs and the search box then change
 * which group lists the device adapter shows. Tapping an enabled device returns its Id to the
 * caller as a result and closes the screen, and dragging the separator resizes the account list
 * against the device list.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.bean.OutlineElement;
import com.teldaria.model.User;
import com.teldaria.network.DeviceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.network.UserService;
import com.teldaria.ui.adapter.GroupedCarAdapter;
import com.teldaria.ui.adapter.OutlineAdapter;
import com.teldaria.util.DeviceUtils;
import com.teldaria.config.account.SessionStore;
import com.teldaria.widget.DiyExpandableListView;
import com.teldaria.widget.SegmentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceListActivity extends MainBaseActivitty implements Handler.Callback,
        View.OnTouchListener, SegmentView.OnViewClickListener {

    private DeviceApi apiClient;

    private UserService requestManager;

    private User userInfo;

    private DiyExpandableListView deviceList;

    private ProgressDialog progressDialog;

    private ListView userListView;

    /**
     * Created on the main thread with this activity as its callback, so every message posted from
     * a network callback is handled by handleMessage on that thread; it also runs the delayed
     * refreshTask.
     */
    Handler handler = new Handler(this);

    private EditText searchEdit = null;

    private LinearLayout clearSearchLayout = null;

    /**
     * Active segment tab: 0 all, 1 online, 2 offline. filterDevices reads it to choose its source
     * groups, and onViewClick sets it.
     */
    private int tabIndex = 0;

    /**
     * Holds one list per source group even when a group has no match, so group positions keep the
     * same indexes as groupItems.
     */
    List<List<PathMap>> searchResult = new ArrayList<List<PathMap>>();

    private TextView titleText;

    /**
     * Set while scanning userNodes for nodes whose parent is the tapped account; when it ends up
     * false, that account's sub-users are requested.
     */
    private boolean hasChildSelected = false;

    /**
     * selectedNode is the account row last tapped, or the parent row found in buildUserTree;
     * lastSelectedNode is the row that was last collapsed.
     */
    OutlineElement selectedNode = null;
    OutlineElement lastSelectedNode = null;

    /**
     * userNodes collects every account node built so far; visibleNodes is the row list shared with
     * accountAdapter, in display order, with children inserted directly after their parent.
     */
    private List<OutlineElement> userNodes = new ArrayList<OutlineElement>();
    private List<OutlineElement> visibleNodes = new ArrayList<OutlineElement>();

    private SegmentView segmentView;

    /**
     * Split from allGroups by device status and kept at the same indexes, so group i is the same
     * server group in every tab.
     */
    List<List<PathMap>> offlineGroups = new ArrayList<List<PathMap>>();
    List<List<PathMap>> onlineGroups = new ArrayList<List<PathMap>>();
    List<List<PathMap>> allGroups = new ArrayList<List<PathMap>>();

    /**
     * Account whose devices were last requested; refreshTask reloads this one.
     */
    private String currentUserId = null;

    private OutlineAdapter accountAdapter;

    GroupedCarAdapter deviceAdapter = null;

    /**
     * Group records from the last successful device reply; each holds its devices under "Item".
     */
    List<PathMap> groupItems = new ArrayList<PathMap>();

    /**
     * Every sub-user received so far, kept unique by UserID; newUsers holds only the ones that
     * were new in the latest reply.
     */
    List<PathMap> userList = new ArrayList<PathMap>();

    List<PathMap> newUsers = new ArrayList<PathMap>();

    /**
     * Device lists taken from groupItems; the same list object is handed to deviceAdapter, so it
     * is refilled in place rather than replaced.
     */
    List<List<PathMap>> deviceGroups = new ArrayList<List<PathMap>>();

    /**
     * Group records cached only when a device reply was for the logged-in user's own id; tapping
     * the root row reuses them without a new request.
     */
    List<PathMap> subItems = new ArrayList<PathMap>();

    /**
     * Message codes for handler. Whatever the code, handleMessage also dismisses the progress
     * dialog and recounts the devices.
     */
    public static final int GET_DEVICE_LIST_SUCC = 0x0;

    public static final int GET_LIST_FAIL = 0x1;

    public static final int GET_USER_LIST_FAIL = 0x2;

    public static final int GET_PARENT_USER_LIST_SUCC = 10;

    public static final int GET_CHILD_USER_LIST_SUCC = 20;

    /**
     * First record returned by loadUserInfo; it becomes the level-0 root of the account tree.
     */
    private PathMap parentUser;

    /**
     * Set when the first sub-user reply is handled before parentUser has arrived; the tree is then
     * built when it does.
     */
    private boolean usersBeforeParent = false;

    /**
     * Drag state for the separator: the raw position at touch down, the position after the last
     * applied move, and the proposed new bounds of the dragged view.
     */
    private int touchDownX, touchDownY, deltaY;

    private int viewLeft, viewTop, viewRight, viewBottom;

    private int lastTouchX;
    private int lastTouchY;

    /**
     * Display size in pixels; onCreate takes 50 off the height before it is used as the lower
     * limit for dragging.
     */
    private int screenWidth, screenHeight;

    private LinearLayout carInfoLayout;

    /**
     * Height from DeviceUtils.getScreenHeight, used in onTouch to limit how far down the separator
     * may go.
     */
    private int availableHeight;

    /**
     * Row index of selectedNode in visibleNodes; its new children are inserted right after it.
     */
    private int selectedIndex;

    /**
     * Totals recomputed by groupDevicesByStatus and shown in the segment titles.
     */
    private int allDeviceCount;

    private int onlineDeviceCount;

    private int offlineDeviceCount;

    /**
     * Posted once, 10 seconds after each onResume, and not rescheduled here; the resumed check
     * skips the reload if the activity was paused in between.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                loadDevices(currentUserId);
            }
        }
    };

    /**
     * Cleared in onPause, so device replies that arrive while paused are dropped in loadDevices.
     */
    private boolean resumed = true;

    /**
     * Looks up the views and attaches the device click and search listeners; it must run before
     * loadInitialData, because the replies write into these views.
     */
    private void initActionBar() {
        deviceList = (DiyExpandableListView) findViewById(R.id.device_lv_list);
        deviceList.setGroupIndicator(null);
        segmentView = (SegmentView) findViewById(R.id.segmentview);
        segmentView.setOnViewClickListener(this);
        userListView = (ListView) findViewById(R.id.user_list);
        searchEdit = (EditText) findViewById(R.id.et_search);
        clearSearchLayout = (LinearLayout) findViewById(R.id.layout_clear_search_text);
        titleText = (TextView) findViewById(R.id.this_text);
        deviceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The device is looked up by group and child position in the lists the adapter shows.
                PathMap device =(PathMap) deviceAdapter.getChild(groupPosition, childPosition);
                String deviceStatus = device.getString("Status");
                // Devices with Status LoggedOff or Arrears cannot be chosen: a toast is shown and
                // the screen stays open.
                if (deviceStatus.equals("LoggedOff")
                        || deviceStatus.equals("Arrears")) {
                    Toast.makeText(DeviceListActivity.this,
                            R.string.device_is_not_enabled_or_expired,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("ID", device.getString("Id"));
                    // The caller receives result code 100 with the device Id in the "ID" extra.
                    setResult(100, data);
                    finish();
                }
                // Returning false leaves the click unconsumed, so the list's own handling still
                // runs.
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs the filter again with the trimmed text. Emptying the box hides
                // the clear button and shows the current tab's groups unfiltered again.
                if (searchEdit.getText().length() > 0) {
                    clearSearchLayout.setVisibility(View.VISIBLE);
                    filterDevices(searchEdit.getText().toString().trim());
                } else {
                    clearSearchLayout.setVisibility(View.GONE);
                    if (deviceAdapter != null) {
                        deviceAdapter.setChildren(tabIndex == 0 ? allGroups : tabIndex == 1 ? onlineGroups : offlineGroups);
                    }
                }
            }
        });
    }

    /**
     * Marks the parent row as expanded, then inserts each node whose parent id equals the parent's
     * user id, one level deeper and collapsed. Every insert goes to position + 1, so matches
     * appear in reverse order of newNodes: children A then B give the rows parent, B, A. A null
     * parent changes nothing, and the adapter is refreshed once after all inserts.
     */
    private void expandNode(OutlineElement expendedNode, OutlineElement node,
                            int position, List<OutlineElement> newNodes) {
        if (expendedNode != null) {
            expendedNode.setExpanded(true);
            int level = expendedNode.getLevel() + 1;
            for (OutlineElement newNode : newNodes) {
                if (newNode.getParentId() == expendedNode.getUserId()) {
                    newNode.setLevel(level);
                    newNode.setExpanded(false);
                    visibleNodes.add(position + 1, newNode);
                }
            }
            accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the devices whose Name contains the text, as a case-sensitive substring, taken from
     * the groups of the current tab. Empty groups stay in the result so indexes line up. Example:
     * groups [[car1, truck], [car2]] with "car" give [[car1], [car2]]; with "van" they give [[],
     * []].
     */
    private void filterDevices(String name) {
        searchResult.clear();
        if (tabIndex == 0) {
            for (int i = 0; i < allGroups.size(); i++) {
                List<PathMap> tmpList = new ArrayList<PathMap>();
                for (int j = 0; j < allGroups.get(i).size(); j++) {
                    PathMap car = allGroups.get(i).get(j);
                    if (car.getString("Name").contains(name)) {
                        tmpList.add(car);
                    }
                }
                searchResult.add(tmpList);
            }
        } else if (tabIndex == 1) {
            for (int i = 0; i < onlineGroups.size(); i++) {
                List<PathMap> tmpList = new ArrayList<PathMap>();
                for (int j = 0; j < onlineGroups.get(i).size(); j++) {
                    PathMap car = onlineGroups.get(i).get(j);
                    if (car.getString("Name").contains(name)) {
                        tmpList.add(car);
                    }
                }
                searchResult.add(tmpList);
            }
        } else if (tabIndex == 2) {
            for (int i = 0; i < offlineGroups.size(); i++) {
                List<PathMap> tmpList = new ArrayList<PathMap>();
                for (int j = 0; j < offlineGroups.get(i).size(); j++) {
                    PathMap car = offlineGroups.get(i).get(j);
                    if (car.getString("Name").contains(name)) {
                        tmpList.add(car);
                    }
                }
                searchResult.add(tmpList);
            }
        }
        // searchResult is empty only when the tab has no groups at all; in that case the adapter
        // keeps what it showed before.
        if (deviceAdapter != null && searchResult.size() > 0) {
            deviceAdapter.setChildren(searchResult);
        }
    }

    /**
     * Runs on every successful device reply: subItems is always cleared, and it is refilled only
     * when the requested id equals the logged-in user's id. Any other account's reply therefore
     * empties the cache.
     */
    private void updateSubItems(String subId, PathMap response) {
        subItems.clear();
        if (Integer.valueOf(subId) == userInfo.userId) {
            subItems.addAll(response.getList("Item", PathMap.class));
        }
    }

    /**
     * The search box is cleared first: that fires afterTextChanged with empty text, which shows the
     * tab being left, and the chosen groups then replace it, unfiltered.
     */
    private void showGroups(List<List<PathMap>> groups) {
        searchEdit.setText("");
        if (deviceAdapter != null) {
            deviceAdapter.setChildren(groups);
        }
    }

    /**
     * Creates the clients, reads the saved user and shows the progress dialog, which the first
     * message handled closes. It then sends three requests: the root account record, the first
     * device list and the first-level sub-accounts. Each reply comes back as a separate message.
     */
    private void loadInitialData() {
        apiClient = new DeviceApi();
        requestManager = new UserService();
        userInfo = SessionStore.loadUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        loadUserInfo();
        // When DeviceUtils.selectedUserId holds anything but -1, that value picks the account whose
        // devices load first; otherwise loadDevices falls back to userInfo.status.
        if (DeviceUtils.selectedUserId != -1) {
            loadDevices("" + DeviceUtils.selectedUserId);
        } else {
            loadDevices(null);
        }
        loadUsers(null);
        bindListeners();
    }

    /**
     * Asks for the sub-users of id, or of userInfo.status when id is null or empty. On success,
     * only users not yet in userList go into newUsers and are appended. The message carries the
     * id, so handleMessage can tell the first load (empty id, refreshAccountTree) from a child
     * load (buildUserTree). An empty reply sends no message at all.
     */
    private void loadUsers(String id) {
        PathMap map = new PathMap();
        if (TextUtils.isEmpty(id)) {
            map.put("UserId", userInfo.status);
        } else {
            map.put("UserId", id);
        }
        map.put("LoginID", userInfo.loginName);
        map.put("Token", userInfo.token);
        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onSuccess(PathMap responseBody) {
                newUsers.clear();
                List<PathMap> tmpList = responseBody.getList("Item",
                        PathMap.class);
                if (tmpList == null || tmpList.isEmpty())
                    return;
                for (PathMap p : tmpList) {
                    int userId = p.getInt("UserID");
                    boolean equals = false;
                    // Linear search for duplicates, so each reply costs new count times known
                    // count comparisons.
                    for (PathMap user : userList) {
                        if (userId == user.getInt("UserID")) {
                            equals = true;
                            break;
                        }
                    }
                    if (!equals) {
                        newUsers.add(p);
                    }
                }
                if (!newUsers.isEmpty()) {
                    userList.addAll(newUsers);
                }
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("id", id);
                message.setData(data);
                message.what = GET_CHILD_USER_LIST_SUCC;
                message.obj = newUsers;
                handler.sendMessage(message);
            }

            @Override
            public void onError(PathMap responseBody) {
                handler.sendEmptyMessage(GET_USER_LIST_FAIL);
            }
        };
        requestManager.getUserTree(map, callback, TAG);
    }

    /**
     * Handles a child load. Each new user becomes a level-2 node, and then the parent row is
     * expanded at selectedIndex. A UserCount of "0" marks an account without children.
     */
    private void buildUserTree(List<PathMap> users) {
        if (users == null || users.isEmpty())
            return;
        // Collections.reverse changes userList in place, so each call flips its order again.
        Collections.reverse(userList);
        for (int i = 0; i < users.size(); i++) {
            PathMap p = users.get(i);
            boolean isParent = !p.getString("UserCount").equals("0");
            // A node is appended only when no node in userNodes has its user id yet.
            boolean known = false;
            for (OutlineElement node : userNodes) {
                if (node.getUserId() == p.getInt("UserID")) {
                    known = true;
                }
            }
            if (!known) {
                OutlineElement node = new OutlineElement(
                        p.getString("UserName"), true, isParent, 2, true,
                        p.getInt("UserID"), p.getInt("ParentID"), p);
                userNodes.add(node);
            }
        }
        // With no row tapped yet, as after a selection is restored, the parent row is the visible
        // node whose id equals the parent id of the adapter's selected item. When several match,
        // the last one wins.
        if (selectedNode == null) {
            for (int i = 0; i < visibleNodes.size(); i++) {
                if (visibleNodes.get(i).getUserId() == accountAdapter
                        .getSelectedItem().getParentId()) {
                    selectedNode = visibleNodes.get(i);
                    selectedIndex = i;
                }
            }
        }
        expandNode(selectedNode, lastSelectedNode, selectedIndex, userNodes);
    }

    /**
     * Account row clicks load that account's devices, open or close its row, and update the title.
     */
    private void bindListeners() {
        userListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view,
                                            int position, long id) {
                        selectedNode = (OutlineElement) adapter
                                .getItemAtPosition(position);
                        selectedIndex = position;
                        if (selectedNode.hasChild()) {
                            if (selectedNode.getLevel() == 0) {
                                // For the root row, cached subItems stand in for a device request:
                                // they are copied into groupItems and GET_DEVICE_LIST_SUCC is
                                // posted directly.
                                if (subItems.size() > 0) {
                                    groupItems.clear();
                                    groupItems.addAll(subItems);
                                    handler.sendEmptyMessage(GET_DEVICE_LIST_SUCC);
                                } else {
                                    loadDevices(selectedNode.getUserId() + "");
                                }
                            } else {
                                loadDevices(selectedNode.getUserId() + "");
                            }
                            // Opening a row below the root requests its sub-users only when the
                            // scan finds none are known yet. Nodes already in userNodes are
                            // inserted at once, and nodes that arrive later are added by
                            // buildUserTree.
                            if (!selectedNode.isExpanded()) {
                                if (selectedNode.getLevel() != 0) {
                                    for (int i = 0; i < userNodes.size(); i++) {
                                        if (userNodes.get(i).getParentId() == selectedNode
                                                .getUserId()) {
                                            hasChildSelected = true;
                                        } else {
                                            hasChildSelected = false;
                                        }
                                    }
                                    if (!hasChildSelected) {
                                        loadUsers(selectedNode.getUserId() + "");
                                    }
                                }
                                expandNode(selectedNode, lastSelectedNode,
                                        position, userNodes);
                            } else {
                                // Collapsing removes the rows after position that are deeper than
                                // the tapped row and stops at the first row that is not. For
                                // example, with levels [0, 1, 2, 2, 1] and index 1 tapped, rows 2
                                // and 3 are removed.
                                selectedNode.setExpanded(false);
                                lastSelectedNode = selectedNode;
                                List<OutlineElement> collapsedRows = new ArrayList<OutlineElement>();
                                for (int i = position + 1; i < visibleNodes
                                        .size()
                                        && lastSelectedNode.getLevel() < visibleNodes
                                        .get(i).getLevel(); i++) {
                                    collapsedRows.add(visibleNodes.get(i));
                                }
                                visibleNodes.removeAll(collapsedRows);
                                accountAdapter.notifyDataSetChanged();
                            }
                        } else {
                            loadDevices(selectedNode.getUserId() + "");
                        }
                        // The title reads account:name(DeviceCount/AllDeviceCount) when the node
                        // carries its record, and account:name otherwise. setSelectedId stores
                        // that text so refreshAccountTree can restore it.
                        if (selectedNode.getPathMaps() != null) {
                            String allDeviceCoount = selectedNode.getPathMaps()
                                    .getString("AllDeviceCount");
                            String deviceCount = selectedNode.getPathMaps()
                                    .getString("DeviceCount");
                            titleText.setText(getString(R.string.account) + ":" +
                                    selectedNode.getTitle() + "(" + deviceCount +
                                    "/" + allDeviceCoount + ")");
                        } else {
                            titleText.setText(getString(R.string.account) + ":" +
                                    selectedNode.getTitle());
                        }
                        if (accountAdapter != null) {
                            accountAdapter.setSelectedItem(selectedNode);
                            accountAdapter.setSelectedId(titleText.getText()
                                    .toString().trim());
                        }
                    }
                });
    }

    /**
     * Requests the device groups of userId, or of userInfo.status when userId is empty.
     * currentUserId is recorded before the request is sent, so refreshTask reloads the same
     * account even if the reply fails. Replies that arrive while paused or are empty post nothing,
     * so the previous list stays on screen.
     */
    private void loadDevices(final String userId) {
        final PathMap params = new PathMap();
        if (TextUtils.isEmpty(userId)) {
            params.put("UserId", userInfo.status);
            currentUserId = userInfo.status + "";
        } else {
            params.put("UserId", userId);
            currentUserId = userId;
        }
        params.put("Token", userInfo.token);
        ResponseCallback listener = new ResponseCallback() {

            @Override
            public void onError(PathMap responseBody) {
                handler.sendEmptyMessage(GET_LIST_FAIL);
            }

            @Override
            public void onSuccess(PathMap responseBody) {
                if (resumed) {
                    List<PathMap> list = responseBody.getList("Item",
                            PathMap.class);
                    if (list == null || list.isEmpty())
                        return;
                    groupItems.clear();
                    groupItems.addAll(list);
                    updateSubItems(params.getString("UserId"), responseBody);
                    handler.sendEmptyMessage(GET_DEVICE_LIST_SUCC);
                }
            }
        };
        // The TAG passed here is the same one onStop hands to cancelAll.
        apiClient.getDevicesList(params, listener, TAG, this);
    }

    /**
     * Fetches the logged-in account's own record through the user-tree call; the first Item is
     * posted as GET_PARENT_USER_LIST_SUCC and becomes parentUser.
     */
    private void loadUserInfo() {
        PathMap params = new PathMap();
        params.put("UserId", userInfo.status);
        params.put("LoginID", userInfo.status);
        params.put("Token", userInfo.token);
        ResponseCallback listener = new ResponseCallback() {

            @Override
            public void onSuccess(PathMap responseBody) {
                List<PathMap> pMaps = responseBody
                        .getList("Item", PathMap.class);
                Log.e(TAG, "onSucc: " + pMaps.toString());
                Message message = new Message();
                message.what = GET_PARENT_USER_LIST_SUCC;
                message.obj = pMaps.get(0);
                handler.sendMessage(message);
            }

            @Override
            public void onError(PathMap responseBody) {
                handler.sendEmptyMessage(GET_USER_LIST_FAIL);
            }
        };
        requestManager.getUserTree(params, listener, TAG);
    }

    /**
     * Rebuilds the three tab group lists and their counts from groupItems. Status Move or Stop
     * counts as online, and any other status as offline. For example, one group with Move, Stop
     * and LoggedOff gives all 3, online 2, offline 1. If an exception is thrown, the lists and
     * counts stay as far as they got.
     */
    private void groupDevicesByStatus() {
        onlineGroups.clear();
        offlineGroups.clear();
        allGroups.clear();
        allDeviceCount = 0;
        onlineDeviceCount = 0;
        offlineDeviceCount = 0;
        try {
            for (int i = 0; i < this.groupItems.size(); i++) {
                allGroups.add(this.groupItems.get(i).getList("Item",
                        PathMap.class));
            }
            for (int j = 0; j < allGroups.size(); j++) {
                allDeviceCount += allGroups.get(j).size();
                List<PathMap> online = new ArrayList<PathMap>();
                List<PathMap> offline = new ArrayList<PathMap>();
                for (int k = 0; k < allGroups.get(j).size(); k++) {
                    PathMap item = allGroups.get(j).get(k);
                    String status = item.getString("Status");
                    if (status.equals("Move") || status.equals("Stop")) {
                        online.add(item);
                    } else {
                        offline.add(item);
                    }
                }
                onlineDeviceCount += online.size();
                offlineDeviceCount += offline.size();
                onlineGroups.add(online);
                offlineGroups.add(offline);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the first tree: the root from parentUser at level 0, expanded, followed by every user
     * in userList at level 1, collapsed, in reversed order. The adapter is created once over
     * visibleNodes, so later changes to that list show after notifyDataSetChanged.
     */
    private void refreshAccountTree() {
        OutlineElement parent = new OutlineElement(
                parentUser.getString("UserName"), false, true, 0, true,
                parentUser.getInt("UserID"), parentUser.getInt("ParentID"),
                parentUser);
        visibleNodes.add(parent);
        Collections.reverse(userList);
        for (PathMap p : userList) {
            boolean isParent = !p.getString("UserCount").equals("0");
            OutlineElement node = new OutlineElement(p.getString("UserName"),
                    true, isParent, 1, false, p.getInt("UserID"),
                    p.getInt("ParentID"), p);
            userNodes.add(node);
        }
        visibleNodes.addAll(userNodes);
        if (accountAdapter == null) {
            accountAdapter = new OutlineAdapter(DeviceListActivity.this,
                    R.layout.outline, visibleNodes);
            userListView.setAdapter(accountAdapter);
        } else {
            accountAdapter.notifyDataSetChanged();
        }
        // When persistSelection returns -1, the title shows the user name with the root's device
        // counts. Otherwise a stored title is restored and the sub-users of the selected item's
        // parent are requested again.
        if (accountAdapter == null
                || accountAdapter.persistSelection() == -1) {
            if (parentUser != null) {
                String allDeviceCoount = parentUser.getString("AllDeviceCount");
                String deviceCount = parentUser.getString("DeviceCount");
                titleText.setText(getString(R.string.account) + ":" +
                        userInfo.username + "(" + deviceCount + "/"
                        + allDeviceCoount + ")");
            }
        } else if (!TextUtils.isEmpty(accountAdapter.getSelectedId())) {
            titleText.setText(accountAdapter.getSelectedId());
            loadUsers(accountAdapter.getSelectedItem().getParentId() + "");
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_car_list;
    }

    @Override
    protected String getDiyTitle() {
        return getResources()
                .getString(R.string.text_car_list);
    }

    /**
     * Every code falls through to close the dialog and recount from groupItems, so the segment
     * titles are refreshed after failures too. After GET_LIST_FAIL the counts drop to 0. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case GET_DEVICE_LIST_SUCC:
                deviceGroups.clear();
                // Refilled in place, because the adapter keeps the list it was given when it was
                // created.
                for (int i = 0; i < groupItems.size(); i++) {
                    deviceGroups.add(groupItems.get(i).getList("Item",
                            PathMap.class));
                }
                if (deviceAdapter == null) {
                    deviceAdapter = new GroupedCarAdapter(this, deviceGroups,
                            groupItems, R.layout.expandablelistview_groups,
                            R.layout.item_list_device);
                    deviceList.setAdapter(deviceAdapter);
                } else {
                    // A tab's lists are refilled first, as the adapter may be showing them.
                    groupDevicesByStatus();
                    deviceAdapter.notifyDataSetChanged();
                }
                // Every group is opened again after each load.
                for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
                    deviceList.expandGroup(i);
                }
                break;
            case GET_LIST_FAIL:
                // The tab's lists are emptied with the groups before the adapter is notified, so
                // no vehicle of the account shown before stays on screen.
                groupItems.clear();
                groupDevicesByStatus();
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            case GET_USER_LIST_FAIL:
                titleText.setText(getString(R.string.account) + ":"
                        + userInfo.username);
                break;
            case GET_PARENT_USER_LIST_SUCC:
                parentUser = (PathMap) msg.obj;
                // The first sub-users may have come before the root: the tree is built now.
                if (usersBeforeParent) {
                    refreshAccountTree();
                }
                break;
            case GET_CHILD_USER_LIST_SUCC:
                List<PathMap> users = (List<PathMap>) msg.obj;
                String id = msg.getData().getString("id");
                if (TextUtils.isEmpty(id)) {
                    // The tree needs its root: without it the build waits for parentUser.
                    usersBeforeParent = parentUser == null;
                    if (!usersBeforeParent) {
                        refreshAccountTree();
                    }
                } else {
                    buildUserTree(users);
                }
                break;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        groupDevicesByStatus();
        segmentView.setSegmentText(
                getString(R.string.text_car_all) + "(" + allDeviceCount
                        + ")", 0);
        segmentView.setSegmentText(
                getString(R.string.text_car_appear) + "("
                        + onlineDeviceCount + ")", 1);
        segmentView.setSegmentText(getString(R.string.text_car_off_line) + "("
                + offlineDeviceCount + ")", 2);
        return false;
    }

    @Override
    protected void setConnectChangeReceiver() {

    }

    /**
     * Views must exist before loadInitialData runs, because the replies write into them; for that
     * reason initActionBar and the size fields come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        View separator = findViewById(R.id.v_seperator);
        carInfoLayout = (LinearLayout) findViewById(R.id.car_info_linear);
        separator.setOnTouchListener(this);
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels - 50;
        availableHeight = DeviceUtils.getScreenHeight(this);
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cached root groups, so they are not reused after the activity is destroyed.
        this.subItems.clear();
    }

    @Override
    protected void onPause() {
        // Clearing the flag first makes refreshTask and device replies that arrive during or after
        // the pause do nothing.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        // Each resume schedules one reload 10 seconds later; onStop removes it if it has not run
        // yet.
        this.handler.postDelayed(refreshTask, 10 * 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending requests tagged with TAG and the scheduled refresh are both dropped when the
        // screen stops being visible.
        TeldariaApplicaiton.getInstance().cancelAll(TAG);
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * While dragging, the movement since the last applied position shifts the view's bounds, which
     * are clamped to 0..screenWidth and 0..screenHeight. The move is applied only when the top is
     * above 0 and availableHeight - (top + 100) > 400. For example, with availableHeight 1800, a
     * top of 1200 leaves 500 and moves, while 1400 leaves 300 and is refused. The device info
     * layout and the device list shift by the same deltaY.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                lastTouchX = touchDownX;
                lastTouchY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                int delatX = (int) (event.getRawX()) - lastTouchX;
                deltaY = (int) (event.getRawY()) - lastTouchY;
                viewLeft = view.getLeft() + delatX;
                viewTop = view.getTop() + deltaY;
                viewRight = view.getRight() + delatX;
                viewBottom = view.getBottom() + deltaY;
                if (viewLeft < 0) {
                    viewLeft = 0;
                    viewRight = viewLeft + view.getWidth();
                }
                if (viewRight > screenWidth) {
                    viewRight = screenWidth;
                    viewLeft = viewRight - view.getWidth();
                }
                if (viewTop < 0) {
                    viewTop = 0;
                    viewBottom = viewTop + view.getHeight();
                }
                if (viewBottom > screenHeight) {
                    viewBottom = screenHeight;
                    viewTop = viewBottom - view.getHeight();
                }
                if (viewTop > 0 && (availableHeight - (viewTop + 100)) > 400) {
                    view.layout(viewLeft, viewTop, viewRight, viewBottom);
                    carInfoLayout.layout(carInfoLayout.getLeft(),
                            carInfoLayout.getTop() + deltaY, carInfoLayout.getRight(),
                            carInfoLayout.getBottom() + deltaY);
                    deviceList.layout(deviceList.getLeft(),
                            deviceList.getTop() + deltaY, deviceList.getRight(),
                            deviceList.getBottom() + deltaY);
                    // The last position is advanced only after an applied move, so refused moves
                    // add up into the next delta.
                    lastTouchX = (int) event.getRawX();
                    lastTouchY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // a release without vertical movement consumes the event
                if (touchDownY == (int) event.getRawY()) {
                    return true;
                }
                // On release, the account list's height becomes viewTop, and the device list keeps
                // its shifted bounds through setCustomBounds, using the deltaY of the last move.
                if (viewTop > 0
                        && (availableHeight - (viewTop + 100)) > 400) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            userListView.getLayoutParams());
                    params.height = viewTop;
                    userListView.setLayoutParams(params);
                    deviceList.setCustomBounds(true,
                            deviceList.getTop() + deltaY,
                            deviceList.getBottom() + deltaY);
                }
                break;
        }
        // Returning false leaves drag events unconsumed.
        return false;
    }

    @Override
    public void onViewClick(View view, int clickIndex) {
        // showGroups clears the search box before tabIndex changes and then shows the new groups,
        // so they appear unfiltered.
        switch (clickIndex) {
            case 0:
                showGroups(allGroups);
                tabIndex = 0;
                break;
            case 1:
                showGroups(onlineGroups);
                tabIndex = 1;
                break;
            case 2:
                showGroups(offlineGroups);
                tabIndex = 2;
                break;
        }
    }

}
